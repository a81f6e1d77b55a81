/*
 * Gson type token for reading a parked order's lines as List<SalesLine>.
 */
package com.aldatix.managers

import com.aldatix.models.SalesLine
import com.google.gson.reflect.TypeToken

class SalesLineListToken: TypeToken<List<SalesLine>>()
