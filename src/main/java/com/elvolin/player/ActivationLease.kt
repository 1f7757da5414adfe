/*
 * Holds a lease's claims and decides whether they permit use at a given time, allowing five
 * minutes of clock skew before issuedAt.
 */
package com.elvolin.player

import java.text.DateFormat
import java.util.Date

data class ActivationLease(val deviceId: String, val deviceCode: String, val status: String, val plan: String, val expiresAt: Long, val issuedAt: Long, val checkAfter: Long, val offlineUntil: Long) {
    /**
     * Example: a lease issued at 10:00 allows use from 9:55 until the earlier of expiresAt and
     * offlineUntil, both exclusive.
     */
    fun allows(now: Long) = status == "active" && now >= issuedAt - 5 * 60 * 1000 && now < expiresAt && now < offlineUntil
    /**
     * If expiresAt is zero or less, this shows a dash even for the lifetime plan.
     */
    fun validity(): String = if (plan == "lifetime" && expiresAt > 0) "Lifetime" else if (expiresAt > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expiresAt)) else "—"
}
