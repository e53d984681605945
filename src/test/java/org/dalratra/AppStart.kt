package org.dalratra

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.auth.LoginActivity
import org.dalratra.auth.LoginField
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start program run by build/start.sh, not a test (pom.xml's surefire excludes keep it out of
 * the suite): starts the app under Robolectric from its launcher and prints what the first screen
 * shows. Given -Dstart.login and -Dstart.password of an account on the stand-in server, it signs in
 * through the login form and prints the inbox.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        StandIn.ensure()
        val app = ApplicationProvider.getApplicationContext<DalraTraApp>()
        var screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val login = System.getProperty("start.login").orEmpty()
        if (screen is LoginActivity && login.isNotEmpty()) {
            Screen.tap(screen, "Вход")
            enter(screen, login)
            Screen.until { Screen.find<LoginField>(screen).input.hint == "Пароль" || Screen.hasText(screen, "Пользователь не найден") }
            enter(screen, System.getProperty("start.password").orEmpty())
            Screen.until { AccountSession.isLoggedIn() || Screen.hasText(screen, "Неверный пароль") }
            if (AccountSession.isLoggedIn()) screen = follow(screen).also { Screen.idle(3000) }
        }
        println("=== ${screen.javaClass.simpleName}")
        Screen.all(screen.window.decorView).filterIsInstance<TextView>()
            .filter { shown(it) && !it.text.isNullOrBlank() }
            .forEach { println(it.text) }
    }

    /** Starts [intent]'s activity and follows the screen it hands over to at once. */
    private fun open(intent: android.content.Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        Screen.idle(3000)
        return if (activity.isFinishing) follow(activity) else activity
    }

    private fun follow(activity: Activity): Activity = open(shadowOf(activity).nextStartedActivity)

    private fun enter(screen: Activity, value: String) {
        val field = Screen.find<LoginField>(screen).input
        field.setText(value)
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        Screen.idle(500)
    }

    private fun shown(view: View): Boolean {
        var at: View? = view
        while (at != null) {
            if (at.visibility != View.VISIBLE || at.alpha == 0f) return false
            at = at.parent as? View
        }
        return true
    }
}
