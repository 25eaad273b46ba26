/*
 * Validates JSON bodies returned by the account service for SMS challenges, consent documents,
 * compliance state, sessions and registrations. Each accepted body is rebuilt into a fresh object
 * that holds only the checked fields. Each public method reads values through the strict text and
 * flag helpers, then tests shape, patterns, cross-field rules and times against the clock. Any
 * thrown exception, whether from a helper, a JSON getter, URI parsing or a failed rule, becomes a
 * NativeAccountHttpClient.Failure carrying a fixed error code. The session and registration checks
 * also compare the response with the caller's Config, so both depend on that Config matching the
 * service being called.
 */
package com.dorronex.sdk.cn;

import com.dorronex.sdk.bridge.StrictIsoClock;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAccountResponses {
    private NativeAccountResponses() {
    }

    /**
     * Returns the named value only when it is a JSON string; a missing key, JSON null, number or
     * any other type throws, and callers turn that into their own failure code.
     */
    private static String text(JSONObject source, String name) throws Exception {
        Object value = source.opt(name);
        if (!(value instanceof String)) {
            throw new Exception();
        }
        return (String) value;
    }

    /**
     * Booleans get the same strictness: a string such as "true" or a missing key throws instead of
     * being coerced, so every flag read through here must be present.
     */
    private static boolean flag(JSONObject source, String name) throws Exception {
        Object value = source.opt(name);
        if (!(value instanceof Boolean)) {
            throw new Exception();
        }
        return (Boolean) value;
    }

    /**
     * Registration and login SMS checks share one validator and differ only in the scope the body
     * must echo and the error code reported on failure.
     */
    public static JSONObject registrationSms(JSONObject body) throws NativeAccountHttpClient.Failure {
        return smsChallenge(body, "account:registration-sms", "cn_registration_sms_response_invalid");
    }

    public static JSONObject loginSms(JSONObject body) throws NativeAccountHttpClient.Failure {
        return smsChallenge(body, "account:login-sms", "cn_login_sms_response_invalid");
    }

    private static JSONObject smsChallenge(JSONObject body, String scope, String error)
            throws NativeAccountHttpClient.Failure {
        try {
            String challengeId = text(body, "challenge_id");
            String expiresAt = text(body, "expires_at");
            String status = text(body, "status");
            boolean submitted = flag(body, "submitted");
            // Parsing the expiry through StrictIsoClock means a malformed timestamp fails the
            // whole response instead of being compared.
            long expires = StrictIsoClock.parse(expiresAt).toEpochMilli();
            long now = System.currentTimeMillis();
            // A body passes only with exactly seven keys, the seven read here, so any extra field
            // fails. Both phone_verified and gameplay_authorized must be present and false. The id
            // must be 26 characters starting with 0-7, and submitted must be true exactly when
            // status is "submitted". The expiry may be at most 310,000 ms (310 s) ahead. A
            // submitted challenge must not already be expired, while an unsubmitted one may be.
            // For example, status "unknown" with submitted true fails.
            if (body.length() != 7 || !scope.equals(body.opt("scope"))
                    || flag(body, "phone_verified") || flag(body, "gameplay_authorized")
                    || !challengeId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                    || !Arrays.asList("submitted", "unknown", "unavailable").contains(status)
                    || submitted != "submitted".equals(status)
                    || expires > now + 310_000
                    || (submitted && expires <= now)) {
                throw new Exception();
            }
            // The result is rebuilt from the checked values, with the two false flags written as
            // constants, so nothing from the raw body passes through unchecked.
            return new JSONObject()
                    .put("scope", scope)
                    .put("challenge_id", challengeId)
                    .put("expires_at", expiresAt)
                    .put("submitted", submitted)
                    .put("status", status)
                    .put("phone_verified", false)
                    .put("gameplay_authorized", false);
        } catch (Exception ignored) {
            throw new NativeAccountHttpClient.Failure(error);
        }
    }

    /**
     * Validates a consent response; submitted says whether the caller sent an acceptance, in which
     * case the body must also carry a boolean applied flag that is copied to the result.
     */
    public static JSONObject consent(JSONObject source, boolean submitted) throws NativeAccountHttpClient.Failure {
        try {
            if (!"account:consent".equals(source.opt("scope"))
                    || flag(source, "gameplay_authorized")) {
                throw new Exception();
            }
            JSONArray sourceDocuments = source.getJSONArray("documents");
            JSONArray documents = new JSONArray();
            // Exactly two documents are allowed, and the kinds set below forces them to be one
            // privacy and one login_terms.
            if (sourceDocuments.length() != 2) {
                throw new Exception();
            }
            Set<String> kinds = new HashSet<>();
            Set<String> documentIds = new HashSet<>();
            for (int index = 0; index < sourceDocuments.length(); index++) {
                JSONObject document = sourceDocuments.getJSONObject(index);
                String kind = text(document, "kind");
                String documentId = text(document, "document_id");
                String version = text(document, "version");
                String sha256 = text(document, "sha256");
                String urlValue = text(document, "url");
                Object revision = document.opt("revision");
                URI uri = new URI(urlValue);
                // Document ids are compared lower-cased, so ids differing only in letter case
                // count as duplicates; the pattern is matched case-insensitively while the id is
                // stored as received. The URL must be https with a host, with no user info, query,
                // fragment, control or space characters, and at most 2048 characters. A port, if
                // given, must be in 1..65535; getPort returns -1 when none is given. Revision must
                // be an Integer or Long from 0 to Integer.MAX_VALUE, so 1.0 or "3" fail.
                if (!Arrays.asList("privacy", "login_terms").contains(kind) || !kinds.add(kind)
                        || !documentIds.add(documentId.toLowerCase(java.util.Locale.ROOT))
                        || !documentId.matches("(?i)[0-7][0-9a-hjkmnp-tv-z]{25}")
                        || !version.matches("[A-Za-z0-9._-]{1,64}")
                        || !sha256.matches("[a-f0-9]{64}")
                        || urlValue.length() > 2048 || urlValue.matches("(?s).*[\\x00-\\x20\\x7f].*")
                        || !"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                        || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65535
                        || !(revision instanceof Integer || revision instanceof Long)
                        || ((Number) revision).longValue() < 0
                        || ((Number) revision).longValue() > Integer.MAX_VALUE) {
                    throw new Exception();
                }
                // Accepted is read here, so a missing or non-boolean accepted flag also fails the
                // response.
                documents.put(new JSONObject()
                        .put("kind", kind)
                        .put("document_id", documentId)
                        .put("version", version)
                        .put("sha256", sha256)
                        .put("url", urlValue)
                        .put("accepted", flag(document, "accepted"))
                        .put("revision", ((Number) revision).longValue()));
            }
            JSONObject result = new JSONObject()
                    .put("scope", "account:consent")
                    .put("gameplay_authorized", false)
                    .put("documents", documents);
            if (submitted) {
                result.put("applied", flag(source, "applied"));
            }
            return result;
        } catch (Exception ignored) {
            throw new NativeAccountHttpClient.Failure("player_consent_response_invalid");
        }
    }

    /**
     * Validates the compliance state and the four flags as one consistent combination.
     */
    public static JSONObject cnCompliance(JSONObject source) throws NativeAccountHttpClient.Failure {
        try {
            String state = text(source, "game_authentication_state");
            boolean identity = flag(source, "account_identity_verified");
            boolean realName = flag(source, "real_name_verified");
            boolean realNameInput = flag(source, "requires_real_name_input");
            boolean bootstrap = flag(source, "requires_game_bootstrap");
            // Both realName and bootstrap are derived values. realName must equal identity and
            // state "verified"; bootstrap must equal identity and state "requires_bootstrap".
            // requires_real_name_input may be true only for "requires_identity" without identity,
            // and "not_required" needs all four flags false. For example, state "verified" with
            // identity true passes only with realName true, bootstrap false and realNameInput
            // false, while "verified" with identity false always fails.
            if (!"account:compliance".equals(source.opt("scope"))
                    || flag(source, "gameplay_authorized")
                    || !Arrays.asList("requires_identity", "requires_bootstrap",
                            "verified", "pending", "failed", "request_unknown",
                            "not_required").contains(state)
                    || ("not_required".equals(state) && (identity || realName
                            || realNameInput || bootstrap))
                    || ("verified".equals(state) && !identity)
                    || realName != (identity && "verified".equals(state))
                    || bootstrap != (identity && "requires_bootstrap".equals(state))
                    || ("requires_identity".equals(state) && identity)
                    || (realNameInput && (identity || !"requires_identity".equals(state)))) {
                throw new Exception();
            }
            return new JSONObject()
                    .put("scope", "account:compliance")
                    .put("gameplay_authorized", false)
                    .put("account_identity_verified", identity)
                    .put("game_authentication_state", state)
                    .put("real_name_verified", realName)
                    .put("requires_real_name_input", realNameInput)
                    .put("requires_game_bootstrap", bootstrap);
        } catch (Exception ignored) {
            throw new NativeAccountHttpClient.Failure("cn_compliance_response_invalid");
        }
    }

    /**
     * Validates a session from the response's body.data, where token fields sit in data and
     * session fields in data.session, and checks application, distribution and market against
     * config.
     */
    public static JSONObject session(JSONObject response, NativeAccountHttpClient.Config config)
            throws NativeAccountHttpClient.Failure {
        try {
            JSONObject body = response.getJSONObject("body");
            JSONObject data = body.getJSONObject("data");
            JSONObject source = data.getJSONObject("session");
            String access = text(data, "access_token");
            String refresh = text(data, "refresh_token");
            String accessExpiresAt = text(data, "access_expires_at");
            String refreshExpiresAt = text(data, "refresh_expires_at");
            String sessionId = text(source, "id");
            String accountId = text(source, "player_account_id");
            Object generation = source.opt("generation");
            // A missing provider defaults to "password"; in the cn market only password and taptap
            // are accepted, while other markets accept any value but never copy it.
            String provider = source.optString("authentication_provider", "password");
            if ("cn".equals(config.market) && !"password".equals(provider)
                    && !"taptap".equals(provider)) {
                throw new Exception();
            }
            long now = System.currentTimeMillis();
            // Both tokens need a fixed prefix plus 43 characters from the URL-safe base64
            // alphabet, both expiries must lie strictly in the future, and generation must be an
            // Integer or Long from 1 to Integer.MAX_VALUE.
            if (!"Bearer".equals(data.opt("token_type"))
                    || !"account:session".equals(data.opt("scope"))
                    || !Boolean.FALSE.equals(data.opt("gameplay_authorized"))
                    || !access.matches("us1_a_[A-Za-z0-9_-]{43}")
                    || !refresh.matches("us1_r_[A-Za-z0-9_-]{43}")
                    || StrictIsoClock.parse(accessExpiresAt).toEpochMilli() <= now
                    || StrictIsoClock.parse(refreshExpiresAt).toEpochMilli() <= now
                    || !sessionId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                    || !accountId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                    || !(generation instanceof Integer || generation instanceof Long)
                    || ((Number) generation).longValue() < 1
                    || ((Number) generation).longValue() > Integer.MAX_VALUE
                    || !config.applicationId.equals(source.opt("application_id"))
                    || !config.distributionId.equals(source.opt("distribution_id"))
                    || !config.market.equals(source.opt("market"))
                    || !"open".equals(source.opt("status"))) {
                throw new Exception();
            }
            JSONObject result = new JSONObject()
                    .put("token_type", "Bearer")
                    .put("scope", "account:session")
                    .put("gameplay_authorized", false)
                    .put("access_token", access)
                    .put("refresh_token", refresh)
                    .put("access_expires_at", accessExpiresAt)
                    .put("refresh_expires_at", refreshExpiresAt)
                    .put("session", new JSONObject()
                            .put("id", sessionId)
                            .put("player_account_id", accountId)
                            .put("generation", ((Number) generation).longValue())
                            .put("application_id", config.applicationId)
                            .put("distribution_id", config.distributionId)
                            .put("market", config.market)
                            .put("status", "open"));
            // The provider is copied only when the response carried it, so a defaulted "password"
            // is not written into the result.
            if ("cn".equals(config.market) && source.has("authentication_provider")) {
                result.getJSONObject("session")
                        .put("authentication_provider", provider);
            }
            return result;
        } catch (Exception ignored) {
            throw new NativeAccountHttpClient.Failure("account_session_response_invalid");
        }
    }

    /**
     * Only validates a registration response and returns nothing; created must be a boolean, but
     * its value is not used.
     */
    public static void registration(JSONObject response, NativeAccountHttpClient.Config config)
            throws NativeAccountHttpClient.Failure {
        try {
            JSONObject data = response.getJSONObject("body").getJSONObject("data");
            if (!"account:registration".equals(data.opt("scope"))
                    || !Boolean.FALSE.equals(data.opt("gameplay_authorized"))
                    || !config.applicationId.equals(data.opt("application_id"))
                    || !config.market.equals(data.opt("market"))
                    || !(data.opt("created") instanceof Boolean)
                    || !text(data, "player_account_id").matches("[0-7][0-9a-hjkmnp-tv-z]{25}")) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            throw new NativeAccountHttpClient.Failure("account_registration_response_invalid");
        }
    }
}
