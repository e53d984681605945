package org.dalratra.channel

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.widget.Toast

/**
 * Сворачивание длинных текстов постов и ограничение длины ввода.
 */
object ChannelTextFold {
    /** Ограничение длины самого сообщения. */
    const val MAX_LENGTH = 1000

    /** Сколько показывать до «Развернуть». */
    const val COLLAPSED_LIMIT = 150

    /** Какие посты развёрнуты. Живёт только в памяти. */
    private val expanded = HashSet<String>()

    fun isExpanded(postId: String): Boolean = postId in expanded

    fun toggle(postId: String) {
        if (!expanded.remove(postId)) expanded.add(postId)
    }

    /**
     * Укороченный вариант текста по границе слова. Возвращает ещё и
     * метку кнопки. null — когда текст и так помещается целиком.
     */
    fun caption(text: String, open: Boolean): Pair<String, String?> {
        // Texts of up to 150 characters get no button.
        if (text.length <= COLLAPSED_LIMIT) return text to null
        if (open) return text to "Свернуть"
        // Cuts at the last space only if it is at index 100 or later, so a word break drops at
        // most 50 characters. Otherwise it is a hard cut at 150.
        var head = text.take(COLLAPSED_LIMIT)
        head.indexOfLast { it.isWhitespace() }
            .takeIf { it >= COLLAPSED_LIMIT - 50 }
            ?.let { head = head.substring(0, it) }
        return head.trim() + "…" to "Развернуть"
    }

    fun limit(context: Context): InputFilter = object : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Room left once the replaced range is gone: with 990 characters and 5 replaced, 1000
            // - 985 = 15.
            val free = MAX_LENGTH - (dest.length - (dend - dstart))
            // null accepts the input unchanged.
            if (end - start <= free) return null
            // Всплывашка идёт каждый раз, когда ввод не помещается целиком.
            Toast.makeText(context, "Максимум $MAX_LENGTH символов", Toast.LENGTH_SHORT).show()
            if (free <= 0) return ""
            // Не рвёт суррогатную пару эмодзи надвое посередине.
            val cut = start + free
            return source.subSequence(
                start,
                if (cut > start && Character.isHighSurrogate(source[cut - 1])) cut - 1 else cut
            )
        }
    }
}
