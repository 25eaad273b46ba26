package com.dorronex.standin;

import com.dorronex.standin.HappyServer.Account;
import com.dorronex.standin.HappyServer.Call;
import com.dorronex.standin.HappyServer.Refusal;
import com.dorronex.standin.HappyServer.Session;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * TapTap operations of the platform server stand-in (see HappyServer): a challenge, then the
 * exchange of a TapTap token for a session of the TapTap identity's account, or the binding of
 * that identity to the signed-in account, and the cancel of a challenge. The TapTap stand-in's
 * token kid carries the player's openid (URL-safe base64 of its bytes), which is how this server
 * knows the player, as TapTap's own server would tell it.
 */
public final class TapRoutes {
    /** The TapTap client id of the app (its unified-native-taptap.json). */
    public static final String CLIENT_ID = "happyfusiontaptap01";
    private static final long RECENT_LOGIN = 600_000L;
    /** Challenges by id: {intent, distribution, account?, binding_token?}. */
    private static final Map<String, JSONObject> CHALLENGES = new HashMap<>();
    private static int bindings;

    private TapRoutes() {
    }

    static void install() {
        HappyServer.operation("tap_challenge", TapRoutes::challenge);
        HappyServer.operation("tap_exchange", TapRoutes::exchange);
        HappyServer.operation("tap_bind", TapRoutes::bind);
        HappyServer.operation("tap_cancel", TapRoutes::cancel);
    }

    private static Object challenge(Call call) throws Exception {
        String intent = call.text("intent");
        JSONObject challenge = new JSONObject().put("intent", intent).put("distribution", call.text("distribution_id"));
        JSONObject data = new JSONObject().put("client_id", CLIENT_ID).put("scope", "account:taptap-challenge")
                .put("gameplay_authorized", false);
        if (!"login".equals(intent)) {
            if (!"bind".equals(intent) && !"bind_unused".equals(intent)) throw new Refusal(422, null);
            // A bind is authorized by the session's refresh token, or by its access token.
            Session session;
            synchronized (HappyServer.class) {
                session = call.body.has("refresh_token") ? HappyServer.REFRESH.get(call.text("refresh_token"))
                        : HappyServer.SESSIONS.get(call.token);
            }
            if (session == null || session.revoked) throw new Refusal(401, "invalid_player_session");
            if (session.signedInAt < System.currentTimeMillis() - RECENT_LOGIN) {
                throw new Refusal(403, "taptap_recent_regional_login_required");
            }
            String token;
            synchronized (TapRoutes.class) {
                token = HappyServer.token("tb1_" + (++bindings) + "_");
            }
            challenge.put("account", session.account.id).put("binding_token", token);
            data.put("binding_token", token);
        }
        String id = UUID.randomUUID().toString();
        synchronized (TapRoutes.class) {
            CHALLENGES.put(id, challenge);
        }
        return data.put("challenge_id", id);
    }

    /** Spends the challenge of the call, checking its kind; the openid the token names. */
    private static String spend(Call call, boolean bind, JSONObject[] challenge) throws Exception {
        synchronized (TapRoutes.class) {
            challenge[0] = CHALLENGES.remove(call.text("challenge_id"));
        }
        JSONObject token = call.body.optJSONObject("token");
        if (challenge[0] == null || bind == "login".equals(challenge[0].getString("intent")) || token == null
                || (bind && !challenge[0].getString("binding_token").equals(call.text("binding_token")))) {
            throw new Refusal(422, null);
        }
        try {
            byte[] player = Base64.getUrlDecoder().decode(token.getString("kid"));
            if (player.length != 32 || token.getString("mac_key").isEmpty()) throw new Exception();
            return Base64.getEncoder().encodeToString(player);
        } catch (Exception error) {
            throw new Refusal(401, "taptap_token_invalid");
        }
    }

    private static Account bound(String openId) {
        for (Account account : HappyServer.ACCOUNTS.values()) {
            if (openId.equals(account.tapOpenId)) return account;
        }
        return null;
    }

    private static Object exchange(Call call) throws Exception {
        JSONObject[] challenge = new JSONObject[1];
        String openId = spend(call, false, challenge);
        Account account;
        synchronized (HappyServer.class) {
            account = bound(openId);
            if (account == null) {
                account = new Account();
                account.tapOpenId = openId;
                account.nickname = "TapTap玩家";
                HappyServer.ACCOUNTS.put(account.id, account);
            }
        }
        return Session.open(account, call.application, challenge[0].getString("distribution"), "taptap")
                .json().put("taptap", new JSONObject().put("user_identifier", openId).put("realname_verified", false));
    }

    private static Object bind(Call call) throws Exception {
        JSONObject[] challenge = new JSONObject[1];
        String openId = spend(call, true, challenge);
        synchronized (HappyServer.class) {
            Account account = HappyServer.ACCOUNTS.get(challenge[0].getString("account"));
            Account holder = bound(openId);
            if (account.tapOpenId != null && !account.tapOpenId.equals(openId)) {
                throw new Refusal(409, "taptap_identity_already_bound");
            }
            if (holder != null && holder != account) {
                // Only an unused account (no real name, no password sign-in) gives its TapTap up.
                if (!"bind_unused".equals(challenge[0].getString("intent"))) {
                    throw new Refusal(409, "taptap_identity_already_bound");
                }
                if (holder.idCard != null || holder.phone != null) throw new Refusal(409, "taptap_unused_account_required");
                holder.tapOpenId = null;
            }
            account.tapOpenId = openId;
        }
        return new JSONObject().put("scope", "account:binding").put("provider", "taptap").put("bound", true)
                .put("gameplay_authorized", false);
    }

    private static Object cancel(Call call) throws Exception {
        synchronized (TapRoutes.class) {
            CHALLENGES.remove(call.text("challenge_id"));
        }
        return new JSONObject().put("cancelled", true);
    }
}
