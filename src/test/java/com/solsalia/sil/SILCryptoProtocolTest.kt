/*
 * Runs the protocol's built-in compatibility self-test and requires it to pass.
 */
package com.solsalia.sil

import org.junit.Assert.assertTrue
import org.junit.Test

class SILCryptoProtocolTest {
    @Test fun compatibilityVectorsHold() {
        assertTrue(SILCryptoProtocol.compatibilitySelfTest())
    }
}
