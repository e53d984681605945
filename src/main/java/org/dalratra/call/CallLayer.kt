package org.dalratra.call

import android.app.Activity
import android.app.Dialog
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager

import androidx.core.view.WindowCompat

// Capa de la llamada: un Dialog a pantalla completa sobre la Activity, no una segunda Activity.
object CallLayer {
    private var dialog: Dialog? = null
    private var screen: CallScreen? = null
    private var host: Activity? = null
    private var configRegistered = false

    // Actividad que está al frente.
    var foreground: Activity? = null

    // Se registra en el contexto de la aplicación para seguir los cambios de configuración.
    private val configCallback = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            applyWindowSize()
            // se repite en el siguiente ciclo de la vista
            screen?.post { applyWindowSize() }
        }

        override fun onLowMemory() {}
    }

    fun show(activity: Activity) {
        if (activity.isFinishing) return
        val current = dialog
        // If the same activity is already showing the dialog, nothing happens. Otherwise the old
        // layer is torn down first.
        if (current != null && current.isShowing && host == activity) return
        dismiss()
        val view = CallScreen(activity)
        val dlg = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setCancelable(false)
            setContentView(view)
            // Volume keys adjust call volume for this activity.
            activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
            // un fallo al mostrar no debe tumbar el hilo principal
            runCatching { show() }
        }
        if (!dlg.isShowing) {
            activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
            return
        }
        dialog = dlg
        screen = view
        host = activity
        // Runs after dialog and host are set, because applyWindowSize returns early without them.
        applyWindowSize()
        // The callback is registered once, on the application context. dismiss() unregisters it
        // and resets the flag.
        if (!configRegistered) {
            activity.applicationContext.registerComponentCallbacks(configCallback)
            configRegistered = true
        }
        view.start()
        CallService.promote(activity)
    }

    fun showing(): Boolean {
        val current = dialog
        return current != null && current.isShowing
    }

    fun dismiss() {
        val view = screen
        // The context is taken before host is cleared, since it is needed to unregister.
        val ctx = host?.applicationContext
        host?.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        screen = null
        host = null
        if (configRegistered) {
            runCatching { ctx?.unregisterComponentCallbacks(configCallback) }
            configRegistered = false
        }
        view?.stop()
        runCatching { dialog?.dismiss() }
        dialog = null
    }

    // Ajusta la ventana de la capa al tamaño real de la pantalla, de borde a borde.
    private fun applyWindowSize() {
        val activity = host ?: return
        val dlg = dialog ?: return
        val w = dlg.window ?: return
        val bounds = displayBounds(activity)
        w.setGravity(Gravity.TOP or Gravity.START)
        w.decorView.setPadding(0, 0, 0, 0)
        w.statusBarColor = Color.TRANSPARENT
        w.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            w.isStatusBarContrastEnforced = false
            w.isNavigationBarContrastEnforced = false
        }
        val lp = w.attributes
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = 0
        lp.y = 0
        // The window is sized explicitly to the full display bounds, never below 1 px.
        lp.width = bounds.width().coerceAtLeast(1)
        lp.height = bounds.height().coerceAtLeast(1)
        // Allows drawing outside the screen limits and removes the dim behind the dialog.
        @Suppress("DEPRECATION") lp.flags = (lp.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        @Suppress("DEPRECATION") if (android.os.Build.VERSION.SDK_INT >= 30) {
            // From API 30 on, no inset types or sides are fitted, so the window extends under the
            // system bars.
            lp.fitInsetsTypes = 0
            lp.fitInsetsSides = 0
        }
        // La ventana también ocupa el área del recorte de la cámara.
        if (android.os.Build.VERSION.SDK_INT >= 28)
            // ALWAYS exists only from API 30, so API 28–29 fall back to SHORT_EDGES.
            lp.layoutInDisplayCutoutMode = if (android.os.Build.VERSION.SDK_INT >= 30)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        w.attributes = lp
        screen?.requestLayout()
    }

    // Tamaño real de la pantalla completa, no el de la ventana de la activity.
    private fun displayBounds(activity: Activity): Rect =
        if (Build.VERSION.SDK_INT >= 30) Rect(activity.windowManager.maximumWindowMetrics.bounds)
        else DisplayMetrics().let { dm ->
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getRealMetrics(dm)
            // getRealMetrics includes system bar areas. The origin is always 0,0.
            Rect(0, 0, dm.widthPixels, dm.heightPixels)
        }
}
