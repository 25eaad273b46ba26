/*
 * Adds account operations and the two consent document pages to HappyServer when install() is
 * called. Accounts and sessions live in HappyServer's shared maps and are locked on
 * HappyServer.class, while SMS challenges and last codes live here under this class's lock. A
 * challenge must be issued before an SMS login, registration or reset can spend it, and each
 * challenge can be spent only once and only within 300000 ms of being issued.
 */
package com.dorronex.standin;

import com.dorronex.standin.HappyServer.Account;
import com.dorronex.standin.HappyServer.Call;
import com.dorronex.standin.HappyServer.Refusal;
import com.dorronex.standin.HappyServer.Reply;
import com.dorronex.standin.HappyServer.Session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account operations of the platform server stand-in (see HappyServer): password and SMS sign-in,
 * SMS registration, refresh and logout, consent documents, real-name status and verification,
 * password reset by SMS, and the terms and privacy pages. An SMS is not sent: its code is printed
 * as the line "standin-sms: <phone> <code>".
 */
public final class AccountRoutes {
    public static final String TERMS_VERSION = "2026.1";
    public static final String PRIVACY_VERSION = "2026.1";
    private static final String[][] DOCUMENTS = {
            {"privacy", "01jf0000000000000000000001", PRIVACY_VERSION, "/privacy", "隐私政策"},
            {"login_terms", "01jf0000000000000000000002", TERMS_VERSION, "/terms", "用户协议"}};
    private static final SecureRandom RANDOM = new SecureRandom();
    /** SMS challenges by id: {phone, code, purpose, expires}. */
    private static final Map<String, JSONObject> CHALLENGES = new HashMap<>();
    private static final Map<String, String> SMS = new HashMap<>();

    private AccountRoutes() {
    }

    static void install() {
        for (String[] document : DOCUMENTS) {
            HappyServer.route(document[3], call -> new Reply(200, "text/html; charset=utf-8", page(document)));
        }
        HappyServer.operation("password", AccountRoutes::password);
        HappyServer.operation("login_sms_challenge", call -> challenge(call, "login"));
        HappyServer.operation("registration_sms_challenge", call -> challenge(call, "registration"));
        HappyServer.operation("reset_sms_challenge", call -> challenge(call, "reset"));
        HappyServer.operation("login_sms_login", AccountRoutes::smsLogin);
        HappyServer.operation("registration_sms_register", AccountRoutes::register);
        HappyServer.operation("reset_sms_confirm", AccountRoutes::reset);
        HappyServer.operation("refresh", AccountRoutes::refresh);
        HappyServer.operation("logout", AccountRoutes::logout);
        HappyServer.operation("consent_status", call -> consent(call.session().account, null));
        HappyServer.operation("consent_accept", call -> consentChange(call, true));
        HappyServer.operation("consent_withdraw", call -> consentChange(call, false));
        HappyServer.operation("cn_compliance_status", call -> compliance(call.session().account));
        HappyServer.operation("cn_compliance_poll", call -> compliance(call.session().account));
        HappyServer.operation("cn_compliance_verify", AccountRoutes::verify);
        HappyServer.operation("cn_profile_display", AccountRoutes::profile);
    }

    /** The code the last SMS to this phone carried (the printed line), or null. */
    public static synchronized String smsCode(String phone) {
        return SMS.get(phone);
    }

    private static byte[] page(String[] document) {
        return ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + document[4] + "</title></head><body><h1>"
                + document[4] + " " + document[2] + "</h1><p>" + document[4] + "（平台服务替身）。</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Account find(String login) {
        synchronized (HappyServer.class) {
            for (Account account : HappyServer.ACCOUNTS.values()) {
                if (login.equals(account.login) || login.equals(account.phone)) return account;
            }
        }
        return null;
    }

    private static Object password(Call call) throws Exception {
        Account account = find(call.text("login"));
        if (account == null || account.password == null || !account.password.equals(call.text("password"))) {
            throw new Refusal(401, null);
        }
        return Session.open(account, call.application, call.text("distribution_id"), "password").json();
    }

