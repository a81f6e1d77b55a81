/*
 * Gson type token for reading missed item ids as List<String>.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class MissedItemIdListToken: TypeToken<List<String>>()
