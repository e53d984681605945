package org.dalratra.net

/**
 * Ranks only; two keys of the same rank compare equal. An empty key counts as numeric.
 */
class FetchOrderKeyComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        // "msg-" keys first, then other keys, then purely numeric ones.
        fun rank(k: String) = when {
            k.startsWith("msg-") -> 0
            k.all { it.isDigit() } -> 2
            else -> 1
        }
        return compareValues(rank(o1), rank(o2))
    }
}
