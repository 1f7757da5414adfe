/*
 * Sorts recent playbacks newest first by swapping the arguments to compareValues.
 */
package com.elvolin.player


class PlayedAtDescendingComparator : Comparator<RecentPlayback> {
    override fun compare(a: RecentPlayback, b: RecentPlayback): Int = compareValues(b.playedAt, a.playedAt)
}
