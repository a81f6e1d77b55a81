package com.aldatix.models

/**
 * An entry of an item's warehouse status, as the server lists it.
 */
class Warehouse
