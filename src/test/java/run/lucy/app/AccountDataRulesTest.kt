/*
 * Robolectric tests, run against a plain Application, for the SessionStore saved-account list and
 * the JSONObject.firstString helper.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountDataRulesTest {
    /**
     * Builds a session whose phone number and token embed the user id, so each saved account can
     * be told apart.
     */
    private fun session(userId: String) = CephalonSession(
        profile = CephalonProfile(userId = userId, phone = "1380000000$userId", email = null, nickname = null),
        baseUrl = "https://user-center.test/cephalon/user-center",
        accessToken = "token-$userId",
        tokenType = "Bearer",
        refreshToken = null,
        expiresAtMilliseconds = null,
    )

    @Test
    fun savedAccountsKeepEachSignInAndExpiryRemovesOnlyTheCurrentOne() {
        val store = SessionStore(RuntimeEnvironment.getApplication())
        store.save(session("1"))
        store.save(session("2"))
        val accounts = store.loadSavedCephalonAccounts()
        // Saving 1 then 2 lists the accounts newest first as ["2", "1"], and the newest one is
        // current.
        assertEquals(listOf("2", "1"), accounts.map { it.session.profile.userId })
        assertTrue(accounts.first().isCurrent)

        // Switching to accounts[1], user 1, makes load return that account's token.
        assertTrue(store.switchCephalonAccount(accounts[1].id))
        assertEquals("token-1", store.load()?.accessToken)

        // Clearing with removeCurrentSavedAccount drops only the current account, user 1, and
        // leaves user 2 saved.
        store.clearCephalonSession(removeCurrentSavedAccount = true)
        assertNull(store.load())
        assertEquals(listOf("2"), store.loadSavedCephalonAccounts().map { it.session.profile.userId })
    }

    @Test
    fun firstStringSkipsBlankAndNullReadsNumbersAndRejectsOtherTypes() {
        val json = JSONObject("""{"blank":"  ","none":null,"count":42,"name":" Lucy "}""")
        // Blank and null values are skipped, and the number 42 is read as "42" before "name" is
        // reached.
        assertEquals("42", json.firstString("blank", "none", "count", "name"))
        // A missing key is skipped, and the chosen value comes back trimmed.
        assertEquals("Lucy", json.firstString("missing", "blank", "name"))
        assertNull(json.firstString("blank", "none", "missing"))
        // An object value throws JSONException instead of being skipped, so "name" is never tried.
        assertThrows(JSONException::class.java) { JSONObject("""{"o":{}}""").firstString("o", "name") }
    }
}
