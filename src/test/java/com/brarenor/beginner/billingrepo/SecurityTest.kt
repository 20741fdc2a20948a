/*
 * Tests Security.verifyPurchase with a freshly made RSA key pair. Only the matching key, unchanged
 * data and an intact signature pass, and empty or malformed input gives false instead of throwing.
 */
package com.brarenor.beginner.billingrepo

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class SecurityTest {
    /**
     * JUnit creates one instance per test, so each test makes its own 2048-bit pair.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val key = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val data = """{"productId":"lesson1","purchaseToken":"token1"}"""
    /**
     * The data is signed with SHA1withRSA over the same bytes that verifyPurchase checks, so this
     * pair must verify.
     */
    private val signature = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            sign()
        }
    )

    @Test
    fun acceptsOnlyTheKeysOwnSignatureOfTheData() {
        assertTrue(Security.verifyPurchase(key, data, signature))
        assertFalse(Security.verifyPurchase(key, data.replace("token1", "token2"), signature))
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().public
        assertFalse(Security.verifyPurchase(Base64.getEncoder().encodeToString(otherKey.encoded), data, signature))
        // the app's key is not in the project: nothing verifies
        assertFalse(Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, data, signature))
    }

    @Test
    fun refusesEmptyOrMalformedInput() {
        assertFalse(Security.verifyPurchase(key, "", signature))
        assertFalse(Security.verifyPurchase(key, data, ""))
        // A key string that is no encoded RSA key, and a signature with * outside the base64
        // alphabet, both throw inside verifyPurchase and come back as false.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature))
        assertFalse(Security.verifyPurchase(key, data, "not*base64"))
    }
}
