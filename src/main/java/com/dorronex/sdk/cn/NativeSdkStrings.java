package com.dorronex.sdk.cn;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * UI strings by language. Labels are written in Chinese; a Chinese label resolves to itself in a
 * Chinese language, and a message key resolves to its text. Anything without a translation
 * resolves to null, and callers then show the label as written.
 */
final class NativeSdkStrings {
    private static final Map<String, String> ZH = new HashMap<>();
    private static final Map<String, String> EN = new HashMap<>();

    static {
        ZH.put("ppa_user_auth_success_tips", "实名认证成功");
        EN.put("ppa_user_auth_success_tips", "Real-name verification complete");
    }

    private NativeSdkStrings() {
    }

    /** "zh-CN" for any Chinese locale, otherwise the locale's bare language ("en" by default). */
    static String language(Locale locale) {
        String language = locale == null ? "" : locale.getLanguage();
        if ("zh".equals(language)) return "zh-CN";
        return language.matches("[a-z]{2,8}") ? language : "en";
    }

    static String resolve(String language, String zh) {
        if (language != null && language.startsWith("zh")) {
            String text = ZH.get(zh);
            return text == null ? zh : text;
        }
        return EN.get(zh);
    }
}
