/*
 * Gson type token for the List<String> of best-seller item ids.
 */
package com.aldatix.managers

import com.google.gson.reflect.TypeToken

class BestSellersIdListToken : TypeToken<List<String>>()
