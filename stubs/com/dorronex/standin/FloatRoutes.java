package com.dorronex.standin;

import com.dorronex.standin.HappyServer.Account;
import com.dorronex.standin.HappyServer.Call;
import com.dorronex.standin.HappyServer.Refusal;
import com.dorronex.standin.HappyServer.Reply;
import com.dorronex.standin.HappyServer.Session;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The floating ball's part of the platform server stand-in (see HappyServer): the ball and
 * customer-service config, the portal links, gifts, phone binding, the K币 wallet of the shared
 * KK account (/api/kk/v1/) and the player centre's feedback and personal profile
 * (/api/player/v1/). The operator's settings (contacts, portal links, gift catalogue) are fixed
 * here; everything else is kept per account in memory. Support never answers a ticket by itself.
 */
public final class FloatRoutes {
    private static final String SITE = "https://standin.invalid";
    /** The recommended game's poster, a plain 320×180 PNG placeholder. */
    private static final String POSTER = "iVBORw0KGgoAAAANSUhEUgAAAUAAAAC0CAIAAABqhmJGAAABk0lEQVR42u3TAQkAAAzDsDm7hou9v+sYBKKg0MweUCoSgIEBAwMGBgMDBgYMDBgYDAwYGDAwGBgwMGBgwMBgYMDAgIEBA4OBAQMDBgYDAwYGDAwYGAwMGBgwMGBgMDBgYMDAYGDAwICBAQODgQEDAwYGA6sABgYMDBgYDAwYGDAwYGAwMGBgwMBgYMDAgIEBA4OBAQMDBgYMDAYGDAwYGAwMGBgwMGBgMDBgYMDAgIHBwICBAQODgQEDAwYGDAwGBgwMGBgMDBgYMDBgYDAwYGDAwICBwcCAgQEDg4EBAwMGBgwMBgYMDBgYMDAYGDAwYGAwMGBgwMCAgcHAgIEBAwMGBgMDBgYMDAYGDAwYGDAwGBgwMGBgMDBgYMDAgIHBwICBAQMDBgYDAwYGDAwGBgwMGBgwMBgYMDBgYMDAYGDAwICBwcCAgQEDAwYGAwMGBgwMBlYBDAwYGDAwGBgwMGBgwMBgYMDAgIHBwICBAQMDBgYDAwYGDAwYGAwMGBgwMBgYMDBgYMDAYGDAwICBAQNDtwdS7rW0yfB2LgAAAABJRU5ErkJggg==";
    private static final String[][] GIFTS = {
            {"101", "新手礼包", "<p>钻石×100、金币×5000</p>"},
            {"102", "每日礼包", "<p>体力×50</p>"}};
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Gift codes by account id + ":" + gift id, and by the claim's registration key. */
    private static final Map<String, String> CLAIMS = new HashMap<>();
    /** Phone challenges by id: {account, phone, code, side, expires}. */
    private static final Map<String, JSONObject> CHALLENGES = new HashMap<>();
    /** KK tokens: grant codes and kka_ access tokens, to the account they stand for. */
    private static final Map<String, Account> GRANTS = new HashMap<>();
    private static final Map<String, Account> KK = new HashMap<>();
    /** K币 ledgers by account id, oldest first; only a test adds entries (the stand-in sells none). */
    private static final Map<String, List<JSONObject>> LEDGERS = new HashMap<>();
    private static final Map<String, Profile> PROFILES = new HashMap<>();
    private static final Map<String, List<JSONObject>> TICKETS = new HashMap<>();
    private static final Map<Long, byte[]> UPLOADS = new HashMap<>();
    private static final Map<String, JSONObject> DONE = new HashMap<>();
    private static long next = 1000;

    private FloatRoutes() {
    }

