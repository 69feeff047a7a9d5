/*
 * Captures List<BillSummary> as a Gson type, keeping the element type at runtime.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class PendingBillsTypeToken : TypeToken<List<BillSummary>>()
