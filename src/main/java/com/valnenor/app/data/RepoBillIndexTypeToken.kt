/*
 * Subclassing TypeToken gives Gson the BillIndex type through the generic supertype.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class RepoBillIndexTypeToken : TypeToken<BillIndex>()
