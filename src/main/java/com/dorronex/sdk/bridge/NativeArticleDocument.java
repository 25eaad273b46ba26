/*
 * Validates JSON article payloads strictly into immutable documents. The private constructor
 * checks that exactly the expected fields are present, then checks each field's type, length and
 * format. The factories summary, detail and summaries add envelope checks and turn every failure
 * into one IllegalArgumentException with a single message. current and expiryWakeupMillis compare
 * the parsed start and end against a caller-supplied time.
 */
package com.dorronex.sdk.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strictly validated native bridge article document or summary. */
public final class NativeArticleDocument {
    /**
     * 26 characters: the first is 0-7 and the rest are digits or lowercase letters other than i,
     * l, o and u.
     */
    private static final String ULID = "[0-7][0-9a-hjkmnp-tv-z]{25}";

    public final String id, title, category, format, startsAt, endsAt;
    public final long revision;
    public final String content;
    /**
     * Null when the matching timestamp field is JSON null.
     */
    private final StrictIsoClock.Value start, end;

    /**
     * A detail must hold the eight summary fields plus "content". Any extra or missing field is
     * rejected.
     */
    private NativeArticleDocument(JSONObject item, boolean detail) throws Exception {
        exact(item, detail ? new String[]{
            "id", "title", "kind", "category_key", "content_format", "revision",
            "starts_at", "ends_at", "content"} : new String[]{
            "id", "title", "kind", "category_key", "content_format", "revision",
            "starts_at", "ends_at"});
        id = text(item, "id", 26);
        if (!id.matches(ULID)) throw invalid();
        title = text(item, "title", 200);
        // A whitespace-only title is rejected. "kind" must be "article" but is not stored.
        if (title.trim().isEmpty() || !"article".equals(item.opt("kind"))) {
            throw invalid();
        }
        // Null is allowed here, but the listed support categories reject the whole article.
        category = nullable(item, "category_key", 120);
        if (Arrays.asList(
            "faq", "support", "customer_service", "support_email"
        ).contains(category)) throw invalid();
        format = text(item, "content_format", 4);
        if (!Arrays.asList("text", "html").contains(format)) {
            throw invalid();
        }
        // Must be an integral JSON number of at least 1, so 0, negatives and doubles fail.
        Object revisionValue = item.opt("revision");
        if (!(revisionValue instanceof Integer || revisionValue instanceof Long)
            || ((Number)revisionValue).longValue() < 1) {
            throw invalid();
        }
        revision = ((Number)revisionValue).longValue();
        // The limit of 27 code points equals the exact length of the timestamp pattern checked in
        // date.
        startsAt = nullable(item, "starts_at", 27);
        endsAt = nullable(item, "ends_at", 27);
        start = date(startsAt);
        end = date(endsAt);
        // A start equal to the end is accepted. Only a start after the end fails.
        if (start != null && end != null && start.isAfter(end)) throw invalid();
        // Summaries carry no content. Detail content may have up to 200,000 code points.
        content = detail ? text(item, "content", 200_000) : null;
    }

    /**
     * Any failure, including a null item, becomes the same invalid exception.
     */
    public static NativeArticleDocument summary(JSONObject item) {
        try {
            return new NativeArticleDocument(item, false);
        } catch (Exception error) {
            throw invalid();
        }
    }

    /**
     * The envelope must have exactly these four keys and match the expected application,
     * distribution and article id. A null appId fails through the catch rather than escaping.
     */
    public static NativeArticleDocument detail(
        JSONObject body, String appId, String distributionId, String expectedId
    ) {
        try {
            exact(
                body, "schema", "application_id", "distribution_id", "article"
            );
            if (!"native-article-v1".equals(body.opt("schema"))
                || !appId.equals(body.opt("application_id"))
                || !distributionId.equals(body.opt("distribution_id"))
                || !(body.opt("article") instanceof JSONObject)) {
                throw invalid();
            }
            NativeArticleDocument article = new NativeArticleDocument(
                body.getJSONObject("article"), true
            );
            if (!article.id.equals(expectedId)) throw invalid();
            return article;
        } catch (Exception error) {
            throw invalid();
        }
    }

    /**
     * Unlike detail, the envelope may carry extra keys. More than 100 rows, any invalid row or a
     * repeated id rejects the whole list.
     */
    public static List<NativeArticleDocument> summaries(
        JSONObject body, String appId, String distributionId
    ) {
        try {
            if (!Boolean.TRUE.equals(body.opt("article_read_v1"))
                || !"global".equals(body.opt("market"))
                || !appId.equals(body.opt("application_id"))
                || !distributionId.equals(body.opt("distribution_id"))
                || !(body.opt("articles") instanceof JSONArray)) {
                throw invalid();
            }
            JSONArray rows = body.getJSONArray("articles");
            if (rows.length() > 100) throw invalid();
            ArrayList<NativeArticleDocument> articles = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                NativeArticleDocument article = summary(rows.getJSONObject(i));
                if (!ids.add(article.id)) throw invalid();
                articles.add(article);
            }
            return Collections.unmodifiableList(articles);
        } catch (Exception error) {
            throw invalid();
        }
    }

    /**
     * Both bounds are inclusive, so now equal to start or end counts as current. A null now is
     * never current.
     */
    public boolean current(StrictIsoClock.Value now) {
        return now != null
            && (start == null || !start.isAfter(now))
            && (end == null || !now.isAfter(end));
    }

    /**
     * One millisecond past end, because end itself still counts as current. With no end,
     * Long.MAX_VALUE means no wakeup.
     */
    public long expiryWakeupMillis() {
        return end == null ? Long.MAX_VALUE : end.toEpochMilli() + 1L;
    }

    /**
     * Requires a four-digit year not starting with 0, exactly six fractional digits and a trailing
     * Z before parsing.
     */
    private static StrictIsoClock.Value date(String value) {
        if (value == null) return null;
        if (!value.matches(
            "[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}Z"
        )) throw invalid();
        return StrictIsoClock.parse(value);
    }

    /**
     * Only an actual JSON string passes. Numbers and null are not coerced.
     */
    private static String text(JSONObject item, String field) throws Exception {
        Object value = item.opt(field);
        if (!(value instanceof String)) throw invalid();
        return (String)value;
    }

    /**
     * The limit counts code points, not chars. The loop rejects any unpaired surrogate, e.g. a
     * lone low surrogate or a high surrogate at the end.
     */
    private static String text(JSONObject item, String field, int limit) throws Exception {
        String value = text(item, field);
        if (value.codePointCount(0, value.length()) > limit) throw invalid();
        for (int i = 0; i < value.length(); i++) {
            char high = value.charAt(i);
            if (Character.isSurrogate(high)) {
                if (!Character.isHighSurrogate(high)
                    || i + 1 >= value.length()
                    || !Character.isLowSurrogate(value.charAt(i + 1))) throw invalid();
                i++;
            }
        }
        return value;
    }

    /**
     * The key must be present, but an explicit JSON null yields null.
     */
    private static String nullable(
        JSONObject item, String field, int limit
    ) throws Exception {
        if (!item.has(field)) throw invalid();
        return item.isNull(field) ? null : text(item, field, limit);
    }

    /**
     * Equal size plus each field present means exactly this field set, given distinct names.
     */
    private static void exact(JSONObject item, String... fields) {
        if (item == null || item.length() != fields.length) throw invalid();
        for (String field : fields) {
            if (!item.has(field)) throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("article_response_invalid");
    }
}
