/*
 * Gson type token for a page of recommended item ids as List<String>.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class RecommendedIdListToken: TypeToken<List<String>>()
