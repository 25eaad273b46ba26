/*
 * Checks a JSON profile against the caller's account config, package id and signing digest, and
 * exposes a client id and token only if every check passes. The constructor checks the key set,
 * then the schema tag and matching fields, then the credential formats, reading each value through
 * text(). Any failure, including a null pointer from a null config field, becomes one
 * IllegalArgumentException with a fixed message.
 */
package com.dorronex.sdk.cn.taptap;

import com.dorronex.sdk.cn.NativeAccountHttpClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public final class TapTapUnityProfile {
    public final String clientId;
    public final String clientToken;

    public TapTapUnityProfile(JSONObject raw, NativeAccountHttpClient.Config config,
            String packageId, String signingSha256) {
        try {
            // The profile must contain exactly these keys and nothing else.
            Set<String> required = new HashSet<>(Arrays.asList(
                    "schema", "applicationId", "distributionId", "clientId",
                    "clientToken", "packageId", "signingSha256"));
            // The size check and the key loop together require exactly the seven listed keys,
            // since JSON keys are unique.
            if (raw == null || config == null
                    || raw.length() != required.size() || !"cn".equals(config.market)) {
                throw new Exception();
            }
            Iterator<String> keys = raw.keys();
            while (keys.hasNext()) {
                if (!required.contains(keys.next())) {
                    throw new Exception();
                }
            }
            // packageId needs two or more dot-separated segments, each starting with a letter, so
            // "com.example" passes and "example" fails; the digest must be 64 lowercase hex
            // characters.
            if (!"cn-taptap-unity-v1".equals(text(raw, "schema"))
                    || !config.applicationId.equals(text(raw, "applicationId"))
                    || !config.distributionId.equals(text(raw, "distributionId"))
                    || !text(raw, "packageId").matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                    || !text(raw, "packageId").equals(packageId)
                    || !text(raw, "signingSha256").matches("[a-f0-9]{64}")
                    || !text(raw, "signingSha256").equals(signingSha256)) {
                throw new Exception();
            }
            clientId = text(raw, "clientId");
            clientToken = text(raw, "clientToken");
            // The token allows printable ASCII from 0x21 to 0x7e, so spaces are rejected.
            if (!clientId.matches("[A-Za-z0-9_-]{8,128}")
                    || !clientToken.matches("[\\x21-\\x7e]{8,256}")) {
                throw new Exception();
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException("taptap_configuration_invalid");
        }
    }

    /**
     * Missing keys and non-string values such as the number 42 throw rather than being converted
     * to text.
     */
    private static String text(JSONObject raw, String key) throws Exception {
        Object value = raw.opt(key);
        if (!(value instanceof String)) {
            throw new Exception();
        }
        return (String) value;
    }
}
