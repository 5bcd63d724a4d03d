/*
 * Checks signed license and lease documents for one device. Each document is an envelope with
 * exactly two fields: a Base64 payload and a Base64 signature. The payload must verify against the
 * 32-byte key and carry schema 1, product "forest" and this machine fingerprint. lease checks a
 * server response against the nonce that was sent. entitlement then checks the license against
 * that lease, using the lease's server_time as the current time. Any failure throws
 * IllegalArgumentException, or a JSON or parsing exception.
 */
package ru.selnolia.field;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONObject;

final class LicenseProtocol {
    /**
     * 14 days in milliseconds: 1_209_600_000.
     */
    static final long MAX_LEASE=14L*86_400_000;
    private final byte[] publicKey;
    private final String machine;

    LicenseProtocol(String publicKey,String machineFingerprint){
        this.publicKey=Base64.getDecoder().decode(publicKey);
        machine=machineFingerprint;
        // The fingerprint must be "FR1-" followed by 64 uppercase hex digits.
        if(this.publicKey.length!=32||!machine.matches("FR1-[0-9A-F]{64}"))
            throw new IllegalArgumentException("License configuration");
    }

    private JSONObject canonicalPayload(String envelopeJson) throws Exception{
        // The text length is checked before parsing, so an envelope longer than 16_384 characters
        // is never parsed.
        if(envelopeJson.length()>16_384)throw new IllegalArgumentException("License size");
        JSONObject envelope=new JSONObject(envelopeJson);
        if(envelope.length()!=2)throw new IllegalArgumentException("Envelope fields");
        byte[] payload=Base64.getDecoder().decode(envelope.getString("payload"));
        byte[] signature=Base64.getDecoder().decode(envelope.getString("signature"));
        if(!LicenseSignature.verify(publicKey,payload,signature))
            throw new IllegalArgumentException("\u041f\u043e\u0434\u043f\u0438\u0441\u044c \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u0430");
        JSONObject value=new JSONObject(new String(payload,StandardCharsets.UTF_8));
        // The instanceof check rejects a schema written as a string or a decimal, which getInt
        // alone would accept.
        if(!(value.get("schema") instanceof Integer)||value.getInt("schema")!=1||
                !"forest".equals(value.getString("product"))||
                !machine.equals(value.getString("machine")))
            throw new IllegalArgumentException(
                    "\u041b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u043f\u0440\u0435\u0434\u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0430 \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443");
        return value;
    }

    static long time(JSONObject value,String key) throws Exception{
        String text=value.getString(key);
        // Only UTC timestamps are accepted. "+00:00" is rewritten to "Z" before Instant.parse, so
        // both forms give the same epoch milliseconds.
        if(!text.endsWith("Z")&&!text.endsWith("+00:00"))
            throw new IllegalArgumentException("UTC required");
        return Instant.parse(text.replace("+00:00","Z")).toEpochMilli();
    }

    JSONObject lease(String json,String nonce,String licenseId) throws Exception{
        JSONObject lease=canonicalPayload(json);
        // A null licenseId skips the license_id comparison. The message must be at most 500
        // characters, and allowed must be a real JSON boolean.
        if(!nonce.equals(lease.getString("nonce"))||
                !(lease.get("allowed") instanceof Boolean)||
                lease.getString("message").length()>500||
                licenseId!=null&&!licenseId.equals(lease.getString("license_id")))
            throw new IllegalArgumentException(
                    "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        long server=time(lease,"server_time");
        long expires=time(lease,"lease_expires_at");
        // Expiry rules apply only to an allowing lease. The expiry must be after server_time and
        // at most MAX_LEASE later. A denying lease passes with any valid times.
        if(lease.getBoolean("allowed")&&(expires<=server||expires-server>MAX_LEASE))
            throw new IllegalArgumentException("Invalid offline lease");
        return lease;
    }

    JSONObject license(String json,String licenseId,long nowMs) throws Exception{
        JSONObject license=canonicalPayload(json);
        // The license must have exactly seven top-level fields. It must not be issued after nowMs,
        // and it must expire after it was issued.
        if(license.length()!=7||!licenseId.equals(license.getString("license_id"))||
                licenseId.isEmpty()||licenseId.length()>200||
                license.getString("customer").trim().isEmpty()||
                license.getString("customer").length()>200||
                time(license,"issued_at")>nowMs||
                time(license,"expires_at")<=time(license,"issued_at"))
            throw new IllegalArgumentException(
                    "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438");
        return license;
    }

    JSONObject entitlement(JSONObject lease,String licenseJson) throws Exception{
        JSONObject license=license(licenseJson,lease.getString("license_id"),
                time(lease,"server_time"));
        // A lease may not run past the license's own expiry.
        if(time(lease,"lease_expires_at")>time(license,"expires_at"))
            throw new IllegalArgumentException("Lease exceeds license");
        return license;
    }
}
