/*
 * Runs the call's video media on the main thread. Local camera or screen capture sends encoded
 * frames out through onEncoded. Each incoming remote frame has its format recorded and is then
 * passed to the decoder. attachLocal and attachRemote bind views whose onSurface hooks feed
 * SurfaceTextures to the camera preview or the decoder, and the latest local and remote formats
 * are applied to those views on main. Background callbacks post to main and check released first;
 * release is one-way, so later start calls do nothing.
 */
package org.dalratra.call

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface

// ════════ 媒體管線 ════════
// 把本機相機/螢幕編碼與远端解碼的生命週期收拢到这里。

/**
 * 影片通話媒體控制器:本機相機/螢幕 capture + encode、远端 decode + render。
 * 狀態([released]、相機/分享旗標)在 main 上維護,背景執行緒的回呼以 post 回到 main。
 */
internal class CallVideoPipeline(private val context: Context) {

    // ── 對外 callback
    /** 影片編碼出 frame(相機或螢幕),在編碼端執行緒直接回呼 */
    var onEncoded: ((CallEncodedVideo) -> Unit)? = null
    /** 相機失敗(在 main 回報,已清除 cameraRunning 並停用方向觀測) */
    var onCameraFailure: ((String) -> Unit)? = null
    /** 螢幕分享被動停止(在 main 回報,已清除分享狀態) */
    var onScreenStopped: (() -> Unit)? = null
    /** 远端解碼是否在呈現(在 main、已過濾 released) */
    var onRemoteRendering: ((Boolean) -> Unit)? = null
    /** 远端解碼需要關鍵幀(在解碼器回呼執行緒直接呼叫,不過濾 released) */
    var onRemoteKeyframeNeeded: (() -> Unit)? = null

    // ── 本機相機媒體
    private val camera: CallCameraCapture = CallCameraCapture(
        context,
        { enc -> onEncoded?.invoke(enc) },
        { r -> main.post { if (!released && cameraRunning) { cameraRunning = false; orientation.disable(); onCameraFailure?.invoke(r) } } },
        // 相機輸出 format 變化 → post 到 main 更新本機 view
        { wrc, hrc, rot, mir -> main.post { localFormat = intArrayOf(wrc, hrc, rot, if (mir) 1 else 0); applyLocalFormat() } },
    )
    /** 目前相機是否運行 */
    var cameraRunning = false
        private set
    /** 目前鏡頭朝向 */
    var frontCamera = true
        private set
    // 本機影片 content format;rotation 為 90/270 時交換 w/h 給 CallVideoView.setContent
    private var localFormat: IntArray? = null // [w,h,rot,mirror(1/0)]
    private var localView: CallVideoView? = null

    /** 開相機並啟用方向觀測 */
    fun startCamera(front: Boolean) {
        // After release, starting the camera is refused so nothing is reopened.
        if (released) return
        frontCamera = front
        cameraRunning = true
        // The flag is set first; enable() then syncs camera.deviceDegrees from the display before
        // camera.start runs.
        orientation.enable()
        camera.start(front)
    }

    /** 停相機 */
    fun stopCamera() {
        if (!cameraRunning) return
        cameraRunning = false
        orientation.disable()
        camera.stop()
        // Clearing the format stops a view attached later from getting the old camera's size; the
        // current localView keeps its last content.
        localFormat = null
    }

    /** 切鏡頭。回 true=已發出切換;相機未運行時回 false */
    fun switchCamera(): Boolean {
        if (!cameraRunning) return false
        // The switch goes through camera.start with the other facing and no stop in between;
        // orientation.enable is a no-op here because it is already enabled.
        startCamera(!frontCamera)
        return true
    }

    fun setProfile(profile: CallVideoProfile.Profile, hd: Boolean): Boolean = camera.setProfile(profile, hd)

    fun setZoom(ratio: Float): Boolean = camera.setZoom(ratio)

    // 螢幕分享
    @Volatile private var screen: CallScreenCapture? = null

    /** 目前是否分享螢幕 */
    val sharing: Boolean get() = screen != null

    /**
     * 開始螢幕分享(取代既有分享)。已 released 時直接 stop projection。
     */
    fun startScreen(projection: MediaProjection, hd: Boolean, cellular: Boolean) {
        // If already released, the projection is stopped so it does not stay active; runCatching
        // swallows any failure from stop.
        if (released) { runCatching { projection.stop() }; return }
        // Any earlier share is released before it is replaced, so only one capture encodes at a
        // time.
        screen?.release()
        val capture = CallScreenCapture(
            context, projection,
            { enc -> onEncoded?.invoke(enc) },
            { _ ->
                // 分享被動停止;回到 main 並檢查 released
                main.post {
                    // The null check skips the report when stopScreen or release already cleared
                    // the share, so onScreenStopped fires only for stops the app did not ask for.
                    if (!released && screen != null) {
                        screen = null; onScreenStopped?.invoke()
                    }
                }
            },
        )
        // The field is set before start so that sharing reads true and quality or bitrate changes
        // reach this capture.
        screen = capture
        capture.start(hd, cellular, bitrate)
    }

    /** 分享中切畫質 */
    fun setScreenQuality(hd: Boolean, cellular: Boolean) { screen?.setQuality(hd, cellular) }

    fun stopScreen() {
        val s = screen ?: return
        // The field is cleared before release, so a stop callback posted during release finds null
        // and does not report onScreenStopped.
        screen = null
        s.release()
    }

    /** 请求 encoder 送关键幀(分享中走螢幕,否則走相機) */
    fun requestKeyframe() { val s = screen; if (s != null) s.requestKeyframe() else camera.requestKeyframe() }

