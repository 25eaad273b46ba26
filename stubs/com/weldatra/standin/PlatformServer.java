/*
 * Every HTTP request runs through handle, which merges query and form-body parameters. Under the
 * class lock, handle then routes /api/ paths to api and renders a plain order page for /sdkh5/pay/
 * paths. api first resolves the caller's account from the token map, answers the open endpoints in
 * its first switch, and refuses the rest without a valid token. All accounts, tokens, phone codes,
 * orders and events live in the static maps, so state lasts across requests for as long as the
 * class stays loaded.
 */
package com.weldatra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weldatra game platform's server (accounts, sign-in, real-name and
 * anti-addiction, protocol documents, roles, orders and the player center), on 127.0.0.1:18701.
 * State is kept in memory. The "SMS" with a phone code is a line printed to stdout. As a billing
 * stand-in it never marks an order paid by itself; only a platform-coin balance can pay, and
 * balances start at zero.
 */
public final class PlatformServer {
    public static final int PORT = 18701;
    private static boolean serving;

    private static final SecureRandom random = new SecureRandom();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> phoneCodes = new HashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final List<String> events = new ArrayList<>();
    private static int nextUserId = 10001;
    private static int nextOrderId = 1;

    static final class Account {
        String id;
        String account;
        String password;
        String mobile = "";
        String realName;
        String idCard;
        boolean guest;
        double platformBalance;
        double bindBalance;
        final List<JsonObject> roles = new ArrayList<>();
        final List<String> devices = new ArrayList<>();
        final Map<String, String> gifts = new HashMap<>();
    }

    static final class Order {
        String id;
        String userId;
        String cpOrderId;
        String productName;
        String goodsType;
        double amount;
        String payType = "";
        boolean paid;
    }

    private PlatformServer() {
    }

