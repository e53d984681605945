/*
 * Publishes up to eight sendable dialogs as long-lived dynamic shortcuts tagged with a share
 * category, each opening ShareActivity with ACTION_SEND. It also maps a tapped shortcut back to a
 * peer. publish skips all work when the list of id+name+avatar keys equals lastIds. Otherwise it
 * draws icons from cached avatars or from initials, pads them for adaptive masks, and replaces
 * every dynamic shortcut. peerOf strips the prefix from a shortcut id, and dialogOf rebuilds a
 * minimal Dialog from the published label. lastIds is the only shared state, and emptying it
 * forces the next publish to rebuild.
 */
package org.dalratra.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface

import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.Dialog
import org.dalratra.net.ServerApi

// Динамические шорткаты-цели системного окна «Поделиться»: первые чаты,
// в которые можно отправить, открывают ShareActivity с action SEND.
object ShareTargets {
    /**
     * The position within this limit also becomes the shortcut's rank.
     */
    private const val LIMIT = 8
    private const val PREFIX = "share-"
    private const val CATEGORY = "org.dalratra.category.SHARE_CHAT"

    /**
     * Holds the id+name+avatarUrl string of each published dialog. An equal list means nothing
     * changed, and an empty list never matches a non-empty key, so it forces a republish.
     */
    private var lastIds: List<String> = emptyList()

    // Облачные чаты, каналы и служебный чат не регистрируются как цели.
    fun sendable(dialog: Dialog): Boolean =
        !dialog.cloud && !dialog.channel &&
            !dialog.id.startsWith("cloud:") && dialog.id != "support-mchat-dev"

    /**
     * Ids without the prefix give null; "share-42" gives "42".
     */
    fun peerOf(shortcutId: String): String? =
        shortcutId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)

    // Собеседник по ИД шортката: имя берём из уже опубликованного шортката.
    fun dialogOf(context: Context, peerId: String): Dialog? {
        // Only dynamic shortcuts are searched, so a peer dropped by a later publish yields null.
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(context)
            .firstOrNull { it.id == PREFIX + peerId } ?: return null
        val name = shortcut.shortLabel.toString()
        // Only id, name and initials carry data; every other field gets an empty or fixed value.
        return Dialog(
            id = peerId,
            name = name,
            initials = name.take(1).uppercase(),
            avatarUrl = "",
            preview = "",
            time = "",
            sortAt = 0L,
            premium = false,
            pinned = false,
            color = 0xFF5E5CE6.toInt(),
        )
    }

    fun publish(context: Context, chats: List<Dialog>) {
        // With no sendable dialogs it returns before touching lastIds or the existing shortcuts.
        val top = chats.filter(::sendable).take(LIMIT).takeIf { it.isNotEmpty() } ?: return
        val key = top.map { it.id + it.name + it.avatarUrl }
        if (key == lastIds) return
        lastIds = top.map { it.id + it.name + it.avatarUrl }
        val app = context.applicationContext
        // Icons are 96 dp square in pixels, e.g. 288 px at density 3.
        val size = (96 * app.resources.displayMetrics.density).toInt()
        val shortcuts = top.mapIndexed { index, dialog ->
            val avatarUrl = ServerApi.absolute(dialog.avatarUrl)
            // An avatar already in the cache is cropped to a circle; otherwise a letter icon is
            // drawn without waiting for a download.
            val avatar = AvatarImages.peek(avatarUrl)?.let { round(it, size) } ?: letter(dialog, size)
            val person = Person.Builder().setName(dialog.name).setKey(dialog.id).build()
            ShortcutInfoCompat.Builder(app, PREFIX + dialog.id)
                .setShortLabel(dialog.name.ifBlank { "Чат" })
                .setLongLived(true)
                .setRank(index)
                .setPerson(person)
                // Адаптивная иконка: лаунчер сам обрезает её по своей маске.
                .setIcon(IconCompat.createWithAdaptiveBitmap(pad(avatar)))
                .setCategories(setOf(CATEGORY))
                .setIntent(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND))
                .build()
        }
        // Набор шорткатов пересоздаём целиком; при ошибке оболочки сбрасываем lastIds,
        // чтобы следующий publish повторил попытку.
        val added = runCatching {
            // Removing first drops shortcuts for dialogs no longer in top; an exception from
            // either call turns into false.
            ShortcutManagerCompat.removeAllDynamicShortcuts(app)
            ShortcutManagerCompat.addDynamicShortcuts(app, shortcuts)
        }.getOrDefault(false)
        if (!added) lastIds = emptyList()
        // Аватарки, которых ещё нет в кэше, грузим в фоне; после загрузки
        // сбрасываем lastIds, чтобы следующий publish перевыпустил шорткаты.
        top.filter { AvatarImages.peek(ServerApi.absolute(it.avatarUrl)) == null && it.avatarUrl.isNotBlank() }
            .forEach { AvatarImages.load(ServerApi.absolute(it.avatarUrl)) { lastIds = emptyList() } }
    }

    /**
     * Draws a disc in the dialog colour (a fixed colour when it is 0) with up to two uppercase
     * initials, falling back to the first letter of the name.
     */
    fun letter(dialog: Dialog, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (dialog.color != 0) dialog.color else 0xFF5E5CE6.toInt()
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size * 0.42f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        val text = dialog.initials.ifBlank { dialog.name.take(1) }.take(2).uppercase()
        // The baseline is moved by half of ascent+descent, and ascent is negative, so the text's
        // vertical middle sits on the disc's centre.
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, size / 2f, y, paint)
        return bitmap
    }

    private fun round(source: Bitmap, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The disc is drawn first; SRC_IN then keeps the photo only where that disc has alpha,
        // which gives the round crop.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Scaling by the shorter side makes the image cover the square: 200x100 into 288 gives
        // 576x288, with left at -144, so each side is cropped.
        val scale = size / minOf(source.width, source.height).toFloat()
        val width = source.width * scale
        val height = source.height * scale
        canvas.drawBitmap(source, null, RectF((size - width) / 2f, (size - height) / 2f, (size + width) / 2f, (size + height) / 2f), paint)
        return out
    }

    // Поля вокруг аватарки: на холсте в 1.5 раза больше она занимает 2/3 —
    // безопасную зону адаптивной иконки.
    private fun pad(bitmap: Bitmap): Bitmap {
        // Example: 288 becomes 432, and the avatar is drawn at 72 on both axes; the white fill
        // shows in the corners outside its circle.
        val padded = (bitmap.width * 1.5f).toInt()
        val out = Bitmap.createBitmap(padded, padded, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val left = (padded - bitmap.width) / 2f
        canvas.drawBitmap(bitmap, left, left, null)
        return out
    }
}
