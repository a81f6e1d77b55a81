/*
 * Gson type token for basket-filtered popular item ids as List<String>.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class PopularFilteredIdListToken: TypeToken<List<String>>()
