/*
 * Subclassing TypeToken hands Gson the BillDetail type at runtime for deserialization.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class RepoBillDetailTypeToken : TypeToken<BillDetail>()
