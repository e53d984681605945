/*
 * Runs a sign-in and sign-up screen built entirely in code. A timed intro fades in a logo and
 * brand labels, and then one reusable text field and a few buttons take the user through the
 * steps. All state lives in plain fields such as phase, step, the entered strings, error and
 * loading. Every change is followed by applyChrome, which sets titles, enabled state and
 * visibility, and then applyLayout, which computes positions from the same state. Sign-in goes
 * LOGIN, then a server login check, then PASSWORD; sign-up goes NAME, REGISTER_LOGIN,
 * REGISTER_PASSWORD, REGISTER_CONFIRM, then AVATAR, whose edited photo bytes are sent with the
 * registration. On success the session is stored and this screen is replaced by the dialogs
 * screen.
 */
package org.dalratra.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File

import kotlin.math.max
import kotlin.math.min

import org.dalratra.R
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.inbox.DialogsActivity
import org.dalratra.media.AvatarEditorActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.util.AndroidUtilities

class LoginActivity : AppCompatActivity() {

    /**
     * Intro progression in declaration order, so comparisons such as phase >= LOGO hold from that
     * point on. Only READY shows interactive controls.
     */
    private enum class Phase { BLANK, LOGO, BRAND, READY }

    /**
     * Current form screen. MODE chooses between sign-in and sign-up, and AVATAR is the last
     * sign-up step.
     */
    private enum class Step {
        MODE, LOGIN, PASSWORD, NAME,
        REGISTER_LOGIN, REGISTER_PASSWORD, REGISTER_CONFIRM, AVATAR,
    }

    private lateinit var root: FrameLayout
    private lateinit var logoHost: FrameLayout
    private lateinit var logoGlow: LoginLogoGlow
    private lateinit var brandTitle: LoginNeonLabel
    private lateinit var brandSubtitle: LoginNeonLabel
    private lateinit var avatarTitle: TextView
    private lateinit var avatarSubtitle: TextView
    /**
     * A single input reused by every text step; configureField reloads its placeholder and value
     * whenever the step changes.
     */
    private lateinit var field: LoginField
    private lateinit var primary: LoginChromeButton
    private lateinit var secondary: LoginChromeButton
    /**
     * Submit button under the field, shown only while the current step's value is non-empty.
     */
    private lateinit var proceed: LoginChromeButton
    private lateinit var errorView: TextView
    private lateinit var back: LoginBackButton

