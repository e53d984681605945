package org.dalratra.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Abre o DIÁLOGO de permissão do MediaProjection e, se o utilizador aceitar,
 * passa o resultado ao CallEngine para capturar o ecrã durante a chamada.
 *
 * Depois de entregar o resultado, fecha-se.
 */
class ScreenShareActivity : Activity() {

    companion object {
        private const val REQUEST = 42

        /** Lança a atividade de permissão. */
        fun launch(context: Context) {
            val intent = Intent(context, ScreenShareActivity::class.java)
            // Starting an activity from a non-Activity context requires a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (_: Throwable) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation. After recreation the pending result still arrives in
        // onActivityResult, so asking again would open a second dialog.
        if (savedInstanceState == null) {
            val pm = getSystemService(MediaProjectionManager::class.java)
            if (pm == null) {
                finish()
                return
            }
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(pm.createScreenCaptureIntent(), REQUEST)
            } catch (_: Throwable) {
                finish()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST && resultCode == RESULT_OK && data != null) {
            // Passes applicationContext so the engine never holds this activity, which finishes
            // right after.
            CallEngine.shareScreen(applicationContext, resultCode, data)
        }
        // Finishes whether the user granted, denied or cancelled.
        finish()
    }
}
