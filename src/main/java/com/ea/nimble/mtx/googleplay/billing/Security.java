/*
 * Decodes the base64 X.509 key into an RSA public key and feeds the signed JSON to a SHA1withRSA
 * verifier as UTF-8 bytes. The verifier then checks the decoded base64 signature against those
 * bytes. A missing input, a decoding error or a crypto error is logged as a warning and gives
 * false. Callers therefore only test the boolean and never see an exception.
 */
package com.ea.nimble.mtx.googleplay.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that Google Play gives a purchase against the app's public key.
 */
public class Security
{
    private static final String LOG_TAG = "BillingSecurity";
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey the app's X.509 RSA public key, in base64
     * @param signedData the purchase JSON that was signed
     * @param signature the SHA1withRSA signature of signedData, in base64
     * @return true only when the signature is valid for the data under that key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // TextUtils.isEmpty treats null and an empty string alike, so all three null checks happen
        // here, before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(LOG_TAG, "Purchase verification failed: missing key, data or signature");
            return false;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below turns that into false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The verified bytes must match the signed ones exactly, and UTF-8 is named so
            // non-ASCII characters in the JSON do not depend on the platform default charset.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
