/*
 * Edits either the app-wide or the chats' background, chosen once by applyEverywhere. The hue
 * slider and the blur and darken switches write straight to AppearanceStore. The preview is
 * refreshed from the store, never from the controls. While attached to a window the view listens
 * to the store and reloads on every change, so its own writes come back through that listener. A
 * photo is chosen by the host after onPick fires and handed back through onPicked().
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import org.dalratra.theme.AppearanceStore
import org.dalratra.util.AndroidUtilities

/**
 * The app or chat background editor: a preview, the colour slider, a photo of one's own with
 * blur and darkening, and for chats a way back to the app background. [applyEverywhere] edits the
 * app background, otherwise the chats' one.
 */
class WallpaperEditor(
    context: Context,
    private val applyEverywhere: Boolean,
    private val onPick: () -> Unit,
) : LinearLayout(context) {

    private val preview = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = settingsPlate(22f)
        clipToOutline = true
    }
    private val hue = HueSlider(context) { AppearanceStore.setHue(applyEverywhere, it) }
    /**
     * Both switches are lateinit because each one's callback reads the other's checked state. Both
     * are assigned inside the SettingsGroup block in init, before the user can touch either.
     */
    private lateinit var blur: Switch
    private lateinit var darken: Switch
    /**
     * One lambda instance is kept so that unlisten() receives the same object that listen()
     * registered.
     */
    private val onChange: () -> Unit = { reload() }

    init {
        orientation = VERTICAL
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(260f)))
        addView(hue, gap(12f, AndroidUtilities.dp(44f)))
        addView(actionPlate(context, "Выбрать фото").apply { setOnClickListener { onPick() } },
            gap(12f, AndroidUtilities.dp(48f)))
        addView(SettingsGroup(context).apply {
            blur = toggle("◌", SettingsColors.teal, "Размытие", AppearanceStore.blur(applyEverywhere)) {
                AppearanceStore.setEffects(applyEverywhere, it, darken.isChecked)
            }
            darken = toggle("◐", SettingsColors.indigo, "Затемнение", AppearanceStore.darken(applyEverywhere)) {
                AppearanceStore.setEffects(applyEverywhere, blur.isChecked, it)
            }
        }, gap(12f, LayoutParams.WRAP_CONTENT))
        if (!applyEverywhere) addView(actionPlate(context, "Как в приложении").apply {
            setOnClickListener { AppearanceStore.setChatKind("") }
        }, gap(12f, AndroidUtilities.dp(48f)))
        // The stored hue is loaded into the slider once here; reload() never pushes later store
        // changes back into it.
        hue.setValue(AppearanceStore.hue(applyEverywhere))
    }

    private fun gap(top: Float, height: Int) =
        LayoutParams(LayoutParams.MATCH_PARENT, height).apply { topMargin = AndroidUtilities.dp(top) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppearanceStore.listen(onChange)
        reload()
    }

    override fun onDetachedFromWindow() {
        AppearanceStore.unlisten(onChange)
        super.onDetachedFromWindow()
    }

    /**
     * The effect switches are enabled only when the stored kind for this scope is "custom". Their
     * checked state stays as read at construction.
     */
    private fun reload() {
        preview.setImageBitmap(if (applyEverywhere) AppearanceStore.appBitmap() else AppearanceStore.chatBitmap())
        // Effects apply to one's own photo only.
        val custom = AppearanceStore.kind(applyEverywhere) == "custom"
        blur.isEnabled = custom
        darken.isEnabled = custom
    }

    /** Sets the picked photo, read scaled down to at most 2048 px on its longer side. */
    fun onPicked(uri: Uri) {
        val bitmap = runCatching {
            val resolver = context.contentResolver
            // The first pass reads only the image bounds, with no pixels, so the sample size can
            // be chosen before the real decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Doubles the sample size until the longer side fits. For example, a 5000×3000 photo
            // gives 5000, then 2500, then 1250 at sample 4, so the decoded bitmap is about
            // 1250×750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull()
        // A null stream, a failed decode or any exception all end here with a toast, and the store
        // is left unchanged.
        if (bitmap == null) {
            Toast.makeText(context, "Не удалось открыть фото", Toast.LENGTH_LONG).show()
            return
        }
        AppearanceStore.setCustom(applyEverywhere, bitmap)
    }
}
