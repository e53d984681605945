/*
 * Builds the chat composer: a round attach button, a glass plate holding an optional reply or edit
 * banner, a pending sticker or media preview, the text field and sticker button, and a round send
 * button on the right. Public calls such as setReply, beginEdit, attachSticker, attachMedia,
 * acceptVoiceDraft and setRecording change private state, then refresh icons and call
 * onHeightChanged and requestLayout. onMeasure and onLayout then work out the same plate geometry
 * again from that state. sendPressed routes a send tap by a fixed priority (edit, voice draft,
 * sticker, media, plain text) to the matching callback. Text changes drive a debounced
 * per-conversation draft save and a repeating typing status to the peer, and the recording state
 * swaps the text field for a timer row.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.channel.ChannelTextFold
import org.dalratra.media.ChatMediaEditorRecord
import org.dalratra.media.ChatStickerSelection
import org.dalratra.model.ChatDraftStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.ChatVoiceDraft
import org.dalratra.net.ChatRealtime
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.GlassShape
import org.dalratra.theme.Icons
import org.dalratra.theme.composerGlass
import org.dalratra.util.AndroidUtilities

/**
 * Нижняя панель ввода чата.
 * Ряд: [скрепка кружком] [плашка (ответ?, превью-стикер?, textfield, смайл) ] [отправить].
 */
class ChatInputPanel(context: Context) : FrameLayout(context) {

    /**
     * Receives trimmed, non-empty text only when no edit, voice draft, sticker or media is
     * pending; the field is already empty when it runs.
     */
    var onSend: ((String) -> Unit)? = null
    /**
     * Gets the pending sticker and the trimmed caption, which may be empty; sticker, media and
     * text are cleared before the call.
     */
    var onSendSticker: ((ChatStickerSelection, String) -> Unit)? = null
    /**
     * Receives the media list as it stood before clearing, in attach order, together with the
     * trimmed caption.
     */
    var onSendMedia: ((List<ChatPickedMedia>, String) -> Unit)? = null
    /**
     * Called with the file, duration and waveform taken out of the draft store for the bound
     * conversation; not called when the store returns nothing.
     */
    var onSendVoiceDraft: ((File, Double, String?) -> Unit)? = null
    /**
     * Called only when the edited body is non-empty and differs from the seed text; the edit
     * banner is already gone when it runs.
     */
    var onEdit: ((seed: ChatSeed, text: String) -> Unit)? = null
    /**
     * Fired after a visible reply or edit banner is removed, either by clearReply or after an edit
     * is sent.
     */
    var onReplyCleared: (() -> Unit)? = null
    /**
     * Invoked by the attach button only while it is not showing the voice-draft trash icon.
     */
    var onAttach: (() -> Unit)? = null
    /**
     * Gets every touch on the send button while there is nothing to send and recording is not
     * locked; returning true consumes the event, so the click listener does not see it.
     */
    var onMicGesture: ((MotionEvent) -> Boolean)? = null
    /**
     * Called on ACTION_DOWN in the enlarged send zone or on the send button, and by a tap on the
     * lock badge, all only while recording is locked.
     */
    var onLockedSend: (() -> Unit)? = null
    var onPreviewMedia: ((ChatPickedMedia, View) -> Unit)? = null
    var onStickers: (() -> Unit)? = null
    var onDismissStickers: (() -> Unit)? = null
    /**
     * Asked on each ACTION_DOWN in the text field; returning true swallows the whole gesture up to
     * UP or CANCEL, so that touch does not focus the field.
     */
    var onBeforeKeyboardOpen: (() -> Boolean)? = null

    /**
     * Converts a dp count to pixels through AndroidUtilities; the layout constants below use it
     * and follow the display density.
     */
    private val Int.dp: Int get() = AndroidUtilities.dp(toFloat())

