/*
 * One fresh account stores a preview for a URL and a second fresh account reads it back as JSON.
 * An unknown URL yields a ServerException with code 404.
 */
package org.dalratra.net

import org.dalratra.net.StandIn.call
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A link preview one account stores is the server's shared copy for another; an unknown link has none. */
@RunWith(RobolectricTestRunner::class)
class LinkPreviewTest {
    @Before fun setUp() = StandIn.ensure()

    @After fun tearDown() = AccountSession.logout()

    @Test fun storedPreviewIsFetchedByAnotherAccount() {
        val url = "https://news.example/story/1"
        AccountSession.apply(StandIn.signUp("Анна"))
        call<Unit> { ServerApi.storeLinkPreview(url, "Новости дня", "news.example", "news.example/story/1", "AQID", it) }

        // Applying another account replaces the session, so the fetch below runs under Борис's
        // token.
        AccountSession.apply(StandIn.signUp("Борис"))
        // The body is JSON with the preview's fields under a "preview" object.
        val preview = JSONObject(call<String> { ServerApi.fetchLinkPreviewBody(url, it) }).getJSONObject("preview")
        assertEquals("Новости дня", preview.getString("title"))
        assertEquals("news.example", preview.getString("siteName"))
        assertEquals("news.example/story/1", preview.getString("displayURL"))
        assertEquals("AQID", preview.getString("imageBase64"))

        // await keeps the failure as a Result, so its code can be checked.
        val missing = StandIn.await<Result<String>> { ServerApi.fetchLinkPreviewBody("https://news.example/none", it) }
        assertEquals(404, (missing.exceptionOrNull() as ServerException).code)
    }
}
