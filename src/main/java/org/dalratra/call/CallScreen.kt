package org.dalratra.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.PremiumNotice
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * The call UI, hosted by CallLayer (a dialog over the app) or CallActivity (the lock screen). It
 * renders the engine's snapshot through CallEngine.listener, owns the local and remote video
 * views, and turns taps into engine calls. [start] takes the listener slot and tells the engine
 * the media side is ready; [stop] gives both back.
 */
class CallScreen(context: Context) : FrameLayout(context) {

    private val remote = CallVideoView(context)
    private val local = CallVideoView(context)
    private val avatar = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 34f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    }
    private val photo = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
        clipToOutline = true
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    }
    private val name = label(26f, Color.WHITE, bold = true)
    private val status = label(16f, Color.argb(180, 255, 255, 255), bold = false)
    private val header = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    private val minimize = label(15f, Color.WHITE, bold = true).apply {
        text = "Свернуть"
        setPadding(AndroidUtilities.dp(16f), AndroidUtilities.dp(12f), AndroidUtilities.dp(16f), AndroidUtilities.dp(12f))
        setOnClickListener { CallEngine.minimize() }
    }

    private val camera = button("Камера") { toggleCamera() }
    private val flip = button("Повернуть") { CallEngine.switchCamera() }
    private val wide = button("0.5×") { CallEngine.selectBackZoom(!CallEngine.current().backZoomHalf) }
    private val hd = button("HD") { toggleHd() }
    private val share = button("Экран") { toggleShare() }
    private val mute = button("Микрофон") { CallEngine.toggleMute() }
    private val speaker = button("Динамик") { CallEngine.toggleSpeaker() }
    private val end = button("Завершить", END_RED) { CallEngine.hangUp() }
    private val decline = button("Отклонить", END_RED) { CallEngine.hangUp() }
    private val accept = button("Принять", ACCEPT_GREEN) { CallEngine.accept() }
    private val videoRow = row(camera, flip, wide, hd, share)
    private val callRow = row(mute, speaker, end)
    private val ringRow = row(decline, accept)

    private var started = false
    private var photoUrl = ""
    private var shown = CallSnapshot()
    private val render: (CallSnapshot) -> Unit = { snapshot -> bind(snapshot) }

    private val tick = object : Runnable {
        override fun run() {
            status.text = statusText(shown)
            if (started && shown.phase == CallPhase.ACTIVE) postDelayed(this, 1_000L)
        }
    }

    private val sensors = context.getSystemService(SensorManager::class.java)
    private val proximity = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val range = event.sensor.maximumRange
            CallEngine.setNear(event.values.firstOrNull()?.let { it < range && it < 5f } == true)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        setBackgroundColor(Color.rgb(0x1C, 0x1C, 0x24))
        addView(remote, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(local, LayoutParams(AndroidUtilities.dp(108f), AndroidUtilities.dp(160f), Gravity.TOP or Gravity.END).apply {
            topMargin = AndroidUtilities.dp(72f)
            marginEnd = AndroidUtilities.dp(16f)
        })
        val face = FrameLayout(context)
        val size = AndroidUtilities.dp(112f)
        face.addView(avatar, LayoutParams(size, size))
        face.addView(photo, LayoutParams(size, size))
        header.addView(face, LinearLayout.LayoutParams(size, size))
        header.addView(name, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = AndroidUtilities.dp(20f)
        })
        header.addView(status)
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = AndroidUtilities.dp(120f)
        })
        addView(minimize, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            topMargin = AndroidUtilities.dp(28f)
        })
        val controls = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(videoRow)
            addView(callRow)
            addView(ringRow)
        }
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = AndroidUtilities.dp(40f)
        })
        local.visibility = View.GONE
        remote.visibility = View.GONE
    }

    fun start() {
        if (started) return
        started = true
        CallEngine.listener = render
        CallEngine.attachVideo(local, remote)
        sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
            sensors.registerListener(proximity, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        CallEngine.probeBackZoom(context)
        bind(CallEngine.current())
        if (shown.phase == CallPhase.ACTIVE) {
            removeCallbacks(tick)
            post(tick)
        }
        // The offer goes out only once a screen is up to carry the call.
        CallEngine.mediaReady(context)
        live = this
    }

    fun stop() {
        if (!started) return
        started = false
        removeCallbacks(tick)
        if (CallEngine.listener === render) CallEngine.listener = null
        CallEngine.detachVideo(local, remote)
        sensors?.unregisterListener(proximity)
        CallEngine.setNear(false)
        if (live === this) live = null
    }

    private fun bind(snapshot: CallSnapshot) {
        val before = shown
        shown = snapshot
        if (snapshot.phase == CallPhase.IDLE) {
            close()
            return
        }
        name.text = snapshot.name.ifBlank { "Звонок" }
        status.text = statusText(snapshot)
        bindAvatar(snapshot)
        val incoming = snapshot.phase == CallPhase.INCOMING
        val ended = snapshot.phase == CallPhase.ENDED
        ringRow.visibility = if (incoming) View.VISIBLE else View.GONE
        callRow.visibility = if (incoming || ended) View.GONE else View.VISIBLE
        videoRow.visibility = callRow.visibility
        minimize.visibility = if (ended) View.GONE else View.VISIBLE
        flip.visibility = if (snapshot.cameraOn && !snapshot.sharing) View.VISIBLE else View.GONE
        wide.visibility = if (snapshot.cameraOn && !snapshot.frontCamera && snapshot.ultraWideAvailable) View.VISIBLE else View.GONE
        hd.visibility = if (snapshot.video) View.VISIBLE else View.GONE
        mark(camera, snapshot.cameraOn)
        mark(wide, snapshot.backZoomHalf)
        mark(hd, snapshot.hd)
        mark(share, snapshot.sharing)
        mark(mute, snapshot.muted)
        mark(speaker, snapshot.speaker || snapshot.bluetooth)
        speaker.text = if (snapshot.bluetooth) "Bluetooth" else "Динамик"
        remote.visibility = if (snapshot.remoteCamera) View.VISIBLE else View.GONE
        local.visibility = if (snapshot.cameraOn && !snapshot.sharing) View.VISIBLE else View.GONE
        header.visibility = if (snapshot.remoteCamera) View.INVISIBLE else View.VISIBLE
        if (snapshot.phase == CallPhase.ACTIVE && before.phase != CallPhase.ACTIVE) {
            removeCallbacks(tick)
            post(tick)
        }
    }

    private fun bindAvatar(snapshot: CallSnapshot) {
        val seed = snapshot.peerId.ifBlank { snapshot.name }
        avatar.text = DialogText.initials(snapshot.name.ifBlank { "Звонок" })
        (avatar.background as GradientDrawable).setColor(DialogText.color(seed))
        val url = ServerApi.absolute(snapshot.avatarUrl)
        if (url == photoUrl) return
        photoUrl = url
        photo.setImageDrawable(null)
        photo.visibility = View.GONE
        if (url.isNotEmpty() && snapshot.avatarUrl.isNotEmpty()) {
            AvatarImages.load(url) { bitmap ->
                if (photoUrl != url) return@load
                photo.setImageBitmap(bitmap)
                photo.visibility = View.VISIBLE
            }
        }
    }

    private fun close() {
        stop()
        when (val host = context) {
            is CallActivity -> host.finish()
            else -> CallLayer.dismiss()
        }
    }

    private fun toggleCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            CallEngine.toggleCamera(context)
            return
        }
        // The result comes back through CallStarter.onResult to onPermission.
        (context as? Activity)?.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CODE)
    }

    private fun toggleHd() {
        if (CallEngine.toggleHd()) return
        PremiumStore.denial("hdCalls")?.let { PremiumNotice.show(this, it) }
    }

    private fun toggleShare() {
        if (shown.sharing) {
            CallEngine.stopSharing()
            return
        }
        val limit = PremiumStore.denial("screenShare")
        if (limit != null) {
            PremiumNotice.show(this, limit)
            return
        }
        ScreenShareActivity.launch(context)
    }

    private fun statusText(snapshot: CallSnapshot): String {
        if (snapshot.phase != CallPhase.ACTIVE || snapshot.connectedAt <= 0L) return snapshot.status
        if (snapshot.status.isNotBlank()) return snapshot.status
        val seconds = ((System.currentTimeMillis() - snapshot.connectedAt) / 1000L).coerceAtLeast(0L)
        return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun label(size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(color)
        textSize = size
        typeface = Typeface.create("sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
        maxLines = 1
    }

    private fun button(text: String, color: Int = IDLE_GREY, onClick: () -> Unit) = label(13f, Color.WHITE, bold = true).apply {
        this.text = text
        tag = color
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(28f)
            setColor(color)
        }
        val pad = AndroidUtilities.dp(8f)
        setPadding(pad, pad, pad, pad)
        setOnClickListener { onClick() }
    }

    private fun row(vararg buttons: TextView) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(AndroidUtilities.dp(12f), AndroidUtilities.dp(6f), AndroidUtilities.dp(12f), AndroidUtilities.dp(6f))
        buttons.forEach { button ->
            addView(button, LinearLayout.LayoutParams(0, AndroidUtilities.dp(56f), 1f).apply {
                val gap = AndroidUtilities.dp(4f)
                setMargins(gap, 0, gap, 0)
            })
        }
    }

    /** A switched-on control turns white with dark text. */
    private fun mark(button: TextView, on: Boolean) {
        (button.background as GradientDrawable).setColor(if (on) Color.WHITE else button.tag as Int)
        button.setTextColor(if (on) Color.BLACK else Color.WHITE)
    }

    companion object {
        /** CallStarter.onResult routes this request code here. */
        private const val PERMISSION_CODE = 41
        private val IDLE_GREY = Color.argb(70, 255, 255, 255)
        private val END_RED = Color.rgb(0xFF, 0x3B, 0x30)
        private val ACCEPT_GREEN = Color.rgb(0x34, 0xC7, 0x59)

        private var live: CallScreen? = null

        /** The camera permission the screen asked for came back. */
        fun onPermission(code: Int, results: IntArray) {
            if (code != PERMISSION_CODE) return
            val screen = live ?: return
            if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) {
                CallEngine.toggleCamera(screen.context)
            }
        }
    }
}