    public static synchronized void start() {
        if (serving) {
            return;
        }
        // serving is set before binding, so after a BindException later calls return at once and
        // never try again.
        serving = true;
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (java.net.BindException e) {
            // Another copy of this class, loaded by another class loader of this process, serves it.
            return;
        } catch (IOException e) {
            throw new IllegalStateException("platform stand-in cannot listen on " + PORT, e);
        }
        server.createContext("/", PlatformServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        // Body parameters are put after query parameters, so a key present in both takes the
        // body's value.
        form.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String base = "http://127.0.0.1:" + PORT;
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        synchronized (PlatformServer.class) {
            if (path.startsWith("/api/")) {
                JsonObject answer = api(path.substring(5), form, base);
                if (answer == null) {
                    status = 404;
                    answer = fail("unknown api " + path);
                }
                body = answer.toString();
            } else if (path.startsWith("/sdkh5/pay/")) {
                type = "text/html; charset=utf-8";
                Order order = orders.get(form.getOrDefault("order_id", ""));
                body = order == null ? "<html><body>订单不存在</body></html>"
                        : "<html><body><h3>" + order.productName + "</h3><p>订单号 " + order.id + "，金额 "
                        + money(order.amount) + " 元，" + (order.paid ? "已支付" : "等待支付") + "</p>"
                        + "<a href=\"" + base + "/sdkh5/pay/pay_success?order_id=" + order.id + "\">我已完成支付</a></body></html>";
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = "not found";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject api(String path, Map<String, String> f, String base) {
        // A missing or unknown token maps to the empty id, which no account has, so me is null.
        Account me = accounts.get(tokens.getOrDefault(f.getOrDefault("token", ""), ""));
        switch (path) {
            case "sdk/config":
                return ok(config());
            case "sdk/protocol":
                return protocol(f.getOrDefault("type", ""), f.getOrDefault("game_id", ""));
            case "sdk/force_update": {
                int latest = 262;
                JsonObject d = new JsonObject();
                // A missing or non-numeric version_code counts as 0, so it is always told to
                // update; 262 or above gets is_update 0.
                d.addProperty("is_update", number(f.get("version_code")) < latest ? 1 : 0);
                d.addProperty("is_force", 0);
                d.addProperty("version_name", "2.0.14");
                d.addProperty("download_url", base + "/download/" + f.getOrDefault("platform", "android"));
                d.addProperty("update_content", "修复已知问题");
                return ok(d);
            }
            case "sdk/event":
                events.add(f.getOrDefault("event", ""));
                System.out.println("event: " + f.getOrDefault("event", "") + " " + f.getOrDefault("params", ""));
                return ok(new JsonObject());
            case "user/login":
            case "user/guest_login": {
                Account a = byAccount(f.get("account"));
                // A missing account or password in the form never equals a stored value, so the
                // request fails rather than throwing.
                if (a == null || !a.password.equals(f.get("password"))) {
                    return fail("账号或密码错误");
                }
                return session(a);
            }
            case "user/register": {
                String name = f.getOrDefault("account", "");
                if (name.length() < 3 || name.length() > 50) {
                    return fail("账号需为3-50位");
                }
                if (f.getOrDefault("password", "").length() < 6) {
                    return fail("密码至少6位");
                }
                if (byAccount(name) != null) {
                    return fail("账号已存在");
                }
                return session(create(name, f.get("password"), false));
            }
            case "user/send_code": {
                String mobile = f.getOrDefault("mobile", "");
                if (!mobile.matches("^1[3-9]\\d{9}$")) {
                    return fail("手机号格式错误");
                }
                // The code is six digits with leading zeros, so 4217 becomes 004217; a new request
                // for the same number replaces the old code.
                String code = String.format("%06d", random.nextInt(1000000));
                phoneCodes.put(mobile, code);
                System.out.println("sms: " + mobile + " 验证码 " + code);
                JsonObject answer = ok(new JsonObject());
                answer.addProperty("msg", "验证码已发送");
                return answer;
            }
            case "user/phone_register": {
                String mobile = f.getOrDefault("mobile", "");
                if (!codeMatches(f)) {
                    return fail("验证码错误");
                }
                if (byMobile(mobile) != null || byAccount(mobile) != null) {
                    return fail("手机号已注册");
                }
                if (f.getOrDefault("password", "").length() < 6) {
                    return fail("密码至少6位");
                }
                Account a = create(mobile, f.get("password"), false);
                a.mobile = mobile;
                return session(a);
            }
            case "user/phone_login": {
                String mobile = f.getOrDefault("mobile", "");
                if (!codeMatches(f)) {
                    return fail("验证码错误");
                }
                Account a = byMobile(mobile);
                if (a == null) {
                    a = create(mobile, randomText(10), false);
                    a.mobile = mobile;
                }
                return session(a);
            }
            case "user/forgot_account": {
                Account a = byMobile(f.getOrDefault("mobile", ""));
                if (!codeMatches(f) || a == null) {
                    return fail(a == null ? "该手机号未绑定账号" : "验证码错误");
                }
                JsonObject d = new JsonObject();
                d.addProperty("account", a.account);
                return ok(d);
            }
            case "user/reset_password": {
                Account a = byMobile(f.getOrDefault("mobile", ""));
                if (!codeMatches(f) || a == null) {
                    return fail(a == null ? "该手机号未绑定账号" : "验证码错误");
                }
                if (f.getOrDefault("password", "").length() < 6) {
                    return fail("密码至少6位");
                }
                a.password = f.get("password");
                phoneCodes.remove(a.mobile);
                return ok(new JsonObject());
            }
            case "user/guest_register": {
                String name;
                do {
                    // Guest names are yk plus eight digits from 10000000 to 99999999, drawn again
                    // until unused.
                    name = "yk" + (10000000 + random.nextInt(90000000));
                } while (byAccount(name) != null);
                Account a = create(name, randomText(10), true);
                JsonObject answer = session(a);
                answer.getAsJsonObject("data").addProperty("account", a.account);
                answer.getAsJsonObject("data").addProperty("password", a.password);
                return answer;
            }
            case "user/one_click_login": {
                // The carrier's phone token resolves to the phone number; here the token is the number.
                String mobile = f.getOrDefault("phone_token", "");
                JsonObject answer = new JsonObject();
                if (!mobile.matches("^1[3-9]\\d{9}$")) {
                    answer.addProperty("code", 0);
                    answer.addProperty("msg", "一键登录校验失败");
                    return answer;
                }
                Account a = byMobile(mobile);
                if (a == null) {
                    a = create(mobile, randomText(10), false);
                    a.mobile = mobile;
                }
                JsonObject d = new JsonObject();
                d.addProperty("user_id", a.id);
                d.addProperty("token", issueToken(a));
                d.addProperty("username", a.account);
                d.addProperty("age_group", ageGroup(a));
                answer.addProperty("code", 1);
                answer.add("data", d);
                return answer;
            }
        }
        // Everything below needs the caller's token.
        if (me == null) {
            // These two paths answer with code 0 for failure and 1 for success, unlike the ret
            // field (0 success, 1 failure) that ok and fail use.
            return path.startsWith("user/ban") || path.startsWith("user/discount")
                    ? codeAnswer(0, "请先登录", null) : fail("请先登录");
        }
        switch (path) {
            case "user/equipment_login":
                if (!me.id.equals(f.get("user_id"))) {
                    return fail("用户不匹配");
                }
                if (!me.devices.contains(f.getOrDefault("device_id", ""))) {
                    me.devices.add(f.getOrDefault("device_id", ""));
                }
                return ok(new JsonObject());
            case "user/delete":
                accounts.remove(me.id);
                // Removing every token that names the id ends all of the account's sessions; its
                // orders stay in the orders map.
                tokens.values().removeIf(me.id::equals);
                return ok(new JsonObject());
            case "user/anti_addiction":
                return ok(addictionState(me));
            case "user/real_name": {
                String name = f.getOrDefault("name", "");
                String idCard = f.getOrDefault("id_card", "").toUpperCase();
                if (!name.matches("[\\u4e00-\\u9fa5·]{2,25}")) {
                    return fail("姓名格式错误");
                }
                if (birthday(idCard) == null) {
                    return fail("身份证号码校验失败");
                }
                me.realName = name;
                me.idCard = idCard;
                return ok(addictionState(me));
            }
            case "user/ban_status": {
                JsonObject d = new JsonObject();
                d.addProperty("is_ban", 0);
                d.addProperty("ban_type", "");
                d.addProperty("reason", "");
                return codeAnswer(1, "", d);
            }
            case "user/discount": {
                JsonObject d = new JsonObject();
                d.addProperty("discount", me.roles.isEmpty() ? "100" : "98");
                return codeAnswer(1, "", d);
            }
            case "role/report": {
                JsonObject role = new JsonObject();
                for (String key : new String[]{"type", "server_id", "server_name", "role_id", "role_name", "role_level", "power"}) {
                    role.addProperty(key, f.getOrDefault(key, ""));
                }
                // A report with the same role_id and server_id replaces the earlier entry, which
                // moves that role to the end of the list.
                me.roles.removeIf(r -> r.get("role_id").getAsString().equals(f.getOrDefault("role_id", ""))
                        && r.get("server_id").getAsString().equals(f.getOrDefault("server_id", "")));
                me.roles.add(role);
                return ok(new JsonObject());
            }
            case "pay/create_order": {
                double amount = money(f.get("amount"));
                if (amount <= 0) {
                    return fail("订单金额无效");
                }
                Order order = new Order();
                // The counter is zero-padded to eight digits, so the first order is PF00000001.
                order.id = "PF" + String.format("%08d", nextOrderId++);
                order.userId = me.id;
                order.cpOrderId = f.getOrDefault("cp_order_id", "");
                order.productName = f.getOrDefault("product_name", "");
                order.goodsType = f.getOrDefault("goods_type", "game");
                order.amount = amount;
                orders.put(order.id, order);
                JsonArray methods = new JsonArray();
                methods.add("alipay_app");
                methods.add("wechat_app");
                methods.add("alipay_h5");
                if (!"ptb".equals(order.goodsType)) {
                    methods.add("platform_coin");
                }
                JsonObject extend = new JsonObject();
                extend.add("methods", methods);
                extend.addProperty("platform_balance", me.platformBalance);
                extend.addProperty("bind_balance", me.bindBalance);
                JsonObject d = new JsonObject();
                d.addProperty("order_id", order.id);
                d.addProperty("my_product_id", f.getOrDefault("product_id", ""));
                d.add("extend", extend);
                JsonObject answer = ok(d);
                answer.addProperty("request_id", f.getOrDefault("request_id", ""));
                return answer;
            }
            case "pay/pay_order": {
                Order order = orders.get(f.getOrDefault("order_id", ""));
                if (order == null || !order.userId.equals(me.id)) {
                    return fail("订单不存在");
                }
                if (order.paid) {
                    return fail("订单已支付");
                }
                order.payType = f.getOrDefault("pay_type", "");
                JsonObject d = new JsonObject();
                switch (order.payType) {
                    case "alipay_app":
                        d.addProperty("order_info", "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + order.id
                                + "&total_amount=" + money(order.amount) + "&subject=" + encode(order.productName));
                        return ok(d);
                    case "wechat_app": {
                        String nonce = randomText(16);
                        String time = String.valueOf(System.currentTimeMillis() / 1000);
                        d.addProperty("appid", "wxstandin");
                        d.addProperty("partnerid", "1900000109");
                        d.addProperty("prepayid", "wx" + order.id);
                        d.addProperty("package", "Sign=WXPay");
                        d.addProperty("noncestr", nonce);
                        d.addProperty("timestamp", time);
                        d.addProperty("sign", sha1("wx" + order.id + nonce + time));
                        return ok(d);
                    }
                    case "alipay_h5":
                    case "wechat_h5":
                        d.addProperty("payment_url", base + "/sdkh5/pay/page?order_id=" + order.id);
                        return ok(d);
                    case "platform_coin":
                        if (me.platformBalance + me.bindBalance < order.amount) {
                            return fail("平台币余额不足");
                        }
                        // Bound balance is spent first: with 30 bound, 100 platform and an order
                        // of 50, bindBalance drops to 0 and platformBalance to 80.
                        double fromBind = Math.min(me.bindBalance, order.amount);
                        me.bindBalance -= fromBind;
                        me.platformBalance -= order.amount - fromBind;
                        order.paid = true;
                        d.addProperty("paid", true);
                        return ok(d);
                    default:
                        return fail("不支持的支付方式");
                }
            }
            case "pay/status": {
                Order order = orders.get(f.getOrDefault("order_id", ""));
                if (order == null) {
                    return fail("订单不存在");
                }
                JsonObject d = new JsonObject();
                d.addProperty("order_id", order.id);
                d.addProperty("paid", order.paid);
                return ok(d);
            }
            case "center/share": {
                JsonObject d = new JsonObject();
                d.addProperty("share_url", base + "/share?game_id=" + encode(f.getOrDefault("game_id", "")) + "&inviter=" + me.id);
                d.addProperty("share_title", "一起来玩");
                d.addProperty("share_desc", me.account + " 邀请你加入游戏");
                return ok(d);
            }
            case "center/gift_receive": {
                String giftId = f.getOrDefault("gift_id", "");
                JsonObject gift = gift(giftId);
                if (gift == null) {
                    return fail("礼包不存在");
                }
                if (me.gifts.containsKey(giftId)) {
                    return fail("已领取过该礼包，礼包码 " + me.gifts.get(giftId));
                }
                String code = "GF" + giftId + randomText(8).toUpperCase();
                me.gifts.put(giftId, code);
                JsonObject d = new JsonObject();
                d.addProperty("gift_code", code);
                d.addProperty("gift_content", gift.get("content").getAsString().replaceAll("<[^>]+>", ""));
                return ok(d);
            }
            case "center/page": {
                JsonObject page = page(me, f.getOrDefault("feature", ""), base);
                return page == null ? fail("页面不存在") : ok(page);
            }
            default:
                return null;
        }
    }

    private static JsonObject config() {
        JsonObject d = new JsonObject();
        JsonObject login = new JsonObject();
        login.addProperty("guest", 1);
        JsonObject register = new JsonObject();
        register.addProperty("account", 1);
        register.addProperty("phone", 1);
        register.addProperty("email", 0);
        JsonObject floatConfig = new JsonObject();
        floatConfig.addProperty("show_status", true);
        floatConfig.addProperty("icon_url", "");
        for (String key : new String[]{"show_my", "show_gift_bag", "show_coupon", "show_activity", "show_pay_record",
                "show_customer_service", "show_logout", "show_ptb_recharge", "show_share"}) {
            floatConfig.addProperty(key, true);
        }
        d.add("login_switch", login);
        d.add("register_switch", register);
        d.add("float_config", floatConfig);
        return d;
    }

    private static JsonObject protocol(String type, String gameId) {
        String title;
        switch (type) {
            case "user":
                title = "用户协议";
                break;
            case "privacy":
                title = "隐私协议";
                break;
            case "third_party_sdk":
                title = "第三方SDK目录";
                break;
            default:
                return fail("协议不存在");
        }
        JsonObject d = new JsonObject();
        d.addProperty("title", title);
        d.addProperty("content", "<h3>" + title + "</h3><p>本文件适用于游戏 " + gameId + " 的全部服务。</p>");
        return ok(d);
    }

    private static JsonObject page(Account me, String feature, String base) {
        JsonArray list = new JsonArray();
        switch (feature) {
            case "my":
                list.add(item(null, "账号", me.account, null));
                list.add(item(null, "用户ID", me.id, null));
                list.add(item(null, "实名认证", me.idCard == null ? "未实名" : "已实名", null));
                list.add(item(null, "绑定手机", me.mobile.isEmpty() ? "未绑定" : me.mobile, null));
                list.add(item(null, "平台币余额", money(me.platformBalance), null));
                break;
            case "gift":
                for (String id : new String[]{"1", "2"}) {
                    JsonObject gift = gift(id);
                    String code = me.gifts.get(id);
                    gift.addProperty("status", code == null ? "可领取" : "已领取 " + code);
                    list.add(gift);
                }
                break;
            case "customer":
                list.add(item(null, "客服QQ", "800012345", null));
                list.add(item(null, "在线客服", "工作时间 9:00-21:00", base + "/kefu"));
                break;
            case "bill":
                for (Order order : orders.values()) {
                    if (order.userId.equals(me.id)) {
                        list.add(item(order.id, order.productName + " " + money(order.amount) + "元",
                                order.id + (order.paid ? " 已支付" : " 未支付"), null));
                    }
                }
                break;
            case "coupon":
                if (me.roles.isEmpty()) {
                    break;
                }
                list.add(item("c1", "新角色98折券", "<p>创建角色后充值享98折</p>", null));
                break;
            case "activity":
                list.add(item("a1", "开服狂欢", "<p>开服七日累计登录领奖励</p>", base + "/activity/a1"));
                break;
            default:
                return null;
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return d;
    }

    private static JsonObject gift(String id) {
        switch (id) {
            case "1":
                return item("1", "新手礼包", "<p>金币x1000，体力x50</p>", null);
            case "2":
                return item("2", "每日礼包", "<p>钻石x20</p>", null);
            default:
                return null;
        }
    }

    private static JsonObject item(String id, String title, String content, String url) {
        JsonObject item = new JsonObject();
        if (id != null) item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("content", content);
        if (url != null) item.addProperty("url", url);
        return item;
    }

    /** age_group 1 adult, 0 minor, 2 not yet verified. Minors may play 20:00-21:00 on Friday to Sunday. */
    private static JsonObject addictionState(Account a) {
        int group = ageGroup(a);
        JsonObject d = new JsonObject();
        d.addProperty("require_real_name", a.idCard == null);
        d.addProperty("verified", a.idCard != null);
        d.addProperty("age_group", group);
        int remaining = -1;
        if (group == 0) {
            LocalDateTime now = LocalDateTime.now();
            DayOfWeek day = now.getDayOfWeek();
            boolean playDay = day == DayOfWeek.FRIDAY || day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
            // Inside the allowed hour the answer is the seconds left in it: at 20:15:30 on a
            // Saturday, 3600 - 900 - 30 = 2670; any other time gives 0.
            remaining = playDay && now.getHour() == 20 ? 3600 - now.getMinute() * 60 - now.getSecond() : 0;
            if (remaining == 0) {
                d.addProperty("msg", "根据防沉迷规定，未成年人仅可在周五、周六、周日20:00-21:00进入游戏");
            }
        }
        d.addProperty("remaining_time", remaining);
        d.addProperty("can_play", group != 0 || remaining > 0);
        return d;
    }

    private static int ageGroup(Account a) {
        LocalDate born = a.idCard == null ? null : birthday(a.idCard);
        if (born == null) {
            return 2;
        }
        // The account counts as a minor while the 18th birthday is still after today; on the
        // birthday itself the result is 1.
        return born.plusYears(18).isAfter(LocalDate.now()) ? 0 : 1;
    }

    /** The birthday of an 18-digit resident id card whose check digit is right, else null. */
    private static LocalDate birthday(String idCard) {
        if (!idCard.matches("\\d{17}[0-9X]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // The weighted sum of the first 17 digits mod 11 indexes this string: a sum of 23 gives
        // index 1, so the last character must be 0.
        if ("10X98765432".charAt(sum % 11) != idCard.charAt(17)) {
            return null;
        }
        try {
            // Characters 7 to 14 hold the birth date as yyyyMMdd; an impossible date makes parse
            // throw and gives null.
            return LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    private static Account create(String name, String password, boolean guest) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.account = name;
        a.password = password;
        a.guest = guest;
        accounts.put(a.id, a);
        return a;
    }

    private static JsonObject session(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("account", a.account);
        user.addProperty("age_group", ageGroup(a));
        JsonObject d = new JsonObject();
        d.addProperty("token", issueToken(a));
        d.add("user_info", user);
        return ok(d);
    }

    private static String issueToken(Account a) {
        String token = randomText(32);
        tokens.put(token, a.id);
        return token;
    }

    private static boolean codeMatches(Map<String, String> f) {
        String code = phoneCodes.get(f.getOrDefault("mobile", ""));
        return code != null && code.equals(f.get("code"));
    }

    private static Account byAccount(String name) {
        for (Account a : accounts.values()) {
            if (a.account.equals(name)) return a;
        }
        return null;
    }

    private static Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            // An empty mobile never matches, so accounts without a bound phone, whose mobile is
            // empty, are never found.
            if (!mobile.isEmpty() && a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", 0);
        answer.addProperty("msg", "ok");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", 1);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static JsonObject codeAnswer(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double money(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String money(double value) {
        // ROOT keeps the decimal point a dot whatever the default locale, so 5 prints as 5.00.
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without = or with an empty name are skipped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
