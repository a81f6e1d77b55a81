/*
 * Gson type token used to write parked SalesHeader lists back to JSON.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader
import com.google.gson.reflect.TypeToken

class SalesHeaderArrayListToken: TypeToken<ArrayList<SalesHeader>>()
