/*
 * Gson type token for basket-filtered recommended item ids as List<String>.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class RecommendedFilteredIdListToken: TypeToken<List<String>>()
