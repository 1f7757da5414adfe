package com.elvolin.player

/** Counted automatic recovery for live TV. */
class LiveRetryPolicy(private val maximum: Int = 5) {
    var attempts = 0
        private set

    /** Returns the next 1-based attempt, or null once the maximum is reached. */
    fun nextAttempt(): Int? {
        // With the default maximum of 5, calls return 1 through 5, then null until reset.
        if (attempts >= maximum) return null
        attempts += 1
        return attempts
    }

    fun reset() { attempts = 0 }
}
