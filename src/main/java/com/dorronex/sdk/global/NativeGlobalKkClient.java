package com.dorronex.sdk.global;

import com.dorronex.sdk.bridge.StrictIsoClock;
import com.dorronex.sdk.cn.NativeAccountHttpClient;
import com.dorronex.sdk.cn.NativeKCoinProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeGlobalKkClient {
  public static final int MAX_ATTACHMENT_BYTES = 8_388_608;
  private static final String ULID = "[0-7][0-9a-hjkmnp-tv-z]{25}";
  private static final ThreadPoolExecutor LOGOUT_IO = logoutIo();

  private final NativeAccountHttpClient.Config config;
  private final NativeAccountHttpClient.ConnectionFactory connections;
  private final Object state = new Object();
  private final Map<String, LogoutScope> logoutScopes = new HashMap<>();
  private final Map<String, Logout> retirements = new HashMap<>();
  private final Map<String, AtomicInteger> exchangeUncertainty = new HashMap<>();
  private volatile Lease lease;
  private volatile long epoch;

  public NativeGlobalKkClient(NativeAccountHttpClient.Config config) {
    this(config,
        (url) -> (HttpURLConnection) ("http".equals(url.getProtocol())
            ? url.openConnection(Proxy.NO_PROXY)
            : url.openConnection()));
  }

  public NativeGlobalKkClient(NativeAccountHttpClient.Config config,
      NativeAccountHttpClient.ConnectionFactory connections) {
    if (config == null || !Arrays.asList("cn", "global").contains(config.market) || connections == null) {
      throw new IllegalArgumentException("kk_regional_configuration_required");
    }
    this.config = config;
    this.connections = connections;
  }

  public void clear() {
    synchronized (state) {
      epoch++;
      lease = null;
      for (LogoutScope logout : logoutScopes.values()) {
        logout.detached = true;
        if (!logout.ticket) logout.lateCleanup = true;
      }
      logoutScopes.clear();
    }
  }

  public Logout prepareLogout(String accessToken) throws Failure {
    if (accessToken == null || !accessToken.matches("us1_a_[A-Za-z0-9_-]{43}")) {
      throw failure("account_access_invalid");
    }
    String retirement = retirementKey(accessToken);
    synchronized (state) {
      Logout existing = retirements.get(retirement);
      if (existing != null) return existing;
      LogoutScope logout = logoutScopes.get(accessToken);
      if (logout == null) logout = new LogoutScope(uncertainty(retirement));
      logout.detached = true;
      logout.ticket = true;
      if (lease != null && lease.scope == logout) lease = null;
      Logout result = new Logout(logout);
      logout.prepared = result;
      retirements.put(retirement, result);
      return result;
    }
  }

  public JSONObject wallet(String accessToken, String beforeId) throws Failure {
    if (!NativeKCoinProtocol.cursor(beforeId == null ? JSONObject.NULL : beforeId)) {
      throw failure("account_fields_invalid");
    }
    long captured = epoch;
    Lease ownership = session(accessToken, captured);
    if (!live(ownership, captured)) throw failure("account_session_changed");
    JSONObject response = wire("/api/kk/v1/wallet/sdk?wallet_version=1"
        + (beforeId == null ? "" : "&before_id=" + beforeId), null, ownership.access, null);
    if (!live(ownership, captured)) throw failure("account_session_changed");
    try { return NativeKCoinProtocol.validate(object(response.opt("data")), config, ownership.owner, beforeId); }
    catch (Exception error) { throw failure("account_response_invalid"); }
  }

  public JSONObject membership(String accessToken) throws Failure {
    JSONObject response = business(accessToken, "membership?summary=sdk-v1", null, null);
    if (!"sdk-v1".equals(response.opt("summary_version"))) {
      throw failure("account_response_invalid");
    }
    return membershipProjection(response);
  }

  public JSONObject membershipLegacy(String accessToken) throws Failure {
    return membershipProjection(business(accessToken, "membership", null, null));
  }

  private static JSONObject membershipProjection(JSONObject response) throws Failure {
    if (!response.has("subscription")) throw failure("account_response_invalid");
    Object subscriptionValue = response.opt("subscription");
    if (subscriptionValue == JSONObject.NULL) {
      return new JSONObjectBuilder()
          .put("status", "none")
          .put("plan_title", JSONObject.NULL)
          .put("period_end_ms", JSONObject.NULL)
          .put("ad_skip_mode", "none")
          .put("daily_quota", 0L)
          .value;
    }
    JSONObject subscription = object(subscriptionValue);
    JSONObject snapshot = object(subscription.opt("version_snapshot"));
    String status = string(subscription, "status", 1, 16);
    if (!Arrays.asList("active", "grace").contains(status)) {
      throw failure("account_response_invalid");
    }
    String planTitle = subscription.opt("plan_title") instanceof String
        ? string(subscription, "plan_title", 1, 320)
        : string(snapshot, "planTitle", 1, 320);
    long periodEnd = couponTime(subscription, "current_period_end");
    String adSkipMode = "none";
    long dailyQuota = 0L;
    if (snapshot.has("adSkip")) {
      JSONObject adSkip = object(snapshot.opt("adSkip"));
      adSkipMode = string(adSkip, "mode", 1, 16);
      if (!Arrays.asList("none", "quota", "unlimited").contains(adSkipMode)) {
        throw failure("account_response_invalid");
      }
      dailyQuota = readInteger(adSkip, "dailyQuota", 0L, 100_000L);
    }
    return new JSONObjectBuilder()
        .put("status", status)
        .put("plan_title", planTitle)
        .put("period_end_ms", periodEnd)
        .put("ad_skip_mode", adSkipMode)
        .put("daily_quota", dailyQuota)
        .value;
  }

  public JSONObject benefits(String accessToken) throws Failure {
    JSONObject response = business(accessToken, "benefits", null, null);
    return benefitProjection(response, Integer.MAX_VALUE, false);
  }

  public JSONObject benefitPage(String accessToken, String regionCode, String cursor) throws Failure {
    if (regionCode == null || !regionCode.matches("[A-Z]{2}|\\*")) {
      throw failure("account_fields_invalid");
    }
    String path;
    try {
      path = "benefits?pagination=benefits-v1&region=" + URLEncoder.encode(regionCode, "UTF-8");
      if (cursor != null) {
        if (cursor.isEmpty() || cursor.length() > 4_096 || !cursor.matches("[A-Za-z0-9+/=]+")) {
          throw failure("account_fields_invalid");
        }
        path += "&cursor=" + URLEncoder.encode(cursor, "UTF-8");
      }
    } catch (Failure error) {
      throw error;
    } catch (Exception error) {
      throw failure("account_fields_invalid");
    }
    JSONObject response;
    try {
      response = business(accessToken, path, null, null);
    } catch (Failure error) {
      if ("account_http_409".equals(error.code)) throw failure("benefit_catalog_changed");
      throw error;
    }
    JSONObject result = benefitProjection(response, 25, true);
    JSONObject pagination = object(response.opt("pagination"));
    if (!"benefits-v1".equals(pagination.opt("version"))
        || !regionCode.equals(pagination.opt("region"))
        || !"sort_order:asc,id:asc".equals(pagination.opt("sort"))
        || !(pagination.opt("has_more") instanceof Boolean)) {
      throw failure("account_response_invalid");
    }
    String current = string(pagination, "current_cursor", 1, 4_096);
    if (!current.matches("[A-Za-z0-9+/=]+") || !pagination.has("next_cursor")) {
      throw failure("account_response_invalid");
    }
    boolean hasMore = Boolean.TRUE.equals(pagination.opt("has_more"));
    Object next = pagination.opt("next_cursor");
    if (hasMore) {
      if (!(next instanceof String) || ((String) next).isEmpty()
          || ((String) next).length() > 4_096
          || !next.toString().matches("[A-Za-z0-9+/=]+")
          || result.optJSONArray("products").length() == 0
          || next.equals(cursor) || next.equals(current)) {
        throw failure("account_response_invalid");
      }
    } else if (next != JSONObject.NULL) {
      throw failure("account_response_invalid");
    }
    return put(
        put(put(result, "has_more", hasMore), "current_cursor", current),
        "next_cursor", hasMore ? next : JSONObject.NULL);
  }

  private static JSONObject benefitProjection(
      JSONObject response, int productLimit, boolean layeredText) throws Failure {
    JSONArray source = array(response, "products", productLimit);
    JSONArray products = new JSONArray();
    Set<String> skus = new HashSet<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject product = object(source.opt(i));
      String sku = readSku(product, false);
      if (!skus.add(sku) || !"play_pass".equals(product.opt("kind"))
          || !"active".equals(product.opt("status"))) {
        throw failure("account_response_invalid");
      }
      Object description = product.opt("description");
      if (description != JSONObject.NULL && !(description instanceof String)) {
        throw failure("account_response_invalid");
      }
      if (description instanceof String) {
        if (layeredText) benefitText(description, 0, 1_000);
        else text((String) description, 0, 10_000);
      }
      products.put(new JSONObjectBuilder()
          .put("sku", sku)
          .put("title", layeredText
              ? benefitText(product.opt("title"), 1, 120)
              : string(product, "title", 1, 320))
          .put("description", description)
          .put("duration_days", readInteger(product, "duration_days", 1, 366))
          .put("platform_coin_price", readInteger(product, "platform_coin_price", 0, 10_000_000))
          .put("daily_ad_skip_quota", readInteger(product, "daily_ad_skip_quota", 0, 10_000))
          .value);
    }
    if (!response.has("active")) throw failure("account_response_invalid");
    Object activeValue = response.opt("active");
    JSONObject result = put(new JSONObject(), "products", products);
    if (activeValue == JSONObject.NULL) return put(result, "active", JSONObject.NULL);
    JSONObject active = object(activeValue);
    String sku = layeredText ? benefitActiveSku(active) : readSku(active, true);
    long startsAt = couponTime(active, "starts_at");
    long endsAt = couponTime(active, "ends_at");
    if (endsAt <= startsAt) throw failure("account_response_invalid");
    long maxQuota = 100_000;
    String kind = null;
    String adSkipMode = null;
    if (layeredText) {
      kind = string(active, "kind", 1, 32);
      adSkipMode = string(active, "ad_skip_mode", 1, 16);
      if (!Arrays.asList("play_pass", "membership_monthly").contains(kind)
          || !Arrays.asList("none", "quota", "unlimited").contains(adSkipMode)) {
        throw failure("account_response_invalid");
      }
      if ("play_pass".equals(kind)) {
        if ("unlimited".equals(adSkipMode)) throw failure("account_response_invalid");
        maxQuota = 10_000;
      }
    }
    long quota = readInteger(active, "daily_ad_skip_quota", 0, maxQuota);
    if (layeredText && ("quota".equals(adSkipMode) ? quota < 1 : quota != 0)) {
      throw failure("account_response_invalid");
    }
    String title;
    if (!layeredText) title = string(active, "title", 1, 320);
    else if ("play_pass".equals(kind)) title = benefitText(active.opt("title"), 1, 120);
    else {
      String suffix = " v" + sku.substring(sku.lastIndexOf(".v") + 2);
      title = benefitText(active.opt("title"), 1, 160 + suffix.length());
      if (!title.endsWith(suffix)) throw failure("account_response_invalid");
      benefitText(title.substring(0, title.length() - suffix.length()), 1, 160);
    }
    JSONObject projected = new JSONObjectBuilder()
        .put("sku", sku)
        .put("title", title)
        .put("entitlement_no", string(active, "entitlement_no", 1, 64))
        .put("starts_at_ms", startsAt)
        .put("ends_at_ms", endsAt)
        .put("daily_ad_skip_quota", quota)
        .value;
    if (layeredText) put(put(projected, "kind", kind), "ad_skip_mode", adSkipMode);
    return put(result, "active", projected);
  }

  private static String benefitText(Object value, int minimum, int maximum) throws Failure {
    if (!(value instanceof String)) throw failure("account_response_invalid");
    String text = (String) value;
    for (int i = 0; i < text.length(); i++) {
      char character = text.charAt(i);
      if (Character.isHighSurrogate(character)) {
        i++;
        if (i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
          throw failure("account_response_invalid");
        }
      } else if (Character.isLowSurrogate(character)) throw failure("account_response_invalid");
    }
    int length = text.codePointCount(0, text.length());
    if (length < minimum || length > maximum || text.indexOf('\u0000') >= 0) {
      throw failure("account_fields_invalid");
    }
    return text;
  }

  private static String benefitActiveSku(JSONObject active) throws Failure {
    String kind = string(active, "kind", 1, 32);
    if ("play_pass".equals(kind)) return readSku(active, false);
    if (!"membership_monthly".equals(kind)) throw failure("account_response_invalid");
    String sku = string(active, "sku", 1, 103);
    if (!sku.matches("membership\\.[a-z0-9_.-]{1,80}\\.v[1-9][0-9]{0,9}")) {
      throw failure("account_response_invalid");
    }
    long version;
    try { version = Long.parseLong(sku.substring(sku.lastIndexOf(".v") + 2)); }
    catch (NumberFormatException error) { throw failure("account_response_invalid"); }
    if (version > 4_294_967_295L) throw failure("account_response_invalid");
    return sku;
  }

  private static String readSku(JSONObject object, boolean allowMembershipVersion) throws Failure {
    int limit = allowMembershipVersion ? 103 : 80;
    String sku = string(object, "sku", 1, limit);
    if (sku.matches("[a-z0-9][a-z0-9_.-]{0,79}")) return sku;
    if (allowMembershipVersion
        && sku.matches("membership\\.[a-z0-9_.-]{1,80}\\.v[1-9][0-9]{0,9}")) {
      long version;
      try { version = Long.parseLong(sku.substring(sku.lastIndexOf(".v") + 2)); }
      catch (NumberFormatException error) { throw failure("account_response_invalid"); }
      if (version <= 4_294_967_295L) return sku;
    }
    throw failure("account_response_invalid");
  }

  private static long readInteger(JSONObject object, String field, long minimum, long maximum) throws Failure {
    Object value = object.opt(field);
    long result;
    try {
      if (value instanceof Integer || value instanceof Long) result = ((Number) value).longValue();
      else if (value instanceof String && ((String) value).matches("0|[1-9][0-9]{0,15}")) {
        result = Long.parseLong((String) value);
      } else throw failure("account_response_invalid");
    } catch (NumberFormatException error) {
      throw failure("account_response_invalid");
    }
    if (result < minimum || result > maximum) throw failure("account_response_invalid");
    return result;
  }

  public JSONObject coupons(String accessToken) throws Failure {
    return couponProjection(business(accessToken, "coupons", null, null), 200);
  }

  public JSONObject couponPage(String accessToken, String cursor) throws Failure {
    String path;
    if (cursor != null) {
      if (cursor.isEmpty() || cursor.length() > 4_096 || !cursor.matches("[A-Za-z0-9+/=]+")) {
        throw failure("account_fields_invalid");
      }
      try {
        path = "coupons?pagination=wallet-v1&cursor="
            + URLEncoder.encode(cursor, "UTF-8");
      } catch (Exception error) {
        throw failure("account_fields_invalid");
      }
    } else {
      path = "coupons?pagination=wallet-v1";
    }
    JSONObject response;
    try {
      response = business(accessToken, path, null, null);
    } catch (Failure error) {
      if ("account_http_409".equals(error.code)) throw failure("coupon_wallet_changed");
      throw error;
    }
    JSONObject projection = couponProjection(response, 50);
    JSONObject pagination = object(response.opt("pagination"));
    if (!"wallet-v1".equals(pagination.opt("version"))
        || !(pagination.opt("has_more") instanceof Boolean)) {
      throw failure("account_response_invalid");
    }
    String current = string(pagination, "current_cursor", 1, 4_096);
    if (!current.matches("[A-Za-z0-9+/=]+") || !pagination.has("next_cursor")) {
      throw failure("account_response_invalid");
    }
    boolean hasMore = Boolean.TRUE.equals(pagination.opt("has_more"));
    Object next = pagination.opt("next_cursor");
    if (hasMore) {
      if (!(next instanceof String) || ((String) next).isEmpty()
          || ((String) next).length() > 4_096
          || !next.toString().matches("[A-Za-z0-9+/=]+")
          || projection.optJSONArray("coupons").length() != 50
          || next.equals(cursor)) {
        throw failure("account_response_invalid");
      }
    } else if (next != null && next != JSONObject.NULL) {
      throw failure("account_response_invalid");
    }
    return put(put(put(projection, "has_more", hasMore), "current_cursor", current),
        "next_cursor", hasMore ? next : JSONObject.NULL);
  }

  public JSONObject coupon(String accessToken, String couponNo) throws Failure {
    if (couponNo == null || !couponNo.matches("[A-Za-z0-9_-]{1,64}")) {
      throw failure("account_fields_invalid");
    }
    JSONObject projection = couponProjection(business(
        accessToken, "coupons?coupon_no=" + couponNo, null, null), 1);
    JSONArray coupons = projection.optJSONArray("coupons");
    if (coupons.length() == 1
        && !couponNo.equals(coupons.optJSONObject(0).optString("coupon_no"))) {
      throw failure("account_response_invalid");
    }
    return projection;
  }

  private static JSONObject couponProjection(JSONObject response, int maxCoupons) throws Failure {
    JSONArray source = array(response, "coupons", maxCoupons);
    JSONArray coupons = new JSONArray();
    if (!"K".equals(response.opt("unit"))) throw failure("account_response_invalid");
    Set<String> couponNos = new HashSet<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject coupon = object(source.opt(i));
      String couponNo = string(coupon, "coupon_no", 1, 64);
      String title = string(coupon, "title", 1, 320);
      if (title.codePointCount(0, title.length()) > 160) throw failure("account_response_invalid");
      if (!couponNo.matches("[A-Za-z0-9_-]+") || !couponNos.add(couponNo)
          || !Arrays.asList("fixed", "threshold").contains(coupon.opt("kind"))
          || !Arrays.asList("available", "reserved", "redeemed", "expired", "revoked")
              .contains(coupon.opt("status"))) {
        throw failure("account_response_invalid");
      }
      long discount = couponInteger(coupon, "discount_k", 1);
      long minimum = couponInteger(coupon, "minimum_spend_k", 0);
      if (couponTime(coupon, "valid_until") <= couponTime(coupon, "valid_from")) {
        throw failure("account_response_invalid");
      }
      coupons.put(put(put(pick(coupon, "coupon_no", "title", "kind", "status",
          "valid_from", "valid_until"), "discount_k", discount),
          "minimum_spend_k", minimum));
    }
    return put(new JSONObject(), "coupons", coupons);
  }

  private static long couponInteger(JSONObject object, String field, long minimum) throws Failure {
    Object value = object.opt(field);
    long result;
    if (value instanceof Integer || value instanceof Long) {
      result = ((Number) value).longValue();
    } else if (value instanceof String && ((String) value).matches("0|[1-9][0-9]{0,9}")) {
      try { result = Long.parseLong((String) value); }
      catch (NumberFormatException error) { throw failure("account_response_invalid"); }
    } else throw failure("account_response_invalid");
    if (result < minimum || result > 4_294_967_295L) throw failure("account_response_invalid");
    return result;
  }

  private static long couponTime(JSONObject object, String field) throws Failure {
    String text = string(object, field, 19, 40);
    if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) {
      return time(object, field);
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    ParsePosition position = new ParsePosition(0);
    Date parsed = format.parse(text, position);
    if (parsed == null || position.getIndex() != text.length()) {
      throw failure("account_response_invalid");
    }
    return parsed.getTime();
  }

  public JSONObject tickets(String accessToken, int page) throws Failure {
    if (page < 1 || page > 10_000) throw failure("account_fields_invalid");
    JSONObject response = business(accessToken, "support/tickets?page="
        + page + "&per_page=25", null, null);
    JSONArray source = array(response, "tickets", 25);
    JSONArray tickets = new JSONArray();
    for (int i = 0; i < source.length(); i++) tickets.put(ticket(object(source.opt(i))));
    JSONObject pagination = object(response.opt("data"));
    long currentPage = integer(pagination, "current_page", 1, 10_000);
    long lastPage = integer(pagination, "last_page", 1, 10_000);
    if (currentPage != page) throw failure("account_response_invalid");
    return put(put(put(new JSONObject(), "tickets", tickets),
        "page", currentPage), "has_more", currentPage < lastPage);
  }

  public JSONObject ticket(String accessToken, long ticketId, long afterId) throws Failure {
    positive(ticketId);
    if (afterId < 0) throw failure("account_fields_invalid");
    JSONObject response = business(accessToken, "support/tickets/" + ticketId
        + "?after=" + afterId + "&limit=50", null, null);
    JSONObject ticket = ticket(object(response.opt("ticket")));
    if (integer(ticket, "id", 1, Long.MAX_VALUE) != ticketId) {
      throw failure("account_response_invalid");
    }
    JSONObject messages = object(response.opt("messages"));
    JSONArray source = array(messages, "data", 50);
    JSONArray projected = new JSONArray();
    long expected = afterId;
    for (int i = 0; i < source.length(); i++) {
      JSONObject message = object(source.opt(i));
      long id = integer(message, "id", 1, Long.MAX_VALUE);
      if (id <= expected || !Arrays.asList("player", "support").contains(message.opt("author_kind"))) {
        throw failure("account_response_invalid");
      }
      string(message, "body", 1, 2_000);
      projected.put(pick(message, "id", "author_kind", "body", "created_at"));
      expected = id;
    }
    if (!(messages.opt("has_more") instanceof Boolean)
        || integer(messages, "next_after", 0, Long.MAX_VALUE) != expected) {
      throw failure("account_response_invalid");
    }
    JSONArray attachmentSource = array(response, "attachments", 4);
    JSONArray attachments = new JSONArray();
    Set<Long> attachmentIds = new HashSet<>();
    for (int i = 0; i < attachmentSource.length(); i++) {
      JSONObject attachment = object(attachmentSource.opt(i));
      if (!attachmentIds.add(integer(attachment, "id", 1, Long.MAX_VALUE))
          || !Arrays.asList("image/jpeg", "image/png", "image/webp")
          .contains(attachment.opt("mime_type"))) {
        throw failure("account_response_invalid");
      }
      integer(attachment, "size_bytes", 1, MAX_ATTACHMENT_BYTES);
      attachments.put(pick(attachment, "id", "mime_type", "size_bytes"));
    }
    return put(put(put(put(put(new JSONObject(),
        "ticket", ticket), "messages", projected),
        "has_more", messages.opt("has_more")), "next_after", expected),
        "attachments", attachments);
  }

  public JSONObject createTicket(String accessToken, String idempotencyKey, String description)
      throws Failure {
    key(idempotencyKey);
    text(description, 1, 2_000);
    if (description.trim().isEmpty()) throw failure("account_fields_invalid");
    JSONObject body = put(put(put(put(new JSONObject(), "kind", "feedback"),
        "category", "gameplay"), "description", description),
        "release_version", config.clientVersion);
    put(body, "device_context", put(new JSONObject(), "platform", "android"));
    JSONObject response = business(accessToken, "support/tickets", body, idempotencyKey);
    return put(new JSONObject(), "ticket", ticket(object(response.opt("ticket"))));
  }

  public JSONObject createTicket(String accessToken, String idempotencyKey, String description,
      List<Attachment> attachments) throws Failure {
    if (attachments == null || attachments.size() > 4) {
      throw failure("support_attachment_invalid");
    }
    if (attachments.isEmpty()) return createTicket(accessToken, idempotencyKey, description);
    key(idempotencyKey);
    text(description, 1, 2_000);
    if (description.trim().isEmpty()) throw failure("account_fields_invalid");
    List<byte[]> files = new ArrayList<>();
    List<String> types = new ArrayList<>();
    try {
      for (Attachment item : new ArrayList<>(attachments)) {
        if (item == null) throw failure("support_attachment_invalid");
        files.add(item.copy());
        types.add(item.mimeType);
      }
      long captured = epoch;
      Lease ownership = session(accessToken, captured);
      if (!live(ownership, captured)) throw failure("account_session_changed");
      JSONObject response = multipart(ownership.access, idempotencyKey,
          description, files, types, captured, ownership.scope);
      if (!live(ownership, captured)) throw failure("account_session_changed");
      return put(new JSONObject(), "ticket", ticket(object(response.opt("ticket"))));
    } finally {
      for (byte[] file : files) Arrays.fill(file, (byte) 0);
    }
  }

  public Attachment attachment(String accessToken, long ticketId, long attachmentId)
      throws Failure {
    positive(ticketId);
    positive(attachmentId);
    long captured = epoch;
    JSONObject ticketData = ticket(accessToken, ticketId, 0);
    JSONArray attachments = array(ticketData, "attachments", 4);
    JSONObject metadata = null;
    for (int i = 0; i < attachments.length(); i++) {
      JSONObject candidate = object(attachments.opt(i));
      if (integer(candidate, "id", 1, Long.MAX_VALUE) == attachmentId) metadata = candidate;
    }
    if (metadata == null) throw failure("support_attachment_invalid");
    Lease ownership = session(accessToken, captured);
    if (!live(ownership, captured)) throw failure("account_session_changed");
    HttpURLConnection connection = null;
    byte[] bytes = null;
    int responseCode = -1;
    try {
      connection = open("/api/kk/v1/support/attachments/" + attachmentId,
          ownership.access, null);
      connection.setRequestProperty("Accept", metadata.getString("mime_type"));
      responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw failure("account_http_" + responseCode);
      }
      String contentType = connection.getContentType();
      if (contentType == null || !metadata.getString("mime_type").equals(contentType
          .split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) {
        throw failure("support_attachment_invalid");
      }
      int expectedSize = (int) integer(metadata, "size_bytes", 1, MAX_ATTACHMENT_BYTES);
      String length = connection.getHeaderField("Content-Length");
      if (length != null && !Integer.toString(expectedSize).equals(length.trim())) {
        throw failure("support_attachment_invalid");
      }
      bytes = read(connection, expectedSize);
      if (bytes.length != expectedSize || !live(ownership, captured)) {
        throw failure(live(ownership, captured)
            ? "support_attachment_invalid" : "account_session_changed");
      }
      if (!imageType(bytes).equals(metadata.getString("mime_type"))) {
        throw failure("support_attachment_invalid");
      }
      return new Attachment(bytes);
    } catch (Failure error) {
      throw error;
    } catch (Exception error) {
      throw failure("account_network_unavailable");
    } finally {
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
      if (connection != null) {
        closeReceived(connection, responseCode);
        connection.disconnect();
      }
    }
  }

  public JSONObject reply(String accessToken, long ticketId, long expectedRevision,
      String idempotencyKey, String body) throws Failure {
    positive(ticketId);
    if (expectedRevision < 1 || expectedRevision > 4_294_967_294L) {
      throw failure("account_fields_invalid");
    }
    key(idempotencyKey);
    text(body, 1, 2_000);
    if (body.trim().isEmpty()) throw failure("account_fields_invalid");
    JSONObject response = business(accessToken, "support/tickets/" + ticketId
        + "/messages", put(put(new JSONObject(), "expected_revision", expectedRevision),
        "body", body), idempotencyKey);
    JSONObject command = object(response.opt("command"));
    integer(command, "revision", expectedRevision + 1, expectedRevision + 1);
    return pick(command, "revision", "replayed");
  }

  private JSONObject business(String accessToken, String path, JSONObject body, String key)
      throws Failure {
    long captured = epoch;
    Lease ownership = session(accessToken, captured);
    if (!live(ownership, captured)) throw failure("account_session_changed");
    JSONObject response = wire("/api/kk/v1/" + path, body, ownership.access, key);
    if (!live(ownership, captured)) throw failure("account_session_changed");
    return response;
  }

  private Lease session(String sourceToken, long expectedEpoch) throws Failure {
    if (sourceToken == null || !sourceToken.matches("us1_a_[A-Za-z0-9_-]{43}")) {
      throw failure("account_access_invalid");
    }
    String retirement = retirementKey(sourceToken);
    LogoutScope logout;
    synchronized (state) {
      if (expectedEpoch != epoch || retirements.containsKey(retirement)) {
        throw failure("account_session_changed");
      }
      logout = logoutScopes.get(sourceToken);
      if (logout == null) {
        logout = new LogoutScope(uncertainty(retirement));
        logoutScopes.put(sourceToken, logout);
      }
      if (logout.detached) throw failure("account_session_changed");
      Lease current = lease;
      if (current != null && current.scope == logout
          && current.expires > System.currentTimeMillis() + 5_000) return current;
      synchronized (logout) {
        logout.pending++;
      }
    }
    try {
      JSONObject issued = new NativeAccountHttpClient(config, connections)
          .request(put(put(put(new JSONObject(), "operation", "kk_grant"),
              "accessToken", sourceToken), "body", put(put(new JSONObject(),
                  "intent", "login"), "idempotency_key", "kk-native:" + UUID.randomUUID())));
      JSONObject data = object(object(issued.opt("body")).opt("data"));
      if (expectedEpoch != epoch || logout.detached) throw failure("account_session_changed");
      String grant = string(data, "grant_code", 48, 48);
      logout.unresolved.incrementAndGet();
      JSONObject exchanged = wire("/api/kk/v1/player-auth/shared-account/exchange",
          put(new JSONObject(), "grant_code", grant), null, null);
      JSONObject user = object(exchanged.opt("user"));
      JSONObject auth = object(exchanged.opt("auth"));
      boolean home = false;
      String owner = string(user, "kk_user_id", 28, 28);
      if (!owner.matches("u_" + ULID) || !"active".equals(user.opt("status"))
          || !"Bearer".equals(auth.opt("token_type"))) throw failure("account_response_invalid");
      JSONArray identities = array(user, "identities", 100);
      for (int i = 0; i < identities.length(); i++) {
        JSONObject identity = object(identities.opt(i));
        home |= "platform".equals(identity.opt("distribution_id"))
            && "unified-regional".equals(identity.opt("provider"))
            && "active".equals(identity.opt("status"));
      }
      String access = string(auth, "access_token", 47, 47);
      long expires = time(auth, "access_expires_at");
      if (!home || !access.matches("kka_[A-Za-z0-9_-]{43}")
          || expires <= System.currentTimeMillis()
          || expires > System.currentTimeMillis() + 3_610_000L) {
        throw failure("account_response_invalid");
      }
      Lease result = new Lease(sourceToken, access, expires, logout, owner);
      boolean detached;
      synchronized (logout) {
        logout.unresolved.decrementAndGet();
        detached = logout.lateCleanup;
        if (!detached) logout.issued.add(access);
      }
      if (detached) {
        try { revokeAccess(access, System.nanoTime() + 1_000_000_000L); }
        catch (Failure error) { logout.unresolved.incrementAndGet(); }
      }
      synchronized (state) {
        if (!live(result, expectedEpoch)) throw failure("account_session_changed");
        lease = result;
        return result;
      }
    } catch (NativeAccountHttpClient.Failure error) {
      throw failure(error.code);
    } finally {
      synchronized (logout) {
        logout.pending--;
        logout.notifyAll();
      }
    }
  }

  private JSONObject wire(String path, JSONObject body, String token, String key) throws Failure {
    HttpURLConnection connection = null;
    byte[] bytes = null;
    try {
      connection = open(path, token, key);
      connection.setRequestMethod(body == null ? "GET" : "POST");
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 16_384) throw failure("account_fields_invalid");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      return json(connection);
    } catch (Failure error) {
      throw error;
    } catch (Exception error) {
      throw failure("account_network_unavailable");
    } finally {
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
      if (connection != null) connection.disconnect();
    }
  }

  public static final class Failure extends Exception {
    public final String code;

    Failure(String code) {
      super(code);
      this.code = code;
    }
  }

  public static final class LogoutResult {
    public final int knownLeases;
    public final int confirmedRevocations;
    public final String code;
    public final boolean complete;

    private LogoutResult(int knownLeases, int confirmedRevocations, String code) {
      this.knownLeases = knownLeases;
      this.confirmedRevocations = confirmedRevocations;
      this.code = code;
      complete = code == null;
    }
  }

  public final class Logout {
    private final LogoutScope captured;
    private LogoutResult result;
    private int lastCapturedCount;
    private boolean started;

    private Logout(LogoutScope captured) {
      this.captured = captured;
    }

    public LogoutResult revoke(long budgetMillis) {
      if (budgetMillis < 1 || budgetMillis > 8_000) {
        throw new IllegalArgumentException("account_logout_budget_invalid");
      }
      synchronized (this) {
        if (started) return result == null
            ? new LogoutResult(0, 0, "account_logout_in_progress") : result;
        started = true;
      }
      long deadline = System.nanoTime() + budgetMillis * 1_000_000L;
      List<String> tokens = new ArrayList<>();
      String error = null;
      if (captured != null) synchronized (captured) {
        while (captured.pending > 0) {
          long remaining = deadline - System.nanoTime();
          if (remaining <= 0) {
            error = "account_logout_unconfirmed";
            captured.lateCleanup = true;
            break;
          }
          try {
            captured.wait(Math.max(1, Math.min(100, remaining / 1_000_000L)));
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            error = "account_logout_unconfirmed";
            captured.lateCleanup = true;
            break;
          }
        }
        if (captured.unresolved.get() > 0 && error == null) {
          error = "account_logout_unconfirmed";
        }
        tokens.addAll(captured.issued);
        captured.issued.clear();
      }
      lastCapturedCount = tokens.size();
      int confirmed = 0;
      for (String token : tokens) {
        if (System.nanoTime() >= deadline) {
          if (error == null) error = "account_logout_unconfirmed";
          continue;
        }
        try { revokeAccess(token, deadline); confirmed++; }
        catch (Failure failure) { if (error == null) error = failure.code; }
      }
      tokens.clear();
      LogoutResult outcome = new LogoutResult(lastCapturedCount, confirmed, error);
      synchronized (this) {
        result = outcome;
        return outcome;
      }
    }
  }

  public static final class Attachment implements AutoCloseable {
    public final String mimeType;
    private byte[] bytes;

    public Attachment(byte[] image) throws Failure {
      mimeType = imageType(image);
      bytes = image.clone();
    }

    public synchronized int size() {
      return bytes == null ? 0 : bytes.length;
    }

    public synchronized byte[] copy() throws Failure {
      if (bytes == null) throw failure("support_attachment_invalid");
      return bytes.clone();
    }

    @Override
    public synchronized void close() {
      if (bytes != null) {
        Arrays.fill(bytes, (byte) 0);
        bytes = null;
      }
    }
  }

  private static final class LogoutScope {
    final Set<String> issued = new LinkedHashSet<>();
    final AtomicInteger unresolved;
    int pending;
    volatile boolean detached;
    boolean ticket;
    Logout prepared;
    volatile boolean lateCleanup;

    LogoutScope(AtomicInteger uncertainty) {
      unresolved = uncertainty;
    }
  }

  private boolean live(Lease captured, long epochAt) {
    return epochAt == epoch && !captured.scope.detached;
  }

  private AtomicInteger uncertainty(String key) {
    AtomicInteger current = exchangeUncertainty.get(key);
    if (current == null) {
      current = new AtomicInteger();
      exchangeUncertainty.put(key, current);
    }
    return current;
  }

  private static String retirementKey(String accessToken) throws Failure {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(accessToken.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder(64);
      for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return result.toString();
    } catch (NoSuchAlgorithmException error) {
      throw failure("account_session_changed");
    }
  }

  private static final class Lease {
    final LogoutScope scope;
    final String source;
    final String access;
    final long expires;
    final String owner;

    Lease(String source, String access, long expires, LogoutScope scope, String owner) {
      this.source = source;
      this.access = access;
      this.expires = expires;
      this.scope = scope;
      this.owner = owner;
    }
  }

  private static final class JSONObjectBuilder {
    final JSONObject value = new JSONObject();

    JSONObjectBuilder put(String field, Object item) throws Failure {
      NativeGlobalKkClient.put(value, field, item);
      return this;
    }
  }

  private void revokeAccess(String accessToken, long deadline) throws Failure {
    FutureTask<Void> task = new FutureTask<>(() -> {
      HttpURLConnection connection = null;
      int responseCode = -1;
      try {
        long millis = (deadline - System.nanoTime()) / 1_000_000L;
        if (millis < 1) throw failure("account_logout_unconfirmed");
        connection = open("/api/kk/v1/player-auth/logout", accessToken, null);
        connection.setConnectTimeout((int) Math.min(1_000, millis));
        connection.setReadTimeout((int) Math.min(1_000, millis));
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(2);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(new byte[] {'{', '}'});
        }
        responseCode = connection.getResponseCode();
        if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
          throw failure("account_logout_unconfirmed");
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw failure("account_http_" + responseCode);
        }
        String contentType = connection.getContentType();
        if (contentType == null || !"application/json".equalsIgnoreCase(
            contentType.split(";", 2)[0].trim())) {
          throw failure("account_response_invalid");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream contents = connection.getInputStream()) {
          byte[] buffer = new byte[256];
          int read;
          while ((read = contents.read(buffer)) != -1) {
            if (System.nanoTime() >= deadline || output.size() + read > 1_024) {
              throw failure("account_logout_unconfirmed");
            }
            output.write(buffer, 0, read);
          }
        }
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output.toByteArray())).toString();
        JSONObject body = new JSONObject(text);
        if (body.length() != 1 || !Boolean.TRUE.equals(body.opt("ok"))) {
          throw failure("account_response_invalid");
        }
      } catch (Failure error) {
        throw error;
      } catch (Exception error) {
        throw failure("account_logout_unconfirmed");
      } finally {
        if (connection != null) {
          closeReceived(connection, responseCode);
          connection.disconnect();
        }
      }
      return null;
    });

    try {
      long timeout = deadline - System.nanoTime();
      if (timeout <= 0) throw failure("account_logout_unconfirmed");
      LOGOUT_IO.execute(task);
      task.get(timeout, TimeUnit.NANOSECONDS);
    } catch (InterruptedException error) {
      task.cancel(true);
      LOGOUT_IO.remove(task);
      Thread.currentThread().interrupt();
      throw failure("account_logout_unconfirmed");
    } catch (TimeoutException | RejectedExecutionException error) {
      task.cancel(true);
      LOGOUT_IO.remove(task);
      throw failure("account_logout_unconfirmed");
    } catch (ExecutionException error) {
      Throwable cause = error.getCause();
      if (cause instanceof Failure) throw (Failure) cause;
      throw failure("account_logout_unconfirmed");
    }
  }

  private static ThreadPoolExecutor logoutIo() {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30,
        TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), (task) -> {
          Thread thread = new Thread(task, "unified-kk-family-logout");
          thread.setDaemon(true);
          return thread;
        });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private HttpURLConnection open(String path, String token, String key) throws Exception {
    if (CookieHandler.getDefault() != null) throw failure("account_network_context_invalid");
    HttpURLConnection connection = connections.open(new URL(config.baseUrl + path));
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(5_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-store");
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (key != null) connection.setRequestProperty("Idempotency-Key", key);
    return connection;
  }

  private static byte[] read(HttpURLConnection connection, int limit) throws Exception {
    long deadline = System.nanoTime() + 30_000_000_000L;
    try (InputStream input = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8_192))) {
      byte[] buffer = new byte[8_192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (System.nanoTime() > deadline || output.size() + read > limit) {
          throw failure("account_response_invalid");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private static JSONObject json(HttpURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    try {
      if (status < 200 || status >= 300) throw failure("account_http_" + status);
      String type = connection.getContentType();
      if (type == null || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
        throw failure("account_response_invalid");
      }
      String body = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(read(connection, 262_144)))
          .toString();
      JSONObject parsed = new JSONObject(body);
      if (!Boolean.TRUE.equals(parsed.opt("ok"))) throw failure("account_response_invalid");
      return parsed;
    } finally {
      closeReceived(connection, status);
    }
  }

  private static void closeReceived(HttpURLConnection connection, int status) {
    if (status < 0) return;
    try {
      InputStream received = status >= HttpURLConnection.HTTP_BAD_REQUEST
          ? connection.getErrorStream() : connection.getInputStream();
      if (received != null) received.close();
    } catch (Exception ignored) {
    }
  }

  private JSONObject multipart(String token, String key, String description,
      List<byte[]> files, List<String> types, long expectedEpoch, LogoutScope ownership)
      throws Failure {
    HttpURLConnection connection = null;
    String boundary = "unified-" + UUID.randomUUID();
    List<byte[]> parts = new ArrayList<>();
    try {
      String[][] fields = {{"kind", "feedback"}, {"category", "gameplay"},
          {"description", description}, {"release_version", config.clientVersion},
          {"device_context", put(new JSONObject(), "platform", "android").toString()}};
      for (String[] field : fields) {
        parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
            + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
      }
      for (int i = 0; i < files.size(); i++) {
        String extension = types.get(i).equals("image/jpeg") ? "jpg"
            : types.get(i).equals("image/png") ? "png" : "webp";
        parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachments[]\"; "
            + "filename=\"image-" + (i + 1) + "." + extension + "\"\r\nContent-Type: "
            + types.get(i) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        parts.add(files.get(i));
        parts.add("\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      int total = 0;
      for (byte[] part : parts) total += part.length;
      if (expectedEpoch != epoch || ownership.detached) throw failure("account_session_changed");
      connection = open("/api/kk/v1/support/tickets", token, key);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      connection.setFixedLengthStreamingMode(total);
      long deadline = System.nanoTime() + 60_000_000_000L;
      try (OutputStream output = connection.getOutputStream()) {
        for (byte[] part : parts) {
          for (int offset = 0; offset < part.length; offset += 8_192) {
            if (expectedEpoch != epoch || ownership.detached) {
              throw failure("account_session_changed");
            }
            if (System.nanoTime() > deadline) throw failure("account_network_unavailable");
            output.write(part, offset, Math.min(8_192, part.length - offset));
          }
        }
      }
      return json(connection);
    } catch (Failure error) {
      throw error;
    } catch (Exception error) {
      throw failure("account_network_unavailable");
    } finally {
      for (byte[] part : parts) Arrays.fill(part, (byte) 0);
      if (connection != null) connection.disconnect();
    }
  }

  private static String imageType(byte[] image) throws Failure {
    if (image == null || image.length < 12 || image.length > MAX_ATTACHMENT_BYTES) {
      throw failure("support_attachment_invalid");
    }
    if ((image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 && (image[2] & 0xff) == 0xff) {
      return "image/jpeg";
    }
    if (Arrays.equals(Arrays.copyOf(image, 8), new byte[] {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
    })) {
      return "image/png";
    }
    if (image[0] == 'R' && image[1] == 'I' && image[2] == 'F' && image[3] == 'F'
        && image[8] == 'W' && image[9] == 'E' && image[10] == 'B' && image[11] == 'P') {
      return "image/webp";
    }
    throw failure("support_attachment_invalid");
  }

  private static JSONObject ticket(JSONObject source) throws Failure {
    integer(source, "id", 1, Long.MAX_VALUE);
    integer(source, "revision", 1, 4_294_967_295L);
    string(source, "ticket_no", 1, 80);
    string(source, "description", 1, 2_000);
    if (!Arrays.asList("submitted", "in_review", "waiting_user", "resolved", "rejected")
        .contains(source.opt("status"))) throw failure("account_response_invalid");
    return pick(source, "id", "ticket_no", "kind", "category", "description",
        "status", "revision", "created_at", "updated_at", "resolved_at");
  }

  private static JSONArray array(JSONObject object, String field, int max) throws Failure {
    Object value = object.opt(field);
    if (!(value instanceof JSONArray) || ((JSONArray) value).length() > max) {
      throw failure("account_response_invalid");
    }
    return (JSONArray) value;
  }

  private static JSONObject object(Object value) throws Failure {
    if (!(value instanceof JSONObject)) throw failure("account_response_invalid");
    return (JSONObject) value;
  }

  private static JSONObject pick(JSONObject source, String... fields) throws Failure {
    JSONObject result = new JSONObject();
    for (String field : fields) if (source.has(field)) put(result, field, source.opt(field));
    return result;
  }

  private static JSONObject put(JSONObject object, String field, Object value) throws Failure {
    try { return object.put(field, value); }
    catch (Exception error) { throw failure("account_fields_invalid"); }
  }

  private static String string(JSONObject object, String field, int min, int max) throws Failure {
    Object value = object.opt(field);
    if (!(value instanceof String)) throw failure("account_response_invalid");
    text((String) value, min, max);
    return (String) value;
  }

  private static void text(String value, int min, int max) throws Failure {
    if (value == null || value.length() < min || value.length() > max || value.indexOf('\u0000') >= 0) {
      throw failure("account_fields_invalid");
    }
  }

  private static long integer(JSONObject object, String field, long min, long max) throws Failure {
    Object value = object.opt(field);
    if (!(value instanceof Integer || value instanceof Long)) {
      throw failure("account_response_invalid");
    }
    long result = ((Number) value).longValue();
    if (result < min || result > max) throw failure("account_response_invalid");
    return result;
  }

  private static long time(JSONObject object, String field) throws Failure {
    try { return StrictIsoClock.parse(string(object, field, 20, 40)).toEpochMilli(); }
    catch (Exception error) { throw failure("account_response_invalid"); }
  }

  private static void positive(long value) throws Failure {
    if (value < 1) throw failure("account_fields_invalid");
  }

  private static void key(String value) throws Failure {
    if (value == null || !value.matches("[A-Za-z0-9._:-]{8,190}")) {
      throw failure("account_fields_invalid");
    }
  }

  private static Failure failure(String code) {
    return new Failure(code);
  }
}
