/*
 * Gson type token for reading a page of popular item ids as List<String>.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class PopularItemIdListToken: TypeToken<List<String>>()
