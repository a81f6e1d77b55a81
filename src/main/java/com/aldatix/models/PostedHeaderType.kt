/*
 * Tells whether a posted header is an invoice or an order.
 */
package com.aldatix.models

enum class PostedHeaderType {
    TypeInvoice,
    TypeOrder
}
