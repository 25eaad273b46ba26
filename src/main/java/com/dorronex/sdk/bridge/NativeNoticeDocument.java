/*
 * Validates notice JSON into immutable notices, either a list of summaries or one detail with
 * content, and then answers whether a notice is in force at a given instant. The constructor
 * applies field rules through local helpers and parses the optional start and end timestamps with
 * StrictIsoClock. It keeps the parsed values for current and expiryWakeupMillis. Public entry
 * points turn any exception into IllegalArgumentException with message notice_response_invalid.
 */
package com.dorronex.sdk.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeNoticeDocument {
    /**
     * The first character is 0 to 7, followed by 25 digits or lowercase letters other than i, l, o
     * and u.
     */
    private static final String ULID = "[0-7][0-9a-hjkmnp-tv-z]{25}";

    public final String id;
    public final String title;
    public final String content;
    public final String format;
    public final long revision;
    public final boolean hot;
    public final boolean popup;
    public final String startsAt;
    public final String endsAt;

    /**
     * Parsed forms of startsAt and endsAt, null when the matching string is null.
     */
    private final StrictIsoClock.Value start;
    private final StrictIsoClock.Value end;

    /**
     * Detail mode adds the content key; summaries keep content null.
     */
    private NativeNoticeDocument(JSONObject item, boolean detail) throws Exception {
        exact(item, detail
            ? new String[] { "id", "title", "kind", "content_format", "revision", "is_hot", "is_popup", "starts_at", "ends_at", "content" }
            : new String[] { "id", "title", "kind", "content_format", "revision", "is_hot", "is_popup", "starts_at", "ends_at" });
        id = text(item, "id", 26); if (!id.matches(ULID)) throw invalid();
        title = text(item, "title", 200); if (title.trim().isEmpty() || !"notice".equals(item.opt("kind"))) throw invalid();
        // Revision must be an Integer or Long of at least 1; a floating JSON number is rejected.
        Object rawRevision = item.opt("revision"); if (!(rawRevision instanceof Integer || rawRevision instanceof Long) || ((Number) rawRevision).longValue() < 1L) throw invalid();
        revision = ((Number) rawRevision).longValue();
        if (!(item.opt("is_hot") instanceof Boolean) || !(item.opt("is_popup") instanceof Boolean)) throw invalid();
        hot = (Boolean) item.opt("is_hot"); popup = (Boolean) item.opt("is_popup");
        // The format is tied to the popup flag: html for popups, text otherwise.
        format = text(item, "content_format", 4); if (!format.equals(popup ? "html" : "text")) throw invalid();
        startsAt = nullable(item, "starts_at", 27); endsAt = nullable(item, "ends_at", 27);
        // Equal start and end are allowed; only a start after the end is rejected.
        start = date(startsAt); end = date(endsAt); if (start != null && end != null && start.isAfter(end)) throw invalid();
        content = detail ? text(item, "content", 200000) : null;
    }

    /**
     * Any failure, including a null item, comes out as notice_response_invalid.
     */
    public static NativeNoticeDocument summary(JSONObject item) {
        try { return new NativeNoticeDocument(item, false); } catch (Exception e) { throw invalid(); }
    }

    /**
     * The detail envelope must have exactly its four keys, and the notice must carry the id and
     * revision the caller expected.
     */
    public static NativeNoticeDocument detail(JSONObject value, String appId, String distributionId, String expectedId, long expectedRevision) {
        try {
            exact(value, "schema", "application_id", "distribution_id", "notice");
            if (expectedRevision < 1L || !"native-notice-v1".equals(value.opt("schema")) || !appId.equals(value.opt("application_id"))
                || !distributionId.equals(value.opt("distribution_id")) || !(value.opt("notice") instanceof JSONObject)) throw invalid();
            NativeNoticeDocument notice = new NativeNoticeDocument(value.getJSONObject("notice"), true);
            if (!notice.id.equals(expectedId) || notice.revision != expectedRevision) throw invalid();
            return notice;
        } catch (Exception e) { throw invalid(); }
    }

    public static List<NativeNoticeDocument> summaries(JSONObject value, String appId, String distributionId) {
        return summaries(value, appId, distributionId, "global");
    }

    /**
     * Only the listed top-level keys are checked, so other keys are tolerated; at most 100 rows
     * are accepted, and a repeated id fails the whole list.
     */
    public static List<NativeNoticeDocument> summaries(JSONObject value, String appId, String distributionId, String market) {
        try {
            if (!Arrays.asList("cn", "global").contains(market) || !Boolean.TRUE.equals(value.opt("notice_read_v1"))
                || !market.equals(value.opt("market")) || !appId.equals(value.opt("application_id")) || !distributionId.equals(value.opt("distribution_id"))
                || !(value.opt("notice_summaries") instanceof JSONArray)) throw invalid();
            JSONArray array = value.getJSONArray("notice_summaries"); if (array.length() > 100) throw invalid();
            List<NativeNoticeDocument> rows = new ArrayList<NativeNoticeDocument>(); Set<String> ids = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) { NativeNoticeDocument row = summary(array.getJSONObject(i)); if (!ids.add(row.id)) throw invalid(); rows.add(row); }
            return Collections.unmodifiableList(rows);
        } catch (Exception e) { throw invalid(); }
    }

    /**
     * Both bounds are inclusive, so a notice is current from its start instant through its end
     * instant; a null now is never current.
     */
    public boolean current(StrictIsoClock.Value now) { return now != null && (start == null || !start.isAfter(now)) && (end == null || !now.isAfter(end)); }

    // First millisecond after the notice's end, or Long.MAX_VALUE when it never expires.
    public long expiryWakeupMillis() { return end == null ? Long.MAX_VALUE : end.toEpochMilli() + 1L; }

    /**
     * Only a four-digit year without a leading zero, exactly six fraction digits and a Z suffix
     * pass, which is 27 characters and matches the constructor's limit for these fields;
     * StrictIsoClock then checks calendar ranges.
     */
    private static StrictIsoClock.Value date(String value) {
        if (value == null) return null;
        if (!value.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}Z")) throw invalid();
        return StrictIsoClock.parse(value);
    }

    /**
     * The length is counted in code points; a lone surrogate is rejected, and a valid pair is
     * skipped as one unit.
     */
    private static String text(JSONObject value, String key, int max) throws Exception {
        Object raw = value.opt(key); if (!(raw instanceof String)) throw invalid(); String text = (String) raw;
        if (text.codePointCount(0, text.length()) > max) throw invalid();
        for (int i = 0; i < text.length(); i++) { if (Character.isSurrogate(text.charAt(i))) { if (!Character.isHighSurrogate(text.charAt(i)) || i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) throw invalid(); i++; } }
        return text;
    }

    /**
     * The key must exist; JSON null becomes Java null.
     */
    private static String nullable(JSONObject value, String key, int max) throws Exception { if (!value.has(key)) throw invalid(); return value.isNull(key) ? null : text(value, key, max); }
    /**
     * The key set must match exactly: the same count and every key present.
     */
    private static void exact(JSONObject value, String... keys) { if (value == null || value.length() != keys.length) throw invalid(); for (String key : keys) if (!value.has(key)) throw invalid(); }
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("notice_response_invalid"); }
}
