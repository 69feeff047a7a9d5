/*
 * Captures plain Any, so Gson gets no more specific target type.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class RepoCachedTypeToken : TypeToken<Any>()
