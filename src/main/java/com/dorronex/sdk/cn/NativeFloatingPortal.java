/*
 * Fetches a floating-ball portal payload for the current access token, checks it strictly against
 * an expected shape and the configured application, distribution and market, and shows its
 * community or recommendation links in a panel. A read runs the reader and validate on the worker
 * executor, then posts back to the UI thread, where it stores the result with the token it was
 * fetched for and calls the change callback. A generation counter tags every read and rendered
 * panel, so a later read, a close or a dismissed panel makes earlier results, poster loads and
 * taps do nothing. Links open through an explicit browser intent built by browserIntent.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorronex.sdk.bridge.NativeFloatingBallHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeFloatingPortal {
    private final Activity host;
    private final NativeAccountHttpClient.Config config;
    private final Executor worker;
    private final Supplier<String> token;
    private final Runnable changed;
    private final Read reader;
    private final Artwork artwork;
    /**
     * Last validated payload with extensions stripped, or null while loading or after a failed
     * read.
     */
    private JSONObject data;
    /**
     * Token the stored data was fetched with; available() compares it to the live token so data
     * from an earlier session is not offered.
     */
    private String owner;
    private NativeFloatingBallHost.MaturePanel panel;
    /**
     * Bumped by each new read, by close and by dismissing the active panel; callbacks holding an
     * older value are dropped.
     */
    private long generation;
    /**
     * True while a read is in flight; only background refreshes consult it, so section opens
     * always start a new read.
     */
    private boolean reading;

    /**
     * Seams for fetching the payload and loading poster bitmaps; the package-private constructor
     * lets them be supplied directly.
     */
    interface Read { JSONObject get(String token) throws Exception; }
    interface Artwork { void load(String url, NativeFloatIconLoader.Callback callback); }

    public NativeFloatingPortal(
        Activity host,
        NativeAccountHttpClient.Config config,
        Executor worker,
        Supplier<String> token,
        Runnable changed
    ) {
        // The default reader sends a portal request and takes body.data from the response; a
        // missing object throws, which the worker treats like invalid data.
        this(host, config, worker, token, changed, accessToken -> new NativeAccountHttpClient(config)
            .request(new JSONObject()
                .put("operation", "floating_ball_portal")
                .put("body", new JSONObject().put("portal_version", 1))
                .put("accessToken", accessToken))
            .getJSONObject("body")
            .getJSONObject("data"), NativeFloatIconLoader::load);
    }

    NativeFloatingPortal(
        Activity host,
        NativeAccountHttpClient.Config config,
        Executor worker,
        Supplier<String> token,
        Runnable changed,
        Read reader,
        Artwork artwork
    ) {
        this.host = host;
        this.config = config;
        this.worker = worker;
        this.token = token;
        this.changed = changed;
        this.reader = reader;
        this.artwork = artwork;
    }

    /**
     * Accepts only absolute https URLs of at most 2048 chars with a host, no user info, no
     * whitespace, control characters or backslashes, and either no port or port 443. An explicit
     * 443 passes and 8443 fails. Any parse error yields false.
     */
    public static boolean publicUrl(String value) {
        try {
            URI url = new URI(value);
            return value.length() <= 2048
                && !value.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")
                && "https".equals(url.getScheme())
                && url.getHost() != null
                && url.getRawUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns a stripped copy of data or throws a bare Exception on any mismatch; the caller
     * treats a throw as no data.
     */
    public static JSONObject validate(JSONObject data, NativeAccountHttpClient.Config config) throws Exception {
        Set<String> expected = new HashSet<>(java.util.Arrays.asList(
            "scope", "portal_version", "application_id", "distribution_id",
            "market", "config_version", "community", "recommendations",
            "gameplay_authorized"
        ));
        // extensions is optional: when present it must be an object of at most 8192 serialized
        // bytes, and it joins the expected key set.
        if (data.has("extensions")) {
            extension(data);
            expected.add("extensions");
        }
        // Equal count plus the membership loop below means the keys must match the expected set
        // exactly, with none missing or extra.
        if (data.length() != expected.size()) throw new Exception();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            if (!expected.contains(keys.next())) throw new Exception();
        }
        // config_version may be JSON null, or else an Integer or Long of at least 1; 0 or 1.5 is
        // rejected, 2 passes.
        Object version = data.opt("config_version");
        if (!"account:floating-portal".equals(data.opt("scope"))
            || !Integer.valueOf(1).equals(data.opt("portal_version"))
            || !config.applicationId.equals(data.opt("application_id"))
            || !config.distributionId.equals(data.opt("distribution_id"))
            || !config.market.equals(data.opt("market"))
            || !Boolean.FALSE.equals(data.opt("gameplay_authorized"))
            || version != JSONObject.NULL
            && ((!(version instanceof Integer) && !(version instanceof Long))
            || ((Number) version).longValue() < 1)) {
            throw new Exception();
        }
        // Each list holds at most 8 items, and key uniqueness is tracked per list, so the same key
        // may appear once in each list.
        for (String name : new String[]{"community", "recommendations"}) {
            JSONArray values = data.getJSONArray(name);
            if (values.length() > 8) throw new Exception();
            Set<String> keys = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.getJSONObject(index);
                boolean recommendation = "recommendations".equals(name);
                if (item.has("extensions")) extension(item);
                // Community items carry exactly key, title and url (3 keys); recommendations add
                // image_url (4); an extensions object adds one more. Keys are 1 to 64 chars
                // starting with a lowercase letter. Titles must be non-blank, free of control
                // characters and at most 240 UTF-8 bytes, so 81 three-byte characters (243 bytes)
                // fail. A poster URL must already be in the form NativeFloatIconLoader.normalize
                // returns.
                if (item.length() != 3 + (recommendation ? 1 : 0) + (item.has("extensions") ? 1 : 0)
                    || !(item.opt("key") instanceof String)
                    || !item.getString("key").matches("[a-z][a-z0-9_-]{0,63}")
                    || !keys.add(item.getString("key"))
                    || !(item.opt("title") instanceof String)
                    || item.getString("title").trim().isEmpty()
                    || item.getString("title").getBytes("UTF-8").length > 240
                    || item.getString("title").matches("(?s).*[\\x00-\\x1f\\x7f].*")
                    || !(item.opt("url") instanceof String)
                    || !publicUrl(item.getString("url"))
                    || recommendation && (!(item.opt("image_url") instanceof String)
                    || !publicUrl(item.getString("image_url"))
                    || !item.getString("image_url").equals(
                        NativeFloatIconLoader.normalize(item.getString("image_url"))
                    ))) {
                    throw new Exception();
                }
            }
        }
        // Reparsing the serialized text gives a deep copy, so removing extensions below leaves the
        // caller's object untouched.
        JSONObject copy = new JSONObject(data.toString());
        copy.remove("extensions");
        for (String name : new String[]{"community", "recommendations"}) {
            for (int index = 0; index < copy.getJSONArray(name).length(); index++) {
                copy.getJSONArray(name).getJSONObject(index).remove("extensions");
            }
        }
        return copy;
    }

    private static void extension(JSONObject value) throws Exception {
        if (!(value.opt("extensions") instanceof JSONObject)
            || value.getJSONObject("extensions").toString().getBytes("UTF-8").length > 8192) {
            throw new Exception();
        }
    }

    /**
     * A callback is still valid only if no newer read or close happened, the token is unchanged
     * and non-null, and the activity is still alive.
     */
    private boolean current(long value, String accessToken) {
        return generation == value
            && accessToken != null
            && accessToken.equals(token.get())
            && !host.isFinishing()
            && !host.isDestroyed();
    }

    /**
     * True only for a section that has at least one item in data fetched under the current token.
     */
    public boolean available(String key) {
        return data != null && owner != null
            && owner.equals(token.get())
            && data.optJSONArray(key) != null
            && data.optJSONArray(key).length() > 0;
    }

    public void refresh() {
        read(null);
    }

    /**
     * Bumping generation invalidates any in-flight read and any rendered panel's callbacks before
     * state is cleared.
     */
    public void close() {
        generation++;
        reading = false;
        data = null;
        owner = null;
        if (panel != null) {
            panel.dismiss();
            panel = null;
        }
    }

    public void open(String section) {
        if (!java.util.Arrays.asList("community", "recommendations").contains(section)) return;
        read(section);
    }

    /**
     * A null section means a background refresh, which is skipped while another read is pending; a
     * non-null section also shows a loading panel and then the result.
     */
    private void read(String section) {
        if (section == null && reading) return;
        String accessToken = token.get();
        // With no token there is nothing to fetch, so all state is cleared and listeners are told.
        if (accessToken == null) {
            close();
            changed.run();
            return;
        }
        long value = ++generation;
        reading = true;
        data = null;
        owner = null;
        changed.run();
        // The field is cleared before dismissing so the old panel's dismiss listener sees a
        // different panel and does not bump the generation this read just claimed.
        NativeFloatingBallHost.MaturePanel dismissed = panel;
        if (dismissed != null) {
            panel = null;
            dismissed.dismiss();
        }
        if (section != null) {
            panel = new NativeFloatingBallHost.MaturePanel(host,
                config.label("community".equals(section) ? "玩家群" : "更多游戏"),
                config.label("关闭"));
            android.widget.LinearLayout page = new android.widget.LinearLayout(host);
            android.widget.TextView loading = new android.widget.TextView(host);
            loading.setText(config.label("请稍候"));
            page.addView(loading);
            panel.page(config.label("community".equals(section) ? "玩家群" : "更多游戏"), page);
            panel.show();
            // Dismissing this loading panel while it is still the active one cancels the read by
            // bumping generation.
            NativeFloatingBallHost.MaturePanel shown = panel;
            shown.setOnDismissListener(ignored -> {
                if (panel == shown) {
                    panel = null;
                    generation++;
                    reading = false;
                }
            });
        }
        try {
            worker.execute(() -> {
                JSONObject validated = null;
                try {
                    validated = validate(reader.get(accessToken), config);
                } catch (Exception error) {
                    // unreadable or invalid portal data is treated as missing
                }
                final JSONObject result = validated;
                host.runOnUiThread(() -> {
                    // A newer read or close has taken over; its own flow owns the state, so the
                    // stale result is dropped silently.
                    if (generation != value) return;
                    // Token changed or activity is ending: discard everything rather than show
                    // data for the wrong session.
                    if (!current(value, accessToken)) {
                        close();
                        changed.run();
                        return;
                    }
                    // A section was requested but its loading panel is no longer showing, so the
                    // result is abandoned instead of reopening a panel.
                    if (section != null
                        && (panel == null || !panel.isShowing())) {
                        generation++;
                        reading = false;
                        panel = null;
                        return;
                    }
                    reading = false;
                    data = result;
                    // Owner is set only with valid data, so a failed read leaves available() false
                    // for every section.
                    owner = result == null ? null : accessToken;
                    changed.run();
                    if (section != null) render(section, value, accessToken);
                });
            });
        } catch (RuntimeException error) {
            reading = false;
            if (section != null) render(section, value, accessToken);
        }
    }

    private void render(String section, long value, String accessToken) {
        // A panel is only drawn for the read that produced it and while the session is unchanged.
        if (!current(value, accessToken)) return;
        if (panel != null) {
            NativeFloatingBallHost.MaturePanel previous = panel;
            panel = null;
            previous.dismiss();
        }
        NativeFloatingBallHost.MaturePanel page = new NativeFloatingBallHost.MaturePanel(host,
            config.label("community".equals(section) ? "玩家群" : "更多游戏"),
            config.label("关闭"));
        panel = page;
        android.widget.LinearLayout layout = new android.widget.LinearLayout(host);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Null items (failed read) and an empty list get different messages; both offer a retry
        // that starts a fresh open of the section.
        JSONArray items = data == null ? null : data.optJSONArray(section);
        if (items == null || items.length() == 0) {
            android.widget.TextView status = new android.widget.TextView(host);
            status.setText(config.label(items == null ? "网络连接失败，请重试" : "暂无内容"));
            layout.addView(status);
            android.widget.Button retry = new android.widget.Button(host);
            retry.setText(config.label("重新检查"));
            retry.setOnClickListener(ignored -> open(section));
            layout.addView(retry);
        } else {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                final String title = item.optString("title");
                final String url = item.optString("url");
                if ("recommendations".equals(section)) {
                    android.widget.ImageView image = new android.widget.ImageView(host);
                    image.setTag("floating-recommendation-poster");
                    image.setContentDescription(title);
                    image.setAdjustViewBounds(true);
                    image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    layout.addView(image, new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(160)
                    ));
                    android.widget.TextView status = new android.widget.TextView(host);
                    status.setText(config.label("请稍候"));
                    layout.addView(status);
                    // The loader may call back off the UI thread; the post checks that this panel
                    // is still active so a late bitmap never touches a replaced panel.
                    artwork.load(item.optString("image_url"), bitmap ->
                        host.runOnUiThread(() -> {
                        if (!current(value, accessToken) || panel != page) return;
                        if (bitmap != null) {
                            image.setImageBitmap(bitmap);
                            status.setVisibility(android.view.View.GONE);
                        } else {
                            status.setText(config.label("海报加载失败，请重试"));
                        }
                    }));
                    // Tapping the poster status text reloads the whole section, which is the retry
                    // path after a failed poster.
                    status.setOnClickListener(ignored -> {
                        if (current(value, accessToken) && panel == page) open(section);
                    });
                    image.setOnClickListener(ignored -> {
                        if (current(value, accessToken) && panel == page) navigate(url);
                    });
                }
                android.widget.Button button = new android.widget.Button(host);
                button.setAllCaps(false);
                button.setText(title);
                button.setMinHeight(dp(48));
                layout.addView(button, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
                button.setOnClickListener(ignored -> {
                    if (current(value, accessToken) && panel == page) navigate(url);
                });
            }
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(host);
        scroll.addView(layout);
        page.page(config.label("community".equals(section) ? "玩家群" : "更多游戏"), scroll);
        // Dismissing the active panel bumps generation so pending poster loads and taps for it are
        // ignored.
        page.setOnDismissListener(ignored -> {
            if (panel == page) {
                panel = null;
                generation++;
            }
        });
        page.show();
    }

    /**
     * Converts dp to pixels by screen density; dp(12) at density 2.75 is round(33.0) = 33, dp(48)
     * at 1.5 is 72.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Any failure, including an invalid link or no usable browser from browserIntent, ends in a
     * short toast instead of an exception.
     */
    private void navigate(String value) {
        try {
            host.startActivity(browserIntent(host, value, config.label("打开浏览器")));
        } catch (Exception error) {
            android.widget.Toast.makeText(
                host,
                config.label("无法打开浏览器"),
                android.widget.Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Returns an explicit intent to the default browser when it qualifies, the only qualifying
     * browser, or a chooser listing all qualifying browsers. Throws IllegalArgumentException for a
     * URL publicUrl rejects and IllegalStateException when none qualifies.
     */
    public static Intent browserIntent(Activity host, String value, String title) {
        if (!publicUrl(value)) {
            throw new IllegalArgumentException("floating_link_invalid");
        }
        // generic https intent used only to discover installed browsers
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.PackageManager manager = host.getPackageManager();
        List<Intent> browsers = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // The default handler for a generic https link; it is used only to choose which qualifying
        // browser to return directly.
        android.content.pm.ResolveInfo preferred = manager.resolveActivity(
            probe,
            android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
        );
        Intent defaultBrowser = null;
        List<android.content.pm.ResolveInfo> matches = manager.queryIntentActivities(
            probe,
            android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
                | android.content.pm.PackageManager.GET_RESOLVED_FILTER
        );
        for (android.content.pm.ResolveInfo match : matches) {
            // Only general https handlers count: filters with no authority, path or
            // scheme-specific part, so apps claiming specific hosts are excluded, as are
            // unexported activities, this app itself and repeat packages.
            if (match.filter == null
                || !match.filter.hasDataScheme("https")
                || match.filter.countDataAuthorities() != 0
                || match.filter.countDataPaths() != 0
                || match.filter.countDataSchemeSpecificParts() != 0
                || match.activityInfo == null
                || !match.activityInfo.exported
                || host.getPackageName().equals(match.activityInfo.packageName)
                || !packages.add(match.activityInfo.packageName)) {
                continue;
            }
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(
                    match.activityInfo.packageName,
                    match.activityInfo.name
                );
            // The explicit intent carries the real URL, so a candidate that cannot resolve it is
            // skipped.
            if (browser.resolveActivity(manager) == null) continue;
            browsers.add(browser);
            if (preferred != null
                && preferred.activityInfo != null
                && preferred.activityInfo.packageName.equals(
                    match.activityInfo.packageName
                )) {
                defaultBrowser = browser;
            }
        }
        if (defaultBrowser != null) return defaultBrowser;
        if (browsers.isEmpty()) {
            throw new IllegalStateException("browser_unavailable");
        }
        if (browsers.size() == 1) return browsers.get(0);
        // The first browser becomes the chooser's main target and the rest are added as initial
        // intents, so every qualifying browser is listed once.
        Intent selector = Intent.createChooser(browsers.remove(0), title);
        selector.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            browsers.toArray(new Intent[0])
        );
        return selector;
    }
}
