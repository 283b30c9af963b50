/*
 * Checks three pure rules without a device: which URLs trustedURL accepts, when
 * SILStrictResponsePolicy lets a response commit, and which expiry values SILNativeApprovalPolicy
 * turns into a wait time.
 */
package com.solsalia.sil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules every request rests on: which hosts are trusted, what commits, how long approval waits. */
class SILRequestRulesTest {
    @Test fun onlyTheServiceHostAndItsSubdomainsOverHttpsAreTrusted() {
        // A null URL yields the default API endpoint.
        assertEquals("https://service.example/chat/mobile-api.php", SILNativeAPIContract.trustedURL(null).toString())
        // This call must not throw, so a subdomain over HTTPS is accepted.
        SILNativeAPIContract.trustedURL("https://files.service.example/chat/attachments/1")
        // Plain HTTP, another host and a host that only begins with the service name must each
        // throw SecurityException.
        listOf("http://service.example/chat/mobile-api.php", "https://chat.example/chat/mobile-api.php", "https://service.example.other/x").forEach { url ->
            assertTrue(url, runCatching { SILNativeAPIContract.trustedURL(url) }.exceptionOrNull() is SecurityException)
        }
    }

    @Test fun onlyAnExplicitSuccessOnA2xxOfTheCurrentEpochCommits() {
        assertTrue(SILStrictResponsePolicy.shouldCommit(200, true, true))
        // The success flag must be the Boolean true; the string "true" does not commit.
        assertFalse(SILStrictResponsePolicy.shouldCommit(200, "true", true))
        assertFalse(SILStrictResponsePolicy.shouldCommit(302, true, true))
        assertFalse(SILStrictResponsePolicy.shouldCommit(200, true, false))
    }

    @Test fun approvalWaitsOnlyForAWholeExpiryOfOneToSixHundredSeconds() {
        assertEquals(30, SILNativeApprovalPolicy.ttlValue(30.0))
        assertEquals(45, SILNativeApprovalPolicy.ttlValue(" 45 "))
        // A fraction, zero, 601, a negative string, exponent notation and a value beyond the Int
        // range all give null.
        listOf(30.5, 0, 601, "-5", "3e2", 3_000_000_000L).forEach { assertNull(it.toString(), SILNativeApprovalPolicy.ttlValue(it)) }
    }
}
