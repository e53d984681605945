package org.dalratra.call

import java.util.Comparator

import org.json.JSONObject

// Ordena los eventos por el rango que CallEngine.eventRank da a su tipo (en minúsculas).
class EventRankComparator : Comparator<JSONObject> {
    /**
     * Types are lowercased first, so their case never changes the order.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        CallEngine.eventRank(a.optString("type").lowercase()),
        CallEngine.eventRank(b.optString("type").lowercase()),
    )
}
