/*
 * Signs up an account, reads its limits through PremiumStore.refresh and tries an invalid code. It
 * then sets premium through the server's test endpoint and refreshes again.
 */
package org.dalratra.net

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload limits PremiumStore reads from the stand-in server: free by default, premium when a test sets it. */
@RunWith(RobolectricTestRunner::class)
class ServerPremiumTest {
    @Before fun setUp() = StandIn.ensure()

    @After fun tearDown() = AccountSession.logout()

    @Test fun oversizeUploadMeetsTheFreeLimitUntilPremium() {
        val me = StandIn.signUp("Дина")
        AccountSession.apply(me)
        StandIn.await<Unit> { done -> PremiumStore.refresh { done(Unit) } }
        assertEquals(false, PremiumStore.isPremium)
        // 1L shl 20 is 1,048,576 bytes, which is allowed on a free account; 60L shl 20 is
        // 62,914,560 bytes, which is denied.
        assertNull(PremiumStore.uploadDenial(1L shl 20))
        assertNotNull(PremiumStore.uploadDenial(60L shl 20))
        assertEquals(1, PremiumStore.slots())

        val refused = StandIn.await<Result<String>> { PremiumStore.redeem("NOT-A-CODE", it) }
        assertEquals("Код активации недействителен", refused.exceptionOrNull()?.message)

        // The test refreshes again below before it reads PremiumStore's new values.
        StandIn.setPremium(me.user.id, true)
        StandIn.await<Unit> { done -> PremiumStore.refresh { done(Unit) } }
        assertEquals(true, PremiumStore.isPremium)
        // With premium, the 62,914,560-byte upload is allowed and two slots are given.
        assertNull(PremiumStore.uploadDenial(60L shl 20))
        assertEquals(2, PremiumStore.slots())
    }
}