    static void install() {
        HappyServer.operation("kcoin_capabilities", call -> new JSONObject().put("read_enabled", call.session() != null));
        HappyServer.operation("floating_ball_config_customer", FloatRoutes::customer);
        HappyServer.operation("floating_ball_portal", FloatRoutes::portal);
        HappyServer.operation("gift_context", FloatRoutes::giftContext);
        HappyServer.operation("gift_list", FloatRoutes::giftList);
        HappyServer.operation("gift_claim", FloatRoutes::giftClaim);
        HappyServer.operation("gift_my_claim", call -> {
            String code = claim(call.session(), call.text("gift_id"));
            return code == null ? JSONObject.NULL : new JSONObject().put("gift_code", code);
        });
        HappyServer.operation("phone_binding_status", FloatRoutes::phoneStatus);
        HappyServer.operation("phone_binding_challenge", FloatRoutes::phoneChallenge);
        HappyServer.operation("phone_binding_commit", FloatRoutes::phoneCommit);
        HappyServer.operation("kk_grant", call -> {
            String grant = (HappyServer.token("") + HappyServer.token("")).substring(0, 48);
            synchronized (FloatRoutes.class) {
                GRANTS.put(grant, call.session().account);
            }
            return new JSONObject().put("grant_code", grant);
        });
        HappyServer.route("/api/kk/v1/player-auth/shared-account/exchange", FloatRoutes::exchange);
        HappyServer.route("/api/kk/v1/wallet/sdk", FloatRoutes::wallet);
        HappyServer.route("/api/player/v1/applications/", FloatRoutes::player);
        HappyServer.route("/games/next.png", call -> new Reply(200, "image/png", Base64.getDecoder().decode(POSTER)));
    }

    private static Object customer(Call call) throws Exception {
        call.session();
        JSONArray contacts = new JSONArray()
                .put(contact("客服QQ", 1, "800012345", null, 1))
                .put(contact("客服电话", 3, "4000000000", null, 2))
                .put(contact("在线客服", 4, "在线客服", SITE + "/support/chat", 3));
        return new JSONObject().put("enabled", true).put("icon_url", "").put("customer_service_version", 2)
                .put("customer_service", new JSONObject().put("enabled", true).put("provider_type", 1)
                        .put("config_version", 1).put("status", "configured").put("source", "game").put("contacts", contacts));
    }

