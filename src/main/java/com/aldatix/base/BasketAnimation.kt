package com.aldatix.base

/**
 * Where the basket icon is on screen, for the flying-item animation: the array BaseActivity's
 * basketAnimation reads, filled by whoever knows the icon.
 */
object BasketAnimation {
    fun getScreenLocation(): IntArray = BaseActivity.getTargetLocation()
}
