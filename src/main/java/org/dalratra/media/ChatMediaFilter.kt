/*
 * Lists the selectable filters as id and display title pairs; every id except ORIGINAL matches a
 * case in ChatMediaEditRender.filterMatrix.
 */
package org.dalratra.media

data class ChatMediaFilter(val id: String, val title: String) {
    companion object {
        /**
         * Default filterId of ChatMediaEditState; no preset case matches it, so it leaves colors
         * unfiltered.
         */
        const val ORIGINAL = "original"
        val all = listOf(
            ChatMediaFilter(ORIGINAL, "Оригинал"),
            ChatMediaFilter("mono", "Ч/Б"),
            ChatMediaFilter("noir", "Нуар"),
            ChatMediaFilter("tonal", "Тональный"),
            ChatMediaFilter("sepia", "Сепия"),
            ChatMediaFilter("vivid", "Яркий"),
            ChatMediaFilter("warm", "Тёплый"),
            ChatMediaFilter("cool", "Холодный"),
            ChatMediaFilter("chrome", "Хром"),
            ChatMediaFilter("fade", "Выцветший"),
            ChatMediaFilter("instant", "Моментальный"),
            ChatMediaFilter("process", "Процесс"),
            ChatMediaFilter("transfer", "Перенос"),
        )
    }
}
