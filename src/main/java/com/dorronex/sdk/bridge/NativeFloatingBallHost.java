/*
 * Hosts an SDK floating ball inside one activity. The ball is a draggable circular button added
 * over the activity's content view, and it opens a native menu dialog listing entries selected
 * from a provider's runtime manifest. applyRuntimeManifest validates each manifest on the calling
 * thread and hands the result to the main thread, where render builds or refreshes the overlay and
 * showMenu builds a MaturePanel of action and message tabs. The bridge method floating-ball.open
 * reaches the same entries, and every other bridge method passes to the delegate. A generation
 * counter, bumped by each manifest and by close, and a resumed flag kept by the lifecycle
 * callbacks decide whether a queued action, tap or bridge request still applies; AccountForm is a
 * separate small dialog for field-based forms.
 */
package com.dorronex.sdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the bridge provider, answering one method itself, and as an application-wide
 * lifecycle listener; callbacks for other activities are ignored by comparing against the weakly
 * held owner.
 */
public final class NativeFloatingBallHost implements UnifiedSdkBridge.Provider,
        Application.ActivityLifecycleCallbacks {
    public interface Target {
        void open(Activity activity) throws Exception;
    }

    /**
     * Receives the decoded ball icon; the host re-posts the result to the main thread, and a null
     * bitmap or a URL that is no longer configured leaves the current background in place.
     */
    public interface IconResult {
        void loaded(Bitmap icon);
    }

    // Called on the main thread with only the manifest-declared HTTPS ball icon.
    public interface IconLoader {
        /**
         * Started at most once per change of the configured icon URL, from applyBallIcon; a result
         * that arrives after close or after another manifest changed the URL is dropped.
         */
        void load(String iconUrl, IconResult result);
    }

    // Supplies the view for the message tab; opened() follows each show and
    // closed() each dismissal of the menu holding it.
    public interface MessagePage {
        /**
         * view() is called each time a menu is built, and a null return or a RuntimeException
         * abandons that menu without showing it. available() is checked when choosing between the
         * message page and the document page, and when deciding whether inbox unread counts may
         * mark the ball.
         */
        View view(Activity activity);
        void opened();
        void closed();
        boolean available();
    }

    public static String menuIcon(String key) {
        final String name;
        switch (key) {
            case "sdk://orders": name = "mch_pay_record_check"; break;
            case "sdk://wallet": name = "mch_icon_platform"; break;
            case "sdk://account": name = "mch_tab_icon_wo_n"; break;
            case "sdk://community": name = "mch_tab_icon_share_n"; break;
            case "sdk://switch_account": name = "mch_tab_icon_zhuxiao_n"; break;
            case "sdk://support": name = "mch_tab_icon_kefu_n"; break;
            case "sdk://gifts": name = "mch_tab_icon_libao_n"; break;
            case "sdk://recommendations": name = "ppa_floatview_icon_announcement"; break;
            default: return null;
        }
        return "unified-floating/" + name + ".png";
    }

    // Native panel with a header, a tab strip and paged content.
    public static final class MaturePanel extends Dialog {
        // A host-owned action rendered in the floating-action grid.
        public static final class Action {
            /**
             * label is shown under the icon and, with a trailing " •" when redDot is set, also
             * becomes the cell's accessibility description. A non-null icon resource id takes
             * precedence over the packaged drawable when the cell is drawn.
             */
            public final String label;
            public final boolean redDot;
            public final Integer icon;
            private final Drawable drawable;
            public final Runnable run;

            public Action(String label, boolean redDot, Integer icon, Runnable run) {
                this(label, redDot, icon, null, run);
            }

            /**
             * Every instance passes through here, so no action can have a blank label or a null
             * run; the grid relies on both when it renders and handles taps.
             */
            private Action(String label, boolean redDot, Integer icon, Drawable drawable,
                    Runnable run) {
                if (label == null || label.trim().isEmpty() || run == null) {
                    throw new IllegalArgumentException("panel_action_invalid");
                }
                this.label = label;
                this.redDot = redDot;
                this.icon = icon;
                this.drawable = drawable;
                this.run = run;
            }

            // Loads a fixed APK asset and pins its density before reaching Android.
            public static Action packaged(Activity activity, String label, String path,
                    Runnable run) {
                // Throws from asset() when the path is not allowed or the image cannot be loaded,
                // so no action is created with a broken icon.
                return new Action(label, false, null, asset(activity, path), run);
            }
        }

        public interface Actions {
            /**
             * Called once when the grid is built and again on each refreshActions. The returned
             * list is copied into the grid's own rows, so later changes to it only show after a
             * refresh.
             */
            List<Action> current();
        }

        /**
         * One titled document for the message tab; instances built through notices() have non-null
         * title and content within its size limits.
         */
        public static final class Notice {
            public final String title;
            public final String content;

            public Notice(String title, String content) {
                this.title = title;
                this.content = content;
            }
        }

        /**
         * Parses the manifest's notices array all-or-nothing. A null array gives an empty list,
         * while any of these rejects the whole array: more than 200 entries, an entry that is not
         * an object, a title or content that is not a string, a title over 500 characters, or
         * content over 65536. The result is unmodifiable, so the host can hand the same list to
         * every menu it builds.
         */
        public static List<Notice> notices(JSONArray values) {
            if (values == null) return Collections.emptyList();
            if (values.length() > 200) throw new IllegalArgumentException("panel_documents_invalid");
            ArrayList<Notice> notices = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject object = values.optJSONObject(index);
                if (object == null || !(object.opt("title") instanceof String)
                        || !(object.opt("content") instanceof String)) {
                    throw new IllegalArgumentException("panel_documents_invalid");
                }
                String title = (String) object.opt("title");
                String content = (String) object.opt("content");
                if (title.length() > 500 || content.length() > 65536) {
                    throw new IllegalArgumentException("panel_documents_invalid");
                }
                notices.add(new Notice(title, content));
            }
            return Collections.unmodifiableList(notices);
        }

        // Only fixed packaged paths are accepted; the host never offers the SDK
        // a way to select arbitrary APK or filesystem paths.
        static Drawable asset(Activity activity, String path) {
            // The two unified-drawable paths name drawable resources of the app package rather
            // than APK assets; every other path has to pass the asset pattern below.
            String field = "unified-drawable/unified_sdk_float_kakao".equals(path)
                    ? "unified_sdk_float_kakao"
                    : "unified-drawable/unified_sdk_float_kakao_bind".equals(path)
                    ? "unified_sdk_float_kakao_bind" : null;
            if (field != null) {
                if (activity == null) throw new IllegalArgumentException("panel_asset_invalid");
                // Resolved by name at run time. getIdentifier returns 0 when the package has no
                // such drawable, and this is reported as unavailable before getDrawable is
                // reached.
                int resource = activity.getResources().getIdentifier(
                        field, "drawable", activity.getPackageName());
                if (resource == 0) throw new IllegalStateException("panel_asset_unavailable");
                // mutate() gives this caller its own drawable state, so tint or alpha set on it
                // does not spread to other drawables sharing the same resource.
                return activity.getDrawable(resource).mutate();
            }
            // Accepts only lowercase names of PNGs directly inside unified-floating/, or one of
            // three fixed unified-cn-login files. A null activity or path, subdirectories, other
            // extensions and dots in a name are all rejected before any asset is opened.
            if (activity == null || path == null
                    || !path.matches("unified-floating/[a-z0-9_-]+\\.png"
                            + "|unified-cn-login/(kakao-symbol|mch_pwd_sign|mch_account_sign)\\.png")) {
                throw new IllegalArgumentException("panel_asset_invalid");
            }
            try (InputStream stream = activity.getAssets().open(path)) {
                Bitmap image = BitmapFactory.decodeStream(stream);
                // The two menu backgrounds may be up to 2048 pixels on a side and everything else
                // up to 512; for example a 600 by 400 image is refused as an icon but accepted as
                // a background. A stream that does not decode gives a null bitmap and is refused
                // the same way.
                int limit = "unified-floating/mch_menu_bg_portrait.png".equals(path)
                        || "unified-floating/mch_menu_bg_land.png".equals(path) ? 2048 : 512;
                if (image == null || image.getWidth() > limit || image.getHeight() > limit) {
                    throw new IllegalStateException("panel_asset_unavailable");
                }
                // Marking the bitmap with the screen's density keeps BitmapDrawable from rescaling
                // it, so an image of 96 pixels draws at 96 pixels on any screen.
                image.setDensity(
                        activity.getResources().getDisplayMetrics().densityDpi);
                return new BitmapDrawable(activity.getResources(), image);
            } catch (IOException error) {
                // A missing asset surfaces as the same IllegalStateException as a bad image, so
                // callers only need to catch RuntimeException.
                throw new IllegalStateException("panel_asset_unavailable");
            }
        }

        private final Activity activity;
        /**
         * portrait is fixed when the panel is built; a later rotation does not change the layout
         * of an existing panel.
         */
        private final boolean portrait;
        private final boolean menuStyle;
        private final String closeLabel;
        /**
         * pages and buttons grow together in page(): tab button i selects pages[i], and select()
         * walks both with the same index.
         */
        private final ArrayList<View> pages = new ArrayList<>();
        private final ArrayList<TextView> buttons = new ArrayList<>();
        /**
         * Holds one refresher per grid built from an Actions supplier; refreshActions runs all of
         * them in order.
         */
        private final List<Runnable> actionRefreshers = new ArrayList<>();
        private final LinearLayout shell;
        private final LinearLayout body;
        private final LinearLayout tabs;
        private final FrameLayout content;

        /**
         * Re-reads every supplier-backed grid, then resizes an open window, because a changed
         * number of actions can change how many rows a portrait menu needs.
         */
        public void refreshActions() {
            for (Runnable refresh : actionRefreshers) refresh.run();
            if (isShowing()) sizeWindow();
        }

        public MaturePanel(Activity context, String title, String close) {
            this(context, title, close, false);
        }

        /**
         * Builds the floating-ball menu variant: background image, avatar, no close button, and a
         * tab strip that only appears once there is more than one page.
         */
        public static MaturePanel menu(Activity context, String title, String close) {
            return new MaturePanel(context, title, close, true);
        }

        /**
         * Builds the whole view tree up front; only pages are added later. A missing menu
         * background or avatar asset makes this constructor throw, so no partial menu is returned.
         */
        private MaturePanel(Activity context, String title, String close, boolean menuStyle) {
            super(context);
            activity = context;
            closeLabel = close;
            this.menuStyle = menuStyle;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Any orientation other than landscape, including an undefined one, is treated as
            // portrait.
            portrait = context.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE;
            shell = new LinearLayout(context);
            shell.setOrientation(LinearLayout.VERTICAL);
            shell.setBackgroundColor(Color.WHITE);
            // setBackground replaces the white color set just above, so menu panels show only the
            // packaged background.
            if (menuStyle) {
                shell.setBackground(asset(context, "unified-floating/mch_menu_bg_"
                        + (portrait ? "portrait" : "land") + ".png"));
            }
            LinearLayout header = new LinearLayout(context);
            header.setTag("native-mature-header");
            header.setBaselineAligned(false);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(px(12), 0, 0, 0);
            header.setMinimumHeight(px(42));
            TextView heading = new TextView(context);
            heading.setTag("native-mature-title");
            heading.setText(title);
            heading.setTextSize(15);
            heading.setTextColor(Color.rgb(66, 66, 66));
            heading.setSingleLine(false);
            heading.setEllipsize(null);
            heading.setMinHeight(px(42));
            heading.setPadding(0, px(8), 0, px(8));
            if (menuStyle) {
                ImageView avatar = new ImageView(context);
                avatar.setTag("native-mature-avatar");
                avatar.setImageDrawable(asset(context, "unified-floating/mch_menu_avatar.png"));
                header.addView(avatar, new LinearLayout.LayoutParams(px(46), px(46)));
                heading.setTextColor(Color.WHITE);
                heading.setTextSize(13);
                // In a landscape menu the avatar sits above a centred, full-width title instead of
                // beside it.
                if (!portrait) {
                    header.setOrientation(LinearLayout.VERTICAL);
                    header.setPadding(0, px(23), 0, 0);
                    header.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
            // Outside the landscape menu the title gets zero width and weight 1, so it takes all
            // header space left of the close button and wraps instead of pushing the button out.
            header.addView(heading,
                    new LinearLayout.LayoutParams(menuStyle && !portrait
                            ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            menuStyle && !portrait ? 0 : 1));
            heading.setGravity(menuStyle && !portrait
                    ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                    : Gravity.CENTER_VERTICAL);
            Button closeButton = new Button(context);
            closeButton.setText("\u00d7");
            closeButton.setAllCaps(false);
            closeButton.setTextSize(22);
            closeButton.setContentDescription(close);
            closeButton.setTextColor(Color.rgb(80, 90, 105));
            closeButton.setTag("native-mature-close");
            closeButton.setMinWidth(px(42));
            closeButton.setMinimumWidth(px(42));
            closeButton.setMinHeight(px(42));
            closeButton.setMinimumHeight(px(42));
            // A menu has no close button. It is closed by back, by a touch outside the window
            // (enabled below), or by the host dismissing it.
            if (menuStyle) closeButton.setVisibility(View.GONE);
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(view -> dismiss());
            LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(
                    px(42), ViewGroup.LayoutParams.WRAP_CONTENT);
            closeLayout.gravity = Gravity.TOP;
            header.addView(closeButton, closeLayout);
            shell.addView(header);
            View rule = new View(context);
            rule.setBackgroundColor(Color.rgb(232, 232, 232));
            shell.addView(rule, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(1)));
            body = new LinearLayout(context);
            // Menus and portrait panels stack the tabs above the content; only a landscape
            // non-menu panel places a 100dp tab column to the left of the content.
            body.setOrientation(menuStyle || portrait
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            tabs = new LinearLayout(context);
            tabs.setOrientation(menuStyle || portrait
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            tabs.setBackgroundColor(Color.rgb(249, 249, 249));
            // Portrait tabs are packed toward the end edge, otherwise toward the top.
            tabs.setGravity(portrait ? Gravity.END : Gravity.TOP);
            tabs.setTag("native-mature-tabs");
            body.addView(tabs, new LinearLayout.LayoutParams(
                    menuStyle || portrait ? ViewGroup.LayoutParams.MATCH_PARENT : px(100),
                    menuStyle || portrait ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : ViewGroup.LayoutParams.MATCH_PARENT));
            content = new FrameLayout(context);
            content.setTag("native-mature-content");
            // The content frame takes all space the tabs leave, along whichever axis the body
            // runs.
            body.addView(content, new LinearLayout.LayoutParams(
                    menuStyle || portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    menuStyle || portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Weight 1 with zero height gives the body the rest of the shell below the header and
            // its one-pixel rule.
            shell.addView(body, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(shell);
            setCanceledOnTouchOutside(true);
        }

        /**
         * Converts density-independent pixels with rounding; for example 42dp at density 2.75 is
         * 115.5, which rounds to 116 pixels.
         */
        private int px(int dp) {
            return Math.round(dp * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Looks the title up by its tag. An open window is resized because a longer title can wrap
         * and make the header taller.
         */
        public void heading(String title) {
            ((TextView) shell.findViewWithTag("native-mature-title")).setText(title);
            if (isShowing()) sizeWindow();
        }

        /**
         * Creates a fresh grid for one tab. A portrait menu uses four columns and everything else
         * two; a menu grid has a transparent background and no side padding, so its background
         * image shows through.
         */
        private GridView actionGrid() {
            GridView grid = new GridView(activity);
            grid.setTag("native-mature-grid");
            grid.setNumColumns(menuStyle && portrait ? 4 : 2);
            grid.setBackgroundColor(menuStyle ? Color.TRANSPARENT : Color.rgb(254, 254, 254));
            grid.setPadding(px(menuStyle ? 0 : 10), px(menuStyle ? 10 : 20),
                    px(menuStyle ? 0 : 10), px(16));
            grid.setVerticalSpacing(px(menuStyle ? 0 : 24));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            return grid;
        }

        /**
         * Uses the caller's adapter as given; unlike the Actions overload, it attaches no tap
         * handling and no refresher.
         */
        public void grid(String title, BaseAdapter adapter) {
            GridView grid = actionGrid();
            grid.setAdapter(adapter);
            page(title, grid);
        }

        /**
         * Snapshots the list so later edits by the caller have no effect; refreshActions re-reads
         * this same snapshot.
         */
        public void grid(String title, List<Action> actions) {
            List<Action> copy = Collections.unmodifiableList(new ArrayList<>(actions));
            grid(title, () -> copy);
        }

        // Rows are re-read from the supplier whenever refreshActions runs.
        public void grid(String title, Actions actions) {
            // rows is the adapter's live list. The refresher refills it in place, so the adapter
            // and click handler keep working on one list.
            ArrayList<Action> rows = new ArrayList<>(actions.current());
            GridView grid = actionGrid();
            // Nine menu actions are shown as a three-by-three block instead of the usual four or
            // two columns.
            if (menuStyle && rows.size() == 9) grid.setNumColumns(3);
            BaseAdapter adapter = new BaseAdapter() {
                // Cache for uniformLabelHeight. A measuredWidth of -1 forces a new measurement,
                // and the cached height is valid only for the same column width and font scale.
                private int measuredWidth = -1;
                private int labelHeight;
                private float measuredScale = -1f;

                // Resetting the cached width makes the next getView remeasure the labels after the
                // rows change.
                @Override public void notifyDataSetChanged() {
                    measuredWidth = -1;
                    super.notifyDataSetChanged();
                }

                // Finds one label height for every cell. Each label is measured at the column
                // width with unlimited height and the tallest wins, never less than 24dp, so one
                // label that wraps to two lines makes every cell equally tall and rows stay
                // aligned.
                private int uniformLabelHeight(ViewGroup parent) {
                    int width = ((GridView) parent).getColumnWidth();
                    // Before the grid has laid out its columns, the width is estimated from the
                    // parent's measured width minus padding; for example 1080 pixels with no
                    // padding over four columns gives 270. Math.max keeps it at least 1 when
                    // nothing has been measured yet.
                    if (width <= 0) {
                        int usable = parent.getMeasuredWidth() - parent.getPaddingLeft()
                                - parent.getPaddingRight();
                        width = Math.max(1, usable / grid.getNumColumns());
                    }
                    // scaledDensity follows the user's font scale, so a change there also forces
                    // remeasurement.
                    float scale = activity.getResources().getDisplayMetrics().scaledDensity;
                    if (width != measuredWidth || scale != measuredScale) {
                        measuredWidth = width;
                        measuredScale = scale;
                        labelHeight = px(24);
                        // The measuring label comes from gridLabel(), the same factory as the real
                        // labels, so measured and drawn heights agree.
                        TextView measure = gridLabel();
                        measure.setLayoutParams(new ViewGroup.LayoutParams(
                                width, ViewGroup.LayoutParams.WRAP_CONTENT));
                        for (int index = 0; index < rows.size(); index++) {
                            measure.setText(getItem(index));
                            measure.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                            width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(
                                            0, View.MeasureSpec.UNSPECIFIED));
                            labelHeight = Math.max(labelHeight, measure.getMeasuredHeight());
                        }
                    }
                    return labelHeight;
                }

                @Override public int getCount() { return rows.size(); }
                // Label plus " •" for a red dot. This exact string is used for measurement,
                // accessibility and the colored span, so all three agree.
                @Override public String getItem(int position) {
                    Action action = rows.get(position);
                    return action.label + (action.redDot ? " •" : "");
                }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View cell, ViewGroup parent) {
                    Action action = rows.get(position);
                    // Reuses a recycled cell only as an empty container. Its children are rebuilt
                    // every time, because a recycled cell may have shown another action.
                    LinearLayout wrapper = cell instanceof LinearLayout
                            ? (LinearLayout) cell : new LinearLayout(activity);
                    wrapper.removeAllViews();
                    wrapper.setOrientation(LinearLayout.VERTICAL);
                    wrapper.setGravity(Gravity.CENTER);
                    wrapper.setPadding(0, 0, 0, 0);
                    wrapper.setMinimumHeight(px(77));
                    wrapper.setContentDescription(getItem(position));
                    // Cell height is the icon area (38dp in a menu, 53dp otherwise) plus the
                    // shared label height, which is why the label height is computed before the
                    // layout params.
                    int labelSpace = uniformLabelHeight(parent);
                    ViewGroup.LayoutParams wrapperLayout = wrapper.getLayoutParams();
                    if (wrapperLayout == null) {
                        wrapperLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                px(menuStyle ? 38 : 53) + labelSpace);
                    } else {
                        wrapperLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        wrapperLayout.height = px(menuStyle ? 38 : 53) + labelSpace;
                    }
                    wrapper.setLayoutParams(wrapperLayout);
                    // The wrapper is the accessible element, with the full label as its
                    // description; its icon and label are excluded so screen readers announce each
                    // action once.
                    wrapper.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    ImageView icon = new ImageView(activity);
                    icon.setTag("native-mature-action-icon");
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // A resource id from the host table overrides the packaged drawable. If that
                    // id cannot be loaded, the cell shows no icon rather than failing the whole
                    // grid.
                    Drawable drawable = action.drawable;
                    if (action.icon != null) {
                        try {
                            drawable = activity.getDrawable(action.icon).mutate();
                        } catch (RuntimeException ignored) {
                            drawable = null;
                        }
                    }
                    icon.setImageDrawable(drawable);
                    icon.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    wrapper.addView(icon, new LinearLayout.LayoutParams(
                            px(menuStyle ? 30 : 45), px(menuStyle ? 30 : 45)));
                    TextView label = gridLabel();
                    label.setTag("native-mature-action-label");
                    SpannableString text = new SpannableString(getItem(position));
                    // Only the final character, the dot appended by getItem, is colored red.
                    if (action.redDot) {
                        text.setSpan(new ForegroundColorSpan(Color.rgb(255, 69, 79)),
                                text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    label.setText(text);
                    // A fixed height keeps one-line and two-line labels the same size across
                    // cells.
                    label.setHeight(labelSpace);
                    label.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelLayout.topMargin = px(8);
                    wrapper.addView(label, labelLayout);
                    return wrapper;
                }
            };
            grid.setAdapter(adapter);
            // Runs on refreshActions: refills rows from the supplier, recomputes menu columns with
            // the same rule as above, and notifies the adapter, whose override also discards the
            // cached label height.
            actionRefreshers.add(() -> {
                rows.clear();
                rows.addAll(actions.current());
                if (menuStyle) grid.setNumColumns(rows.size() == 9 ? 3
                        : portrait ? 4 : 2);
                adapter.notifyDataSetChanged();
            });
            grid.setOnItemClickListener((parent, view, position, id) -> {
                // Ignores taps that arrive after the panel closed or after a refresh shortened the
                // rows.
                if (isShowing() && position >= 0 && position < rows.size()) {
                    rows.get(position).run.run();
                }
            });
            page(title, grid);
        }

        /**
         * Shared label setup for drawing and measuring; simple line breaking without hyphenation
         * keeps the wrap points the same in both.
         */
        private TextView gridLabel() {
            TextView label = new TextView(activity);
            label.setTextColor(menuStyle ? Color.WHITE : Color.rgb(99, 99, 99));
            label.setTextSize(12);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setMinHeight(px(24));
            label.setEllipsize(null);
            label.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            return label;
        }

        /**
         * Adds a page and its tab at the next index. A view that already has a parent is refused,
         * since a view can belong to only one parent.
         */
        public void page(String title, View view) {
            if (view.getParent() != null) {
                throw new IllegalArgumentException("panel_page_already_owned");
            }
            int index = pages.size();
            pages.add(view);
            content.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            TextView button = new TextView(activity);
            button.setTag("native-mature-tab-" + index);
            button.setText(title);
            button.setTextSize(14);
            button.setGravity(Gravity.CENTER);
            button.setMinWidth(px(84));
            button.setMinHeight(px(58));
            button.setPadding(0, px(8), 0, px(8));
            button.setEllipsize(null);
            button.setContentDescription(title);
            // Menu tabs share the strip width equally through weight 1; portrait panel tabs size
            // to their text, and landscape tabs fill the column width.
            tabs.addView(button, new LinearLayout.LayoutParams(
                    menuStyle ? 0
                            : portrait ? ViewGroup.LayoutParams.WRAP_CONTENT
                                    : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, menuStyle ? 1 : 0));
            buttons.add(button);
            // Menu tabs are shorter, and the strip stays hidden until there is a second page.
            if (menuStyle) {
                button.setMinWidth(0);
                button.setMinHeight(px(32));
                tabs.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
            }
            // index is captured per tab, so each tab selects its own page regardless of later
            // additions.
            button.setOnClickListener(tap -> select(index));
            // Every addition reselects the first page, so after building, the first tab is shown
            // until select() is called.
            select(0);
        }

        /**
         * Renames a tab and its accessibility description; an index without a tab is ignored.
         */
        public void tabLabel(int index, String title) {
            if (index >= 0 && index < buttons.size()) {
                buttons.get(index).setText(title);
                buttons.get(index).setContentDescription(title);
            }
        }

        /**
         * Builds a message tab from notices: a scrolling list of titles, or the empty text when
         * there are none. Tapping a title swaps the list for a back button and a scrollable,
         * selectable detail; back puts the same list view back. The source is copied, so later
         * changes to it are not shown.
         */
        public void documents(String title, List<Notice> source, String empty, String back) {
            List<Notice> notices = Collections.unmodifiableList(new ArrayList<>(source));
            LinearLayout documents = new LinearLayout(activity);
            documents.setOrientation(LinearLayout.VERTICAL);
            documents.setTag("native-mature-documents");
            ScrollView list = new ScrollView(activity);
            LinearLayout rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            rows.setPadding(px(12), px(12), px(12), px(12));
            list.addView(rows);
            documents.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (notices.isEmpty()) {
                TextView none = new TextView(activity);
                none.setText(empty);
                none.setTextSize(14);
                rows.addView(none);
            }
            for (Notice notice : notices) {
                Button row = new Button(activity);
                row.setText(notice.title);
                row.setAllCaps(false);
                row.setMinHeight(px(56));
                rows.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setOnClickListener(tap -> {
                    // Taps delivered after the panel stopped showing are ignored.
                    if (!isShowing()) return;
                    // The list has to leave documents before the detail is added, and back removes
                    // the detail first, because the same list view is re-added and can have only
                    // one parent.
                    documents.removeAllViews();
                    Button backButton = new Button(activity);
                    backButton.setText(back);
                    backButton.setAllCaps(false);
                    documents.addView(backButton, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, px(48)));
                    ScrollView detailScroll = new ScrollView(activity);
                    TextView detail = new TextView(activity);
                    detail.setPadding(px(16), px(12), px(16), px(16));
                    detail.setTextSize(15);
                    // The detail repeats the title above the content, separated by a blank line.
                    detail.setText(notice.title + "\n\n" + notice.content);
                    detail.setTextIsSelectable(true);
                    detailScroll.addView(detail);
                    documents.addView(detailScroll, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    backButton.setOnClickListener(backTap -> {
                        documents.removeAllViews();
                        documents.addView(list, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    });
                });
            }
            // Registered last, after all rows exist, while documents still has no parent, as
            // page() requires.
            page(title, documents);
        }

        /**
         * Shows only the chosen page and marks its tab blue on white, with the others grey; an
         * index outside the pages, such as -1, changes nothing.
         */
        public void select(int index) {
            if (index < 0 || index >= pages.size()) return;
            for (int page = 0; page < pages.size(); page++) {
                pages.get(page).setVisibility(page == index ? View.VISIBLE : View.GONE);
                buttons.get(page).setTextColor(
                        page == index ? Color.rgb(32, 113, 219) : Color.rgb(117, 117, 117));
                buttons.get(page).setBackgroundColor(
                        page == index ? Color.WHITE : Color.rgb(249, 249, 249));
                buttons.get(page).setSelected(page == index);
            }
        }

        /**
         * Does nothing for a finishing or destroyed activity; otherwise the window is sized after
         * super.show(), once it exists.
         */
        @Override public void show() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            super.show();
            sizeWindow();
        }

        /**
         * Sizes the window from the activity's visible display frame, falling back to the display
         * metrics when the frame is empty. Portrait panels span the full width at the bottom.
         * Landscape panels sit at the left edge at full height, 140dp wide for a menu and 526dp
         * otherwise, never wider than the screen.
         */
        private void sizeWindow() {
            Window window = getWindow();
            if (window == null) return;
            Rect visible = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            int width = visible.width() > 0 ? visible.width()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            int height = visible.height() > 0 ? visible.height()
                    : activity.getResources().getDisplayMetrics().heightPixels;
            // A transparent window background lets the shell's own background show without the
            // dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(portrait ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Base heights: a menu is 225dp with a tab strip or 167dp with one page, and a panel
            // is 548dp.
            int desiredHeight = px(menuStyle ? (pages.size() > 1 ? 225 : 167) : 548);
            // A portrait menu grows to fit all grid rows: header height, the one-pixel rule, grid
            // padding, rows times the tallest cell, and 48dp for tabs when there is more than one
            // page. For example, at density 2 with a 120-pixel header, seven actions in four
            // columns and 190-pixel cells give 120 + 2 + 20 + 32 + 380 = 554, or 650 with tabs.
            if (menuStyle && portrait) {
                View measuredHeader = shell.findViewWithTag("native-mature-header");
                measuredHeader.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                for (View view : pages) {
                    if (!(view instanceof GridView)) continue;
                    GridView grid = (GridView) view;
                    android.widget.ListAdapter adapter = grid.getAdapter();
                    if (adapter == null) continue;
                    grid.measure(
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                    int columns = grid.getNumColumns();
                    // Cells are measured at the full width divided by columns, which fits a menu
                    // grid because it has no side padding.
                    int cellWidth = Math.max(1, width / columns);
                    int cellHeight = 0;
                    for (int index = 0; index < adapter.getCount(); index++) {
                        // getView with no recycled cell builds a throwaway cell just for
                        // measurement.
                        View cell = adapter.getView(index, null, grid);
                        cell.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                        cellWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(
                                        0, View.MeasureSpec.UNSPECIFIED));
                        cellHeight = Math.max(cellHeight, cell.getMeasuredHeight());
                    }
                    // Rounds up: seven items in four columns need (7 + 3) / 4 = 2 rows.
                    int rows = (adapter.getCount() + columns - 1) / columns;
                    desiredHeight = Math.max(desiredHeight,
                            measuredHeader.getMeasuredHeight() + px(1)
                                    + grid.getPaddingTop() + grid.getPaddingBottom()
                                    + rows * cellHeight
                                    + (pages.size() > 1 ? px(48) : 0));
                }
            }
            // In portrait the height is the desired height capped at the visible height; landscape
            // always uses the full visible height.
            window.setLayout(portrait ? width
                    : Math.min(width, px(menuStyle ? 140 : 526)),
                    portrait ? Math.min(height, desiredHeight) : height);
            // Lets the window shrink when the keyboard is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // A small native form. The caller owns request semantics; this dialog owns
    // field geometry and wipes the fields on dismiss.
    public static final class AccountForm extends Dialog {
        /**
         * Exposed so callers can add their own views and click handling; the dialog only lays them
         * out and clears text fields on dismiss.
         */
        public final LinearLayout fields;
        public final Button submit;
        private final Activity activity;
        public AccountForm(Activity context, String title, String close, String submitLabel) {
            super(context);
            activity = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // FLAG_SECURE keeps the form's contents out of screenshots and off non-secure
            // displays.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            LinearLayout shell = new LinearLayout(context);
            shell.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable shellBackground = new GradientDrawable();
            shellBackground.setColor(Color.WHITE);
            shellBackground.setCornerRadius(px(5));
            shell.setBackground(shellBackground);
            shell.setPadding(0, px(10), 0, px(20));
            shell.setMinimumHeight(px(270));
            shell.setTag("native-account-form");
            FrameLayout header = new FrameLayout(context);
            TextView heading = new TextView(context);
            heading.setText(title);
            heading.setTextSize(20);
            heading.setTextColor(Color.BLACK);
            heading.setGravity(Gravity.CENTER);
            heading.setTypeface(null, Typeface.BOLD);
            header.addView(heading, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Button closeButton = new Button(context);
            closeButton.setText("\u00d7");
            closeButton.setTextSize(22);
            closeButton.setContentDescription(close);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setPadding(0, 0, 0, 0);
            header.addView(closeButton, new FrameLayout.LayoutParams(
                    px(42), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            closeButton.setOnClickListener(view -> dismiss());
            shell.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(48)));
            ScrollView scroll = new ScrollView(context);
            fields = new LinearLayout(context);
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.setPadding(px(20), 0, px(20), 0);
            scroll.addView(fields);
            shell.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            submit = new Button(context);
            submit.setAllCaps(false);
            submit.setText(submitLabel);
            submit.setTextSize(15);
            submit.setTextColor(Color.WHITE);
            submit.setSingleLine(false);
            submit.setEllipsize(null);
            submit.setPadding(px(8), px(4), px(8), px(4));
            submit.setMinHeight(px(42));
            submit.setMinimumHeight(px(42));
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.rgb(32, 113, 219));
            drawable.setCornerRadius(px(3));
            submit.setBackground(drawable);
            LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(
                    px(162), ViewGroup.LayoutParams.WRAP_CONTENT);
            button.gravity = Gravity.CENTER_HORIZONTAL;
            button.topMargin = px(18);
            shell.addView(submit, button);
            setContentView(shell);
            // Clears every EditText under fields whenever the dialog is dismissed, whether by
            // back, an outside touch, the close button or code.
            setOnDismissListener(dialog -> wipe(fields));
        }

        private int px(int dp) {
            return Math.round(dp * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Styles one input as a 40dp bordered row with an optional 18dp leading icon, and appends
         * it below the earlier fields.
         */
        public void field(EditText input, String icon) {
            GradientDrawable rounded = new GradientDrawable();
            rounded.setColor(Color.WHITE);
            rounded.setStroke(px(1), Color.rgb(221, 221, 221));
            rounded.setCornerRadius(px(2));
            input.setBackground(rounded);
            // setSingleLine below replaces the transformation method, so a password transformation
            // read beforehand is put back to keep the text masked.
            android.text.method.TransformationMethod method = input.getTransformationMethod();
            input.setTextSize(14);
            input.setTextColor(Color.rgb(120, 120, 120));
            input.setPadding(px(11), 0, px(8), 0);
            input.setSingleLine(true);
            if (method instanceof android.text.method.PasswordTransformationMethod) {
                input.setTransformationMethod(method);
            }
            // The icon path obeys MaturePanel.asset's rules and throws for a path it does not
            // allow. Explicit bounds are needed because compound drawables draw at their bounds.
            if (icon != null) {
                Drawable drawable = MaturePanel.asset(activity, icon);
                drawable.setBounds(0, 0, px(18), px(18));
                input.setCompoundDrawablesRelative(drawable, null, null, null);
                input.setCompoundDrawablePadding(px(11));
            }
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(40));
            layout.topMargin = px(8);
            fields.addView(input, layout);
        }

        /**
         * While busy, the submit button is disabled and back or an outside touch cannot cancel the
         * form; code can still dismiss it.
         */
        public void busy(boolean value) {
            submit.setEnabled(!value);
            setCancelable(!value);
            setCanceledOnTouchOutside(!value);
        }

        /**
         * Reuses field() for styling, then moves the input into a row where the button overlays
         * its end edge.
         */
        public void verification(EditText input, Button button) {
            field(input, null);
            fields.removeView(input);
            FrameLayout row = new FrameLayout(activity);
            // 112dp of end padding keeps typed text clear of the 104dp button and its 4dp margin.
            input.setPadding(px(11), 0, px(112), 0);
            row.addView(input, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setAllCaps(false);
            button.setTextSize(12);
            button.setPadding(px(4), 0, px(4), 0);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    px(104), px(32), Gravity.CENTER_VERTICAL | Gravity.END);
            layout.rightMargin = px(4);
            row.addView(button, layout);
            LinearLayout.LayoutParams wrapper = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(40));
            wrapper.topMargin = px(8);
            fields.addView(row, wrapper);
        }

        /**
         * Walks the whole subtree depth first, so inputs nested inside rows such as the
         * verification row are cleared too.
         */
        private void wipe(View view) {
            if (view instanceof EditText) ((EditText) view).setText("");
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    wipe(group.getChildAt(index));
                }
            }
        }

        /**
         * Centres the form at the visible width minus 24dp, kept between 240dp and 340dp, with the
         * height wrapping the content. For example, a 320dp-wide frame gives 296dp, a 200dp frame
         * 240dp, and a 400dp frame 340dp.
         */
        @Override public void show() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            super.show();
            Window window = getWindow();
            if (window == null) return;
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setLayout(
                    Math.min(px(340), Math.max(px(240), frame.width() - px(24))),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Ball diameter in dp; position() also uses it as the ball's extent when clamping to the
     * root's padded bounds.
     */
    private static final int BALL_SIZE = 52;
    /**
     * Milliseconds after the last interaction before the ball fades to half opacity.
     */
    private static final long IDLE_DELAY = 1500;

    /**
     * Main-thread handler used by run() and by the idle fade timer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weakly held so the host does not keep a destroyed activity alive; close() clears it, and
     * each use checks for null or goes through current().
     */
    private final WeakReference<Activity> owner;
    private final Application application;
    private final UnifiedSdkBridge.Provider delegate;
    private final String providerKey;
    private final String market;
    private final String applicationId;
    private final String distributionId;
    private final String environment;
    /**
     * Host-owned copies of the constructor tables; close() clears targets, iconResources and
     * packagedTargetIcons.
     */
    private final Map<String, Target> targets;
    /**
     * Immutable key set of the targets, fixed at construction; manifest selection and packaged
     * icons are limited to it.
     */
    private final Set<String> supportedTargets;
    private final Map<String, Integer> iconResources;
    private final Map<String, Drawable> packagedTargetIcons = new HashMap<>();
    private final String menuTitle;
    private final String openLabel;
    private final FloatingBallPresentation.Labels labels;
    /**
     * Kept per market, application, distribution and environment, so one scope's saved ball
     * position does not carry into another. For example, global, a1, d1 and sandbox give the file
     * unified-float-global-a1-d1-sandbox.
     */
    private final SharedPreferences positionPreferences;

    /**
     * generation counts manifests plus close, and displayedGeneration is the one whose result the
     * main thread has applied, -1 before any. current() requires both to equal the captured value,
     * so work captured under an older generation is refused.
     */
    private final AtomicLong generation = new AtomicLong();
    private long displayedGeneration = -1;
    /**
     * True between the owner's resume and pause; current() refuses everything while it is false.
     */
    private boolean resumed;
    /**
     * Volatile because applyRuntimeManifest and close read or set it on the calling thread.
     */
    private volatile boolean closed;

    /**
     * entries and notices are replaced only on the main thread, as whole lists, when a manifest is
     * applied or cleared.
     */
    private List<FloatingBallPresentation.Entry> entries = Collections.emptyList();
    private List<MaturePanel.Notice> notices = Collections.emptyList();
    /**
     * Index of the message tab in the open panel, or -1 when no panel has one.
     */
    private int messageTab = -1;
    /**
     * Whether a notice entry carried a red dot when the menu was built; kept so the tab label can
     * be rebuilt when the unread count changes.
     */
    private boolean messagePromotion;
    private Dialog menu;
    /**
     * Incremented whenever a menu is shown or dismissed, so a dismiss listener from an older panel
     * can tell it is stale.
     */
    private long menuVersion;
    private boolean unread;
    private IconLoader iconLoader;
    private Button ball;
    private FrameLayout root;
    /**
     * The observer the layer guard was added to, kept so close() can remove the same listener.
     */
    private ViewTreeObserver layerObserver;
    private final ViewTreeObserver.OnGlobalLayoutListener layerGuard =
            this::keepAboveEngine;

    /**
     * across is the ball's x during a drag and top its y in pixels. fractionY is top as a share of
     * the free vertical range; it survives size changes and is what gets saved.
     */
    private float across;
    private float top = 120;
    private float fractionY = .25f;
    /**
     * Root size that top was last derived for; a different size makes position() recompute top
     * from fractionY.
     */
    private int positionWidth;
    private int positionHeight;
    private boolean left;
    /**
     * Set once the user has dragged the ball, here or in an earlier run; after that the manifest's
     * left or right side is ignored.
     */
    private boolean userPosition;
    private boolean dragging;
    /**
     * The empty string means no remote icon. loadedIcon starts null, so the first render always
     * applies an icon.
     */
    private String configuredIcon = "";
    private String loadedIcon;
    /**
     * True when the ball shows an image rather than the plain circle, which moves the dot to a
     * corner.
     */
    private boolean hasBallIcon;

    /**
     * Host feedback action injected into the menu grid; feedbackUnread is only kept while an
     * action exists.
     */
    private String feedbackLabel;
    private Runnable feedbackAction;
    private boolean feedbackUnread;

    private MessagePage messagePage;
    private MessagePage shownMessagePage;
    /**
     * documentPage is the fallback message tab, used when messagePage is unset or unavailable.
     * shownMessagePage is whichever one the open menu holds and must be told closed().
     */
    private MessagePage documentPage;
    private String presentationTitle;
    private String actionsTitle;
    private String messagesTitle;
    private String emptyTitle;
    private String backTitle;
    private String closeTitle;
    private String hideLabel;
    /**
     * When set, replaces the built-in panel entirely: tapping the ball runs this instead of
     * building a menu.
     */
    private Runnable menuPresenter;
    private Runnable menuOpenedListener;
    /**
     * Stays true after the listener is installed, even if it is dropped after a failure, so a
     * listener can be installed only once.
     */
    private boolean menuListenerInstalled;
    /**
     * Bottom band that appears during a drag; dropping the ball on it hides the overlay.
     */
    private TextView hideZone;
    /**
     * Unread inbox count, or null when unknown; any count above zero adds the dot to the message
     * tab.
     */
    private Integer inboxUnread;
    /**
     * Set when the ball is dropped on the hide zone. Nothing in this class sets it back, so from
     * then on render keeps the overlay gone and touches are ignored.
     */
    private boolean userHidden;

    /**
     * Fades the ball only while nothing is being dragged and no menu is open; interacting()
     * cancels it and idle() reschedules it.
     */
    private final Runnable idleFade = () -> {
        if (ball != null && !dragging && !hasOpenMenu()) ball.setAlpha(.5f);
    };

    /**
     * Throws unless called on the main thread; guards the methods that touch view state directly.
     */
    private static void presentationThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("floating_presentation_thread_required");
        }
    }

    /**
     * Main-thread only; false once closed, even if a dialog object is still referenced.
     */
    public boolean hasOpenMenu() {
        presentationThread();
        return !closed && menu != null && menu.isShowing();
    }

    /**
     * Can be set only once, on the main thread, before the first manifest and while the host is
     * open.
     */
    public void setMenuPresenter(Runnable presenter) {
        presentationThread();
        if (generation.get() != 0 || closed || presenter == null || menuPresenter != null) {
            throw new IllegalStateException("floating_presenter_busy");
        }
        menuPresenter = presenter;
    }

    /**
     * Must be set before the first render, which builds the hide zone only if a label exists at
     * that time; blank labels or labels over 200 characters are refused.
     */
    public void setDragHideLabel(String label) {
        presentationThread();
        if (generation.get() != 0 || closed || label == null || label.trim().isEmpty()
                || label.length() > 200) {
            throw new IllegalArgumentException("floating_hide_label_invalid");
        }
        hideLabel = label;
    }

    /**
     * Runs after each built-in panel is shown and is still current. It must be installed once,
     * before any menu exists; a listener that throws is removed and the custom title dropped.
     */
    public void setMenuOpenedListener(Runnable listener) {
        presentationThread();
        if (closed || menu != null || menuListenerInstalled) {
            throw new IllegalStateException("floating_menu_listener_busy");
        }
        if (listener == null) throw new IllegalArgumentException("floating_menu_listener_invalid");
        menuOpenedListener = listener;
        menuListenerInstalled = true;
    }

    /**
     * null restores the constructor's menu title; an open menu updates at once.
     */
    public void setPresentationTitle(String title) {
        presentationThread();
        if (closed) throw new IllegalStateException("floating_ball_host_closed");
        presentationTitle = checkedPresentationTitle(title);
        updatePresentationTitle();
    }

    /**
     * Accepts null, or a title of 1 to 2048 UTF-16 units with no control characters (0x00 to 0x1f
     * and 0x7f) and no unpaired surrogates. A high surrogate must be followed by a low one, which
     * the loop then skips. So "News\n" fails on the newline, and a title ending in a lone high
     * surrogate fails the length check.
     */
    static String checkedPresentationTitle(String title) {
        if (title == null) return null;
        if (title.isEmpty() || title.length() > 2048) {
            throw new IllegalArgumentException("floating_presentation_title_invalid");
        }
        for (int offset = 0; offset < title.length(); offset++) {
            char unit = title.charAt(offset);
            if (unit <= 0x1f || unit == 0x7f) {
                throw new IllegalArgumentException("floating_presentation_title_invalid");
            }
            if (Character.isHighSurrogate(unit)) {
                if (++offset >= title.length()
                        || !Character.isLowSurrogate(title.charAt(offset))) {
                    throw new IllegalArgumentException("floating_presentation_title_invalid");
                }
            } else if (Character.isLowSurrogate(unit)) {
                throw new IllegalArgumentException("floating_presentation_title_invalid");
            }
        }
        return title;
    }

    /**
     * Only touches an open menu, and finds the title through its tag; a menu without that tag is
     * left unchanged.
     */
    private void updatePresentationTitle() {
        if (menu == null || !menu.isShowing()) return;
        View heading = menu.getWindow() == null ? null
                : menu.getWindow().getDecorView().findViewWithTag("native-mature-title");
        if (heading instanceof TextView) {
            ((TextView) heading).setText(
                    presentationTitle == null ? menuTitle : presentationTitle);
        }
    }

    /**
     * Prefers the message page, then the document page, each only when it reports itself
     * available; null makes showMenu fall back to the built-in documents tab.
     */
    private MessagePage availableMessagePage() {
        return messagePage != null && messagePage.available() ? messagePage
                : documentPage != null && documentPage.available() ? documentPage : null;
    }

    /**
     * Same as the full constructor, with no host icon table and no localized labels.
     */
    public NativeFloatingBallHost(Activity activity, UnifiedSdkBridge.Provider delegate,
            String providerKey, String market, String applicationId, String distributionId,
            String environment, Map<String, Target> trustedTargets, String menuTitle,
            String openLabel) {
        this(activity, delegate, providerKey, market, applicationId, distributionId, environment,
                trustedTargets, menuTitle, openLabel, Collections.emptyMap());
    }

    /**
     * Same as the full constructor, with no localized labels.
     */
    public NativeFloatingBallHost(Activity activity, UnifiedSdkBridge.Provider delegate,
            String providerKey, String market, String applicationId, String distributionId,
            String environment, Map<String, Target> trustedTargets, String menuTitle,
            String openLabel, Map<String, Integer> trustedIcons) {
        this(activity, delegate, providerKey, market, applicationId, distributionId, environment,
                trustedTargets, menuTitle, openLabel, trustedIcons, null);
    }

    // Validates and copies the target and icon tables before the first manifest is applied.
    public NativeFloatingBallHost(Activity activity, UnifiedSdkBridge.Provider delegate,
            String providerKey, String market, String applicationId, String distributionId,
            String environment, Map<String, Target> trustedTargets, String menuTitle,
            String openLabel, Map<String, Integer> trustedIcons,
            FloatingBallPresentation.Labels localizations) {
        // Rejects the whole scope at once unless all of these hold: the provider key is 1 to 80 of
        // the listed characters, market is cn or global, environment is sandbox or production,
        // identifiers and labels are non-empty, and there are at most 32 targets.
        if (activity == null || delegate == null
                || providerKey == null || !providerKey.matches("[A-Za-z0-9_.:-]{1,80}")
                || (!"cn".equals(market) && !"global".equals(market))
                || applicationId == null || applicationId.isEmpty()
                || distributionId == null || distributionId.isEmpty()
                || (!"sandbox".equals(environment) && !"production".equals(environment))
                || trustedTargets == null || trustedTargets.size() > 32
                || menuTitle == null || menuTitle.isEmpty()
                || openLabel == null || openLabel.isEmpty()) {
            throw new IllegalArgumentException("floating_ball_host_scope_invalid");
        }
        HashMap<String, Target> copy = new HashMap<>();
        for (Map.Entry<String, Target> entry : trustedTargets.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().matches("sdk://[a-z][a-z0-9_.-]{0,63}")
                    || entry.getValue() == null) {
                throw new IllegalArgumentException("floating_ball_target_invalid");
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        if (trustedIcons == null || trustedIcons.size() > 128) {
            throw new IllegalArgumentException("floating_ball_icons_invalid");
        }
        HashMap<String, Integer> iconCopy = new HashMap<>();
        for (Map.Entry<String, Integer> entry : trustedIcons.entrySet()) {
            // Icon keys start with a letter and run to at most 120 characters; resource ids must
            // be positive.
            if (entry.getKey() == null
                    || !entry.getKey().matches("[A-Za-z][A-Za-z0-9_.:-]{0,119}")
                    || entry.getValue() == null || entry.getValue() <= 0) {
                throw new IllegalArgumentException("floating_ball_icons_invalid");
            }
            iconCopy.put(entry.getKey(), entry.getValue());
        }
        // Copies are stored, so later changes to the caller's maps do not reach the host.
        targets = copy;
        iconResources = iconCopy;
        supportedTargets = Collections.unmodifiableSet(new HashSet<>(copy.keySet()));
        owner = new WeakReference<>(activity);
        application = activity.getApplication();
        this.delegate = delegate;
        this.providerKey = providerKey;
        this.market = market;
        this.applicationId = applicationId;
        this.distributionId = distributionId;
        this.environment = environment;
        this.menuTitle = menuTitle;
        this.openLabel = openLabel;
        this.labels = localizations;
        positionPreferences = activity.getApplicationContext().getSharedPreferences(
                "unified-float-" + market + "-" + applicationId + "-"
                        + distributionId + "-" + environment, Context.MODE_PRIVATE);
        // A saved position is restored only if the user dragged the ball before. A stored fraction
        // outside 0 to 1 is clamped, and NaN becomes 0.
        userPosition = positionPreferences.getBoolean("positioned", false);
        if (userPosition) {
            left = positionPreferences.getBoolean("left", false);
            fractionY = clamp(positionPreferences.getFloat("y", .25f), 0, 1);
        }
        // Registered for the host's whole life; close() unregisters it.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Adds, replaces or, with a null action, removes the feedback entry in the menu grid, from any
     * thread. An open panel re-reads its actions so the change shows at once, and the ball dot is
     * recomputed.
     */
    public void setFeedbackEntry(String label, Runnable action, boolean unreadDot) {
        run(() -> {
            if (closed) return;
            feedbackLabel = label;
            feedbackAction = action;
            feedbackUnread = action != null && unreadDot;
            render();
            if (menu instanceof MaturePanel) {
                ((MaturePanel) menu).refreshActions();
            }
        });
    }

    /**
     * Accepted only once, and only before the first manifest while the host is open.
     */
    public void setIconLoader(IconLoader loader) {
        if (generation.get() != 0 || closed || loader == null || iconLoader != null) {
            throw new IllegalStateException("floating_icon_loader_busy");
        }
        iconLoader = loader;
    }

    // Cannot be replaced while a menu may already contain the previous view.
    public void setMessagePage(MessagePage page) {
        // A menu holds the page's view and will call closed() on it, so the page cannot change
        // while any menu exists.
        if (Looper.myLooper() != Looper.getMainLooper() || closed || menu != null) {
            throw new IllegalStateException("floating_message_page_busy");
        }
        messagePage = page;
    }

    /**
     * Same rules as setMessagePage; this page is used only when the message page is unset or
     * unavailable.
     */
    public void setDocumentPage(MessagePage page) {
        if (Looper.myLooper() != Looper.getMainLooper() || closed || menu != null) {
            throw new IllegalStateException("floating_document_page_busy");
        }
        documentPage = page;
    }

    /**
     * Negative counts are refused on the calling thread. The update itself runs on the main
     * thread, recomputing the ball dot and renaming the message tab of an open panel.
     */
    public void setInboxUnreadCount(Integer unread) {
        if (unread != null && unread < 0) {
            throw new IllegalArgumentException("floating_message_count_invalid");
        }
        run(() -> {
            if (closed) return;
            inboxUnread = unread;
            render();
            if (menu instanceof MaturePanel && messageTab >= 0) {
                ((MaturePanel) menu).tabLabel(messageTab, messageLabel(messagePromotion));
            }
        });
    }

    /**
     * Builds the message tab title, with a market default, adding " •" when a notice entry has a
     * red dot or the inbox count is above zero.
     */
    private String messageLabel(boolean promotion) {
        return (messagesTitle == null ? ("cn".equals(market) ? "消息" : "News") : messagesTitle)
                + ((promotion || (inboxUnread != null && inboxUnread > 0))
                    ? " •" : "");
    }

    /**
     * Must be called before the first manifest. All three strings must be non-blank and at most
     * 200 characters; without this call, market defaults are used.
     */
    public void setPanelStrings(String actions, String messages, String close) {
        if (generation.get() != 0 || closed) {
            throw new IllegalStateException("floating_ball_chrome_already_started");
        }
        String[] provided = {actions, messages, close};
        for (String value : provided) {
            if (value == null || value.trim().isEmpty() || value.length() > 200) {
                throw new IllegalArgumentException("floating_ball_chrome_invalid");
            }
        }
        actionsTitle = actions;
        messagesTitle = messages;
        closeTitle = close;
    }

    /**
     * Allowed before the first manifest only. The empty-list text may be empty but not null and is
     * limited to 500 characters; the back label is limited to 200.
     */
    public void setDocumentStrings(String empty, String back) {
        if (generation.get() != 0 || closed || empty == null || back == null
                || empty.length() > 500 || back.length() > 200) {
            throw new IllegalArgumentException("floating_ball_document_chrome_invalid");
        }
        emptyTitle = empty;
        backTitle = back;
    }

    /**
     * True only while the latest manifest is displayed, the activity is resumed, and some entry
     * routes to target. Reads entries without switching threads.
     */
    public boolean hasVisibleTarget(String target) {
        if (!current(generation.get())) return false;
        for (FloatingBallPresentation.Entry entry : entries) {
            if (entry.target.equals(target)) return true;
        }
        return false;
    }

    // Replays are fully staged so an invalid entry cannot leave a partial map.
    public void setPackagedIcons(Map<String, String> assetsByTarget) {
        // Allowed only before the first manifest, with at most 32 entries.
        if (generation.get() != 0 || closed || assetsByTarget == null
                || assetsByTarget.size() > 32) {
            throw new IllegalArgumentException("floating_ball_assets_invalid");
        }
        HashMap<String, Drawable> next = new HashMap<>();
        for (Map.Entry<String, String> entry : assetsByTarget.entrySet()) {
            // Entries for targets the host does not support are skipped. An asset that fails
            // throws before the old map is touched.
            if (!supportedTargets.contains(entry.getKey())) continue;
            next.put(entry.getKey(), MaturePanel.asset(owner.get(), entry.getValue()));
        }
        packagedTargetIcons.clear();
        packagedTargetIcons.putAll(next);
    }

    /**
     * Validates on the calling thread and applies the result on the main thread. The generation
     * moves first, so even a rejected manifest supersedes earlier ones and any bridge request made
     * under them.
     */
    public void applyRuntimeManifest(JSONObject manifest) {
        if (closed) throw new IllegalStateException("floating_ball_host_closed");
        long next = generation.incrementAndGet();
        List<FloatingBallPresentation.Entry> selected;
        boolean leftPosition;
        String iconUrl;
        List<MaturePanel.Notice> selectedNotices;
        try {
            // Re-parses a serialized copy, so later changes to the caller's object cannot reach
            // the checks. Inputs over 1048576 characters are rejected, and so is a null manifest,
            // whose empty text does not parse.
            String raw = manifest == null ? "" : manifest.toString();
            if (raw.length() > 1048576) throw new IllegalArgumentException();
            JSONObject decoded = new JSONObject(raw);
            // Treat this as untrusted provider output. Must be an exact 1,
            // not JSON's numerically-equal floating-point spellings.
            if (!Integer.valueOf(1).equals(decoded.opt("schema_version"))
                    || !market.equals(decoded.opt("market"))
                    || !applicationId.equals(decoded.opt("application_id"))
                    || !distributionId.equals(decoded.opt("distribution_id"))
                    || !environment.equals(decoded.opt("environment"))) {
                throw new IllegalArgumentException();
            }
            JSONArray providers = decoded.optJSONArray("providers");
            if (providers == null || providers.length() > 128) {
                throw new IllegalArgumentException();
            }
            // A provider key must be unique before it can authorize
            // floating-ball.open. Duplicate metadata cannot select routes.
            HashSet<String> capabilities = new HashSet<>();
            // providerKeys catches duplicate keys across all descriptors, enabled or not;
            // capabilities gathers those of enabled providers only.
            HashSet<String> providerKeys = new HashSet<>();
            // Becomes true only when this host's own provider key is enabled and lists
            // floating_ball; without it, no entry is shown.
            boolean localProvider = false;
            for (int providerIndex = 0; providerIndex < providers.length(); providerIndex++) {
                JSONObject providerDescriptor = providers.optJSONObject(providerIndex);
                if (providerDescriptor == null) throw new IllegalArgumentException();
                if (!(providerDescriptor.opt("key") instanceof String)
                        || !providerKeys.add((String) providerDescriptor.opt("key"))) {
                    throw new IllegalArgumentException();
                }
                if (Boolean.TRUE.equals(providerDescriptor.opt("enabled"))) {
                    JSONArray values = providerDescriptor.optJSONArray("capabilities");
                    // An enabled provider must list its capabilities as an array of at most 128
                    // strings.
                    if (values == null || values.length() > 128) throw new IllegalArgumentException();
                    for (int position = 0; position < values.length(); position++) {
                        Object capability = values.opt(position);
                        if (!(capability instanceof String)) {
                            throw new IllegalArgumentException();
                        }
                        capabilities.add((String) capability);
                    }
                    if (providerKey.equals(providerDescriptor.opt("key"))) {
                        for (int position = 0; position < values.length(); position++) {
                            if ("floating_ball".equals(values.opt(position))) localProvider = true;
                        }
                    }
                }
            }
            JSONObject experience = decoded.optJSONObject("experience");
            JSONObject overlay = experience == null ? null : experience.optJSONObject("overlay");
            JSONObject floatingBall = overlay == null ? null
                    : overlay.optJSONObject("floating_ball");
            // When present, floating_ball must name a side, left or right.
            if (floatingBall != null
                    && !"left".equals(floatingBall.opt("position"))
                    && !"right".equals(floatingBall.opt("position"))) {
                throw new IllegalArgumentException();
            }
            if (!localProvider) {
                selected = Collections.emptyList();
            } else {
                selected = FloatingBallPresentation.select(floatingBall, supportedTargets,
                        capabilities, experience == null ? null : experience.optJSONObject("features"),
                        labels);
            }
            // The ball goes left only when the manifest asks for it; a missing configuration means
            // right.
            leftPosition = floatingBall != null && "left".equals(floatingBall.opt("position"));
            // Accept an absent URL, but reject a wrong runtime type instead of
            // silently coercing a controlled object or number into a URL.
            if (floatingBall != null && floatingBall.has("icon_url")
                    && !(floatingBall.opt("icon_url") instanceof String)) {
                throw new IllegalArgumentException();
            }
            // normalizeIcon returns either the value unchanged or the empty string. Any non-empty
            // URL it refuses therefore fails the equality check below and rejects the whole
            // manifest, while an absent URL gives the empty string on both sides.
            iconUrl = normalizeIcon(floatingBall == null ? "" : floatingBall.optString("icon_url", ""));
            // Do not trim or percent-repair remote provider data. The manifest
            // must already contain one canonical https identity.
            if (!(floatingBall == null ? "" : floatingBall.optString("icon_url", "")).equals(iconUrl)) {
                throw new IllegalArgumentException();
            }
            // A bad notices array rejects the manifest like any other failure.
            selectedNotices = MaturePanel.notices(decoded.optJSONArray("notices"));
        } catch (Exception ignored) {
            // Fail closed: expose no menu, layer or panel from the rejected manifest.
            run(() -> {
                // Clears only if no newer manifest has arrived. Marking the rejected generation as
                // displayed makes the host current again with no entries, so the ball stays
                // hidden.
                if (generation.get() == next) {
                    clearPresentation();
                    displayedGeneration = next;
                }
            });
            // The caller sees the failure even though the clearing may still be queued for the
            // main thread.
            throw new IllegalArgumentException("floating_ball_manifest_scope_invalid");
        }
        boolean leftPositionSelected = leftPosition;
        run(() -> {
            // A newer manifest or a close since validation makes this result stale, so it is
            // dropped.
            if (closed || generation.get() != next) return;
            // The open menu's actions capture the previous generation, so the menu is closed
            // before the entries change.
            dismissMenu();
            entries = selected;
            notices = selectedNotices;
            // A side chosen by dragging wins over the manifest.
            if (!userPosition) left = leftPositionSelected;
            configuredIcon = iconUrl;
            displayedGeneration = next;
            render();
        });
    }

    // Only the exact provider descriptor can expose the menu-opening command.
    @Override
    public void invoke(String requestedProvider, String method, JSONObject parameters,
            final UnifiedSdkBridge.Callback callback) {
        // Every other method goes to the delegate untouched.
        if (!"floating-ball.open".equals(method)) {
            delegate.invoke(requestedProvider, method, parameters, callback);
            return;
        }
        // Requires exactly two parameters, both strings, and only from this host's provider key;
        // anything else fails without touching the UI.
        if (!providerKey.equals(requestedProvider) || parameters == null
                || parameters.length() != 2
                || !(parameters.opt("entryKey") instanceof String)
                || !(parameters.opt("target") instanceof String)) {
            callback.failure("floating_ball_request_invalid");
            return;
        }
        // The generation is captured on the calling thread, so a manifest applied before the main
        // thread runs this makes the request fail as unavailable.
        final long requested = generation.get();
        final String key = (String) parameters.opt("entryKey");
        final String target = (String) parameters.opt("target");
        run(() -> {
            if (!current(requested)) {
                callback.failure("floating_ball_entry_unavailable");
                return;
            }
            FloatingBallPresentation.Entry entry = find(key, target);
            if (entry == null) {
                callback.failure("floating_ball_entry_unavailable");
                return;
            }
            if (!open(entry, requested)) {
                callback.failure("floating_ball_navigation_failed");
                return;
            }
            // The response reports only that navigation was accepted; the other three flags are
            // always false.
            JSONObject response = new JSONObject();
            try {
                // This is only navigation acceptance, not payment or fulfillment.
                response.put("navigation_accepted", true);
                response.put("payment_completed", false);
                response.put("fulfillment_authorized", false);
                response.put("entitlement_granted", false);
            } catch (JSONException ignored) { }
            callback.success(response);
        });
    }

    /**
     * Both key and target must match; the first matching entry wins.
     */
    private FloatingBallPresentation.Entry find(String key, String target) {
        for (FloatingBallPresentation.Entry entry : entries) {
            if (entry.key.equals(key) && entry.target.equals(target)) return entry;
        }
        return null;
    }

    /**
     * Current means all of these: not closed, resumed, the activity alive and neither finishing
     * nor destroyed, and the captured generation both the latest and the displayed one.
     */
    private boolean current(long requested) {
        Activity activity = owner.get();
        return !closed && resumed && activity != null && !activity.isFinishing()
                && !activity.isDestroyed()
                && generation.get() == requested && displayedGeneration == requested;
    }

    private boolean open(FloatingBallPresentation.Entry entry, long requested) {
        // The identity check ties the entry to the current list, so an entry object from an older
        // manifest cannot open a route even if an equal one exists now.
        if (!current(requested) || find(entry.key, entry.target) != entry) return false;
        // A notice entry with a message or document page opens the menu on its message tab. It
        // succeeds only if the built panel has that tab; a custom presenter or a failed page gives
        // false.
        if ("sdk://notice".equals(entry.target) && availableMessagePage() != null) {
            showMenu();
            if (menu instanceof MaturePanel && messageTab >= 0) {
                ((MaturePanel) menu).select(messageTab);
                return true;
            }
            return false;
        }
        Target action = targets.get(entry.target);
        if (action == null) return false;
        try {
            // The menu is closed before the target opens. Any exception from the target, including
            // a cancellation, is reported as failure.
            dismissMenu();
            action.open(owner.get());
            return true;
        } catch (Exception cancelled) {
            return false;
        }
    }

    /**
     * Builds the overlay on first use, then on every call recomputes the dot, icon, label,
     * visibility and position. Does nothing once the activity is gone or the host is closed.
     */
    private void render() {
        Activity activity = owner.get();
        if (activity == null || closed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (root == null) {
            root = new FrameLayout(activity);
            root.setClipChildren(true);
            root.setClipToPadding(true);
            ball = new Button(activity);
            ball.setAllCaps(false);
            ball.setTextColor(Color.WHITE);
            ball.setPadding(0, 0, 0, 0);
            ball.setTextSize(12);
            ball.setMinWidth(0);
            ball.setMinHeight(0);
            ball.setMinimumWidth(0);
            ball.setMinimumHeight(0);
            ball.setAlpha(.5f);
            // The oval outline clips any background, including a remote bitmap, to a circle.
            ball.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            ball.setClipToOutline(true);
            GradientDrawable fallback = new GradientDrawable();
            fallback.setShape(GradientDrawable.OVAL);
            fallback.setColor(Color.rgb(32, 113, 219));
            ball.setBackground(fallback);
            root.addView(ball, new FrameLayout.LayoutParams(dp(BALL_SIZE), dp(BALL_SIZE)));
            if (hideLabel != null) {
                // Translucent 88dp bottom band: transparent above, dark underneath.
                hideZone = new TextView(activity);
                hideZone.setText(hideLabel);
                hideZone.setTextColor(Color.WHITE);
                hideZone.setTextSize(16);
                hideZone.setGravity(Gravity.CENTER);
                hideZone.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0x003b4b6b, 0xdd3b4b6b}));
                hideZone.setVisibility(View.GONE);
                hideZone.setTag("native-floating-hide-zone");
                root.addView(hideZone, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(88),
                        Gravity.BOTTOM));
                // Keeps the ball drawn above the hide zone it is dragged over.
                ball.bringToFront();
            }
            // The root fills the content area on top of the existing content.
            activity.addContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Layout changes such as a rotation reposition the ball from its saved fraction.
            root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                    oldRight, oldBottom) -> position());
            // Insets become padding, and position() treats the padded area as the ball's bounds,
            // so the ball stays clear of the system bars.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                root.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                position();
                return insets;
            });
            root.requestApplyInsets();
            ball.setOnClickListener(view -> {
                interacting();
                showMenu();
            });
            // Keeps the overlay above views added to the content later; the
            // listener is removed explicitly in close().
            layerObserver = activity.getWindow().getDecorView().getViewTreeObserver();
            layerObserver.addOnGlobalLayoutListener(layerGuard);
            // A press records the finger's raw position and the ball's start. Movement beyond 8dp
            // on either axis turns the gesture into a drag that follows the finger, and a release
            // without a drag counts as a click.
            ball.setOnTouchListener(new View.OnTouchListener() {
                private float x;
                private float y;
                private float startX;
                private float startY;
                private boolean moved;

                @Override public boolean onTouch(View view, MotionEvent event) {
                    // Returning false leaves the event unhandled while the host is not current or
                    // the user has hidden the ball.
                    if (!current(generation.get()) || userHidden) return false;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            x = event.getRawX();
                            y = event.getRawY();
                            startX = ball.getX();
                            // top is used rather than getY(), so the drag starts from the value
                            // position() last clamped.
                            startY = top;
                            moved = false;
                            dragging = false;
                            interacting();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (Math.abs(event.getRawX() - x) > dp(8)
                                    || Math.abs(event.getRawY() - y) > dp(8)) {
                                moved = true;
                            }
                            if (moved) {
                                dragging = true;
                                if (hideZone != null) hideZone.setVisibility(View.VISIBLE);
                                // The drag follows the finger's total movement since the press,
                                // not since the last event.
                                across = startX + event.getRawX() - x;
                                top = startY + event.getRawY() - y;
                                position();
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (!moved) {
                                dragging = false;
                                view.performClick();
                            } else {
                                // Hides when the ball's centre ends in the bottom 88dp band above
                                // the bottom inset. For example, with a 2000-pixel root, 100
                                // pixels of bottom padding and density 2, the band starts at 1724,
                                // so a centre at 1750 hides the ball.
                                boolean hide = hideZone != null
                                        && ball.getY() + ball.getHeight() / 2f >= root.getHeight()
                                        - root.getPaddingBottom() - dp(88);
                                // The position is saved before hiding, so the saved side and
                                // height reflect the drop point.
                                finishDrag();
                                if (hide) {
                                    userHidden = true;
                                    root.setVisibility(View.GONE);
                                }
                            }
                            idle();
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            // Only a drag has a place to keep; a cancelled press moved nothing.
                            if (moved) finishDrag();
                            idle();
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }
        // The ball shows a dot for unread feedback or for any entry's red dot.
        boolean hasPromotion = feedbackUnread;
        for (FloatingBallPresentation.Entry entry : entries) {
            hasPromotion |= entry.redDot;
        }
        if (messagePage != null && messagePage.available()
                && inboxUnread != null && inboxUnread > 0) {
            // Inbox unread marks the ball only when a Notice entry can show the message page.
            for (FloatingBallPresentation.Entry entry : entries) {
                if ("sdk://notice".equals(entry.target)) hasPromotion = true;
            }
        }
        unread = hasPromotion;
        applyBallIcon();
        ballLabel();
        ball.setContentDescription(openLabel + (unread ? " •" : ""));
        // Visible only when current, with entries, and not hidden by the user.
        root.setVisibility(current(generation.get()) && !entries.isEmpty() && !userHidden
                ? View.VISIBLE : View.GONE);
        position();
        keepAboveEngine();
    }

    /**
     * Runs on every global layout of the decor view. It reattaches the root to the content view if
     * it was detached, and moves it to the top when other content was added after it.
     */
    private void keepAboveEngine() {
        if (root == null || root.getVisibility() != View.VISIBLE
                || !current(generation.get()) || entries.isEmpty()) return;
        View content = owner.get().findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) content;
        if (root.getParent() == null) {
            parent.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (root.getParent() == parent
                && parent.indexOfChild(root) != parent.getChildCount() - 1) {
            root.bringToFront();
        }
    }

    /**
     * Returns 0 once the activity has been released.
     */
    private int dp(float value) {
        Activity activity = owner.get();
        return activity == null ? 0
                : Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Non-finite input falls to the minimum; for example clamp(NaN, 0, 1) is 0 and clamp(1.4, 0,
     * 1) is 1.
     */
    static float clamp(float value, float minimum, float maximum) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return minimum;
        return Math.max(minimum, Math.min(value, maximum));
    }

    // Returns the URL only if every component is explicit HTTPS and canonical.
    static String normalizeIcon(String value) {
        try {
            if (value == null || value.isEmpty()) return "";
            URI uri = new URI(value);
            if (value.length() > 2048 || !"https".equals(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535
                    || !uri.normalize().equals(uri)) {
                return "";
            }
            return value;
        } catch (Exception rejected) {
            return "";
        }
    }

    /**
     * Places the ball inside the root's padded area. When the root size changes, top is recomputed
     * from fractionY so the ball keeps its relative height: a quarter of a 1000-pixel range is
     * 250, and after a rotation to a 500-pixel range it is 125. While dragging, x follows the
     * finger; otherwise it snaps to the chosen edge.
     */
    private void position() {
        if (root == null || ball == null || root.getWidth() == 0
                || root.getHeight() == 0) {
            return;
        }
        int size = dp(BALL_SIZE);
        float minimumY = root.getPaddingTop();
        float maximumY = Math.max(minimumY, root.getHeight() - root.getPaddingBottom() - size);
        if (positionWidth != root.getWidth() || positionHeight != root.getHeight()) {
            top = minimumY + fractionY * (maximumY - minimumY);
            positionWidth = root.getWidth();
            positionHeight = root.getHeight();
        }
        top = clamp(top, minimumY, maximumY);
        // Keeps fractionY in step with top, or 0 when there is no free vertical range.
        fractionY = maximumY > minimumY ? (top - minimumY) / (maximumY - minimumY) : 0;
        float minimumX = root.getPaddingLeft();
        float maximumX = Math.max(minimumX, root.getWidth() - root.getPaddingRight() - size);
        float horizontal = dragging
                ? clamp(across, minimumX, maximumX)
                : left ? minimumX : maximumX;
        ball.setX(horizontal);
        ball.setY(top);
    }

    private void finishDrag() {
        if (root == null || ball == null) return;
        // The side is the half of the root that holds the ball's centre.
        left = ball.getX() + ball.getWidth() / 2f < root.getWidth() / 2f;
        dragging = false;
        if (hideZone != null) hideZone.setVisibility(View.GONE);
        userPosition = true;
        position();
        // Persisted asynchronously; the constructor restores it on the next run for the same
        // scope.
        positionPreferences.edit()
                .putBoolean("positioned", true)
                .putBoolean("left", left)
                .putFloat("y", fractionY)
                .apply();
    }

    /**
     * Cancels a pending fade and shows the ball at full opacity.
     */
    private void interacting() {
        main.removeCallbacks(idleFade);
        if (ball != null) ball.setAlpha(1f);
    }

    /**
     * Restarts the 1.5-second fade; nothing is scheduled once closed.
     */
    private void idle() {
        main.removeCallbacks(idleFade);
        if (!closed) main.postDelayed(idleFade, IDLE_DELAY);
    }

    /**
     * With an icon, the dot is a red bullet at the top right; without one, the ball reads SDK with
     * an optional dot.
     */
    private void ballLabel() {
        if (ball == null) return;
        ball.setTextColor(hasBallIcon ? Color.RED : Color.WHITE);
        ball.setGravity(hasBallIcon ? Gravity.TOP | Gravity.RIGHT
                : Gravity.CENTER);
        ball.setText(hasBallIcon ? (unread ? "•" : "") : (unread ? "SDK •" : "SDK"));
    }

    private void applyBallIcon() {
        // Runs only when the configured URL changed since the last apply. The packaged ball image
        // is tried first, else the plain circle is used. A loader then fetches the remote icon,
        // whose result applies only if that URL is still configured.
        if (ball == null || Objects.equals(loadedIcon, configuredIcon)) return;
        loadedIcon = configuredIcon;
        hasBallIcon = false;
        try {
            ball.setBackground(MaturePanel.asset(
                    owner.get(), "unified-floating/mch_float_ico.png"));
            hasBallIcon = true;
        } catch (RuntimeException unavailable) {
            GradientDrawable fallback = new GradientDrawable();
            fallback.setShape(GradientDrawable.OVAL);
            fallback.setColor(Color.rgb(32, 113, 219));
            ball.setBackground(fallback);
        }
        if (configuredIcon.isEmpty() || iconLoader == null) return;
        String requested = configuredIcon;
        iconLoader.load(requested, bitmap -> run(() -> {
            Activity activity = owner.get();
            if (closed || ball == null || activity == null
                    || !requested.equals(configuredIcon) || bitmap == null) return;
            ball.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            hasBallIcon = true;
            ballLabel();
        }));
    }

    /**
     * Builds and shows the built-in panel, or hands off to a custom presenter. Notice entries
     * become the message tab, and all other entries become actions whose taps go through open()
     * with the generation captured here, so taps after a new manifest fail.
     */
    private void showMenu() {
        long requested = generation.get();
        if (!current(requested) || entries.isEmpty()) return;
        if (menuPresenter != null) {
            dismissMenu();
            menuPresenter.run();
            return;
        }
        ArrayList<MaturePanel.Action> actions = new ArrayList<>();
        boolean hasMessages = false;
        boolean messagePromotion = false;
        for (FloatingBallPresentation.Entry entry : entries) {
            if ("sdk://notice".equals(entry.target)) {
                hasMessages = true;
                messagePromotion |= entry.redDot;
                continue;
            }
            // A host resource for the entry's icon key wins; otherwise a packaged icon for its
            // target is used, if there is one.
            Integer resource = iconResources.get(entry.icon);
            actions.add(new MaturePanel.Action(
                    entry.label,
                    entry.redDot,
                    resource,
                    resource == null
                            ? packagedTargetIcons.get(entry.target) : null,
                    () -> open(entry, requested)));
        }
        dismissMenu();
        Activity activity = owner.get();
        MaturePanel panel = MaturePanel.menu(
                activity, presentationTitle == null ? menuTitle : presentationTitle,
                closeTitle == null ? ("cn".equals(market) ? "关闭" : "Close") : closeTitle);
        // The supplier is re-evaluated on each refresh, so feedback changes reach an open panel.
        // The feedback action goes at index min(4, size): fifth after six actions, last after two.
        panel.grid(actionsTitle == null ? ("cn".equals(market) ? "功能" : "Menu") : actionsTitle, () -> {
            ArrayList<MaturePanel.Action> current = new ArrayList<>(actions);
            if (feedbackAction != null && feedbackLabel != null) {
                current.add(Math.min(4, current.size()), new MaturePanel.Action(
                        feedbackLabel,
                        feedbackUnread,
                        android.R.drawable.ic_menu_send,
                        () -> {
                            // Reads the current feedback action at tap time, so an action removed
                            // since the menu opened does nothing.
                            Runnable pending = feedbackAction;
                            if (pending != null && current(requested)) {
                                dismissMenu();
                                pending.run();
                            }
                        }));
            }
            return current;
        });
        MessagePage page = hasMessages ? availableMessagePage() : null;
        if (hasMessages) {
            // The actions grid is page 0, so the message tab is index 1.
            messageTab = 1;
            this.messagePromotion = messagePromotion;
            if (page != null) {
                try {
                    View view = page.view(owner.get());
                    if (view == null) throw new IllegalArgumentException();
                    // A page view kept from an earlier menu is detached first, since page()
                    // refuses views that have a parent.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    panel.page(messageLabel(messagePromotion), view);
                } catch (RuntimeException rejected) {
                    // A failing message page abandons this menu before it is shown or recorded.
                    messageTab = -1;
                    return;
                }
            } else {
                panel.documents(messageLabel(messagePromotion), notices,
                        emptyTitle == null ? ("cn".equals(market) ? "暂无消息" : "No messages") : emptyTitle,
                        backTitle == null ? ("cn".equals(market) ? "返回" : "Back") : backTitle);
            }
        }
        // The version lets the dismiss listener ignore a panel that dismissMenu or a newer menu
        // has already replaced.
        long panelVersion = menuVersion + 1;
        menuVersion = panelVersion;
        menu = panel;
        shownMessagePage = page;
        MessagePage detachingPage = page;
        panel.setOnDismissListener(dismissed -> {
            // Handles dismissals this host did not start, such as an outside touch. dismissMenu
            // clears menu first, so closed() is called only once per page.
            if (menu == panel && menuVersion == panelVersion) {
                menu = null;
                shownMessagePage = null;
                messageTab = -1;
                menuVersion++;
                if (detachingPage != null) {
                    detachingPage.closed();
                }
                idle();
            }
        });
        panel.show();
        // opened() follows show(); a page that throws closes the menu again.
        if (page != null) {
            try {
                page.opened();
            } catch (RuntimeException rejected) {
                dismissMenu();
            }
        }
        // The listener runs only if the panel is still the current, showing menu, since opened()
        // may have dismissed it.
        if (menu == panel && menuVersion == panelVersion
                && current(requested) && panel.isShowing()
                && menuOpenedListener != null) {
            try {
                menuOpenedListener.run();
            } catch (RuntimeException rejected) {
                menuOpenedListener = null;
                // Restore the automatic title when the listener fails.
                presentationTitle = null;
                updatePresentationTitle();
            }
        }
    }

    /**
     * Runs inline on the main thread; otherwise posts to it.
     */
    private void run(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * Clears state and bumps the version before dismissing, so the panel's own dismiss listener
     * sees it is no longer current and skips closed(), which is called once here.
     */
    private void dismissMenu() {
        Dialog shown = menu;
        if (shown == null) return;
        MessagePage detaching = shownMessagePage;
        menu = null;
        shownMessagePage = null;
        messageTab = -1;
        menuVersion++;
        if (detaching != null) detaching.closed();
        shown.dismiss();
        idle();
    }

    /**
     * Removes everything a manifest put on screen and hides the overlay without destroying it.
     */
    private void clearPresentation() {
        dismissMenu();
        entries = Collections.emptyList();
        notices = Collections.emptyList();
        if (root != null) root.setVisibility(View.GONE);
    }

    /**
     * Marks the host resumed and re-renders, which restores the visibility hidden by pause.
     */
    public void resume() {
        run(() -> {
            if (closed) return;
            resumed = true;
            render();
        });
    }

    /**
     * Hides the ball and menu and stops any drag or fade; the view tree is kept for the next
     * resume.
     */
    public void pause() {
        run(() -> {
            resumed = false;
            dragging = false;
            if (hideZone != null) hideZone.setVisibility(View.GONE);
            dismissMenu();
            main.removeCallbacks(idleFade);
            if (ball != null) ball.setAlpha(.5f);
            if (root != null) root.setVisibility(View.GONE);
        });
    }

    /**
     * closed and the generation change at once on the calling thread, so queued work, bridge
     * requests and icon results are refused from then on; the view and listener cleanup runs on
     * the main thread. Later calls return immediately.
     */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        generation.incrementAndGet();
        run(() -> {
            main.removeCallbacks(idleFade);
            resumed = false;
            menuOpenedListener = null;
            menuPresenter = null;
            hideZone = null;
            presentationTitle = null;
            clearPresentation();
            // Removing a listener from a dead observer throws. An observer taken before the window
            // was attached dies when it is merged into the window's, so that one is used instead.
            if (layerObserver != null) {
                Activity activity = owner.get();
                if (!layerObserver.isAlive() && activity != null) {
                    layerObserver = activity.getWindow().getDecorView().getViewTreeObserver();
                }
                if (layerObserver.isAlive()) {
                    layerObserver.removeOnGlobalLayoutListener(layerGuard);
                }
                layerObserver = null;
            }
            // Detaches the overlay from the activity's view tree.
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            root = null;
            ball = null;
            // Clears the routing and icon tables, so nothing can be opened or drawn from them
            // afterwards.
            targets.clear();
            iconResources.clear();
            packagedTargetIcons.clear();
            application.unregisterActivityLifecycleCallbacks(this);
            owner.clear();
        });
    }

    /**
     * Lifecycle events of other activities in the application are ignored.
     */
    @Override public void onActivityResumed(Activity activity) {
        if (activity == owner.get()) resume();
    }

    @Override public void onActivityPaused(Activity activity) {
        if (activity == owner.get()) pause();
    }

    /**
     * Destroying the owner closes the host for good.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        if (activity == owner.get()) close();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
}
