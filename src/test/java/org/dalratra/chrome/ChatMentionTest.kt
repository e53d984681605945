/*
 * Covers mentions in chat text. ChatMentionDetector finds the @user or *channel token at a given
 * character index and adds MentionMark spans. ChatMentionRouter opens a chat for a tapped user
 * mention or shows a toast instead. The router test signs up two accounts, logs in as the first,
 * and then checks the started activity or the latest toast.
 */
package org.dalratra.chrome

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import androidx.activity.ComponentActivity
import org.dalratra.ChatActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatMentionTest {
    @Test
    fun mentionsAreFoundMarkedAndHitByTaps() {
        val text = "Привет @alice_1, смотри *news и mail@host.ru"
        // An index inside the login hits the mention, and underscores and digits stay part of the
        // login.
        assertEquals(ChatMention.User("alice_1"), ChatMentionDetector.at(text, text.indexOf("alice")))
        // The index just past "news" still counts as inside the channel mention.
        assertEquals(ChatMention.Channel("news"), ChatMentionDetector.at(text, text.indexOf("*news") + 5))
        // The @ inside an e-mail address does not start a mention, and an index in a plain word
        // returns null.
        assertNull(ChatMentionDetector.at(text, text.indexOf("host")))
        assertNull(ChatMentionDetector.at(text, 2))

        // Links keep their own span: a mention inside one is not marked again.
        val spannable = SpannableString("@alice и @bob")
        // The URL span covers 9 to 13, which is exactly "@bob".
        spannable.setSpan(URLSpan("https://x"), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ChatMentionDetector.mark(spannable, URLSpan::class.java)
        assertEquals(listOf("@alice"), spannable.getSpans(0, spannable.length, MentionMark::class.java).map { it.token })
    }

    /**
     * Logging out after each test keeps the session from carrying into the next test.
     */
    @After fun tearDown() = AccountSession.logout()

    @Test
    fun aTappedUserMentionOpensThatChatOrSaysWhyNot() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        val bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        ChatMentionRouter.open(ChatMention.User(bob.user.login), activity)
        StandIn.until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        assertEquals(bob.user.id, intent.getStringExtra("peer_id"))

        // The nanoTime suffix gives a login that no account has.
        ChatMentionRouter.open(ChatMention.User("nobody" + System.nanoTime()), activity)
        StandIn.until { ShadowToast.getTextOfLatestToast()?.endsWith("не найден") == true }
        ChatMentionRouter.open(ChatMention.User(ann.user.login), activity)
        StandIn.until { ShadowToast.getTextOfLatestToast() == "Это вы" }
        // Neither the unknown login nor one's own login starts an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
