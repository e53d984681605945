/*
 * Sorts chat seeds newest first by HistoryMessages.orderMillis of their creation time.
 */
package org.dalratra

import kotlin.comparisons.compareValues

import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages

/** Newest-first ordering (top = newest) by [HistoryMessages.orderMillis]. */
class MergeNewestDescComparator : Comparator<ChatSeed> {
    /**
     * Swapping o2 and o1 reverses compareValues: with order times 5 and 9, the 9 sorts first.
     */
    override fun compare(o1: ChatSeed, o2: ChatSeed): Int =
        compareValues(HistoryMessages.orderMillis(o2.createdAtMillis), HistoryMessages.orderMillis(o1.createdAtMillis))
}