    private static JSONObject contact(String name, int type, String account, String url, int order) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("account", account)
                .put("action_url", url == null ? JSONObject.NULL : url).put("qr_code_url", JSONObject.NULL).put("sort_order", order);
    }

    private static Object portal(Call call) throws Exception {
        Session session = call.session();
        return new JSONObject().put("scope", "account:floating-portal").put("portal_version", 1)
                .put("application_id", session.application).put("distribution_id", session.distribution).put("market", "cn")
                .put("config_version", 1).put("gameplay_authorized", false)
                .put("community", new JSONArray().put(new JSONObject().put("key", "qq-group").put("title", "官方玩家群")
                        .put("url", SITE + "/community/qq-group")))
                .put("recommendations", new JSONArray().put(new JSONObject().put("key", "next-game").put("title", "新游预约")
                        .put("url", SITE + "/games/next").put("image_url", HappyServer.TLS_DEFAULT_BASE + "/games/next.png")));
    }

    /** One context a player: the profile's game server, with the player's game session on it. */
    private static Object giftContext(Call call) throws Exception {
        Session session = call.session();
        JSONArray contexts = new JSONArray();
        if (call.body.optInt("page", 1) == 1) contexts.put(new JSONObject().put("server_id", "01jf00000000000000000000s1")
                .put("game_session_id", "gs_" + session.account.id).put("server_name", "一服"));
        return new JSONObject().put("contexts", contexts).put("has_more", false);
    }

    private static String claim(Session session, String gift) {
        synchronized (FloatRoutes.class) {
            return CLAIMS.get(session.account.id + ":" + gift);
        }
    }

    private static Object giftList(Call call) throws Exception {
        Session session = call.session();
        boolean mine = "mine".equals(call.body.optString("view"));
        int page = Math.max(1, call.body.optInt("page", 1));
        int size = Math.max(1, Math.min(50, call.body.optInt("per_page", 10)));
        JSONArray rows = new JSONArray();
        int total = 0;
        for (String[] gift : GIFTS) {
            boolean claimed = claim(session, gift[0]) != null;
            if (mine && !claimed) continue;
            if (total++ / size + 1 != page) continue;
            rows.put(new JSONObject().put("id", gift[0]).put("name", gift[1]).put("description", gift[2])
                    .put("availability", claimed ? "already_claimed" : "eligible").put("blocking_reason", JSONObject.NULL));
        }
        return new JSONObject().put("data", rows).put("total", total);
    }

    /** A claim gives the gift's code once; the same registration key gets the same answer. */
    private static Object giftClaim(Call call) throws Exception {
        Session session = call.session();
        String gift = call.text("gift_id");
        boolean known = false;
        for (String[] entry : GIFTS) known |= entry[0].equals(gift);
        if (!known) throw new Refusal(404, "gift_not_found");
        synchronized (FloatRoutes.class) {
            String key = session.account.id + ":" + gift;
            if (CLAIMS.containsKey(key) && !CLAIMS.get(key).equals(CLAIMS.get("key:" + call.key))) {
                throw new Refusal(409, "gift_already_claimed");
            }
            String code = CLAIMS.computeIfAbsent(key, ignored -> "HF" + HappyServer.token("").substring(0, 10).toUpperCase()
                    .replaceAll("[^A-Z0-9]", "X"));
            if (call.key != null) CLAIMS.put("key:" + call.key, code);
            return new JSONObject().put("gift_code", code);
        }
    }

    private static String masked(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private static Object phoneStatus(Call call) throws Exception {
        Account account = call.session().account;
        return new JSONObject().put("phone_mode", account.phone == null ? "unbound" : "bound")
                .put("self_service_available", true).put("phone", account.phone == null ? JSONObject.NULL : masked(account.phone));
    }

    /** Sends a code to the bound phone (side old) or to new_phone (side new); the SMS is the printed line. */
    private static Object phoneChallenge(Call call) throws Exception {
        Account account = call.session().account;
        String side = call.text("side");
        String phone = "old".equals(side) ? account.phone : call.text("new_phone");
        if (phone == null || !phone.matches("1[3-9][0-9]{9}")) throw new Refusal(422, "cn_phone_invalid");
        synchronized (HappyServer.class) {
            for (Account other : HappyServer.ACCOUNTS.values()) {
                if ("new".equals(side) && phone.equals(other.phone)) throw new Refusal(409, "cn_phone_already_bound");
            }
        }
        String id = HappyServer.ulid();
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        String expires = HappyServer.at(300_000);
        synchronized (FloatRoutes.class) {
            CHALLENGES.put(id, new JSONObject().put("account", account.id).put("phone", phone).put("code", code).put("side", side)
                    .put("expires", expires));
        }
        System.out.println("standin-sms: " + phone + " " + code);
        return new JSONObject().put("submitted", true).put("challenge_id", id).put("phone", masked(phone)).put("expires_at", expires);
    }

    /** Binds, changes or unbinds the phone with the codes asked for; every session of the account ends. */
    private static Object phoneCommit(Call call) throws Exception {
        Account account = call.session().account;
        String operation = call.text("operation");
        JSONObject old = "bind".equals(operation) ? null : spend(account, call.body, "old");
        JSONObject fresh = "unbind".equals(operation) ? null : spend(account, call.body, "new");
        if (!operation.matches("bind|change|unbind") || (account.phone == null) != "bind".equals(operation)) {
            throw new Refusal(409, "cn_phone_binding_state_changed");
        }
        synchronized (HappyServer.class) {
            account.phone = fresh == null ? null : fresh.getString("phone");
            for (Session session : HappyServer.SESSIONS.values()) if (session.account == account) session.revoked = true;
        }
        return new JSONObject().put("reauthentication_required", true);
    }

    private static JSONObject spend(Account account, JSONObject body, String side) throws Exception {
        synchronized (FloatRoutes.class) {
            JSONObject challenge = CHALLENGES.get(body.optString(side + "_challenge_id"));
            if (challenge == null || !account.id.equals(challenge.getString("account")) || !side.equals(challenge.getString("side"))
                    || Instant.parse(challenge.getString("expires")).isBefore(Instant.now())
                    || !challenge.getString("code").equals(body.optString(side + "_sms_code"))) {
                throw new Refusal(422, "cn_sms_code_invalid");
            }
            CHALLENGES.remove(body.optString(side + "_challenge_id"));
            return challenge;
        }
    }

    private static Object exchange(Call call) throws Exception {
        Account account;
        String access = HappyServer.token("kka_");
        synchronized (FloatRoutes.class) {
            account = GRANTS.remove(call.body.optString("grant_code"));
            if (account == null) throw new Refusal(401, "kk_grant_invalid");
            KK.put(access, account);
        }
        return Reply.json(200, new JSONObject().put("ok", true)
                .put("user", new JSONObject().put("kk_user_id", "u_" + account.id).put("status", "active")
                        .put("identities", new JSONArray().put(new JSONObject().put("distribution_id", "platform")
                                .put("provider", "unified-regional").put("status", "active"))))
                .put("auth", new JSONObject().put("token_type", "Bearer").put("access_token", access)
                        .put("access_expires_at", HappyServer.at(3_600_000))));
    }

    /** Adds a ledger entry to the account's wallet, as the K币 service books one (used by tests). */
    public static synchronized void credit(Account account, String bucket, String reason, long amount) throws Exception {
        List<JSONObject> ledger = LEDGERS.computeIfAbsent(account.id, ignored -> new ArrayList<>());
        long balance = amount;
        for (JSONObject entry : ledger) balance += Long.parseLong(entry.getString("amount"));
        ledger.add(new JSONObject().put("id", HappyServer.ulid()).put("bucket", bucket).put("reason", reason)
                .put("amount", String.valueOf(amount)).put("balance_after", String.valueOf(balance)).put("debt_delta", "0")
                .put("debt_after", "0").put("created_at", HappyServer.at(0)));
    }

    /** Adds a support message to the account's newest ticket, as the support team answers one (used by tests). */
    public static synchronized void answer(Account account, String body) throws Exception {
        JSONObject ticket = TICKETS.get(account.id).get(0);
        ticket.getJSONArray("messages").put(new JSONObject().put("id", next++).put("author_kind", "support")
                .put("created_at", HappyServer.at(0)).put("body", body).put("attachments", new JSONArray()));
        ticket.put("revision", ticket.getInt("revision") + 1);
    }

    /** The wallet, 10 entries a page from the newest, before the entry named by before_id. */
    private static Object wallet(Call call) throws Exception {
        Account account;
        synchronized (FloatRoutes.class) {
            account = KK.get(call.token);
        }
        if (account == null) throw new Refusal(401, "kk_session_invalid");
        String before = null;
        for (String pair : (call.query == null ? "" : call.query).split("&")) {
            if (pair.startsWith("before_id=")) before = pair.substring(10);
        }
        List<JSONObject> ledger;
        synchronized (FloatRoutes.class) {
            ledger = new ArrayList<>(LEDGERS.getOrDefault(account.id, new ArrayList<>()));
        }
        long paid = 0;
        long bonus = 0;
        for (JSONObject entry : ledger) {
            long amount = Long.parseLong(entry.getString("amount"));
            if ("paid".equals(entry.getString("bucket"))) paid += amount;
            else bonus += amount;
        }
        JSONArray entries = new JSONArray();
        int start = ledger.size() - 1;
        while (before != null && start >= 0 && !ledger.get(start--).getString("id").equals(before)) { }
        for (int i = start; i >= 0 && entries.length() < 10; i--) entries.put(ledger.get(i));
        Object nextCursor = start - entries.length() >= 0 ? entries.getJSONObject(entries.length() - 1).getString("id") : JSONObject.NULL;
        return new JSONObject().put("owner", "u_" + account.id).put("scale", 2).put("next_cursor", nextCursor)
                .put("wallet", new JSONObject().put("available", String.valueOf(paid + bonus)).put("paid", String.valueOf(paid))
                        .put("bonus", String.valueOf(bonus)).put("debt", "0"))
                .put("entries", entries);
    }

    private static final class Profile {
        JSONObject fields = new JSONObject();
        int version = 1;
        byte[] avatar;
        int avatarVersion;
    }

    /** /api/player/v1/applications/{app}/{feedback|personal-profile}/{action}, answered {ok:true, …}. */
    private static Object player(Call call) throws Exception {
        Session session = call.session();
        String[] parts = call.path.substring("/api/player/v1/applications/".length()).split("/");
        if (parts.length != 3 || !parts[0].equals(session.application)) throw new Refusal(404, "not_found");
        String done = session.account.id + ":" + parts[2] + ":" + call.key;
        synchronized (FloatRoutes.class) {
            if (call.key != null && DONE.containsKey(done)) return Reply.json(200, DONE.get(done));
            Object answer = "feedback".equals(parts[1]) ? feedback(session.account, parts[2], call) : profile(session.account, parts[2], call);
            if (answer instanceof Reply) return answer;
            JSONObject reply = ((JSONObject) answer).put("ok", true);
            if (call.key != null) DONE.put(done, reply);
            return Reply.json(200, reply);
        }
    }

    private static Object feedback(Account account, String action, Call call) throws Exception {
        List<JSONObject> tickets = TICKETS.computeIfAbsent(account.id, ignored -> new ArrayList<>());
        JSONObject body = call.body;
        switch (action) {
            case "unread":
                return new JSONObject().put("unread", new JSONObject().put("unread_tickets", unread(tickets)));
            case "upload": {
                long id = next++;
                UPLOADS.put(id, image(call));
                return new JSONObject().put("upload", new JSONObject().put("id", String.valueOf(id)));
            }
            case "create": {
                String description = call.text("description");
                JSONObject ticket = new JSONObject().put("id", next++).put("ticket_no", "FB" + next).put("status", "submitted")
                        .put("category", body.optString("category")).put("description", description)
                        .put("contact", body.optString("contact")).put("created_at", HappyServer.at(0)).put("revision", 1)
                        .put("attachments", attachments(body)).put("messages", new JSONArray());
                tickets.add(0, ticket);
                return new JSONObject().put("ticket", summary(ticket));
            }
            case "list": {
                long before = body.optLong("before", 0);
                int limit = Math.max(1, Math.min(50, body.optInt("limit", 20)));
                JSONArray rows = new JSONArray();
                boolean more = false;
                for (JSONObject ticket : tickets) {
                    if (before > 0 && ticket.getLong("id") >= before) continue;
                    if (rows.length() == limit) more = true;
                    else rows.put(summary(ticket));
                }
                return new JSONObject().put("tickets", rows).put("has_more", more)
                        .put("next_before", more ? rows.getJSONObject(rows.length() - 1).getLong("id") : JSONObject.NULL);
            }
            default:
                break;
        }
        JSONObject ticket = null;
        for (JSONObject candidate : tickets) if (candidate.getLong("id") == body.optLong("ticket_id")) ticket = candidate;
        if (ticket == null) throw new Refusal(404, "feedback_ticket_not_found");
        JSONArray messages = ticket.getJSONArray("messages");
        switch (action) {
            case "detail": {
                long after = body.optLong("after", 0);
                JSONArray data = new JSONArray();
                for (int i = 0; i < messages.length(); i++) {
                    if (messages.getJSONObject(i).getLong("id") > after) data.put(messages.getJSONObject(i));
                }
                return new JSONObject().put("ticket", summary(ticket)).put("attachments", ticket.getJSONArray("attachments"))
                        .put("messages", new JSONObject().put("data", data).put("has_more", false)
                                .put("next_after", data.length() == 0 ? after : data.getJSONObject(data.length() - 1).getLong("id")));
            }
            case "reply": {
                if (body.optInt("expected_revision") != ticket.getInt("revision")) throw new Refusal(409, "feedback_revision_conflict");
                messages.put(new JSONObject().put("id", next++).put("author_kind", "player").put("created_at", HappyServer.at(0))
                        .put("body", call.text("body")).put("attachments", attachments(body)));
                ticket.put("revision", ticket.getInt("revision") + 1).put("status", "submitted");
                return new JSONObject().put("ticket", summary(ticket));
            }
            case "read": {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.getLong("id") <= body.optLong("message_id")) message.put("read", true);
                }
                return new JSONObject().put("read", new JSONObject().put("unread_tickets", unread(tickets)));
            }
            case "attachment": {
                byte[] bytes = UPLOADS.get(body.optLong("attachment_id"));
                if (bytes == null || !ticket.toString().contains("\"id\":" + body.optLong("attachment_id"))) {
                    throw new Refusal(404, "feedback_attachment_not_found");
                }
                return new Reply(200, "image/jpeg", bytes);
            }
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private static int unread(List<JSONObject> tickets) throws Exception {
        int count = 0;
        for (JSONObject ticket : tickets) count += summary(ticket).getJSONObject("unread").getBoolean("has_unread") ? 1 : 0;
        return count;
    }

    private static JSONObject summary(JSONObject ticket) throws Exception {
        boolean unread = false;
        JSONArray messages = ticket.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            unread |= "support".equals(message.getString("author_kind")) && !message.optBoolean("read");
        }
        return new JSONObject().put("id", ticket.getLong("id")).put("ticket_no", ticket.getString("ticket_no"))
                .put("status", ticket.getString("status")).put("description", ticket.getString("description"))
                .put("created_at", ticket.getString("created_at")).put("revision", ticket.getInt("revision"))
                .put("unread", new JSONObject().put("has_unread", unread));
    }

    private static JSONArray attachments(JSONObject body) throws Exception {
        JSONArray ids = body.optJSONArray("upload_ids");
        JSONArray attachments = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = Long.parseLong(ids.getString(i));
            if (!UPLOADS.containsKey(id)) throw new Refusal(422, "feedback_upload_invalid");
            attachments.put(new JSONObject().put("id", id));
        }
        return attachments;
    }

    private static Object profile(Account account, String action, Call call) throws Exception {
        Profile profile = PROFILES.computeIfAbsent(account.id, ignored -> new Profile());
        switch (action) {
            case "read":
                break;
            case "avatar":
                if (profile.avatar == null) throw new Refusal(404, "avatar_not_found");
                return new Reply(200, "image/jpeg", profile.avatar);
            case "save":
            case "upload": {
                int expected = "save".equals(action) ? call.body.optInt("expected_version", -1)
                        : Integer.parseInt(field(call, "expected_version"));
                if (expected != profile.version) throw new Refusal(409, "personal_profile_version_conflict");
                if ("save".equals(action)) {
                    JSONObject fields = call.body.getJSONObject("profile");
                    if (fields.optString("nickname").length() > 40) throw new Refusal(422, "personal_profile_invalid");
                    profile.fields = fields;
                } else {
                    profile.avatar = image(call);
                    profile.avatarVersion++;
                }
                profile.version++;
                break;
            }
            default:
                throw new Refusal(404, "not_found");
        }
        Integer age = null;
        if (account.idCard != null && account.idCard.length() == 18) {
            String birth = account.idCard.substring(6, 14);
            age = Period.between(LocalDate.parse(birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6)),
                    LocalDate.now()).getYears();
        }
        JSONObject fields = profile.fields;
        return new JSONObject().put("personal", new JSONObject()
                .put("profile", new JSONObject().put("nickname", fields.optString("nickname", account.nickname == null ? "" : account.nickname))
                        .put("birthday", fields.opt("birthday") == null ? JSONObject.NULL : fields.get("birthday"))
                        .put("country", fields.optString("country")).put("province", fields.optString("province"))
                        .put("city", fields.optString("city")).put("gender", fields.optString("gender", "undisclosed")))
                .put("version", profile.version)
                .put("avatar_version", profile.avatar == null ? JSONObject.NULL : profile.avatarVersion)
                .put("age", age == null ? JSONObject.NULL : age));
    }

    /** A multipart part's bytes by its form name, or Refusal 422. */
    private static byte[] part(Call call, String name) throws Refusal {
        List<String> types = call.headers.get("Content-Type");
        String type = types == null ? "" : types.get(0);
        int at = type.indexOf("boundary=");
        if (at < 0) throw new Refusal(422, "multipart_invalid");
        String raw = new String(call.raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String section : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int head = section.indexOf("\r\n\r\n");
            if (head < 0 || !section.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String content = section.substring(head + 4);
            return content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new Refusal(422, "multipart_invalid");
    }

    private static byte[] image(Call call) throws Refusal {
        byte[] bytes = part(call, "image");
        if (bytes.length < 4 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8) throw new Refusal(422, "image_invalid");
        return bytes;
    }

    private static String field(Call call, String name) throws Refusal {
        return new String(part(call, name), StandardCharsets.UTF_8).trim();
    }
}
