/*
 * Verifies a store purchase in two steps: it rebuilds the RSA public key from its base64 X.509
 * form, then checks the base64 signature of the purchase JSON with SHA1withRSA. Every failure is
 * reported as false.
 */
package com.brarenor.beginner.billingrepo

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks that a purchase was signed by the store with the app's key. */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * The app's own base64 RSA public key from its store console (the licensing key of this app)
     * goes here. The project does not have it, so no purchase verifies until it is set.
     */
    const val BASE_64_ENCODED_PUBLIC_KEY = ""

    /** True only when signature is a valid signature of signedData under base64PublicKey. */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(key)
                // toByteArray encodes as UTF-8, so signedData must be exactly the text that was
                // signed; one changed character fails the check.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            // Bad base64, a malformed key spec or an unknown algorithm each throw, and each one
            // gives false instead of an error.
            false
        }
    }
}