    private static synchronized Object challenge(Call call, String purpose) throws Exception {
        String phone = call.text("phone");
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Refusal(422, null);
        Account account = find(phone);
        if ("registration".equals(purpose) && account != null) {
            throw new Refusal(409, "cn_registration_phone_already_registered");
        }
        if ("reset".equals(purpose) && account == null) throw new Refusal(422, null);
        String id = HappyServer.ulid();
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        String expires = HappyServer.at(300_000L);
        CHALLENGES.put(id, new JSONObject().put("phone", phone).put("code", code).put("purpose", purpose)
                .put("expires", System.currentTimeMillis() + 300_000L));
        SMS.put(phone, code);
        System.out.println("standin-sms: " + phone + " " + code);
        JSONObject data = new JSONObject().put("challenge_id", id).put("expires_at", expires)
                .put("status", "submitted").put("submitted", true);
        if ("reset".equals(purpose)) return data;
        return data.put("scope", "account:" + purpose + "-sms").put("phone_verified", false)
                .put("gameplay_authorized", false);
    }

    /** Spends a challenge of the purpose for the phone, or Refusal 422. */
    private static synchronized void spend(Call call, String purpose) throws Exception {
        JSONObject challenge = CHALLENGES.get(call.text("challenge_id"));
        if (challenge == null || !purpose.equals(challenge.getString("purpose"))
                || !challenge.getString("phone").equals(call.text("phone"))
                || challenge.getLong("expires") < System.currentTimeMillis()
                || !challenge.getString("code").equals(call.text("sms_code"))) {
            throw new Refusal(422, null);
        }
        CHALLENGES.remove(call.text("challenge_id"));
    }

    private static Object smsLogin(Call call) throws Exception {
        spend(call, "login");
        Account account;
        synchronized (HappyServer.class) {
            // A phone not yet registered gets its account on its first SMS login.
            account = find(call.text("phone"));
            if (account == null) {
                account = new Account();
                account.phone = call.text("phone");
                account.login = account.phone;
                account.nickname = "玩家" + account.phone.substring(7);
                HappyServer.ACCOUNTS.put(account.id, account);
            }
        }
        return Session.open(account, call.application, call.text("distribution_id"), "password").json();
    }

    private static Object register(Call call) throws Exception {
        String password = call.text("password");
        if (password.length() < 8) throw new Refusal(422, null);
        spend(call, "registration");
        Account account = new Account();
        synchronized (HappyServer.class) {
            if (find(call.text("phone")) != null) throw new Refusal(409, "cn_registration_phone_already_registered");
            account.phone = call.text("phone");
            account.login = account.phone;
            account.password = password;
            account.nickname = "玩家" + account.phone.substring(7);
            HappyServer.ACCOUNTS.put(account.id, account);
        }
        return new JSONObject().put("scope", "account:registration").put("gameplay_authorized", false)
                .put("application_id", call.application).put("market", "cn").put("created", true)
                .put("player_account_id", account.id);
    }

    private static Object reset(Call call) throws Exception {
        String password = call.text("new_password");
        if (password.length() < 8 || !password.equals(call.text("new_password_confirmation"))) throw new Refusal(422, null);
        spend(call, "reset");
        Account account = find(call.text("phone"));
        synchronized (HappyServer.class) {
            account.password = password;
            for (Session session : HappyServer.SESSIONS.values()) {
                if (session.account == account) session.revoked = true;
            }
        }
        return new JSONObject().put("password_changed", true).put("reauthentication_required", true);
    }

    private static Object refresh(Call call) throws Exception {
        Session session;
        synchronized (HappyServer.class) {
            session = HappyServer.REFRESH.get(call.text("refresh_token"));
            if (session == null || session.revoked || session.refreshExpires < System.currentTimeMillis()) {
                throw new Refusal(401, null);
            }
            session = session.rotate();
        }
        return session.json();
    }

