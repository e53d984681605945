/*
 * Sorts chat seeds newest first by their HistoryMessages.orderMillis value.
 */
package org.dalratra

import kotlin.comparisons.compareValues

import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages

/** Newest-first ordering by [HistoryMessages.orderMillis]. */
class AbsorbDescComparator : Comparator<ChatSeed> {
    /**
     * Passing o2 before o1 reverses the order, so a later order time sorts earlier.
     */
    override fun compare(o1: ChatSeed, o2: ChatSeed): Int =
        compareValues(HistoryMessages.orderMillis(o2.createdAtMillis), HistoryMessages.orderMillis(o1.createdAtMillis))
}
