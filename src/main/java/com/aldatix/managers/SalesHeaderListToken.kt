/*
 * Gson type token for reading the parked-order array as List<SalesHeader>.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader
import com.google.gson.reflect.TypeToken

class SalesHeaderListToken: TypeToken<List<SalesHeader>>()