    private var phase = Phase.BLANK
    private var step = Step.MODE
    /**
     * Entered values outlive their steps, so going back shows what was typed; fieldChanged writes
     * the field text into the one that matches the step.
     */
    private var login = ""
    private var password = ""
    private var confirm = ""
    private var displayName = ""
    private var error: String? = null
    /**
     * True while a server request is pending. It blocks submit, back and the avatar buttons and
     * swaps the proceed title.
     */
    private var loading = false
    /**
     * The file the camera app writes into; it is deleted once the avatar editor returns.
     */
    private var cameraFile: File? = null
    /**
     * The step the field was last filled for. A null or stale value makes the next applyChrome
     * refill the field, and while it differs from step the text watcher ignores edits.
     */
    private var lastFieldStep: Step? = null
    /**
     * Top system-bar inset and IME height in pixels, kept current by the insets listener and read
     * by applyLayout.
     */
    private var safeTop = 0
    private var keyboard = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already signed in: jump to the dialogs screen before any view is built.
        if (AccountSession.isLoggedIn()) {
            openDialogs()
            return
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        AndroidUtilities.applyMaxRefreshRate(window)
        build()

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // During the intro or on MODE, back closes the screen; otherwise it steps back
                    // one form step.
                    if (phase == Phase.READY && step != Step.MODE) goBack()
                    else finish()
                }
            },
        )

        // Posted so it runs after the first layout pass, when root has a size; applyLayout does
        // nothing while width or height is zero.
        root.post {
            applyChrome(animated = false)
            applyLayout(animated = false)
            startIntro()
        }
    }

    /**
     * Creates every view as a child of one FrameLayout and places them only through x and y, so
     * applyLayout owns all positioning. The chrome widths start at 0 and sizeChrome sets them.
     */
    private fun build() {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            clipChildren = false
        }

        // The logo host stacks orbs, glow and a round logo in a LOGO_BOX square. It starts
        // invisible at 0.72 scale, and applyLayout scales it up once phase reaches LOGO.
        val boxSize = AndroidUtilities.dp(LOGO_BOX)
        logoHost = FrameLayout(this).apply {
            clipChildren = false
            alpha = 0f
            scaleX = 0.72f
            scaleY = 0.72f
        }
        logoHost.addView(LoginOrbsView(this), LayoutParams(boxSize, boxSize))
        logoGlow = LoginLogoGlow(this)
        logoHost.addView(logoGlow, LayoutParams(boxSize, boxSize))
        val logoImage = ImageView(this).apply {
            setImageResource(R.drawable.mlogo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "MChat"
            // An oval outline plus clipToOutline crops the image to a circle of its own size.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }
        val logoSize = AndroidUtilities.dp(148f)
        logoHost.addView(logoImage, LayoutParams(logoSize, logoSize, Gravity.CENTER))

        brandTitle = LoginNeonLabel(this).apply {
            apply("MRPL Chat", 28f, true)
            alpha = 0f
        }
        brandSubtitle = LoginNeonLabel(this).apply {
            apply("Made in Mariupol", 14f, true)
            alpha = 0f
        }

        avatarTitle = TextView(this).apply {
            text = "Добавьте аватар"
            textSize = 22f
            typeface = loginFont(true)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            alpha = 0f
        }
        avatarSubtitle = TextView(this).apply {
            text = "Выберите фото для профиля"
            textSize = 15f
            typeface = loginFont(false)
            setTextColor(0xA6FFFFFF.toInt())
            gravity = Gravity.CENTER
            alpha = 0f
        }

        field = LoginField(this).apply {
            alpha = 0f
            onSubmit = { submitField() }
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Ignore text set while configureField() prepares the field for a new step.
                    if (lastFieldStep != step) return
                    fieldChanged(s?.toString().orEmpty())
                }
            })
        }
        primary = LoginChromeButton(this).apply {
            alpha = 0f
            setOnClickListener { primaryTapped() }
        }
        secondary = LoginChromeButton(this).apply {
            alpha = 0f
            setKind(LoginChromeButton.Kind.PINK_BORDER)
            setOnClickListener { secondaryTapped() }
        }
        proceed = LoginChromeButton(this).apply {
            alpha = 0f
            setOnClickListener { submitField() }
        }
        errorView = TextView(this).apply {
            setTextColor(0xF2FF0000.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            maxLines = 3
            alpha = 0f
        }
        back = LoginBackButton(this).apply {
            alpha = 0f
            setOnClickListener {
                IosHaptics.impact(it, IosHaptics.Impact.LIGHT)
                goBack()
            }
        }

        root.addView(logoHost, LayoutParams(boxSize, boxSize))
        // Brand labels span the full width and are one line tall plus PAD above and below;
        // applyLayout subtracts PAD when it places them.
        root.addView(brandTitle, LayoutParams(LayoutParams.MATCH_PARENT, brandTitle.lineHeight() + LoginNeonLabel.PAD * 2))
        root.addView(brandSubtitle, LayoutParams(LayoutParams.MATCH_PARENT, brandSubtitle.lineHeight() + LoginNeonLabel.PAD * 2))
        // A width of 0 is a placeholder that sizeChrome replaces with chromeWidth.
        root.addView(avatarTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT))
        root.addView(avatarSubtitle, LayoutParams(0, LayoutParams.WRAP_CONTENT))
        root.addView(field, LayoutParams(0, AndroidUtilities.dp(GLASS_H)))
        root.addView(proceed, LayoutParams(0, AndroidUtilities.dp(FIELD_H)))
        root.addView(primary, LayoutParams(0, AndroidUtilities.dp(FIELD_H)))
        root.addView(secondary, LayoutParams(0, AndroidUtilities.dp(FIELD_H)))
        root.addView(errorView, LayoutParams(0, LayoutParams.WRAP_CONTENT))
        // Added last, so the back button draws above every other child.
        root.addView(back, LayoutParams(AndroidUtilities.dp(48f), AndroidUtilities.dp(48f)))
        setContentView(root)

        // Records the top system-bar inset and the IME height. It relayouts with animation only
        // when one of them changed and root is already measured, so opening the keyboard slides
        // the form up. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val changed = system.top != safeTop || ime.bottom != keyboard
            safeTop = system.top
            keyboard = ime.bottom
            if (changed && root.width > 0) applyLayout(animated = true)
            insets
        }
        // On a real size change, for example rotation, widths are recomputed and positions snap
        // without animation.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                sizeChrome()
                applyLayout(animated = false)
            }
        }
    }

    /**
     * Schedules three phase changes on root at 200, 950 and 2450 ms: the logo appears, the brand
     * labels show and pulse, and then the controls appear. Each change has its own haptic
     * strength.
     */
    private fun startIntro() {
        intro(Phase.LOGO, 200, IosHaptics.Impact.HEAVY)
        intro(
            Phase.BRAND,
            950,
            IosHaptics.Impact.MEDIUM,
        ) { brandTitle.pulse = true; brandSubtitle.pulse = true }
        intro(Phase.READY, 2450, IosHaptics.Impact.LIGHT)
    }

    private fun intro(
        next: Phase,
        delay: Long,
        impact: IosHaptics.Impact,
        extra: (() -> Unit)? = null,
    ) {
        // Skipped if the screen is already closing. Reaching READY turns off the pulse that BRAND
        // started, and after each change the chrome and layout are reapplied with animation.
        root.postDelayed({
            if (isFinishing) return@postDelayed
            IosHaptics.impact(root, impact)
            extra?.invoke()
            phase = next
            if (next == Phase.READY) {
                brandTitle.pulse = false
                brandSubtitle.pulse = false
            }
            applyChrome(animated = true)
            applyLayout(animated = true)
        }, delay)
    }

    /**
     * Root width minus 28dp on each side, capped at 320dp and never negative. For example, a
     * 360dp-wide root gives 304dp and a 420dp root gives 320dp.
     */
    private fun chromeWidth(): Int = minOf(AndroidUtilities.dp(320f), max(0, root.width - AndroidUtilities.dp(56f)))

    /**
     * layoutParams are reassigned only when the width differs, because each assignment requests a
     * new layout.
     */
    private fun sizeChrome() {
        val width = chromeWidth()
        for (view in listOf(avatarTitle, avatarSubtitle, field, proceed, primary, secondary, errorView)) {
            val params = view.layoutParams
            if (params.width != width) {
                params.width = width
                view.layoutParams = params
            }
        }
    }

    /**
     * Titles for the two stacked buttons on steps that use them: sign-in and sign-up on MODE,
     * camera and gallery on AVATAR. Null hides both buttons.
     */
    private fun pairTitles(): Pair<String, String>? = when (step) {
        Step.MODE -> "Вход" to "Регистрация"
        Step.AVATAR -> "Камера" to "Медиатека"
        else -> null
    }

    private fun fieldVisible(): Boolean = step != Step.MODE && step != Step.AVATAR

    /**
     * The login is checked trimmed, while password and confirm are checked raw. NAME and
     * REGISTER_PASSWORD return false, so those steps are submitted only through the field's
     * onSubmit.
     */
    private fun proceedVisible(): Boolean = when (step) {
        Step.LOGIN, Step.REGISTER_LOGIN -> login.trim().isNotEmpty()
        Step.PASSWORD -> password.isNotEmpty()
        Step.REGISTER_CONFIRM -> confirm.isNotEmpty()
        else -> false
    }

    /**
     * Proceed title and enabled state. On REGISTER_CONFIRM it is enabled only when name, login and
     * password are present and password equals confirm; for example, "abc" against "abd" stays
     * disabled. Null leaves the button untouched.
     */
    private fun proceedSpec(): Pair<String, Boolean>? = when (step) {
        Step.LOGIN, Step.REGISTER_LOGIN -> "Далее" to true
        Step.PASSWORD -> "Войти" to (login.trim().isNotEmpty() && password.isNotEmpty())
        Step.REGISTER_CONFIRM -> {
            val ready = displayName.trim().isNotEmpty() && login.trim().isNotEmpty() &&
                password.isNotEmpty() && password == confirm
            "Далее" to ready
        }
        else -> null
    }

    /**
     * Updates text, enabled state and visibility from the current state; positions are left to
     * applyLayout, which callers invoke next.
     */
    private fun applyChrome(animated: Boolean) {
        val ready = phase == Phase.READY
        val showBrand = phase == Phase.BRAND

        pairTitles()?.let { (a, b) ->
            primary.setTitle(a)
            primary.setKind(LoginChromeButton.Kind.WHITE)
            secondary.setTitle(b)
            secondary.setKind(LoginChromeButton.Kind.PINK_BORDER)
        }
        proceedSpec()?.let { (title, active) ->
            proceed.setTitle(if (loading) "Подождите..." else title)
            proceed.isEnabled = active && !loading
        }

        // The field is refilled only on the first READY pass for a step. lastFieldStep is null
        // during configure so the watcher ignores the programmatic text, and is then set to step
        // so later typing is recorded.
        if (ready && fieldVisible() && lastFieldStep != step) {
            lastFieldStep = null
            configureField()
            lastFieldStep = step
        }
        // Leaving the text steps clears the marker, so coming back to the same step refills the
        // field.
        if (!fieldVisible()) lastFieldStep = null

        errorView.text = error.orEmpty()

        fade(primary, ready && pairTitles() != null, animated)
        fade(secondary, ready && pairTitles() != null, animated)
        fade(field, ready && fieldVisible(), animated)
        fade(proceed, ready && proceedVisible(), animated)
        fade(avatarTitle, ready && step == Step.AVATAR, animated)
        fade(avatarSubtitle, ready && step == Step.AVATAR, animated)
        fade(back, ready && step != Step.MODE, animated)
        fade(errorView, ready && error != null, animated)
        fade(brandTitle, showBrand, animated)
        fade(brandSubtitle, showBrand, animated)

        // The logo fades in at LOGO and stays visible; its glow goes from 0.2 to 0.85.
        val logoVisible = phase >= Phase.LOGO
        val alpha = if (logoVisible) 1f else 0f
        if (animated) logoHost.animate().alpha(alpha).setDuration(550).start()
        else logoHost.alpha = alpha
        logoGlow.strength = if (logoVisible) 0.85f else 0.2f
    }

    /**
     * The proceed button keeps the enabled state applyChrome gave it and can only be disabled
     * here; every other view is enabled exactly when visible. Cancelling first lets the latest
     * call win over a running fade. Animated hides leave the view VISIBLE at alpha 0, disabled and
     * not clickable, while instant hides make it INVISIBLE.
     */
    private fun fade(view: View, visible: Boolean, animated: Boolean) {
        view.isEnabled = if (view === proceed) view.isEnabled && visible else visible
        view.isClickable = visible
        if (view === field) field.input.isEnabled = visible
        val alpha = if (visible) 1f else 0f
        view.animate().cancel()
        if (animated) view.animate()
            .alpha(alpha)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator())
            .start()
        else view.alpha = alpha
        view.visibility = if (!visible && !animated) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Sums the height of the visible stack into content, picks the logo top and a starting cursor
     * per case, and then places the visible views under the logo in order: avatar texts, field,
     * proceed, pair buttons, error. Only visible views advance the cursor; hidden ones are parked
     * where they would appear, so they fade in at their place.
     */
    private fun applyLayout(animated: Boolean) {
        val contentWidth = root.width
        val height = root.height
        if (contentWidth == 0 || height == 0) return
        sizeChrome()
        val dpf = { value: Float -> AndroidUtilities.dpf(value) }

        val logoSize = dpf(LOGO_BOX)
        val width = chromeWidth().toFloat()
        val x = (contentWidth - width) / 2f
        // small is the slot height of one button, and lift nudges every button down a few pixels
        // inside its slot.
        val small = dpf(57.7f)
        val lift = dpf(3.85f)
        val field = dpf(FIELD_H)
        var error = 0f
        // Error height counts only in READY with an error: a 14dp gap plus the text height
        // measured at chrome width.
        if (this.error != null && phase == Phase.READY) {
            errorView.measure(
                View.MeasureSpec.makeMeasureSpec(width.toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED,
            )
            error = dpf(14f) + errorView.measuredHeight
        }

        val ready = phase == Phase.READY
        val chrome = ready && pairTitles() != null
        val input = ready && fieldVisible()
        val action = ready && proceedVisible()
        val naming = ready && step == Step.AVATAR
        var naming2 = 0f
        val avatarTitle = textHeight(this.avatarTitle, width)
        val avatarSubtitle = textHeight(this.avatarSubtitle, width)
        if (naming) {
            naming2 = avatarTitle + dpf(8f) + avatarSubtitle + dpf(16f)
        }
        // Example: MODE with no error gives content = 57.7 * 2 + 18 = 133.4dp.
        var content = naming2
        if (chrome) content += small * 2f + dpf(18f)
        if (input) {
            content += field
            if (action) content += small + dpf(14f)
        }
        content += error

        val logoY: Float
        var cursor: Float
        val scale: Float
        if (!ready) {
            val brandHeight = brandTitle.lineHeight().toFloat()
            val subHeight = brandSubtitle.lineHeight().toFloat()
            // In BRAND the gap reserves title, 22dp, 8dp and subtitle below the logo; otherwise it
            // is 8dp. The block is centred vertically but never placed above safeTop + 12dp.
            val gap = if (phase == Phase.BRAND) brandHeight + dpf(22f) + dpf(8f) + subHeight else dpf(8f)
            val block = logoSize + gap
            val top = max(safeTop + dpf(12f), (height - block) / 2f)
            logoY = top
            cursor = 0f
            scale = 1f
            val brandY = top + logoSize + dpf(22f)
            // PAD is subtracted so the label's text line, not its padded top edge, lands at
            // brandY.
            move(brandTitle, 0f, brandY - LoginNeonLabel.PAD, animated)
            move(brandSubtitle, 0f, brandY + brandHeight + dpf(8f) - LoginNeonLabel.PAD, animated)
        } else if (naming) {
            // The avatar step pins the logo near the top, at max(64dp, safeTop + 8dp), with the
            // texts starting 20dp below it.
            logoY = max(dpf(64f), safeTop + dpf(8f))
            cursor = logoY + logoSize + dpf(20f)
            scale = 1f
        } else if (input) {
            // A real IME height is used when one is known; otherwise min(360dp, 42% of height) is
            // assumed, so the form already sits clear of where the keyboard will open.
            val keyboardHeight = if (keyboard > 1) keyboard.toFloat()
            else min(dpf(360f), height * 0.42f)
            val floor = max(0f, height - keyboardHeight)
            // The stack ends 18dp above the keyboard, and the logo box's bottom edge sits 24dp
            // below the stack top. Example: height 800dp with no keyboard gives keyboardHeight =
            // min(360, 336) = 336 and floor = 464; LOGIN with an empty login gives content 50,
            // cursor = 396, logoY = 396 + 24 - 240 = 180.
            cursor = floor - dpf(18f) - content
            logoY = cursor + dpf(24f) - logoSize
            scale = 0.9f
        } else {
            // MODE centres logo plus 18dp plus content, but keeps the top at least safeTop + 24dp.
            val block = logoSize + dpf(18f) + content
            val top = max((height - block) / 2f, safeTop + dpf(24f))
            logoY = top
            cursor = top + logoSize + dpf(18f)
            scale = 1f
        }

        val logoX = (contentWidth - logoSize) / 2f
        move(logoHost, logoX, logoY, animated)
        // Before LOGO the logo stays at 0.72 scale, so it grows as it fades in.
        val final = if (phase >= Phase.LOGO) scale else 0.72f
        if (animated) logoHost.animate().scaleX(final).scaleY(final).setDuration(550)
            .setInterpolator(DecelerateInterpolator()).start()
        else {
            logoHost.scaleX = final
            logoHost.scaleY = final
        }

        if (naming) {
            move(this.avatarTitle, x, cursor, animated)
            cursor += avatarTitle + dpf(8f)
            move(this.avatarSubtitle, x, cursor, animated)
            cursor += avatarSubtitle + dpf(16f)
        } else {
            move(this.avatarTitle, x, cursor, animated)
            move(this.avatarSubtitle, x, cursor, animated)
        }

        if (input) {
            move(this.field, x, cursor, animated)
            cursor += field
            if (action) {
                cursor += dpf(14f)
                move(proceed, x, cursor + lift, animated)
                cursor += small
            } else {
                move(proceed, x, cursor + lift, animated)
            }
        } else {
            move(this.field, x, cursor, animated)
            move(proceed, x, cursor + lift, animated)
        }

        if (chrome) {
            move(primary, x, cursor + lift, animated)
            cursor += small + dpf(18f)
            move(secondary, x, cursor + lift, animated)
            cursor += small
        } else {
            move(primary, x, cursor + lift, animated)
            move(secondary, x, cursor + small + dpf(18f) + lift, animated)
        }
        // The error text sits 14dp below the last visible control, matching the 14dp counted in
        // the error height.
        val errorY = cursor + dpf(14f)
        move(this.errorView, x, errorY, animated)
        // The back button always snaps to the top left, below the status bar.
        move(back, dpf(16f), safeTop + dpf(8f), false)
    }

    /**
     * Measures at exact width and unbounded height, so wrapped lines count toward the result.
     */
    private fun textHeight(view: TextView, width: Float): Float {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width.toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED,
        )
        return view.measuredHeight.toFloat()
    }

    private fun move(view: View, x: Float, y: Float, animated: Boolean) {
        // Not animated, or nearly invisible: jump straight there, so a view that is fading in does
        // not slide from an old position.
        if (!animated || view.alpha <= 0.01f) {
            view.x = x
            view.y = y
            return
        }
        view.animate()
            .x(x)
            .y(y)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator(1.6f))
            .start()
    }

    /**
     * Loads the step's placeholder and its saved value into the field, so a revisited step shows
     * the earlier entry. MODE and AVATAR leave the field alone.
     */
    private fun configureField() {
        when (step) {
            Step.LOGIN, Step.REGISTER_LOGIN -> field.configure(false, "Логин", login, false, false, false)
            Step.PASSWORD -> field.configure(true, "Пароль", password, true, false, true)
            Step.REGISTER_CONFIRM -> field.configure(true, "Повторите пароль", confirm, true, false, false)
            Step.NAME -> field.configure(false, "Имя", displayName, false, true, false)
            Step.REGISTER_PASSWORD -> field.configure(true, "Пароль", password, true, false, false)
            else -> {}
        }
    }

    private fun fieldChanged(value: String) {
        when (step) {
            Step.LOGIN, Step.REGISTER_LOGIN -> login = value
            // Both password steps share one value.
            Step.PASSWORD, Step.REGISTER_PASSWORD -> password = value
            Step.REGISTER_CONFIRM -> confirm = value
            Step.NAME -> displayName = value
            else -> {}
        }
        // Any edit clears the error and relayouts, so proceed appears or hides as the value
        // becomes empty or non-empty.
        error = null
        applyChrome(animated = true)
        applyLayout(animated = true)
    }

    /**
     * Ignored while loading, and empty values return silently. A mismatch on REGISTER_CONFIRM
     * shows an error with a heavy haptic; a match moves to AVATAR without focus, which hides the
     * keyboard.
     */
    private fun submitField() {
        if (loading) return
        when (step) {
            Step.LOGIN, Step.REGISTER_LOGIN -> checkLogin()
            Step.PASSWORD -> submitLogin()
            Step.REGISTER_CONFIRM -> {
                if (confirm.isEmpty()) return
                if (password != confirm) {
                    setError("Пароли не совпадают")
                    IosHaptics.impact(root, IosHaptics.Impact.HEAVY)
                    return
                }
                error = null
                goTo(Step.AVATAR)
            }
            Step.NAME -> {
                val value = displayName.trim()
                if (value.isEmpty()) return
                displayName = value
                error = null
                goTo(Step.REGISTER_LOGIN, focus = true)
            }
            Step.REGISTER_PASSWORD -> {
                if (password.isEmpty()) return
                error = null
                // Cleared so the confirm step always starts empty.
                confirm = ""
                goTo(Step.REGISTER_CONFIRM, focus = true)
            }
            else -> {}
        }
    }

    /**
     * On MODE it starts sign-in with every value cleared; on AVATAR it opens the camera unless a
     * request is pending.
     */
    private fun primaryTapped() {
        IosHaptics.impact(root, IosHaptics.Impact.MEDIUM)
        when (step) {
            Step.MODE -> {
                resetFields()
                goTo(Step.LOGIN, focus = true)
            }
            Step.AVATAR -> if (!loading) requestCamera()
            else -> {}
        }
    }

    /**
     * On MODE it starts sign-up at NAME with cleared values; on AVATAR it opens the system content
     * picker filtered to images.
     */
    private fun secondaryTapped() {
        IosHaptics.impact(root, IosHaptics.Impact.MEDIUM)
        when (step) {
            Step.MODE -> {
                resetFields()
                goTo(Step.NAME, focus = true)
            }
            Step.AVATAR -> if (!loading) pickLibrary.launch("image/*")
            else -> {}
        }
    }

    /**
     * Ignored while loading. Each step clears the value it owns before returning to the previous
     * step, so that value is re-entered. LOGIN and NAME return to MODE with everything cleared,
     * and AVATAR returns keeping all values.
     */
    private fun goBack() {
        if (loading) return
        error = null
        when (step) {
            Step.MODE -> return
            Step.LOGIN, Step.NAME -> {
                resetFields()
                goTo(Step.MODE)
            }
            Step.REGISTER_LOGIN -> {
                login = ""
                goTo(Step.NAME, focus = true)
            }
            Step.PASSWORD -> {
                password = ""
                goTo(Step.LOGIN, focus = true)
            }
            Step.REGISTER_PASSWORD -> {
                password = ""
                confirm = ""
                goTo(Step.REGISTER_LOGIN, focus = true)
            }
            Step.REGISTER_CONFIRM -> {
                confirm = ""
                goTo(Step.REGISTER_PASSWORD, focus = true)
            }
            Step.AVATAR -> goTo(Step.REGISTER_CONFIRM, focus = true)
        }
    }

    /**
     * Sets the step first so that chrome and layout read it. Without focus the keyboard is hidden.
     * With focus, the request waits 280ms so the field has been re-enabled by fade and has started
     * to appear.
     */
    private fun goTo(next: Step, focus: Boolean = false) {
        step = next
        applyChrome(animated = true)
        applyLayout(animated = true)
        val imm = getSystemService(InputMethodManager::class.java)
        if (!focus) {
            field.input.clearFocus()
            imm?.hideSoftInputFromWindow(field.input.windowToken, 0)
            return
        }
        root.postDelayed({
            field.input.requestFocus()
            imm?.showSoftInput(field.input, InputMethodManager.SHOW_IMPLICIT)
        }, 280)
    }

    private fun resetFields() {
        error = null
        login = ""
        password = ""
        confirm = ""
        displayName = ""
        // Null forces the field to be refilled on the next applyChrome.
        lastFieldStep = null
    }

    private fun setError(text: String) {
        error = text
        applyChrome(animated = true)
        applyLayout(animated = true)
    }

    /**
     * Only the chrome is refreshed, since loading changes titles and enabled state but not
     * positions.
     */
    private fun setLoading(value: Boolean) {
        loading = value
        applyChrome(animated = true)
    }

    /**
     * Shared by both flows: LOGIN expects the account to exist and REGISTER_LOGIN expects it to be
     * free. The trimmed login is stored before the request, and the reply is dropped if the screen
     * has been destroyed.
     */
    private fun checkLogin() {
        val value = login.trim()
        if (value.isEmpty()) return
        login = value
        error = null
        setLoading(true)
        val expectExisting = step == Step.LOGIN
        // Success with the expected answer clears the later password values and moves on, focusing
        // the field; the wrong answer or a failure shows an error with a heavy haptic.
        ServerApi.checkLogin(value) { result ->
            if (isDestroyed) return@checkLogin
            setLoading(false)
            result.onSuccess { exists ->
                if (expectExisting && !exists) {
                    fail("Пользователь не найден")
                } else if (!expectExisting && exists) {
                    fail("Логин уже занят")
                } else if (expectExisting) {
                    password = ""
                    goTo(Step.PASSWORD, focus = true)
                } else {
                    password = ""
                    confirm = ""
                    goTo(Step.REGISTER_PASSWORD, focus = true)
                }
            }
            result.exceptionOrNull()?.let { fail(messageOf(it)) }
        }
    }

    /**
     * Ignored when a value is missing or a request is pending. On success the session is stored
     * and the dialogs screen opens, leaving loading set as this screen closes. On failure loading
     * is cleared and the error is shown.
     */
    private fun submitLogin() {
        if (login.trim().isEmpty() || password.isEmpty() || loading) return
        IosHaptics.impact(root, IosHaptics.Impact.MEDIUM)
        error = null
        setLoading(true)
        hideKeyboard()
        ServerApi.login(login, password) { result ->
            if (isDestroyed) return@login
            result.onSuccess {
                AccountSession.apply(it)
                openDialogs()
            }
            result.exceptionOrNull()?.let {
                setLoading(false)
                fail(messageOf(it))
            }
        }
    }

    /**
     * Sends the collected login, password, name and avatar bytes; the result is handled the same
     * way as sign-in.
     */
    private fun submitRegister(avatar: ByteArray) {
        if (loading) return
        error = null
        setLoading(true)
        ServerApi.register(login, password, displayName, avatar) { result ->
            if (isDestroyed) return@register
            result.onSuccess {
                AccountSession.apply(it)
                openDialogs()
            }
            result.exceptionOrNull()?.let {
                setLoading(false)
                fail(messageOf(it))
            }
        }
    }

    private fun fail(text: String) {
        setError(text)
        IosHaptics.impact(root, IosHaptics.Impact.HEAVY)
    }

    /**
     * A server error shows its own message or a generic server text; any other throwable shows its
     * message or the no-network text.
     */
    private fun messageOf(error: Throwable): String =
        if (error is ServerException) error.message ?: "Ошибка сервера" else error.message ?: "Нет сети"

    /**
     * Cancelling yields a null uri and does nothing; a picked image goes to the avatar editor.
     */
    private val pickLibrary =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) editAvatar.launch(AvatarEditorActivity.intent(this, uri))
        }

    /**
     * Continues only if the capture succeeded and the file holds bytes.
     */
    private val takePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val file = cameraFile
            if (ok && file != null && file.length() > 0) {
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                editAvatar.launch(AvatarEditorActivity.intent(this, uri))
            }
        }

    /**
     * Denial shows the camera-unavailable error.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) openCamera() else setError("Камера недоступна")
        }

    /**
     * The editor returns a file path in an extra. The file is read whole, and then both it and the
     * camera file are deleted whether or not the read worked; a failed read shows an error instead
     * of registering.
     */
    private val editAvatar =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val path = result.data?.getStringExtra("avatar_path")
            if (result.resultCode != RESULT_OK || path == null) return@registerForActivityResult
            val file = File(path)
            val bytes = runCatching { file.readBytes() }.getOrNull()
            file.delete()
            cameraFile?.delete()
            if (bytes != null) submitRegister(bytes) else setError("Не удалось прочитать фото")
        }

    /**
     * Opens the camera at once if permission is already granted; otherwise asks for it first.
     */
    private fun requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) openCamera()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /**
     * Timestamped file names in cacheDir keep each capture separate. FileProvider needs a provider
     * declared under the package-name-based authority. A failed launch, for example with no camera
     * app, is caught and shown as an error.
     */
    private fun openCamera() {
        val file = File(cacheDir, "avatar-camera-${System.currentTimeMillis()}.jpg")
        cameraFile = file
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        runCatching { takePhoto.launch(uri) }.onFailure { setError("Камера недоступна") }
    }

    /**
     * CLEAR_TOP plus finish removes this screen, so back from the dialogs screen does not return
     * here.
     */
    private fun openDialogs() {
        startActivity(Intent(this, DialogsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(field.input.windowToken, 0)
    }

    /**
     * Sizes in dp, converted through AndroidUtilities.dp and dpf at use.
     */
    private companion object {
        private const val FIELD_H = 50f
        private const val GLASS_H = 50f
        private const val LOGO_BOX = 240f
        private const val PEEK = 11f
    }
}
