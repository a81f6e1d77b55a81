/*
 * Holds a latitude and longitude pair, either of which may be null.
 */
package com.aldatix.models.struct

data class Coordinate(val latitude: Double?, val longitude: Double?)
