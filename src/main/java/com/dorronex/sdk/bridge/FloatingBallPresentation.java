/*
 * Turns a JSON floating-ball configuration into a sorted, unmodifiable list of entries. select
 * first checks the whole entry list: a missing or duplicate key, or more than 32 entries, empties
 * the result. It then filters each entry against provider targets, provider capabilities,
 * visibility flags and label rules. An optional Labels hook can replace a server label, and its
 * result is validated again.
 */
package com.dorronex.sdk.bridge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selects and orders the renderable floating-ball entries. */
public final class FloatingBallPresentation {

    /** Hook that resolves the displayed label for an entry. */
    public interface Labels {
        /**
         * Called only for a valid server label. Throwing a RuntimeException drops that entry, and
         * the returned value must pass the same label checks.
         */
        String resolve(String key, String target, String serverLabel);
    }

    public static final class Entry {
        public final String key;
        public final String target;
        public final String label;
        public final String icon;
        /**
         * Always within 0..9999, because select skips entries outside that range.
         */
        public final int order;
        public final boolean redDot;

        private Entry(
            String key, String target, String label,
            String icon, int order, boolean redDot
        ) {
            this.key = key;
            this.target = target;
            this.label = label;
            this.icon = icon;
            this.order = order;
            this.redDot = redDot;
        }
    }

    private FloatingBallPresentation() {}

    public static List<Entry> select(
        JSONObject config,
        Set<String> providerTargets,
        Set<String> providerCapabilities,
        JSONObject visibility
    ) {
        // Without a hook, the server label or the key is shown as is.
        return select(config, providerTargets, providerCapabilities, visibility, null);
    }

    public static List<Entry> select(
        JSONObject config,
        Set<String> providerTargets,
        Set<String> providerCapabilities,
        JSONObject visibility,
        Labels labels
    ) {
        // Only a JSON boolean true enables the ball. The string "true" does not.
        if (config == null || !Boolean.TRUE.equals(config.opt("enabled"))) {
            return Collections.emptyList();
        }
        JSONArray source = config.optJSONArray("entries");
        if (source == null || source.length() > 32) return Collections.emptyList();
        Set<String> keys = new HashSet<>();
        List<Entry> selected = new ArrayList<>();
        // The first pass rejects the whole configuration if any row is not an object or its key is
        // not a string or repeats. This applies even to disabled rows.
        for (int i = 0; i < source.length(); i++) {
            JSONObject candidate = source.optJSONObject(i);
            Object keyValue = candidate == null ? null : candidate.opt("key");
            if (!(keyValue instanceof String) || !keys.add((String)keyValue)) {
                return Collections.emptyList();
            }
        }
        // Every candidate here is non-null with a string key, as guaranteed by the first pass.
        for (int i = 0; i < source.length(); i++) {
            JSONObject candidate = source.optJSONObject(i);
            String key = (String)candidate.opt("key");
            Object orderValue = candidate.opt("order");
            // Keys start with a lowercase letter and have 1 to 64 characters. The order must be an
            // integral JSON number, so doubles are skipped.
            if (!Boolean.TRUE.equals(candidate.opt("enabled"))
                || !key.matches("[a-z][a-z0-9_.-]{0,63}")
                || !(orderValue instanceof Integer || orderValue instanceof Long)) continue;
            long orderNumber = ((Number)orderValue).longValue();
            if (orderNumber < 0 || orderNumber > 9999) continue;
            Object target = candidate.has("target")
                ? candidate.opt("target") : "sdk://" + key;
            // Bind and unbind targets are never offered, even when the provider lists them.
            if (!(target instanceof String)
                || !providerTargets.contains(target)
                || ((String)target).startsWith("sdk://bind_")
                || ((String)target).startsWith("sdk://unbind_")) continue;
            // Capability is optional. If present, it must be well formed and offered by the
            // provider.
            if (candidate.has("capability")) {
                Object capability = candidate.opt("capability");
                if (!(capability instanceof String)
                    || !((String)capability)
                        .matches("[a-zA-Z][a-zA-Z0-9_.:-]{0,119}")
                    || !providerCapabilities.contains(capability)) continue;
            }
            if (disabled(visibility, "support", key, (String)target, "support")
                || disabled(
                    visibility, "recommendations", key, (String)target,
                    "game_center", "recommend", "recommendations"
                )
                || disabled(
                    visibility, "activity", key, (String)target,
                    "activity"
                )
                || disabled(visibility, "shop", key, (String)target, "shop")) continue;
            // Without a label field, the key becomes the label.
            Object label = candidate.has("label") ? candidate.opt("label") : key;
            if (label instanceof String && labels != null && validLabel((String)label)) {
                try {
                    label = labels.resolve(key, (String)target, (String)label);
                } catch (RuntimeException rejected) {
                    continue;
                }
            }
            // Rechecks after the hook: the label must be non-blank, at most 240 UTF-8 bytes and
            // free of control characters.
            if (!(label instanceof String)
                || ((String)label).trim().isEmpty()
                || ((String)label).getBytes(StandardCharsets.UTF_8).length > 240
                || ((String)label).matches("(?s).*[\\x00-\\x1f\\x7f].*")) continue;
            // A missing or non-string icon becomes an empty string.
            String icon = candidate.opt("icon") instanceof String
                ? (String)candidate.opt("icon") : "";
            selected.add(new Entry(
                key, (String)target, (String)label, icon,
                (int)orderNumber, Boolean.TRUE.equals(candidate.opt("red_dot"))
            ));
        }
        // Collections.sort is stable, so entries with equal order keep their configuration order.
        Collections.sort(
            selected,
            (left, right) -> Integer.compare(left.order, right.order)
        );
        return Collections.unmodifiableList(selected);
    }

    private static boolean validLabel(String value) {
        return !value.trim().isEmpty()
            && value.getBytes(StandardCharsets.UTF_8).length <= 240
            && !value.matches("(?s).*[\\x00-\\x1f\\x7f].*");
    }

    /**
     * Only an explicit false hides entries. Null visibility or a true or missing value never does.
     */
    private static boolean disabled(
        JSONObject visibility,
        String category,
        String key,
        String target,
        String... knownAliases
    ) {
        return visibility != null
            && Boolean.FALSE.equals(visibility.opt(category))
            && containsAlias(knownAliases, key, target);
    }

    private static boolean containsAlias(
        String[] knownAliases,
        String key,
        String target
    ) {
        for (String known : knownAliases) {
            if (known.equals(key) || ("sdk://" + known).equals(target)) return true;
        }
        return false;
    }
}
