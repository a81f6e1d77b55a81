/*
 * Gson type token for similar item ids, read from a JSON array.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class SimilarItemIdListToken : TypeToken<List<String>>()
