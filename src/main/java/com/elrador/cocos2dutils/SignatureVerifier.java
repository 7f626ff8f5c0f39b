/*
 * Decodes a Base64 X.509 RSA public key and checks Base64 SHA1withRSA signatures over purchase
 * JSON. verifyPurchase rejects empty data, an empty signature or a null key before verifySignature
 * runs. Each verification failure returns false, except a missing algorithm, which is rethrown
 * unchecked.
 */
package com.elrador.cocos2dutils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {
    /**
     * An invalid key spec is logged and rethrown as IOException, which setPublicKey catches; a
     * missing RSA factory is rethrown unchecked.
     */
    public static PublicKey decodePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.d("IM/S", msg);
            throw new IOException(msg);
        }
    }

    private static Boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Bad Base64 in the signature counts as a failed check rather than an error.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.d("IM/S", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // signedData is hashed in the platform default charset, so it must match the bytes
            // that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e("IM/S", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IM/S", "Signature exception.");
        }
        return false;
    }

    public static boolean verifyPurchase(String signedData, String signature, PublicKey publicKey) {
        if (TextUtils.isEmpty(signedData) || publicKey == null || TextUtils.isEmpty(signature)) {
            Log.d("IM/S", "Purchase verification failed: missing data.");
            return false;
        }
        return verifySignature(publicKey, signedData, signature);
    }
}
