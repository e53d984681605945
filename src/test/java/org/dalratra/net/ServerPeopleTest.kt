/*
 * Анна is signed in for each test and Борис is only registered, so calls run as Анна unless they
 * are wrapped in asUser(bob). The tests add, list and remove a contact; block and unblock, with a
 * message attempt in between; and save privacy settings under which only contacts may call.
 */
package org.dalratra.net

import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Contacts, blocks and privacy between two accounts on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerPeopleTest {
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() = AccountSession.logout()

    @Test fun contactsAddSearchAndRemove() {
        val a = ann.user.id
        // A search by Борис's login finds exactly him.
        val found = call<List<ServerUser>> { ServerApi.searchUsers(bob.user.login, it) }
        assertEquals(listOf(bob.user.id), found.map { it.id })
        call<Unit> { ServerApi.addContact(a, bob.user.id, it) }
        val contacts = call<List<ServerUser>> { ServerApi.contacts(a, it) }
        assertEquals(listOf(bob.user.id), contacts.map { it.id })
        assertTrue(contacts.single().isContact)
        call<Unit> { ServerApi.removeContact(a, bob.user.id, it) }
        assertTrue(call<List<ServerUser>> { ServerApi.contacts(a, it) }.isEmpty())
    }

    @Test fun blockStopsMessagesUntilUnblocked() {
        val a = ann.user.id
        val b = bob.user.id
        call<Unit> { ServerApi.blockUser(a, b, it) }
        // The pair reads as (first id has blocked the second, second has blocked the first): Анна
        // blocked Борис, not the other way round.
        assertEquals(true to false, call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(a, b, it) })
        val refused = asUser(bob) {
            assertEquals(false to true, call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(b, a, it) })
            StandIn.await<Result<ServerMessage>> { ServerApi.sendMessage(b, a, "эй", "text", "эй", "c1", null, it) }
        }
        // Sending to someone who has blocked you fails with 403.
        assertEquals(403, (refused.exceptionOrNull() as ServerException).code)
        call<Unit> { ServerApi.unblockUser(a, b, it) }
        assertEquals(false to false, call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(a, b, it) })
        // After unblocking, the same send succeeds under a new client id, c2.
        asUser(bob) { call<ServerMessage> { ServerApi.sendMessage(b, a, "эй", "text", "эй", "c2", null, it) } }
    }

    @Test fun savedPrivacyDecidesWhoMayCall() {
        val a = ann.user.id
        val b = bob.user.id
        call<Unit> { ServerApi.savePrivacy(a, "nobody", "contacts", "everyone", "contacts", "everyone", it) }
        assertEquals("contacts", call<ServerUser> { ServerApi.profile(a, it) }.privacy?.calls)
        // Борис is not yet Анна's contact, so his calls are refused.
        assertFalse(asUser(bob) { call<Boolean> { ServerApi.privacyAllows("calls", b, a, it) } })
        call<Unit> { ServerApi.addContact(a, b, it) }
        // Adding him as a contact is enough to allow his calls.
        assertTrue(asUser(bob) { call<Boolean> { ServerApi.privacyAllows("calls", b, a, it) } })
    }
}
