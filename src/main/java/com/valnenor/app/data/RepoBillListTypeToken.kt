/*
 * The subclass keeps the BillSummary element type that erasure drops from List.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class RepoBillListTypeToken : TypeToken<List<BillSummary>>()
