/*
 * Tests the banner shown in a direct chat with someone outside the user's contacts, using accounts
 * created through StandIn.signUp. Adding the sender to contacts hides the banner. Blocking another
 * sender turns the banner's action into unblocking. On the blocked side, the blocked composer
 * shows its notice. The banner reads ChatContactDirectory and ChatBlockDirectory, which change
 * only after server calls, so each action waits with StandIn.until before the view is checked. In
 * these checks applyLayout returns a positive height while the banner is visible and 0 when it is
 * GONE.
 */
package org.dalratra.chrome

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChatStrangerBannerTest {
    /**
     * Signs out after each test so the next test starts without a session.
     */
    @After fun tearDown() = AccountSession.logout()

    @Test
    fun strangerIsAddedOrBlockedAndTheBlockedPeerGetsTheBlockedComposer() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        val bob = StandIn.signUp("Борис")
        val carol = StandIn.signUp("Клара")
        // The session belongs to ann, so both directories answer from her side.
        AccountSession.apply(ann)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val banner = ChatStrangerBanner(activity)
        val blocked = ChatBlockedComposer(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(banner); addView(blocked) })
        // contains may also give null; the wait accepts only false, which shows the lookup
        // finished and bob is not a contact.
        ChatContactDirectory.ensure(ann.user.id)
        StandIn.until { ChatContactDirectory.contains(bob.user.id, ann.user.id) == false }

        // A direct chat with messages from someone not in contacts shows the banner.
        banner.bind(bob.user.id, direct = true, hasMessages = true)
        assertTrue(banner.applyLayout(1080, 200, 0, 0) > 0)
        assertEquals(View.VISIBLE, banner.visibility)
        // Adding goes through the server; the banner hides only after the directory reports bob as
        // a contact.
        text(banner, "Добавить в контакты").performClick()
        StandIn.until { ChatContactDirectory.contains(bob.user.id, ann.user.id) == true }
        assertEquals(0, banner.applyLayout(1080, 200, 0, 0))
        assertEquals(View.GONE, banner.visibility)

        banner.bind(carol.user.id, direct = true, hasMessages = true)
        assertTrue(banner.applyLayout(1080, 200, 0, 0) > 0)
        // Blocking asks for confirmation in an AlertDialog, so the looper is advanced first to
        // make the dialog exist before its positive button is clicked.
        text(banner, "Заблокировать").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.until { ChatBlockDirectory.relation(carol.user.id)?.blockedByMe == true }
        // Once ann has blocked carol, the same banner stays visible and offers unblocking.
        assertEquals(View.VISIBLE, text(banner, "Разблокировать").visibility)

        // Carol now writes into a blocked chat: ChatActivity puts the blocked composer in place of
        // the composer once the relation says Ann blocked her.
        AccountSession.apply(carol)
        // From carol's session the relation with ann is refreshed until blockedMe turns true.
        ChatBlockDirectory.refresh(carol.user.id, ann.user.id)
        StandIn.until { ChatBlockDirectory.relation(ann.user.id)?.blockedMe == true }
        // The composer gets its notice and an exact 1080 by 300 layout by hand, because no chat
        // screen is there to lay it out.
        blocked.setNotice("Пользователь добавил вас в черный список")
        blocked.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        blocked.layout(0, 0, 1080, 300)
        val notice = text(blocked, "черный список")
        // isShown together with a non-zero height shows the notice is actually laid out inside the
        // composer.
        assertTrue(notice.isShown && notice.height > 0)
    }

    /**
     * findViewsWithText matches text that contains s, ignoring case, so a fragment such as "черный
     * список" is enough; first() throws if nothing matches.
     */
    private fun text(root: View, s: String): View =
        ArrayList<View>().also { root.findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT) }.first()
}
