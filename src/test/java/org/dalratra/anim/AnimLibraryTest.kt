/*
 * Drives the animation library's views inside a real ComponentActivity under Robolectric: springs
 * and physics helpers, press effects, overlays, the bottom sheet, the page stack, album tiling
 * with the media viewer and zoom, swipe actions, and small widgets. Time never runs for real:
 * idle() advances the paused main looper, so animations settle at once. Touches are built by hand
 * with a private clock that moves forward on every event. Each test first hosts its view with
 * host(), so that layout has run before any size is read or any touch is sent.
 */
package org.dalratra.anim

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.dalratra.anim.chat.SwipeAction
import org.dalratra.anim.chat.SwipeActionsLayout
import org.dalratra.anim.chat.SwipeToReplyHelper
import org.dalratra.anim.effects.iosPopOut
import org.dalratra.anim.effects.iosPress
import org.dalratra.anim.media.AlbumLayout
import org.dalratra.anim.media.IosMediaViewer
import org.dalratra.anim.media.MediaTileView
import org.dalratra.anim.media.ZoomableImageView
import org.dalratra.anim.navigation.IosStackLayout
import org.dalratra.anim.overlay.IosAction
import org.dalratra.anim.overlay.IosActionSheet
import org.dalratra.anim.overlay.IosAlert
import org.dalratra.anim.overlay.IosBanner
import org.dalratra.anim.overlay.IosContextMenu
import org.dalratra.anim.overlay.IosPopoverMenu
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.sheet.IosSheetHost
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.isSpringRunning
import org.dalratra.anim.spring.springTo
import org.dalratra.anim.spring.spring
import org.dalratra.anim.widget.IosBadgeView
import org.dalratra.anim.widget.IosSegmentedControl
import org.dalratra.anim.widget.IosSwitch
import org.dalratra.anim.widget.RollingNumberView
import org.dalratra.anim.widget.TypingIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimLibraryTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Starts at the current uptime and moves 16 ms per touch, so the event times of a gesture keep
     * increasing like frames at about 60 fps.
     */
    private var clock = SystemClock.uptimeMillis()

    /**
     * Advances the looper's virtual clock by ms and runs every task that falls due; the 3000 ms
     * default is long enough for the springs here to finish.
     */
    private fun idle(ms: Long = 3000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Replaces the whole content with a FrameLayout holding the view at w by h px, then idles so
     * that measure and layout have run before the test reads sizes.
     */
    private fun host(view: View, w: Int = 400, h: Int = 800) {
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(w, h)) })
        idle()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        clock += 16
        view.dispatchTouchEvent(MotionEvent.obtain(clock, clock, action, x, y, 0))
    }

    /**
     * Down at the first x, a move to each later x including the last, then up at the last x, all
     * at height y. For example, xs of 380, 360, 200 and 20 give a 360 px swipe to the left.
     */
    private fun drag(view: View, y: Float, vararg xs: Float) {
        touch(view, MotionEvent.ACTION_DOWN, xs.first(), y)
        for (x in xs.drop(1)) touch(view, MotionEvent.ACTION_MOVE, x, y)
        touch(view, MotionEvent.ACTION_UP, xs.last(), y)
        idle()
    }

    /**
     * Goes through the dispatcher, so the newest registered callback (an overlay, the sheet or the
     * stack) handles the press.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun springCarriesAViewToItsTargetAndPhysicsDampsAndSnaps() {
        val view = View(activity)
        host(view)
        var finished = false
        var peak = 0f
        // Keeps the highest value seen across frames; a peak above 120 shows that the bouncy
        // spring overshoots before it settles on 120.
        view.spring(ViewProperty.TRANSLATION_X).addFrameListener { peak = maxOf(peak, it.value) }
        view.springTo(ViewProperty.TRANSLATION_X, 120f, IosSpring.bouncy) { finished = it }
        assertTrue(view.isSpringRunning)
        idle()
        assertEquals(120f, view.translationX, 0.01f)
        assertTrue(finished && !view.isSpringRunning && peak > 120f)

        // A value of 150 past the upper bound of 100 comes back damped, strictly between 100 and
        // 150. The snap call returns 500, even though 0 is the point closest to 100, so the second
        // argument of 1000 moves the pick.
        val damped = IosPhysics.rubberBandClamp(150f, 0f, 100f, 300f)
        assertTrue(damped > 100f && damped < 150f)
        assertEquals(500f, IosPhysics.nearestSnap(100f, 1000f, floatArrayOf(0f, 500f, 1000f)))
    }

    @Test
    fun pressShrinksWhileHeldAndPopOutHides() {
        val button = View(activity)
        host(button, 200, 100)
        button.iosPress()
        touch(button, MotionEvent.ACTION_DOWN, 20f, 20f)
        idle()
        assertEquals(0.96f, button.scaleX, 0.005f)
        touch(button, MotionEvent.ACTION_UP, 20f, 20f)
        idle()
        assertEquals(1f, button.scaleX, 0.005f)
        button.iosPopOut()
        idle()
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun overlaysAttachAndLeaveByBackOrDismiss() {
        val anchor = View(activity)
        host(anchor, 200, 100)
        // Each overlay must add exactly one child to the content and take it away again, so the
        // counts are compared against this starting number.
        val base = content.childCount
        var cancels = 0
        val cancel = IosAction("Отмена", IosAction.Style.CANCEL) { cancels++ }

        IosAlert.show(anchor, "Удалить чат?", null, cancel, IosAction("Удалить", IosAction.Style.DESTRUCTIVE))
        idle()
        assertEquals(base + 1, content.childCount)
        back()
        idle()
        assertEquals(base, content.childCount)

        IosActionSheet.show(anchor, null, null, IosAction("Ответить"), cancel)
        idle()
        back()
        idle()
        // Two cancels: Back ran the CANCEL action on the alert and again on the action sheet.
        assertEquals(2, cancels)
        assertEquals(base, content.childCount)

        val menu = IosContextMenu(anchor, listOf(IosAction("Копировать")), listOf("👍")).show()
        idle()
        assertTrue(menu.isShowing)
        back()
        idle()
        assertFalse(menu.isShowing)

        var popoverGone = false
        // Dismisses right after show(); onDismiss only fires once the looper idles.
        IosPopoverMenu(anchor, listOf(IosPopoverMenu.Item("Закрепить", 0, Color.BLACK) {}))
            .apply { onDismiss = { popoverGone = true } }.show().dismiss()
        idle()
        assertTrue(popoverGone)

        // The banner is still up after 1 s and gone after 6 s in all, with no call to dismiss it.
        val banner = IosBanner.show(anchor, "Сохранено", "Фото в галерее")
        idle(1000)
        assertTrue(banner.isShowing)
        idle(5000)
        assertFalse(banner.isShowing)
        assertEquals(base, content.childCount)
    }

    @Test
    fun sheetRisesToItsDetentsAndBackDismissesIt() {
        val sheet = IosSheetHost(activity).apply { setContent(View(activity)) }
        host(sheet)
        // Back reaches the sheet only through this callback.
        activity.onBackPressedDispatcher.addCallback(sheet.createBackCallback())
        var dismissed = false
        sheet.present(TextView(activity), listOf(IosSheetHost.Detent.MEDIUM, IosSheetHost.Detent.LARGE)) {
            dismissed = true
        }
        idle()
        // The card is the host's last child. At the MEDIUM detent it sits lower than 0 (positive
        // translationY), and LARGE brings it up to 0.
        val card = sheet.getChildAt(sheet.childCount - 1)
        assertTrue(sheet.isPresented && card.translationY > 0f)
        sheet.expand(IosSheetHost.Detent.LARGE)
        idle()
        assertEquals(0f, card.translationY, 0.5f)
        back()
        idle()
        assertTrue(dismissed)
        assertFalse(sheet.isPresented)
    }

    @Test
    fun stackPushesAndPopsPages() {
        val stack = IosStackLayout(activity)
        host(stack)
        var depth = 0
        // The depth counts the root, so one push gives 2.
        stack.onStackChanged = { depth = it }
        val page = View(activity)
        stack.setRoot(View(activity))
        stack.push(page)
        idle()
        assertEquals(2, depth)
        assertSame(page, stack.topPage)
        assertEquals(0f, page.translationX, 0.5f)
        assertTrue(stack.pop())
        idle()
        assertEquals(1, depth)
        assertNull(page.parent)
        // With only the root left, pop refuses and returns false.
        assertFalse(stack.pop())

        // A back press, or a predictive back, while a pop still settles ends that pop first.
        activity.onBackPressedDispatcher.addCallback(stack.createBackCallback())
        stack.push(page)
        idle()
        assertTrue(stack.pop())
        back()
        // The depth stays at 1: Back finished the settling pop and did not pop the root.
        assertEquals(1, depth)
        stack.push(page)
        idle()
        assertTrue(stack.pop())
        activity.onBackPressedDispatcher.dispatchOnBackStarted(BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT))
        assertEquals(1, depth)
    }

    @Test
    fun albumTilesTheMediaAndViewerOpensZoomsAndCloses() {
        // Three aspect ratios for three tiles; the album's height wraps its content at a width of
        // 300 px.
        val album = AlbumLayout(activity).apply {
            aspects = floatArrayOf(1.5f, 0.75f, 1f)
            repeat(3) { addView(MediaTileView(activity)) }
        }
        host(album, 300, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tiles = (0 until 3).map { album.getChildAt(it) }
        assertTrue(tiles.all { it.width > 0 && it.height > 0 && it.right <= album.width })
        // Each tile ends before the next one starts, either to its left or above it, so no two
        // consecutive tiles overlap.
        assertTrue(tiles.zipWithNext().all { (a, b) -> a.right <= b.left || a.bottom <= b.top })

        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        var closed = false
        // Every index serves the same bitmap, and load() answers synchronously; the viewer opens
        // at index 1, which index checks.
        val viewer = IosMediaViewer(album, object : IosMediaViewer.Source {
            override val count = 3
            override fun preview(index: Int) = photo
            override fun load(index: Int, onLoaded: (Bitmap) -> Unit) = onLoaded(photo)
            override fun sourceView(index: Int) = tiles[index]
        }, 1).apply { onDismissed = { closed = true } }.show()
        idle()
        assertEquals(1, viewer.index)
        viewer.dismiss()
        idle()
        assertTrue(closed && !viewer.isShowing)

        val zoom = ZoomableImageView(activity).apply { bitmap = photo }
        host(zoom, 400, 300)
        // A toggle at the centre of the 400 by 300 view zooms in, and a second toggle at the same
        // point zooms back out.
        zoom.toggleZoom(200f, 150f)
        idle()
        assertTrue(zoom.isZoomed)
        zoom.toggleZoom(200f, 150f)
        idle()
        assertFalse(zoom.isZoomed)
    }

    @Test
    fun fullSwipeRunsTheFirstActionAndSwipeLeftReplies() {
        val row = SwipeActionsLayout(activity).apply { addView(View(activity)) }
        var archived = 0
        row.trailingActions = listOf(SwipeAction("Архив", Color.GRAY) { archived++ }, SwipeAction("Удалить", Color.RED) {})
        host(row, 400, 80)
        // A 360 px swipe to the left across a 400 px row counts as a full swipe and runs the first
        // trailing action, Архив, exactly once.
        drag(row, 40f, 380f, 360f, 200f, 20f)
        assertEquals(1, archived)

        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 3
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 60) }) {}
            }
        }
        var replied = -1
        // y of 90 with 60 px rows falls in the second row (60 to 120 px), so the reply should
        // report adapter position 1 after the 180 px swipe to the left.
        SwipeToReplyHelper { replied = it.bindingAdapterPosition }.attachToRecyclerView(list)
        host(list, 400, 300)
        drag(list, 90f, 300f, 280f, 200f, 120f)
        assertEquals(1, replied)
    }

    @Test
    fun widgetsReactToTheirInputs() {
        val switch = IosSwitch(activity)
        val badge = IosBadgeView(activity)
        val segments = IosSegmentedControl(activity).apply { segments = listOf("Все", "Личные", "Группы") }
        val number = RollingNumberView(activity)
        val typing = TypingIndicatorView(activity)
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(switch, badge, segments, number, typing).forEach { addView(it, ViewGroup.LayoutParams(-2, -2)) }
        }
        host(column)

        var on: Boolean? = null
        switch.onCheckedChange = { on = it }
        switch.toggle()
        assertEquals(true, on)

        // 120 is shown as 99+; a count of 0 hides the badge.
        badge.setCount(120)
        idle()
        assertEquals("99+", badge.text)
        assertEquals(View.VISIBLE, badge.visibility)
        badge.setCount(0)
        idle()
        assertEquals(View.GONE, badge.visibility)

        var picked = -1
        segments.onSelected = { picked = it }
        val y = segments.height / 2f
        // With three segments of equal width, 5/6 of the width is the middle of the third one,
        // which is index 2.
        touch(segments, MotionEvent.ACTION_DOWN, segments.width * 5f / 6f, y)
        touch(segments, MotionEvent.ACTION_UP, segments.width * 5f / 6f, y)
        idle()
        assertEquals(2, picked)
        assertEquals(2, segments.selectedIndex)

        // Sets 7 without animation to get a narrow baseline width; six digits must then make the
        // view wider.
        number.setValue(7, animated = false)
        idle()
        val narrow = number.width
        number.setValue(123456)
        idle()
        assertEquals("123456", number.text)
        assertTrue(number.width > narrow)

        // The typing indicator is 72 dp wide, converted to px with the screen density.
        val density = activity.resources.displayMetrics.density
        assertEquals((72 * density).toInt(), typing.width)
    }
}
