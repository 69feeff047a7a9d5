/*
 * Captures MisReport as a Gson TypeToken type for JSON parsing.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class MisTypeToken : TypeToken<MisReport>()
