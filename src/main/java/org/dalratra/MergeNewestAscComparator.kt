/*
 * Sorts chat seeds oldest first by raw creation time.
 */
package org.dalratra

import kotlin.comparisons.compareValues

import org.dalratra.model.ChatSeed

/** Oldest-first ordering by creation time. */
class MergeNewestAscComparator : Comparator<ChatSeed> {
    /**
     * Unlike the newest-first comparators, this one doesn't apply orderMillis.
     */
    override fun compare(o1: ChatSeed, o2: ChatSeed): Int =
        compareValues(o1.createdAtMillis, o2.createdAtMillis)
}
