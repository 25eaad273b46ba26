/*
 * Validates knowledge JSON responses into immutable documents, either as a page of summaries or as
 * one detail with content. Page and detail each check an envelope whose keys must match exactly,
 * then build every item through the private constructor. That constructor applies per-field type,
 * length and value rules through the shared helpers text, nullable, integer, bool and exact. The
 * public entry points catch every exception, so malformed input, a type mismatch or a null
 * argument all come out as IllegalArgumentException with message knowledge_response_invalid.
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

public final class NativeKnowledgeDocument {
    /**
     * One validated page, whose paging numbers are kept only after they are checked against the
     * request and against each other.
     */
    public static final class Page {
        public final List<NativeKnowledgeDocument> rows;
        public final int currentPage;
        public final int perPage;
        public final int total;
        public final int lastPage;

        /**
         * The echoed market, application and distribution must equal the caller's values, and the
         * market must be cn or global.
         */
        private Page(JSONObject value, String market, String appId, String distributionId, int requestedPage, int requestedPerPage) throws Exception {
            exact(value, "schema", "knowledge_read_v1", "market", "application_id", "distribution_id", "page", "knowledge_summaries");
            if (!"native-knowledge-page-v1".equals(value.opt("schema")) || !Boolean.TRUE.equals(value.opt("knowledge_read_v1"))
                || !Arrays.asList("cn", "global").contains(market) || !market.equals(value.opt("market"))
                || !appId.equals(value.opt("application_id")) || !distributionId.equals(value.opt("distribution_id"))) throw bad();
            JSONObject pageValue = value.getJSONObject("page");
            exact(pageValue, "current_page", "per_page", "total", "last_page");
            currentPage = (int) integer(pageValue, "current_page", 1, Integer.MAX_VALUE);
            perPage = (int) integer(pageValue, "per_page", 1, 100);
            total = (int) integer(pageValue, "total", 0, Integer.MAX_VALUE);
            lastPage = (int) integer(pageValue, "last_page", 1, Integer.MAX_VALUE);
            // Ceiling division with a floor of one page, done in long so total plus perPage cannot
            // overflow; total 45 and perPage 20 give (45 + 19) / 20 = 3, and total 0 gives 1.
            long expectedLast = Math.max(1L, (total + (long) perPage - 1L) / perPage);
            if (currentPage != requestedPage || perPage != requestedPerPage || currentPage > lastPage || lastPage != expectedLast) throw bad();
            JSONArray array = value.getJSONArray("knowledge_summaries");
            // A full perPage before the last page and the remainder on it; total 45, perPage 20
            // and currentPage 3 give min(20, 45 - 40) = 5 rows.
            long expectedRows = Math.min((long) perPage, Math.max(0L, total - ((long) currentPage - 1L) * perPage));
            if (array.length() != expectedRows) throw bad();
            List<NativeKnowledgeDocument> documents = new ArrayList<NativeKnowledgeDocument>();
            Set<String> ids = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                NativeKnowledgeDocument document = new NativeKnowledgeDocument(array.getJSONObject(i), false);
                // A repeated document id within one page rejects the whole page.
                if (!ids.add(document.id)) throw bad();
                documents.add(document);
            }
            rows = Collections.unmodifiableList(documents);
        }

        public boolean hasNext() { return currentPage < lastPage; }
        public boolean hasPrevious() { return currentPage > 1; }
    }

    /**
     * Uses the global market.
     */
    public static Page page(JSONObject value, String appId, String distributionId, int requestedPage, int requestedPerPage) {
        return page(value, "global", appId, distributionId, requestedPage, requestedPerPage);
    }

    public static Page page(JSONObject value, String market, String appId, String distributionId, int requestedPage, int requestedPerPage) {
        try {
            // These request bounds match the 1 to 100 range accepted for per_page in the response.
            if (requestedPage < 1 || requestedPerPage < 1 || requestedPerPage > 100) throw bad();
            return new Page(value, market, appId, distributionId, requestedPage, requestedPerPage);
        } catch (Exception e) { throw bad(); }
    }

    /**
     * Parses a detail envelope and requires the document to carry exactly the id and revision the
     * caller asked for, so any other id or revision is rejected.
     */
    public static NativeKnowledgeDocument detail(JSONObject value, String appId, String distributionId, String expectedId, long expectedRevision) {
        try {
            exact(value, "schema", "application_id", "distribution_id", "knowledge");
            if (expectedRevision < 1L || !"native-knowledge-v1".equals(value.opt("schema")) || !appId.equals(value.opt("application_id")) || !distributionId.equals(value.opt("distribution_id"))) throw bad();
            NativeKnowledgeDocument document = new NativeKnowledgeDocument(value.getJSONObject("knowledge"), true);
            if (!expectedId.equals(document.id) || document.revision != expectedRevision) throw bad();
            return document;
        } catch (Exception e) { throw bad(); }
    }

    public final String id;
    public final String title;
    public final String categoryKey;
    public final String subtitle;
    public final String keywords;
    public final String content;
    public final String format;
    public final long revision;
    public final boolean pinned;
    public final boolean hot;

    /**
     * Detail mode also requires and keeps content, while summaries leave content null.
     */
    private NativeKnowledgeDocument(JSONObject item, boolean detail) throws Exception {
        exact(item, detail
            ? new String[] { "id", "title", "subtitle", "keywords", "kind", "category_key", "content_format", "revision", "pinned", "is_hot", "content" }
            : new String[] { "id", "title", "subtitle", "keywords", "kind", "category_key", "content_format", "revision", "pinned", "is_hot" });
        // The id must be 26 characters: the first from 0 to 7, then digits and lowercase letters
        // other than i, l, o and u.
        id = text(item, "id", 26); if (!id.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")) throw bad();
        title = text(item, "title", 160); if (title.trim().isEmpty() || !"knowledge".equals(item.opt("kind"))) throw bad();
        categoryKey = text(item, "category_key", 16); if (!Arrays.asList("faq", "support", "customer_service").contains(categoryKey)) throw bad();
        // Both keys must be present but may be JSON null, which becomes Java null.
        subtitle = nullable(item, "subtitle", 160); keywords = nullable(item, "keywords", 255);
        format = text(item, "content_format", 4); if (!Arrays.asList("text", "html").contains(format)) throw bad();
        revision = integer(item, "revision", 1, Long.MAX_VALUE);
        pinned = bool(item, "pinned"); hot = bool(item, "is_hot");
        content = detail ? text(item, "content", 200000) : null;
    }

    /**
     * Only Integer or Long values pass, so a number held as a floating or big type is rejected
     * even when in range.
     */
    private static long integer(JSONObject value, String key, long min, long max) {
        Object raw = value.opt(key); if (!(raw instanceof Integer || raw instanceof Long)) throw bad();
        long number = ((Number) raw).longValue(); if (number < min || number > max) throw bad(); return number;
    }

    private static boolean bool(JSONObject value, String key) {
        Object raw = value.opt(key); if (!(raw instanceof Boolean)) throw bad(); return (Boolean) raw;
    }

    /**
     * The limit counts code points rather than chars, so a supplementary character counts once.
     */
    private static String text(JSONObject value, String key, int max) {
        Object raw = value.opt(key); if (!(raw instanceof String)) throw bad(); String text = (String) raw;
        if (text.codePointCount(0, text.length()) > max) throw bad();
        // Reject unpaired surrogates.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isSurrogate(text.charAt(i))) {
                if (!Character.isHighSurrogate(text.charAt(i)) || i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) throw bad();
                // Skips the low half of a valid pair so it is not tested as a lone surrogate.
                i++;
            }
        }
        return text;
    }

    private static String nullable(JSONObject value, String key, int max) {
        if (!value.has(key)) throw bad(); return value.isNull(key) ? null : text(value, key, max);
    }

    /**
     * The count must match and every listed key must be present, so extra keys and missing keys
     * both fail; a null object fails too.
     */
    private static void exact(JSONObject value, String... keys) {
        if (value == null || value.length() != keys.length) throw bad();
        for (String key : keys) if (!value.has(key)) throw bad();
    }

    /**
     * Returns rather than throws, so callers write throw bad(); page and detail also rethrow it
     * for any caught exception.
     */
    private static IllegalArgumentException bad() { return new IllegalArgumentException("knowledge_response_invalid"); }
}
