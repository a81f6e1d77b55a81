package com.aldatix.managers

/**
 * Result of a basket change made through BasketManager: onSuccess with an optional server message,
 * or onFailure with the rule or server refusal.
 */
interface BasketCallback {
    fun onSuccess(message: String?)
    fun onFailure(failure: BasketManager.BasketResult)
}
