/*
 * Checks two paths of ChatAttachmentMenu hosted alone in a bare ComponentActivity. host() lays the
 * window out by hand at 1080×1920 and then gives the menu its layout, and settle() runs the main
 * looper 600 ms so that timed steps finish. The gallery test answers MediaStore queries from a
 * stub provider. It first goes through the permission prompt, then taps two tiles out of grid
 * order and checks that the picks come back in tap order. The P2P test checks that a non-Premium
 * account gets a notice pill instead of the callback, and that the callback fires after Premium is
 * granted.
 */
package org.dalratra.chrome

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentMenuTest {
    @After fun tearDown() = AccountSession.logout()

    @Test
    fun galleryPicksGoOutInSelectionOrder() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ChatPhotoStore.init(app)
        // Registers the stub under the "media" authority, so the menu's MediaStore queries reach
        // Gallery.
        ShadowContentResolver.registerProviderInternal("media", Gallery())
        val (_, menu) = host()
        val picked = ArrayList<List<ChatPickedMedia>>()
        var asked = 0
        menu.onPickMedia = { picked += it }
        // Counts permission requests; the first tap on the access button must raise exactly one.
        menu.onNeedPermission = { asked++ }

        // Without media access the grid asks for it.
        menu.setPresented(true, animated = false)
        row(menu, "Галерея").performClick()
        settle()
        withText(menu, "Разрешить доступ к фото").performClick()
        assertEquals(1, asked)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Reporting the grant is what makes the grid load, after the permissions have been
        // granted.
        menu.onPermissionResult(true)
        val grid = all(menu).filterIsInstance<RecyclerView>().single()
        // Three items, one for each row the stub provider returns.
        StandIn.until { grid.adapter!!.itemCount == 3 }
        // ChatActivity lays the menu out again on each layout pass of its root.
        menu.applyLayout(1080, 1800, Rect(20, 1820, 120, 1900), 1500)
        settle()
        // With the provider's rows shown in order, tiles[0] is the 7_000 video row and tiles[2] is
        // a photo row.
        val tiles = (0 until grid.childCount).map { grid.getChildAt(it) }
        tiles[2].performClick()
        tiles[0].performClick()
        // The send control is a visible clickable leaf whose class is exactly ImageView;
        // subclasses such as the tiles' images do not match.
        val send = all(menu).first { it.hasOnClickListeners() && it.visibility == View.VISIBLE && it !is ViewGroup && it.javaClass == android.widget.ImageView::class.java }
        send.performClick()
        StandIn.until { picked.isNotEmpty() }

        // Newest first in the grid; the picks keep the order they were tapped in.
        val media = picked.single()
        assertEquals(listOf(false, true), media.map { it.isVideo })
        // The video's 7_000 value comes back as 7, and the photo gives 0.
        assertEquals(listOf(0, 7), media.map { it.duration })
        assertTrue(media.all { it.imageKey.startsWith("picked-gallery-") })
    }

    @Test
    fun p2pStaysBehindPremium() {
        // Signs up a fresh account that does not yet have Premium.
        StandIn.ensure()
        val me = StandIn.signUp("Вера")
        AccountSession.apply(me)
        val (activity, menu) = host()
        var p2p = 0
        menu.onP2P = { p2p++ }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)

        menu.setPresented(true, animated = false)
        // Without Premium, tapping P2P shows the pill and closes the menu, and onP2P is never
        // called.
        row(menu, "Передача P2P").performClick()
        StandIn.until { pill(content).isNotEmpty() }
        assertEquals(0, p2p)
        assertFalse(menu.isPresented)

        // Runs the looper 5 s on, after which the later check expects no pill to remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Premium is turned on for this account before the second try.
        StandIn.setPremium(me.user.id, true)
        menu.setPresented(true, animated = false)
        row(menu, "Передача P2P").performClick()
        StandIn.until { p2p == 1 }
        assertTrue(pill(content).isEmpty())
    }

    private fun host(): Pair<ComponentActivity, ChatAttachmentMenu> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val menu = ChatAttachmentMenu(activity)
        val root = FrameLayout(activity)
        root.addView(menu, FrameLayout.LayoutParams(-1, -1))
        activity.setContentView(root)
        // The decor is measured and laid out first, so the menu has a size when applyLayout is
        // called.
        layout(activity)
        menu.applyLayout(1080, 1800, Rect(20, 1820, 120, 1900), 1500)
        return activity to menu
    }

    private fun layout(activity: ComponentActivity) {
        val decor = activity.window.decorView
        decor.measure(exactly(1080), exactly(1920))
        decor.layout(0, 0, 1080, 1920)
        settle()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun pill(root: View): List<View> = ArrayList<View>().also {
        // Searches from the root view, so the pill is found anywhere in the window, not only
        // inside the menu.
        root.rootView.findViewsWithText(it, "Доступно с Premium", View.FIND_VIEWS_WITH_TEXT)
    }

    /**
     * first() throws if no view carries the text, which fails the test right there.
     */
    private fun withText(root: View, text: String): View =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    /**
     * The clickable row is the label's parent, not the label itself.
     */
    private fun row(menu: View, title: String): View = withText(menu, title).parent as View

    /**
     * Depth-first and root first: each group comes before its children.
     */
    private fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /** The device's media library: two photos and a 7 s video, newest last. */
    private class Gallery : ContentProvider() {
        override fun onCreate() = true
        // Ignores the URI, selection and sort order, so rows come back in the order they are
        // added. Each row holds four values placed by position, so the caller's projection must
        // have four columns in the matching order, or MatrixCursor rejects the row.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                val image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                val video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                addRow(arrayOf<Any>(3L, video, 300L, 7_000L))
                addRow(arrayOf<Any>(2L, image, 200L, 0L))
                addRow(arrayOf<Any>(1L, image, 100L, 0L))
            }
        // The provider only answers queries; type lookups, inserts, deletes and updates do
        // nothing.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