    /** 码率套用 — camera 與分享中的 screen */
    fun setRate(bps: Int, fps: Int) {
        bitrate = bps // 記下給之後起動的螢幕分享
        camera.setRate(bps, fps); screen?.setBitrate(bps)
    }

    // ── 远端解碼與呈現
    private val decoder = CallVideoDecoder(
        { onRemoteKeyframeNeeded?.invoke() },
        { rendering -> main.post { if (!released) onRemoteRendering?.invoke(rendering) } },
    )
    /**
     * The array is replaced whole, never changed in place, so main always reads one consistent
     * snapshot. The zero start values make applyRemoteFormat skip until the first frame.
     */
    @Volatile private var remoteFormat = intArrayOf(0, 0, 0, 0) // [w,h,rot(×90),screen(1=螢幕分享,整幅顯示)]
    private var remoteView: CallVideoView? = null

    // 目前码率,螢幕分享起動時使用
    @Volatile private var bitrate = 500_000

    /**
     * A view update is posted only when a frame's format differs from the last one. Example: a
     * 1280×720 camera frame with rotation 1 stores [1280,720,1,0], and the remote view then gets
     * setContent(1280,720,90,false).
     */
    fun pushRemote(frame: SecureVideoReassembler.Frame) {
        val fmt = remoteFormat
        val wrc = frame.width; val hrc = frame.height; val rot = frame.rotation; val sc = if (frame.screen) 1 else 0
        // format 變化時記下新值,並在 main 更新远端 view
        if (fmt[0] != wrc || fmt[1] != hrc || fmt[2] != rot || fmt[3] != sc) {
            remoteFormat = intArrayOf(wrc, hrc, rot, sc)
            main.post { applyRemoteFormat() }
        }
        // Every frame is decoded, including frames before any view or surface is bound.
        decoder.decode(frame)
    }

    /** 绑定本機預覽 view(null 解绑) */
    fun attachLocal(view: CallVideoView?) {
        // Re-attaching the same view is ignored, so its onSurface hook is not reset.
        if (localView === view) return
        // The old view's hook is unhooked so it can no longer swap the camera preview target.
        localView?.onSurface = null
        localView = view
        if (view == null) { camera.setPreview(null); return }
        // 本機預覽需在 view 內扣掉 display 旋轉
        view.compensateDisplay = true
        // The onSurface setter calls this at once if the surface is already available.
        view.onSurface = { st -> camera.setPreview(st) }
        applyLocalFormat()
    }

    /** 绑定远端影片 view(null 解绑)*/
    fun attachRemote(view: CallVideoView?) {
        if (remoteView === view) return
        remoteView?.onSurface = null
        remoteView = view
        if (view == null) { decoder.setSurface(null); return }
        // The SurfaceTexture is wrapped in a Surface for the decoder; when the texture is
        // destroyed the decoder gets null.
        view.onSurface = { st -> decoder.setSurface(st?.let { Surface(it) }) }
        applyRemoteFormat()
    }

    /** 重置远端解碼器 */
    fun resetRemote(): Boolean = decoder.reset()

    /** idempotent 釋放 */
    fun release() {
        // The flag is set before teardown, so callbacks posted later see released and drop their
        // reports.
        if (released) return; released = true
        orientation.disable()
        localView?.onSurface = null
        remoteView?.onSurface = null
        localView = null; remoteView = null
        screen?.release(); screen = null
        camera.release()
        decoder.release()
    }

    // 釋放後不再開相機、分享或回報
    private var released = false
    // 回呼統一 post 到 main
    private val main = Handler(Looper.getMainLooper())

    /**
     * When the rotation is 90 or 270, width and height are swapped, and rotation and mirror are
     * passed as 0/false. Example: [640,480,90,1] gives setContent(480,640,0,false); the view only
     * subtracts display rotation.
     */
    private fun applyLocalFormat() { val lv = localView ?: return; val lf = localFormat ?: return; val swap = lf[2] % 180 == 90; lv.setContent(if (swap) lf[1] else lf[0], if (swap) lf[0] else lf[1], 0, false) }
    /**
     * rf[2] holds quarter turns, so it is multiplied by 90.
     */
    private fun applyRemoteFormat() { val rv = remoteView ?: return; val rf = remoteFormat; if (rf[0] > 0 && rf[1] > 0) { rv.fitWhole = rf[3] == 1; rv.setContent(rf[0], rf[1], rf[2] * 90, false) } } // 螢幕幀(rf[3]=1)整幅顯示不裁切;相機幀裁切填滿

    /** 方向觀測器 — 預設 display 旋轉變化時更新相機的 device degrees */
    private val orientation = object : DisplayManager.DisplayListener {
        // If the service is missing, every call here silently does nothing.
        private val dm = context.getSystemService(DisplayManager::class.java)
        private var enabled = false
        // The listener is registered on main so onDisplayChanged runs there; it syncs at once to
        // pick up the current rotation.
        fun enable() { if (enabled) return; enabled = true; dm?.registerDisplayListener(this, main); sync() }
        fun disable() { if (!enabled) return; enabled = false; dm?.unregisterDisplayListener(this) }
        // The display rotation is inverted for the camera. Example: ROTATION_90 gives (360−90)%360
        // = 270; ROTATION_0 gives 0.
        private fun sync() { val disp = dm?.getDisplay(Display.DEFAULT_DISPLAY) ?: return; val deg = when (disp.rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }; camera.deviceDegrees = (360 - deg) % 360 }
        override fun onDisplayChanged(displayId: Int) { if (displayId == Display.DEFAULT_DISPLAY) sync() }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }
}
