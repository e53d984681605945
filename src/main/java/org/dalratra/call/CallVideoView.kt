/*
 * A TextureView that fits video frames to its bounds by building a transform matrix from content
 * size, rotation, mirror and view size. The matrix is rebuilt when the content format, the view
 * size, the fill flags or the surface change. onSurface hands the SurfaceTexture to its owner when
 * it becomes available, and null when it is destroyed. Rotation can be reduced by the display's
 * current rotation.
 */
package org.dalratra.call

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

// ════════ 影片通話畫面層 ════════
// 以 TextureView 的 transform 矩陣處理影片幀的旋轉、鏡像與縮放(裁切填滿或整幅顯示)。
class CallVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

    // 影片幀原始 size
    private var contentWidth = 0; private var contentHeight = 0
    // 影片幀的旋轉角度
    private var rotationDegrees = 0
    // 是否水平鏡像
    private var mirror = false

    // 設定時若 surface 已可用則立即回呼
    var onSurface: ((SurfaceTexture?) -> Unit)? = null
        set(v) { field = v; v?.invoke(if (isAvailable) surfaceTexture else null) }

    /**
     * When true, content is cropped to fill even if its orientation differs from the view's;
     * fitWhole overrides this.
     */
    var alwaysFill: Boolean = false
        set(v) { if (field == v) return; field = v; applyTransform() }

    // true = 整幅顯示不裁切
    var fitWhole: Boolean = false
        set(v) { if (field == v) return; field = v; applyTransform() }

    // true = 在 view 內扣掉 display 旋轉(rotation - displayRotation)
    var compensateDisplay: Boolean = false

    init {
        surfaceTextureListener = this
        // 透明背景
        isOpaque = false
    }

    /** 是否已有 content size */
    val hasContent: Boolean get() = contentWidth > 0 && contentHeight > 0

    /** 設定影片 content 格式;有變化才重算 transform */
    fun setContent(w: Int, h: Int, rotation: Int, mirror: Boolean) {
        // An unchanged format returns early, so repeated frames do not rebuild the matrix.
        if (contentWidth == w && contentHeight == h && rotationDegrees == rotation && this.mirror == mirror) return
        contentWidth = w; contentHeight = h; rotationDegrees = rotation; this.mirror = mirror; applyTransform()
    }

    /** 旋轉後的顯示 aspect(w/h);無 content 時為 0 */
    fun shownAspect(): Float = if (!hasContent) 0f else {
        // Example: 1280×720 content at 90° gives 720/1280 = 0.5625.
        val swap = (effectiveRotation() / 90) % 2 == 1
        val w = if (swap) contentHeight else contentWidth
        val h = if (swap) contentWidth else contentHeight
        w.toFloat() / h
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); applyTransform() }

    // 正規化到 0~359
    private fun effectiveRotation(): Int = ((if (compensateDisplay) rotationDegrees - displayDegrees() else rotationDegrees) % 360 + 360) % 360

    private fun displayDegrees(): Int = when (display?.rotation) {
        Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270
        else -> 0
    }

    fun applyTransform() {
        val vw = width.toFloat(); val vh = height.toFloat()
        // A view smaller than 2px or one with no content gets the identity transform.
        if (vw < 2f || vh < 2f || !hasContent) { setTransform(null); return }
        val rot = effectiveRotation()
        val swap = (rot / 90) % 2 == 1
        val cw = if (swap) contentHeight.toFloat() else contentWidth.toFloat()
        val ch = if (swap) contentWidth.toFloat() else contentHeight.toFloat()
        // The 2% margin treats near-square shapes as neither landscape nor portrait, so they never
        // trigger whole-frame display.
        val cLand = cw > ch * 1.02f; val cPort = ch > cw * 1.02f
        val vLand = vw > vh * 1.02f; val vPort = vh > vw * 1.02f
        // Example: 1280×720 content in a 1080×1920 view has mismatched orientations, so the whole
        // frame is shown with scale min(1080/1280, 1920/720) = 0.84375.
        val fillWhole = fitWhole || (!alwaysFill && ((cLand && vPort) || (cPort && vLand)))
        val scale = if (fillWhole) minOf(vw / cw, vh / ch) else maxOf(vw / cw, vh / ch) // min:整幅顯示;max:裁切填滿

        val m = Matrix()
        m.postTranslate(-vw / 2f, -vh / 2f)        // 移到 view 中心
        // TextureView stretches the buffer to the view by default; this step undoes that so the
        // rotation and scale act on true content pixels.
        m.postScale(contentWidth / vw, contentHeight / vh) // view px → content px
        m.postRotate(rot.toFloat())                // 旋轉
        if (mirror) m.postScale(-1f, 1f)           // 水平鏡像
        m.postScale(scale, scale)                  // 等比縮放
        m.postTranslate(vw / 2f, vh / 2f)          // 移回 view 中心
        setTransform(m)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { applyTransform(); onSurface?.invoke(st) }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) { applyTransform() }
    /**
     * Returning true lets the TextureView release the SurfaceTexture after the owner is told.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { onSurface?.invoke(null); return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
