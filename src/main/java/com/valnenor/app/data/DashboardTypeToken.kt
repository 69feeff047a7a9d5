/*
 * Captures DashboardData as a Gson TypeToken subclass so Gson gets the full type.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class DashboardTypeToken : TypeToken<DashboardData>()
