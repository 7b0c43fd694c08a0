/*
 * Tests PlayIntegrityHelper against the r3 stubs, where the granting flag of a_2 decides whether
 * token requests succeed. await() runs awaitResult() on a separate thread while the test thread
 * keeps idling the main looper, so anything posted there runs. It then checks that no thread named
 * PlayIntegrityHelperBackgroundThread is left running. The flag is reset after each test, and the
 * holder's cached provider is cleared before each one.
 */
package playintegrity

import android.content.pm.PackageInfo
import android.os.Looper
import errors.IntegrityErrorCodes
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import r3.a_2
import util.Utils

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityHelperTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // The holder is a JVM-wide singleton that outlives each test's context: drop any cached provider.
    @Before fun clearProvider() = TokenProviderHolder.getInstance(ctx).clear()
    @After fun refuse() = a_2.setGranting(false)

    /**
     * Registers a package named com.google.android.gms; without it, the helper reports a failure
     * with code 1271.
     */
    private fun installGms() = shadowOf(ctx.packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    private fun await(project: String, grant: Boolean = false): IntegrityResult? {
        a_2.setGranting(grant)
        var r: IntegrityResult? = null
        // The thread writes r, and the join in the loop below makes that write visible to this
        // thread.
        val t = thread { r = PlayIntegrityHelper(IntegrityConfig(ctx, "com.example.app", project)).awaitResult() }
        // Up to 500 rounds of idling plus a 10 ms join, about 5 s in all, before the alive check
        // fails the test.
        for (i in 0 until 500) {
            if (!t.isAlive) break
            shadowOf(Looper.getMainLooper()).idle()
            t.join(10)
        }
        assertFalse("awaitResult did not return", t.isAlive)
        // Each helper background thread must also end within 1 s, so none outlives the call.
        Thread.getAllStackTraces().keys.filter { it.name == "PlayIntegrityHelperBackgroundThread" }
            .forEach { it.join(1000); assertFalse("helper thread still runs", it.isAlive) }
        return r
    }

    @Test fun grantedRequestReturnsTokenOfProjectAndTrimmedPackage() {
        installGms()
        val r = await("123", grant = true)!!
        assertTrue(r.isValid)
        assertFalse(r.isFailed)
        // The stub returns "token:" + project + ":" + request hash, so the helper sent "example"
        // as the hash for package com.example.app.
        assertEquals("token:123:example", r.token)
    }

    @Test fun failuresMapCodesMissingProjectGivesNullAndRetryAfterFailureSucceeds() {
        val noGms = await("123")!!
        assertTrue(noGms.isFailed)
        assertEquals(1271, noGms.errorCode)
        assertTrue(noGms.errorMessage, noGms.errorMessage.contains("not available"))

        installGms()
        val refused = await("123")!!
        assertTrue(refused.isFailed)
        assertNull(refused.token)
        // With GMS present but the stub refusing, the stub's -2 goes through toResponseCode, and
        // the result must be neither 1270 nor 1271.
        assertEquals(IntegrityErrorCodes.toResponseCode(-2), refused.errorCode)
        assertTrue(refused.errorCode != 1270 && refused.errorCode != 1271)
        assertTrue(refused.errorMessage, refused.errorMessage.contains("Code -2"))

        // An empty project number gives no result at all.
        assertNull(await(""))
        // A grant after the failures still succeeds, so an earlier failed attempt doesn't block a
        // later one.
        assertEquals("token:42:example", await("42", grant = true)!!.token)
    }

    @Test fun errorCodeAndPackageTrimRules() {
        // An unknown code such as 12345 maps to 1270.
        assertEquals(1270, IntegrityErrorCodes.toResponseCode(12345))
        assertTrue(Utils.hasDot("com.example"))
        assertFalse(Utils.hasDot("nodot"))
        // A dot only at the end doesn't count.
        assertFalse(Utils.hasDot("trailing."))
    }
}
