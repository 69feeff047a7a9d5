/*
 * The subclass preserves List's VehicleCategory element type past erasure for Gson.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class RepoCategoriesTypeToken : TypeToken<List<VehicleCategory>>()
