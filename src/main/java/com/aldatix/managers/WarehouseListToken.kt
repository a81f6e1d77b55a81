/*
 * Gson type token for reading warehouse status entries as List<Warehouse>.
 */
package com.aldatix.managers

import com.aldatix.models.Warehouse
import com.google.gson.reflect.TypeToken

class WarehouseListToken : TypeToken<List<Warehouse>>()
