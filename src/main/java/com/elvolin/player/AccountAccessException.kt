/*
 * Exception type for account access failures, carrying only a message.
 */
package com.elvolin.player

class AccountAccessException(message: String) : IllegalArgumentException(message)
