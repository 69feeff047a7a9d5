/*
 * Captures List<CustomerWithVehicles> as a Gson TypeToken so the element type survives erasure.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class CustomersTypeToken : TypeToken<List<CustomerWithVehicles>>()
