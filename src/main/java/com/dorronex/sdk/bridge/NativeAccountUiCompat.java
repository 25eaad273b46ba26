package com.dorronex.sdk.bridge;

import android.view.View;

/**
 * Reflective access to View APIs that are not available on every platform version.
 */
public final class NativeAccountUiCompat {
    private NativeAccountUiCompat() {}

    /**
     * Reflection keeps this callable on platform versions without the method, where the tooltip is
     * silently skipped.
     */
    public static void tooltip(View view, CharSequence label) {
        try {
            View.class.getMethod("setTooltipText", CharSequence.class)
                .invoke(view, label);
        } catch (ReflectiveOperationException ignored) {
            // Tooltips are optional; skip them where the API is missing.
        }
    }

    public static void disableAutofill(View view) {
        try {
            // This value excludes the view and its descendants from autofill. Unlike tooltip,
            // failure throws, so account UI never appears without it.
            int noExcludeDescendants = View.class
                .getField("IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS")
                .getInt(null);
            View.class.getMethod("setImportantForAutofill", int.class)
                .invoke(view, noExcludeDescendants);
        } catch (ReflectiveOperationException error) {
            // Fail closed when the autofill exclusion cannot be applied.
            throw new IllegalStateException("account_ui_privacy_unavailable");
        }
    }
}
