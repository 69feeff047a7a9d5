/*
 * Gives Gson the full generic type List<MasterChargesGrouped> at runtime for parsing.
 */
package com.valnenor.app.data

import com.google.gson.reflect.TypeToken

class MastersTypeToken : TypeToken<List<MasterChargesGrouped>>()
