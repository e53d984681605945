/*
 * Each test signs up or logs in through ServerApi, applies the result to AccountSession and checks
 * what the session holds. tearDown logs out, so the next test starts signed out. Session ids read
 * from tokens tell a new login apart from a refresh of the same session.
 */
package org.dalratra.net

import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-up, sign-in, token refresh and the session's end, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerAccountTest {
    @Before fun setUp() = StandIn.ensure()

    @After fun tearDown() = AccountSession.logout()

    @Test fun signUpThenSignInStoresTheSession() {
        // A base-36 nanoTime keeps the login unused, so checkLogin is false before register.
        val login = "ann" + System.nanoTime().toString(36)
        assertFalse(call { ServerApi.checkLogin(login, it) })
        val created = call { ServerApi.register(login, "secret1", "Анна", byteArrayOf(1, 2, 3), it) }
        AccountSession.apply(created)
        assertTrue(AccountSession.isLoggedIn())
        // The avatar bytes were uploaded, so the user carries a media-object URL.
        assertTrue(created.user.avatarUrl.contains("/api/media/objects/"))
        assertTrue(call { ServerApi.checkLogin(login, it) })

        val again = call { ServerApi.login(login, "secret1", it) }
        AccountSession.apply(again)
        assertEquals(created.user.id, AccountSession.userId)
        assertEquals("Анна", AccountSession.user?.displayName)
        // A second login starts a new session, so its session id differs from that of the first
        // token.
        assertNotEquals(AccountSession.tokenSessionId(created.token), AccountSession.tokenSessionId())
    }

    @Test fun wrongPasswordGetsTheServerErrorAndKeepsTheSession() {
        val me = StandIn.signUp("Борис")
        AccountSession.apply(me)
        val error = StandIn.await<Result<AuthEnvelope>> { ServerApi.login(me.user.login, "wrong-one", it) }.exceptionOrNull()
        assertEquals("Неверный пароль", error?.message)
        assertEquals(401, (error as ServerException).code)
        // The failed login leaves the applied session in place.
        assertTrue(AccountSession.isLoggedIn())
    }

    @Test fun refreshKeepsTheSessionUnderANewToken() {
        val me = StandIn.signUp("Вера")
        AccountSession.apply(me)
        Thread.sleep(1100) // the next token carries a later iat/exp
        assertTrue(ServerApi.refreshSession())
        assertNotEquals(me.token, AccountSession.token)
        // Refresh changes the token but keeps its session id.
        assertEquals(AccountSession.tokenSessionId(me.token), AccountSession.tokenSessionId())
        assertEquals(me.user.id, call<ServerUser> { ServerApi.profile(me.user.id, it) }.id)
    }

    @Test fun deletedAccountEndsTheSessionOnTheNext401() {
        val me = StandIn.signUp("Глеб")
        AccountSession.apply(me)
        // signUp always uses the password secret1, which the deletion gives here.
        call<Unit> { ServerApi.deleteAccount(me.user.id, "secret1", it) }
        val error = StandIn.await<Result<List<ServerUser>>> { ServerApi.contacts(me.user.id, it) }.exceptionOrNull()
        assertEquals(401, (error as ServerException).code)
        // The logout follows the 401 asynchronously, hence the wait.
        StandIn.until { !AccountSession.isLoggedIn() }
    }
}