    /**
     * Circular glass backing for attachButton; both are laid out to the same square, so the icon
     * sits centered on the glass.
     */
    private val attachGlass = composerGlass(context, GlassShape.CIRCLE)
    private val attachButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
    }
    /**
     * The plate that hosts every inner view; its children are placed in the plate's own
     * coordinates, not the panel's.
     */
    private val fieldGlass = composerGlass(context, GlassShape.PLATE)
    private val pendingPreview = ChatPendingStickerPreview(context)
    private val pendingMediaStrip = ChatPendingMediaStrip(context)
    private val voiceCapsule = ChatVoiceDraftView(context)
    /**
     * Picked media waiting to be sent. It is replaced with new lists rather than changed in place,
     * and it is emptied whenever a sticker is attached.
     */
    private var pendingMedia: List<ChatPickedMedia> = emptyList()
    /**
     * Editor records keyed by media imageKey; an entry is dropped together with its media and
     * cleared whenever the list is reset.
     */
    private val mediaEdits = HashMap<String, ChatMediaEditorRecord>()
    /**
     * Voice recording stored for the bound conversation; non-null makes canSend true and can
     * replace the text row with voiceCapsule.
     */
    private var voiceDraft: ChatVoiceDraft? = null
    /**
     * Empty means no conversation is bound: text drafts are neither saved nor loaded, and an
     * accepted voice file is deleted.
     */
    private var draftConversationId = ""
    /**
     * Posted with a delay by scheduleDraftSave and removed before each repost, so only the last
     * edit within the delay is written.
     */
    private val draftSave = Runnable { saveDraftText() }
    /**
     * Multi-line field capped at 8 lines; measuredFieldHeight uses the same 8-line cap when it
     * works out how tall the plate grows.
     */
    private val text: EditText = EditText(context).apply {
        setBackgroundColor(0)
        setTextColor(ChatPalette.composerText)
        setHintTextColor(placeholderColor())
        hint = if (Locale.getDefault().language.startsWith("ru")) "Сообщение" else "Message"
        textSize = 17f
        inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setLineSpacing(0f, 1f)
        maxLines = 8
        minLines = 1
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }
    /**
     * Opens the sticker picker; refreshSmileIcon dims it to 0.6 alpha while the picker is shown.
     */
    private val smile = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(Icons.sticker())
    }
    /**
     * Circular glass behind sendButton whose tint refreshSendIcon switches between idle, armed and
     * recording colors.
     */
    private val sendGlass = composerGlass(context, GlassShape.CIRCLE)
    private val sendButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    /**
     * The reply and edit banner views start hidden and are shown or hidden together by setReply;
     * layoutReplyCard fixes their geometry.
     */
    private val replyCard = View(context).apply {
        visibility = View.GONE
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(16f)
            setColor(0x14000000)
        }
    }
    private val replyAccent = View(context).apply {
        visibility = View.GONE
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(1.5f)
            setColor(ChatPalette.send)
        }
    }
    private val replyTitle = TextView(context).apply {
        visibility = View.GONE
        text = "Ответ"
        setTextColor(ChatPalette.send)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        maxLines = 1; includeFontPadding = false
    }
    private val replyBody = TextView(context).apply {
        visibility = View.GONE
        setTextColor(ChatPalette.secondaryLabel)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1; includeFontPadding = false
        ellipsize = TextUtils.TruncateAt.END
    }
    private val replyClose = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(Icons.xmark(ChatPalette.secondaryLabel, 11f))
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x14000000) }
    }
    /**
     * Red status dot shown during recording; dotPulse animates its alpha.
     */
    private val recordDot = View(context).apply {
        visibility = View.GONE
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFFFF3B30.toInt())
        }
    }
    private val recordTitle = TextView(context).apply {
        visibility = View.GONE
        setTextColor(0xFFFF3B30.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        includeFontPadding = false
    }
    /**
     * Shown only while recording is locked; a tap forwards to onRecordCancel.
     */
    private val recordCancel = TextView(context).apply {
        visibility = View.GONE
        text = "Отмена"
        setTextColor(ChatPalette.send)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
    }
    /**
     * Shown only while recording is locked; its click listener sends the recording through
     * onLockedSend.
     */
    private val recordLockBadge = ImageView(context).apply {
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(recordLockGlyph())
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x24FF3B30) }
    }

    /**
     * Mirrors whether the attach menu is open and turns the attach icon into an x mark.
     */
    private var attachmentPresented = false
    private var stickerPickerPresented = false
    /**
     * Set when onBeforeKeyboardOpen claims a down event; keeps the text field from receiving the
     * rest of that gesture.
     */
    private var keyboardTouchDeferred = false
    var onRecordCancel: (() -> Unit)? = null
    /**
     * True from a locked-send down until its up or cancel, so the panel consumes every event of
     * that gesture.
     */
    private var lockedTap = false
    private var recordActive = false
    private var recordLocked = false
    /**
     * Repeats every 80 ms and gives a triangle wave over a 900 ms period with alpha between 0.35
     * and 1.0; at 225 ms into the period p is 0.25, so alpha is 0.5 × 0.65 + 0.35 = 0.675.
     */
    private val dotPulse = object : Runnable {
        override fun run() {
            // The loop ends on its own once recording stops, in addition to the removeCallbacks in
            // setRecording.
            if (!recordActive) return
            val p = (SystemClock.elapsedRealtime() % 900) / 900f
            recordDot.alpha = (if (p < 0.5f) p * 2f else (1f - p) * 2f) * 0.65f + 0.35f
            postDelayed(this, 80)
        }
    }
    /**
     * Children are added in drawing order, so later views draw over earlier ones; voiceCapsule is
     * added after the text field and smile and covers them.
     */
    init {
        setBackgroundColor(0)
        // Lets children draw outside their own bounds, for example while the send bounce scales
        // them.
        clipChildren = false
        clipToPadding = false
        addView(attachGlass); addView(attachButton)
        addView(fieldGlass)
        // The plate clips its content, so the previews and the reply card never draw past its
        // frame.
        fieldGlass.clipChildren = true
        fieldGlass.addView(pendingPreview, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        fieldGlass.addView(pendingMediaStrip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        fieldGlass.addView(replyCard); fieldGlass.addView(replyAccent)
        fieldGlass.addView(replyTitle); fieldGlass.addView(replyBody)
        fieldGlass.addView(replyClose)
        fieldGlass.addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        fieldGlass.addView(recordDot)
        fieldGlass.addView(recordTitle)
        fieldGlass.addView(recordCancel)
        fieldGlass.addView(recordLockBadge)
        recordCancel.setOnClickListener { onRecordCancel?.invoke() }
        recordLockBadge.setOnClickListener { if (recordLocked) onLockedSend?.invoke() }
        fieldGlass.addView(smile, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        fieldGlass.addView(voiceCapsule)
        addView(sendGlass); addView(sendButton)

        replyClose.setOnClickListener { clearReply() }

        attachGlass.tintColor = ChatPalette.lightweightGlass
        fieldGlass.tintColor = null
        pendingPreview.visibility = View.GONE
        // Clearing the sticker preview goes through attachSticker(null), so icons and height are
        // updated as well.
        pendingPreview.onClear = { attachSticker(null) }
        pendingMediaStrip.visibility = View.GONE
        pendingMediaStrip.onRemove = { removePendingMedia(it) }
        // The keyboard is closed before the preview callback runs.
        pendingMediaStrip.onPreview = { media, tile -> hideKeyboard(); onPreviewMedia?.invoke(media, tile) }
        refreshAttachIcon()
        refreshSmileIcon()
        refreshSendIcon()

        // While a voice draft is shown, the attach button works as its discard button.
        attachButton.setOnClickListener { if (showsVoiceDraft()) discardVoiceDraft() else onAttach?.invoke() }
        smile.setOnClickListener { onStickers?.invoke() }
        // A click sends only when there is content and recording is not locked; locked recording
        // is handled by the touch listener below.
        sendButton.setOnClickListener {
            if (canSend && !recordLocked) sendPressed()
        }
        // Order matters: locked recording consumes every event; with content the touch is left to
        // the click listener; otherwise the mic gesture handler decides.
        sendButton.setOnTouchListener { _, ev ->
            if (recordLocked) {
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) onLockedSend?.invoke()
                return@setOnTouchListener true
            }
            if (canSend) return@setOnTouchListener false
            // A missing handler yields false, so the event goes on to the click listener, which
            // does nothing while canSend is false.
            onMicGesture?.invoke(ev) == true
        }
        text.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                if (onBeforeKeyboardOpen?.invoke() == true) {
                    keyboardTouchDeferred = true
                    return@setOnTouchListener true
                }
            }
            // Swallows the remaining events of a deferred gesture and resets the flag when it
            // ends.
            if (keyboardTouchDeferred) {
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
                    keyboardTouchDeferred = false
                return@setOnTouchListener true
            }
            false
        }
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit updates the send icon, lets the host resize, asks for layout and
                // updates the typing status.
                refreshSendIcon(); onHeightChanged?.invoke(); requestLayout(); syncTyping()
                // Text loaded by code runs with suppressDraft set, so restoring a draft does not
                // schedule saving it back.
                if (!suppressDraft) scheduleDraftSave()
            }
        })
    }

    /**
     * Called whenever something that affects contentHeight changes, right before requestLayout, so
     * the host can resize around the panel.
     */
    var onHeightChanged: (() -> Unit)? = null

    /** Есть что отправить: голосовое, стикер, медиа или непустой текст. */
    private val canSend: Boolean
        get() = voiceDraft != null || pendingSticker != null || pendingMedia.isNotEmpty() ||
            !text.text.isNullOrBlank()

    // При зафиксированной записи касание в зоне кнопки отправки отправляет запись.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A down in the enlarged send zone while locked sends at once and starts swallowing the
        // gesture through lockedTap.
        if (recordLocked && ev.actionMasked == MotionEvent.ACTION_DOWN && inLockedSendZone(ev.x, ev.y)) {
            lockedTap = true
            onLockedSend?.invoke()
            return true
        }
        if (lockedTap) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) lockedTap = false
            return true
        }
        // Touches below the computed content height return false so they can reach views behind,
        // because the panel may be measured taller than its content.
        if (ev.y > contentHeight(if (width > 0) width else measuredWidth)) return false
        // касание вне смайла закрывает стикер-пикер
        if (stickerPickerPresented && ev.actionMasked == MotionEvent.ACTION_DOWN && !hitSmile(ev))
            // Any down outside the sticker button dismisses the picker, but the event is still
            // dispatched as usual.
            onDismissStickers?.invoke()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Send button frame in panel coordinates from the last layout; all zeros before the first
     * layout.
     */
    fun sendButtonBounds(): Rect =
        Rect(sendButton.left, sendButton.top, sendButton.right, sendButton.bottom)

    /**
     * The zone runs from 56 dp left of and above the send button to the panel's right and bottom
     * edges; before layout it falls back to the right 120 dp of the full height. Example at
     * density 3 with sendButton.left at 300 px: the pad is 168 px, so any x from 132 px counts.
     */
    private fun inLockedSendZone(x: Float, y: Float): Boolean {
        if (y < 0 || y > height || x < 0 || x > width) return false
        val pad = 56.dp.toFloat()
        val left = if (sendButton.width > 0) sendButton.left - pad else width - 120.dp.toFloat()
        val top = if (sendButton.height > 0) sendButton.top - pad else 0f
        // A top edge that would fall above the panel is clamped to 0.
        return x >= left && y >= top.coerceAtLeast(0f)
    }

    /**
     * Converts panel coordinates into plate coordinates because smile is a child of fieldGlass.
     */
    private fun hitSmile(ev: MotionEvent): Boolean {
        val x = ev.x - fieldGlass.left; val y = ev.y - fieldGlass.top
        return x >= smile.left && x <= smile.right && y >= smile.top && y <= smile.bottom
    }

    /**
     * Appends the channel filter after any filters already set on the field.
     */
    fun limitToChannelPost() {
        text.filters = text.filters + ChannelTextFold.limit(context)
    }

    /**
     * Clears focus first, then hides the input method for the panel's window.
     */
    fun hideKeyboard() {
        text.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Puts the caret at the end; showSoftInput is posted so it runs after the focus request has
     * been handled.
     */
    fun showKeyboard() {
        text.requestFocus()
        text.setSelection(text.length())
        text.post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** Полная высота панели с учётом блока ответа и превью. */
    fun contentHeight(width: Int): Int {
        // Same width arithmetic as onMeasure and onLayout: width minus paddings, both round
        // controls, spacing and the right reserve. Example at density 1, width 400, no padding:
        // 400 − 8 − 4 − 36 − 6 − (8 + 36 + 6) gives a 296 plate and a 296 − 12 − 6 − 28 = 250 text
        // width.
        val plateMax = (width - paddingRight - hPad - rightW - control - spacing -
            (paddingLeft + hPad + control + spacing)).coerceAtLeast(80.dp)
        val textW = (plateMax - fieldLeading - fieldTrailing - smileW).coerceAtLeast(40.dp)
        val fieldH = measuredFieldHeight(textW)
        val field = control.coerceAtLeast(fieldH)
        // ответ/правка и превью лежат внутри плашки — просто растят её
        val replyH = previewBlockHeight + field
        // Adds 2 dp above and 5 dp below; an empty single-line composer at density 1 is 2 + 36 + 5
        // = 43 px.
        return topPad + replyH + bottomPad
    }

    /** Показать/спрятать блок превью ответа. */
    fun setReply(author: String, snippet: String, title: String = "Ответ") {
        // An empty snippet hides the banner; replySnippet drives replyBlock, so the plate height
        // follows.
        replySnippet = snippet
        val vis = if (snippet.isNotEmpty()) View.VISIBLE else View.GONE
        replyCard.visibility = vis; replyAccent.visibility = vis
        replyTitle.visibility = vis; replyBody.visibility = vis; replyClose.visibility = vis
        replyTitle.text = title
        // Newlines become spaces and the body is cut to 80 characters before the end ellipsis
        // applies.
        replyBody.text = snippet.replace('\n', ' ').take(80)
        onHeightChanged?.invoke()
        requestLayout()
    }

    /**
     * Non-empty whenever the banner is shown, whether for a reply or for an edit.
     */
    private var replySnippet: String = ""

    /** Привязать поле к диалогу: черновик текста и голосового.
     *  Смена диалога = сохранить прежний и поднять новый. */
    fun bindConversation(id: String) {
        // Binding the same id again does nothing, so unsaved text stays in place.
        if (draftConversationId == id) return
        // The outgoing conversation's text is written before the id changes, because saveDraftText
        // uses draftConversationId as the key.
        if (draftConversationId.isNotEmpty()) flushDraft()
        draftConversationId = id
        loadDraft()
    }

    /** Сразу сохранить отложенный черновик и опубликовать его. */
    fun flushDraft() {
        // Cancels the debounced save and writes at once, so nothing is written later under a
        // different id.
        removeCallbacks(draftSave)
        saveDraftText()
        ChatDraftStore.publish()
    }

    /** Записанное голосовое кладётся в черновик диалога; без диалога файл удаляется. */
    fun acceptVoiceDraft(file: File, duration: Double, waveform: String?) {
        // The id is read once, so the file goes to the conversation bound at the time of the call.
        val id = draftConversationId
        if (id.isEmpty()) { file.delete(); return }
        // Playback of any earlier draft stops before the capsule gets the new one.
        voiceCapsule.stopPlayback()
        // If the store returns null the method returns and the panel keeps its current voice
        // state.
        applyVoiceDraft(ChatDraftStore.setVoice(file, duration, waveform, id) ?: return)
    }

    /**
     * With no bound conversation only the voice state is cleared; while editing, the field keeps
     * the message body and only the voice draft is loaded.
     */
    private fun loadDraft() {
        if (draftConversationId.isEmpty()) { applyVoiceDraft(null); return }
        if (editing == null) loadDraftText()
        applyVoiceDraft(ChatDraftStore.voice(draftConversationId))
    }

    /**
     * Skips setText when the stored text already equals the field, so the caret stays put;
     * otherwise it loads with suppressDraft set and moves the caret to the end.
     */
    private fun loadDraftText() {
        val saved = ChatDraftStore.text(draftConversationId)
        if (saved == (text.text?.toString() ?: "")) return
        suppressDraft = true
        text.setText(saved)
        text.setSelection(text.length())
        suppressDraft = false
    }

    /**
     * 500 ms debounce; an unbound panel never schedules a save.
     */
    private fun scheduleDraftSave() {
        if (draftConversationId.isEmpty()) return
        removeCallbacks(draftSave)
        postDelayed(draftSave, 500L)
    }

    /**
     * While editing, the field holds the message being edited, so the conversation draft is left
     * untouched.
     */
    private fun saveDraftText() {
        val id = draftConversationId
        if (id.isEmpty()) return
        if (editing != null) return
        ChatDraftStore.setText(text.text?.toString() ?: "", id)
    }

    /**
     * Set around setText calls made by code so that afterTextChanged skips scheduling a draft
     * save.
     */
    private var suppressDraft = false

    /**
     * A stored voice draft is shown only when not editing and not recording; otherwise it stays
     * stored but the capsule is hidden.
     */
    private fun showsVoiceDraft(): Boolean = voiceDraft != null && editing == null && !recordActive

    /**
     * Central update for a voice draft change: capsule content, keyboard, visible views, both
     * icons and the height all follow the new value.
     */
    private fun applyVoiceDraft(draft: ChatVoiceDraft?) {
        voiceDraft = draft
        voiceCapsule.apply(draft)
        if (draft != null) hideKeyboard()
        applyComposerChrome()
        refreshAttachIcon()
        refreshSendIcon()
        onHeightChanged?.invoke(); requestLayout()
    }

    /**
     * Removes the stored draft for the bound conversation, gives a light haptic, then resets the
     * panel's voice state.
     */
    private fun discardVoiceDraft() {
        voiceCapsule.stopPlayback()
        if (draftConversationId.isNotEmpty()) ChatDraftStore.discardVoice(draftConversationId)
        IosHaptics.impact(attachButton, IosHaptics.Impact.LIGHT)
        applyVoiceDraft(null)
    }

    /**
     * Takes the draft out of the store before clearing the panel; when the store holds none, the
     * panel is still cleared but nothing is sent.
     */
    private fun sendVoiceDraft() {
        voiceCapsule.stopPlayback()
        val taken = if (draftConversationId.isNotEmpty()) ChatDraftStore.takeVoice(draftConversationId) else null
        applyVoiceDraft(null)
        val voice = taken ?: return
        IosHaptics.impact(sendButton, IosHaptics.Impact.LIGHT)
        onSendVoiceDraft?.invoke(voice.file, voice.duration, voice.waveform)
        bounceSend()
    }

    /**
     * White placeholder only for the light "mchat" theme once AppearanceStore is ready; every
     * other case uses the palette color.
     */
    private fun placeholderColor(): Int =
        if (AppearanceStore.ready && AppearanceStore.theme == "mchat" && !AppearanceStore.dark) Color.WHITE
        else ChatPalette.composerPlaceholder

    /**
     * Picks one of three states in priority order: voice draft shown, recording active, or normal
     * typing. INVISIBLE keeps the text and smile laid out, so the row keeps its size.
     */
    private fun applyComposerChrome() {
        text.setHintTextColor(placeholderColor())
        if (showsVoiceDraft()) {
            text.visibility = View.INVISIBLE
            smile.visibility = View.INVISIBLE
            voiceCapsule.visibility = View.VISIBLE
        } else if (recordActive) {
            text.visibility = View.INVISIBLE
            smile.visibility = View.INVISIBLE
            voiceCapsule.visibility = View.GONE
        } else {
            text.visibility = View.VISIBLE
            smile.visibility = View.VISIBLE
            voiceCapsule.visibility = View.GONE
        }
    }

    /**
     * Non-null while an existing message is edited; it blocks draft saving and draft loading and
     * routes send to onEdit.
     */
    private var editing: ChatSeed? = null

    /** Правка: поле = тело сообщения, баннер «Редактирование». onSend не вызывается. */
    fun beginEdit(seed: ChatSeed) {
        // Stops the pending draft save first, so no draft save fires during the edit, then drops
        // any sticker and media because an edit carries text only.
        removeCallbacks(draftSave)
        pendingSticker = null
        pendingPreview.apply(null)
        pendingMedia = emptyList()
        mediaEdits.clear()
        pendingMediaStrip.submit(emptyList())
        editing = seed
        // Reuses the reply banner with the edit title and the original text.
        setReply("", seed.text, "Редактирование")
        text.setText(seed.text)
        text.setSelection(text.length())
        applyComposerChrome()
        refreshAttachIcon()
        showKeyboard()
    }

    /**
     * Ends editing as well as replying; when an edit is cancelled, the field is restored from the
     * stored draft.
     */
    fun clearReply() {
        val wasEditing = editing != null
        editing = null
        if (wasEditing) {
            suppressDraft = true
            loadDraftText()
            suppressDraft = false
            refreshSendIcon()
        }
        applyComposerChrome()
        refreshAttachIcon()
        // Returns before notifying when no banner was shown, so onReplyCleared fires only if one
        // was visible.
        if (replySnippet.isEmpty()) return
        setReply("", "", "Ответ")
        onReplyCleared?.invoke()
    }

    /** Сбросить правку, если сейчас редактируется сообщение messageId. */
    fun cancelEdit(messageId: Int) {
        // Compares against the edited seed's id; other ids leave the composer untouched.
        if (editing?.id == messageId) clearReply()
    }

    /**
     * Returns the trimmed text and empties the field; with only whitespace the field is left as it
     * is and an empty string comes back.
     */
    fun consumeDraft(): String {
        val t = text.text?.toString()?.trim() ?: ""
        // setText goes through the text watcher, which schedules a save of the now empty draft.
        if (t.isNotEmpty()) text.setText("")
        refreshSendIcon()
        return t
    }

    /**
     * Fixed preview paddings and heights in dp, read again on each access.
     */
    private val previewVPad: Int get() = 10.dp
    private val previewHPad: Int get() = 12.dp
    private val previewHeight: Int get() = 56.dp
    /**
     * Reply card takes 6 dp above plus 42 dp, plus a 6 dp gap below only when no preview follows,
     * since a preview brings its own 10 dp padding.
     */
    private val replyBlock: Int get() = if (replySnippet.isEmpty()) 0 else
        6.dp + 42.dp + if (pendingMedia.isEmpty() && pendingSticker == null) 6.dp else 0
    private val mediaPreviewHeight: Int get() = 72.dp
    /**
     * The media strip takes precedence over a sticker preview. Example at density 1 with a reply
     * and media: 48 + 10 + 72 + 10 = 140 px above the text row.
     */
    private val previewBlockHeight: Int get() {
        val media = if (pendingMedia.isNotEmpty()) mediaPreviewHeight
        else if (pendingSticker != null) previewHeight else 0
        val preview = if (media == 0) 0 else previewVPad + media + previewVPad
        return replyBlock + preview
    }

    /** Рамка кнопки вложений, к ней привязывается меню вложений. */
    fun attachButtonFrame(): Rect =
        Rect(attachButton.left, attachButton.top, attachButton.right, attachButton.bottom)

    /**
     * The icon is redrawn only on a real change.
     */
    fun setAttachmentMenuPresented(presented: Boolean) {
        if (attachmentPresented == presented) return
        attachmentPresented = presented
        refreshAttachIcon()
    }

    /**
     * The smile icon and alpha are refreshed only on a real change.
     */
    fun setStickerPickerPresented(presented: Boolean) {
        if (stickerPickerPresented == presented) return
        stickerPickerPresented = presented
        refreshSmileIcon()
    }

    /** Превью стикера в поле ввода. null = убрать. */
    private var pendingSticker: ChatStickerSelection? = null
    /**
     * Attaching a sticker leaves edit mode and drops pending media, so at most one of sticker or
     * media is pending; null only removes the preview.
     */
    fun attachSticker(selection: ChatStickerSelection?) {
        if (selection != null && editing != null) clearReply()
        pendingSticker = selection
        if (selection != null && pendingMedia.isNotEmpty()) {
            pendingMedia = emptyList(); mediaEdits.clear(); pendingMediaStrip.submit(emptyList())
        }
        pendingPreview.apply(selection)
        refreshSendIcon()
        onHeightChanged?.invoke(); requestLayout()
    }

    /**
     * Passes through to the strip, matching tiles by imageKey.
     */
    fun hideDraftTile(imageKey: String, hidden: Boolean) =
        pendingMediaStrip.setTileHidden(imageKey, hidden)

    /**
     * Returns a copy, so the caller can keep it while the panel's list changes.
     */
    fun pendingSnapshot(): List<ChatPickedMedia> = pendingMedia.toList()
    /**
     * Returns a copy of the records map for the same reason.
     */
    fun mediaEditRecords(): Map<String, ChatMediaEditorRecord> = HashMap(mediaEdits)
    /**
     * Replaces the whole pending list and records with the editor's output; an empty list keeps
     * any pending sticker.
     */
    fun applyEditorResult(items: List<ChatPickedMedia>, records: Map<String, ChatMediaEditorRecord>) {
        pendingMedia = items; mediaEdits.clear(); mediaEdits.putAll(records)
        if (items.isNotEmpty()) { pendingSticker = null; pendingPreview.apply(null) }
        pendingMediaStrip.submit(pendingMedia); refreshSendIcon(); onHeightChanged?.invoke(); requestLayout()
    }
    /**
     * Only items whose imageKey is not yet pending are appended, in order; pending [a, b] plus [b,
     * c] gives [a, b, c].
     */
    fun attachMedia(items: List<ChatPickedMedia>) {
        if (items.isNotEmpty() && editing != null) clearReply()
        val added = items.filter { item -> pendingMedia.none { it.imageKey == item.imageKey } }
        pendingMedia = pendingMedia + added
        if (pendingMedia.isNotEmpty()) { pendingSticker = null; pendingPreview.apply(null) }
        pendingMediaStrip.submit(pendingMedia)
        if (added.isNotEmpty()) {
            // The strip fades in from transparent only when something new was added.
            pendingMediaStrip.springSnap(ViewProperty.ALPHA, 0f)
            pendingMediaStrip.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        }
        refreshSendIcon(); onHeightChanged?.invoke(); requestLayout()
    }
    /**
     * Unknown keys are ignored; otherwise the first match and its edit record are removed.
     */
    fun removePendingMedia(imageKey: String) {
        val index = pendingMedia.indexOfFirst { it.imageKey == imageKey }
        if (index < 0) return
        val removed = pendingMedia[index]
        pendingMedia = pendingMedia.filterIndexed { i, _ -> i != index }
        mediaEdits.remove(removed.imageKey)
        pendingMediaStrip.submit(pendingMedia); refreshSendIcon(); onHeightChanged?.invoke(); requestLayout()
    }

    /**
     * Works out the same geometry as contentHeight and measures each child to the exact size
     * onLayout gives it; hidden parts are measured at 0 by 0.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val w = MeasureSpec.getSize(widthSpec)
        val wanted = contentHeight(w)
        // AT_MOST caps the wanted height; EXACTLY can make the panel taller than its content, and
        // dispatchTouchEvent ignores touches in that extra space.
        val h = when (MeasureSpec.getMode(heightSpec)) {
            MeasureSpec.AT_MOST -> min(wanted, MeasureSpec.getSize(heightSpec))
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightSpec)
            else -> wanted
        }
        val rightReserved = rightW + control + spacing
        val plateMax = (w - paddingRight - hPad - rightReserved -
            (paddingLeft + hPad + control + spacing)).coerceAtLeast(80.dp)
        val textW = (plateMax - fieldLeading - fieldTrailing - smileW).coerceAtLeast(40.dp)
        val fieldH = measuredFieldHeight(textW)
        val fieldBlock = previewBlockHeight + control.coerceAtLeast(fieldH)
        measureExactly(attachGlass, control, control)
        measureExactly(attachButton, control, control)
        measureExactly(fieldGlass, plateMax, fieldBlock)
        if (pendingSticker != null) measureExactly(
            pendingPreview, (plateMax - previewHPad * 2).coerceAtLeast(40.dp), previewHeight,
        ) else measureExactly(pendingPreview, 0, 0)
        if (pendingMedia.isNotEmpty()) measureExactly(
            pendingMediaStrip, (plateMax - previewHPad * 2).coerceAtLeast(40.dp), mediaPreviewHeight,
        ) else measureExactly(pendingMediaStrip, 0, 0)
        // The field is measured to exactly the row height used in onLayout.
        text.measure(
            MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(control.coerceAtLeast(fieldH), MeasureSpec.EXACTLY),
        )
        measureExactly(smile, smileW, control)
        measureExactly(sendGlass, control, control)
        measureExactly(sendButton, control, control)
        // lineW leaves room for the 10 dp card insets, the 21 dp text indent, the 28 dp close
        // button and a 14 dp gap.
        if (replySnippet.isNotEmpty()) {
            val cardH = 42.dp
            val closeW = 28.dp
            val lineW = (plateMax - 10.dp * 2 - 21.dp - closeW - 14.dp).coerceAtLeast(40.dp)
            measureExactly(replyCard, (plateMax - 20.dp).coerceAtLeast(1), cardH)
            measureExactly(replyAccent, 3.dp, cardH - 12.dp)
            measureExactly(replyClose, closeW, closeW)
            replyTitle.measure(
                MeasureSpec.makeMeasureSpec(lineW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(16.dp, MeasureSpec.AT_MOST),
            )
            // The body is measured to the full line width so its end ellipsis lands before the
            // close button.
            replyBody.measure(
                MeasureSpec.makeMeasureSpec(lineW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(16.dp, MeasureSpec.AT_MOST),
            )
        } else {
            measureExactly(replyCard, 0, 0); measureExactly(replyAccent, 0, 0)
            measureExactly(replyTitle, 0, 0); measureExactly(replyBody, 0, 0); measureExactly(replyClose, 0, 0)
        }
        setMeasuredDimension(w, h)
    }

    /**
     * bodyY lines both round buttons up with the bottom of the plate, so they stay beside the last
     * text line as the field grows.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val plateMax = (w - paddingRight - hPad - rightW - control - spacing -
            (paddingLeft + hPad + control + spacing)).coerceAtLeast(80.dp)
        val textW = (plateMax - fieldLeading - fieldTrailing - smileW).coerceAtLeast(40.dp)
        val fieldH = measuredFieldHeight(textW)
        val contentH = previewBlockHeight + control.coerceAtLeast(fieldH)
        val bodyY = topPad + contentH - control
        // Vertical padding is set on every layout so one line sits centered in the 36 dp row for
        // the current font.
        text.setPadding(0, fieldInsets(), 0, fieldInsets())
        layoutReplyCard(plateMax)

        val left = paddingLeft + hPad
        attachGlass.layout(left, bodyY, left + control, bodyY + control)
        attachButton.layout(left, bodyY, left + control, bodyY + control)

        val plateLeft = left + control + spacing
        val plateTop = topPad
        fieldGlass.layout(plateLeft, plateTop, plateLeft + plateMax, plateTop + contentH)

        // Previews start 10 dp below the reply block, in plate coordinates.
        val previewTop = previewVPad + replyBlock
        if (pendingSticker != null) {
            val previewW = (plateMax - previewHPad * 2).coerceAtLeast(40.dp)
            pendingPreview.layout(previewHPad, previewTop, previewHPad + previewW, previewTop + previewHeight)
            pendingPreview.updateLayout(previewW)
        } else pendingPreview.layout(0, 0, 0, 0)
        if (pendingMedia.isNotEmpty()) {
            val previewW = (plateMax - previewHPad * 2).coerceAtLeast(40.dp)
            pendingMediaStrip.layout(previewHPad, previewTop, previewHPad + previewW, previewTop + mediaPreviewHeight)
        } else pendingMediaStrip.layout(0, 0, 0, 0)
        // The text row starts right below the whole preview block.
        val textY = previewBlockHeight
        val fontH = control.coerceAtLeast(fieldH)
        text.layout(fieldLeading, textY, fieldLeading + textW, textY + fontH)
        // The voice capsule spans the full plate width on the text row.
        if (showsVoiceDraft()) voiceCapsule.layout(0, textY, plateMax, textY + fontH)
        else voiceCapsule.layout(0, 0, 0, 0)
        // The smile is aligned to the bottom of the plate, next to the last text line.
        smile.layout(plateMax - fieldTrailing - smileW, contentH - control, plateMax - fieldTrailing, contentH)
        layoutRecordStatus(plateMax, textY, fontH)

        // rightSlot keeps 4 dp plus the side padding to the right of the send button.
        val rightSlot = w - paddingRight - hPad - rightW - control
        sendGlass.layout(rightSlot, bodyY, rightSlot + control, bodyY + control)
        sendButton.layout(rightSlot, bodyY, rightSlot + control, bodyY + control)

        // On Android 10 and later, the area around the send button, padded by 20 dp and reaching
        // the right edge, is excluded from system gestures so its touches reach the panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pad = 20.dp
            systemGestureExclusionRects = listOf(
                Rect(
                    (rightSlot - pad).coerceAtLeast(0),
                    (bodyY - pad).coerceAtLeast(0),
                    w,
                    (bodyY + control + pad).coerceAtMost(height),
                ),
            )
        }
    }

    /**
     * The card sits 10 dp from the plate sides and 6 dp from the top; title at 6 dp and body at 22
     * dp inside it, both 21 dp in, to the right of the 3 dp accent bar.
     */
    private fun layoutReplyCard(plateMax: Int) {
        if (replySnippet.isEmpty()) {
            replyCard.layout(0, 0, 0, 0); replyAccent.layout(0, 0, 0, 0); replyTitle.layout(0, 0, 0, 0)
            replyBody.layout(0, 0, 0, 0); replyClose.layout(0, 0, 0, 0); return
        }
        val h = 42.dp
        val inset = 10.dp
        val top = 6.dp
        val cardW = (plateMax - inset * 2).coerceAtLeast(1)
        replyCard.layout(inset, top, inset + cardW, top + h)
        replyAccent.layout(inset + 10.dp, top + 6.dp, inset + 13.dp, top + h - 6.dp)
        val closeW = 28.dp
        val closeX = inset + cardW - 6.dp - closeW
        val closeY = top + (h - closeW) / 2
        replyClose.layout(closeX, closeY, closeX + closeW, closeY + closeW)
        val lx = inset + 21.dp
        val textRight = closeX - 8.dp
        val titleY = top + 6.dp
        replyTitle.layout(lx, titleY, lx + replyTitle.measuredWidth, titleY + replyTitle.measuredHeight)
        val bodyY = top + 22.dp
        replyBody.layout(lx, bodyY, textRight, bodyY + replyBody.measuredHeight)
    }

    /**
     * Half of the space one line leaves in the 36 dp control, clamped to 6 to 9 dp. At density 3
     * with a 60 px font spacing: (108 − 60) / 2 = 24 px, inside the 18 to 27 px range.
     */
    private fun fieldInsets(): Int {
        val paint = text.paint
        return max(6.dp, min(9.dp, ((control - paint.fontSpacing) / 2f).toInt()))
    }

    /**
     * Returns one control height for empty text, a shown voice draft, or text that fits one line
     * without a newline. Otherwise the text is laid out at the given width and its height plus
     * padding is clamped between one control and 8 lines. The field is measured to exactly this
     * value, so it decides how far the plate grows.
     */
    private fun measuredFieldHeight(textWidth: Int): Int {
        val paint = text.paint
        val pad = fieldInsets()
        // Upper bound of 8 lines plus both insets, matching the field's maxLines.
        val maxHeight = (paint.fontSpacing * 8f + pad * 2).toInt()
        val str = text.text?.toString().orEmpty()
        if (str.isEmpty() || showsVoiceDraft()) return control
        val layout = StaticLayout.Builder.obtain(str, 0, str.length, paint, max(1, textWidth))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        val contentHeight = (layout.height + pad * 2).coerceIn(control, max(control, maxHeight))
        // Single-line text keeps the 36 dp row even if its padded height is slightly larger.
        if (!str.contains('\n') && layout.lineCount <= 1) return control
        return contentHeight
    }

    /**
     * Forces a child to the given size, ignoring its own preference.
     */
    private fun measureExactly(view: View, width: Int, height: Int) {
        view.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    /**
     * Priority: edit, voice draft, sticker, media, plain text; each branch clears the composer
     * before its callback, so the callback sees an empty field.
     */
    private fun sendPressed() {
        // Правка: вызываем onEdit, а не onSend.
        val editingSeed = editing
        if (editingSeed != null) {
            // An empty edited body returns at once and leaves editing active.
            val body = text.text?.toString()?.trim() ?: ""
            if (body.isEmpty()) return
            editing = null
            val unchanged = body == editingSeed.text
            // A save scheduled by typing during the edit would now store the emptied field.
            removeCallbacks(draftSave)
            suppressDraft = true
            clearComposer(keepSticker = true)
            suppressDraft = false
            applyComposerChrome()
            refreshAttachIcon()
            setReply("", "", "Ответ"); onReplyCleared?.invoke()
            // Unchanged text still ends the edit but sends nothing.
            if (!unchanged) onEdit?.invoke(editingSeed, body)
            bounceSend()
            return
        }
        if (voiceDraft != null) {
            sendVoiceDraft()
            return
        }
        val sticker = pendingSticker
        if (sticker != null) {
            // The caption is read before clearComposer empties the field.
            val caption = text.text?.toString()?.trim() ?: ""
            IosHaptics.impact(sendButton, IosHaptics.Impact.LIGHT)
            clearComposer(keepSticker = false)
            onSendSticker?.invoke(sticker, caption)
            bounceSend()
            return
        }
        if (pendingMedia.isNotEmpty()) {
            // Keeps the list reference before clearComposer replaces pendingMedia with an empty
            // list.
            val media = pendingMedia
            val caption = text.text?.toString()?.trim() ?: ""
            IosHaptics.impact(sendButton, IosHaptics.Impact.LIGHT)
            clearComposer(keepSticker = false)
            onSendMedia?.invoke(media, caption)
            bounceSend()
            return
        }
        val msg = text.text?.toString()?.trim() ?: ""
        if (msg.isEmpty()) return
        IosHaptics.impact(sendButton, IosHaptics.Impact.LIGHT)
        // Nothing is pending on this path, so keeping the sticker only skips a needless reset.
        clearComposer(keepSticker = true)
        onSend?.invoke(msg)
        bounceSend()
    }

    /**
     * setText goes through the text watcher, which schedules saving the empty draft and updates
     * the typing status.
     */
    private fun clearComposer(keepSticker: Boolean) {
        text.setText("")
        if (!keepSticker) {
            pendingSticker = null; pendingPreview.apply(null)
            pendingMedia = emptyList(); mediaEdits.clear(); pendingMediaStrip.submit(emptyList())
        }
        refreshSendIcon()
        onHeightChanged?.invoke(); requestLayout()
    }

    // Пружинный отскок кнопки отправки ×0.72→1.
    private fun bounceSend() {
        // Snaps button and glass to 72 % scale, then springs both back to full size together.
        listOf(sendButton, sendGlass).forEach {
            it.springSnap(ViewProperty.SCALE, 0.72f)
            it.springTo(ViewProperty.SCALE, 1f, IosSpring.bouncy)
        }
    }

    /**
     * Layout constants in dp, converted on each access with the current density.
     */
    private val topPad: Int get() = 2.dp
    private val bottomPad: Int get() = 5.dp
    private val hPad: Int get() = 8.dp
    private val rightW: Int get() = 4.dp
    private val control: Int get() = 36.dp
    private val smileW: Int get() = 28.dp
    private val fieldLeading: Int get() = 12.dp
    private val fieldTrailing: Int get() = 6.dp
    private val spacing: Int get() = 6.dp

    /**
     * Trash for a shown voice draft, x mark while the attach menu is open, document icon
     * otherwise.
     */
    private fun refreshAttachIcon() {
        attachButton.setImageBitmap(
            if (showsVoiceDraft()) Icons.trash(ChatPalette.composerIcon, 18f)
            else if (attachmentPresented) Icons.xmark(ChatPalette.composerIcon) else Icons.doc(ChatPalette.composerIcon),
        )
    }
    /**
     * The icon stays the same; only the alpha marks an open picker.
     */
    private fun refreshSmileIcon() {
        smile.setImageBitmap(Icons.sticker())
        smile.alpha = if (stickerPickerPresented) 0.6f else 1f
    }

    // Собеседник, которому шлётся статус набора.
    var activityPeerId: String = ""
    /**
     * True after "typing" was sent and before the matching "none", so "none" is sent once per
     * typing run.
     */
    private var typingSent = false

    /** Выйти из набора: снять пульс и отправить «none», если до этого слали «typing». */
    fun stopPeerActivity() {
        // The pending pulse is removed even when no status needs sending.
        removeCallbacks(typingPulse)
        if (typingSent && activityPeerId.isNotEmpty()) {
            typingSent = false
            ChatRealtime.sendActivity(activityPeerId, "none")
        }
    }

    /**
     * Sends "typing" again every 2.5 s while text remains; once the text is blank it sends "none"
     * one time and stops.
     */
    private val typingPulse: Runnable = Runnable {
        if (activityPeerId.isEmpty()) return@Runnable
        if (recordActive) return@Runnable
        val hasText = !text.text.isNullOrBlank()
        ChatRealtime.sendActivity(activityPeerId, if (hasText) "typing" else "none")
        typingSent = hasText
        if (hasText) postDelayed(typingPulse, 2500L)
    }

    /**
     * Runs on every text change: restarts the pulse, sends "typing" at once when there is text,
     * and sends "none" only if "typing" was the last status. Nothing is sent while recording or
     * without a peer.
     */
    private fun syncTyping() {
        removeCallbacks(typingPulse)
        if (recordActive) return
        if (activityPeerId.isEmpty()) return
        val hasText = !text.text.isNullOrBlank()
        if (hasText || typingSent) {
            ChatRealtime.sendActivity(activityPeerId, if (hasText) "typing" else "none")
            typingSent = hasText
            if (hasText) postDelayed(typingPulse, 2500L)
        }
    }

    /**
     * Called repeatedly with the elapsed seconds; layout, the dot pulse and the typing sync
     * restart only when active or locked actually changes.
     */
    fun setRecording(active: Boolean, locked: Boolean, seconds: Int) {
        val changed = active != recordActive || locked != recordLocked
        recordActive = active
        recordLocked = locked
        // Typing pulses pause while recording; syncTyping resumes them when recording ends.
        if (active) removeCallbacks(typingPulse)
        if (!active) {
            removeCallbacks(dotPulse)
            recordDot.visibility = View.GONE
            recordTitle.visibility = View.GONE
            recordCancel.visibility = View.GONE
            recordLockBadge.visibility = View.GONE
            // Clears any locked-send gesture still in progress.
            lockedTap = false
            applyComposerChrome()
            refreshAttachIcon()
            refreshSendIcon()
            if (changed) { requestLayout(); syncTyping() }
            return
        }
        applyComposerChrome()
        recordDot.visibility = View.VISIBLE
        recordTitle.visibility = View.VISIBLE
        // Minutes and zero-padded seconds, so 75 seconds show as 1:15.
        recordTitle.text = String.format("Запись %d:%02d", seconds / 60, seconds % 60)
        recordCancel.visibility = if (locked) View.VISIBLE else View.GONE
        recordLockBadge.visibility = if (locked) View.VISIBLE else View.GONE
        refreshSendIcon()
        // The dot pulse restarts only on a state change, so per-second updates do not pile up
        // posts.
        if (changed) { removeCallbacks(dotPulse); post(dotPulse); requestLayout() }
    }

    /**
     * Places items left to right from the field's leading edge: cancel (72 dp, locked only), a 9
     * dp dot, then the title; the 27 dp lock badge sits at the plate's right.
     */
    private fun layoutRecordStatus(plateMax: Int, textY: Int, fontH: Int) {
        if (!recordActive) {
            recordDot.layout(0, 0, 0, 0); recordTitle.layout(0, 0, 0, 0)
            recordCancel.layout(0, 0, 0, 0); recordLockBadge.layout(0, 0, 0, 0)
            return
        }
        var x = fieldLeading
        if (recordLocked) {
            val cancelW = 72.dp
            recordCancel.layout(x, textY, x + cancelW, textY + fontH)
            x += cancelW + 8.dp
        } else recordCancel.layout(0, 0, 0, 0)
        val dot = 9.dp
        val dotY = textY + (fontH - dot) / 2
        recordDot.layout(x, dotY, x + dot, dotY + dot)
        x += dot + 7.dp
        // The title is not measured in onMeasure, so it is measured here on each layout, at most
        // 180 dp wide.
        recordTitle.measure(
            MeasureSpec.makeMeasureSpec(180.dp, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(fontH, MeasureSpec.AT_MOST),
        )
        val titleY = textY + (fontH - recordTitle.measuredHeight) / 2
        recordTitle.layout(x, titleY, x + recordTitle.measuredWidth, titleY + recordTitle.measuredHeight)
        if (recordLocked) {
            val size = 27.dp
            val lockX = plateMax - fieldTrailing - size
            val lockY = textY + (fontH - size) / 2
            recordLockBadge.layout(lockX, lockY, lockX + size, lockY + size)
        } else recordLockBadge.layout(0, 0, 0, 0)
    }

    // send = микрофон, waveform во время записи, paperplane когда есть что отправить.
    private fun refreshSendIcon() {
        // Glass is red while recording, send-tinted when armed, plain otherwise; the icon is a
        // paperplane when locked, a waveform while recording unlocked, a paperplane when armed,
        // else a mic.
        val armed = canSend && !recordActive
        sendGlass.tintColor = when {
            recordActive -> 0xEBFF3B30.toInt()
            armed -> ChatPalette.composerSendTint
            else -> ChatPalette.lightweightGlass
        }
        sendButton.imageTintList = null
        sendButton.setImageBitmap(
            when {
                recordLocked -> Icons.paperplane(Color.WHITE, 20f)
                recordActive -> recordWaveform()
                armed -> Icons.paperplane(Color.WHITE)
                else -> Icons.mic(ChatPalette.composerIcon, 22f)
            },
        )
    }

    /**
     * Draws five round-capped bars on a 14 dp square, each up to 72 % of the side tall and
     * centered vertically. At 42 px the spacing is 42 / 5 = 8 px, so bars sit at x 4, 12, 20, 28
     * and 36.
     */
    private fun recordWaveform(): Bitmap {
        val size = 14.dp
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = size * 0.12f
        }
        // Relative bar heights, left to right.
        val bars = floatArrayOf(0.35f, 0.70f, 1.0f, 0.55f, 0.82f)
        val spacing = size / bars.size
        bars.forEachIndexed { index, value ->
            val x = spacing * index + spacing * 0.5f
            val h = size * 0.72f * value
            canvas.drawLine(x, (size - h) / 2f, x, (size + h) / 2f, paint)
        }
        return bitmap
    }

    /**
     * White padlock on a 16 dp square: a filled rounded body in the lower part and a stroked
     * shackle drawn over it.
     */
    private fun recordLockGlyph(): Bitmap {
        val size = 16.dp
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            RectF(size * 0.18f, size * 0.42f, size * 0.82f, size * 0.88f),
            size * 0.12f,
            size * 0.12f,
            paint,
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = size * 0.12f
        // Sweeping 180 degrees from 180 draws the top half of this oval as the shackle.
        val arc = RectF(size * 0.28f, size * 0.08f, size * 0.72f, size * 0.58f)
        canvas.drawArc(arc, 180f, 180f, false, paint)
        return bitmap
    }
}