    private static Object logout(Call call) throws Exception {
        Session session = call.session();
        synchronized (HappyServer.class) {
            session.revoked = true;
        }
        System.out.println("standin: session " + session.id + " revoked (" + session.provider + ")");
        return new JSONObject().put("revoked", true);
    }

    private static Object consent(Account account, Boolean applied) throws Exception {
        JSONArray documents = new JSONArray();
        for (String[] document : DOCUMENTS) {
            Integer revision;
            synchronized (HappyServer.class) {
                revision = account.consentRevisions.get(document[0]);
            }
            documents.put(new JSONObject().put("kind", document[0]).put("document_id", document[1])
                    .put("version", document[2]).put("sha256", sha256(page(document)))
                    .put("url", HappyServer.TLS_BASE + document[3])
                    .put("accepted", revision != null && revision % 2 == 1)
                    .put("revision", revision == null ? 0 : revision));
        }
        JSONObject data = new JSONObject().put("scope", "account:consent").put("gameplay_authorized", false)
                .put("documents", documents);
        return applied == null ? data : data.put("applied", applied);
    }

    /** Revisions count changes: odd means accepted. A stale expected_revision is refused. */
    private static Object consentChange(Call call, boolean accept) throws Exception {
        Account account = call.session().account;
        String kind = call.text("kind");
        for (String[] document : DOCUMENTS) {
            if (!document[0].equals(kind)) continue;
            if (!document[1].equals(call.text("document_id")) || !document[2].equals(call.text("version"))
                    || !sha256(page(document)).equals(call.text("sha256"))) {
                throw new Refusal(409, "player_consent_document_changed");
            }
            boolean applied;
            synchronized (HappyServer.class) {
                int revision = account.consentRevisions.getOrDefault(kind, 0);
                if (call.body.optInt("expected_revision", -1) != revision) throw new Refusal(409, "player_consent_revision_conflict");
                applied = (revision % 2 == 1) != accept;
                if (applied) account.consentRevisions.put(kind, revision + 1);
            }
            return consent(account, applied);
        }
        throw new Refusal(422, null);
    }

    private static Object compliance(Account account) throws Exception {
        boolean verified;
        synchronized (HappyServer.class) {
            verified = account.idCard != null;
        }
        return new JSONObject().put("scope", "account:compliance").put("gameplay_authorized", false)
                .put("account_identity_verified", verified)
                .put("game_authentication_state", verified ? "verified" : "requires_identity")
                .put("real_name_verified", verified).put("requires_real_name_input", !verified)
                .put("requires_game_bootstrap", false);
    }

    /** Checks the ID number's check digit (GB 11643) and records the name. */
    private static Object verify(Call call) throws Exception {
        Account account = call.session().account;
        if (call.body.has("id_card")) {
            String card = call.text("id_card");
            String name = call.text("name");
            if (!card.matches("[0-9]{17}[0-9X]")) throw new Refusal(422, null);
            int sum = 0;
            for (int index = 0; index < 17; index++) {
                sum += (card.charAt(index) - '0') * ((1 << (17 - index)) % 11);
            }
            if ("10X98765432".charAt(sum % 11) != card.charAt(17)) throw new Refusal(409, null);
            synchronized (HappyServer.class) {
                account.realName = name;
                account.idCard = card;
            }
        }
        return compliance(account);
    }

    private static Object profile(Call call) throws Exception {
        Account account = call.session().account;
        synchronized (HappyServer.class) {
            return new JSONObject().put("player_account_id", account.id)
                    .put("username", account.login == null ? JSONObject.NULL : account.login)
                    .put("nickname", account.nickname == null ? "玩家" : account.nickname)
                    .put("phone_mode", account.phone == null ? "unbound" : "bound")
                    .put("phone", account.phone == null ? JSONObject.NULL
                            : account.phone.substring(0, 3) + "****" + account.phone.substring(7));
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }
}
