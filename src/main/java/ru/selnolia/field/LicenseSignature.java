package ru.selnolia.field;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class LicenseSignature {
    /** True only for a valid Ed25519 signature of payload by the 32-byte public key. */
    static boolean verify(byte[] publicKey,byte[] payload,byte[] signature){
        return signature.length==Ed25519.SIGNATURE_SIZE&&
                Ed25519.verify(signature,0,publicKey,0,payload,0,payload.length);
    }
}
