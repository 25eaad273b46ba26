/*
 * Implements the float ball menu for one Activity. Most entries open FloatFeatureActivity with a
 * page key. Share and gift receiving call SdkApi with the logged-in user's id and game id, and
 * logout delegates to SdkCore.switchAccount. Server replies pass through callback(), which shows a
 * dialog for network errors and non-success bodies and hands only successful bodies to a
 * ResponseHandler. The JSON helpers read fields leniently and return empty strings or empty JSON
 * rather than throwing. All UI work goes through runUi, which drops it once the activity is
 * finishing.
 */
package com.weldatra.sdk.floatball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldatra.sdk.cp.LoginInfo;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;

public class FloatBallActionHandler implements FloatBallAction {

    private final Activity activity;
    private final Gson gson = new Gson();

    public FloatBallActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMyClick() {
        // The string is the page key passed to FloatFeatureActivity; the other entries use "gift",
        // "customer", "bill", "coupon" and "activity".
        runUi(() -> FloatFeatureActivity.open(activity, "my"));
    }

    @Override
    public void onGiftBagClick() {
        runUi(() -> FloatFeatureActivity.open(activity, "gift"));
    }

    @Override
    public void onCustomerServiceClick() {
        runUi(() -> FloatFeatureActivity.open(activity, "customer"));
    }

    @Override
    public void onPayRecordClick() {
        runUi(() -> FloatFeatureActivity.open(activity, "bill"));
    }

    @Override
    public void onShareClick() {
        // loginInfo() has already shown the login prompt when it returns null, so returning here
        // needs no further message.
        LoginInfo info = loginInfo();
        if (info == null) {
            return;
        }
        SdkApi.centerShare(
                info.getUserId(),
                gameId(info),
                callback("分享", response -> {
                    JsonObject data = dataObject(response);
                    String url = text(data, "share_url");
                    // Only a missing share_url aborts. With title "T", an empty description and
                    // url U, the shared text is "T\nU"; with no title, "游戏分享" is used instead.
                    if (TextUtils.isEmpty(url)) {
                        showText("分享", "分享信息未配置");
                        return;
                    }
                    String title = firstText(data, "share_title", "title");
                    String desc = firstText(data, "share_desc", "desc");
                    // The chooser is started through runUi, so it runs on the UI thread and is
                    // skipped if the activity is finishing.
                    runUi(() -> {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(title) ? "游戏分享" : title)
                                + (TextUtils.isEmpty(desc) ? "" : "\n" + desc)
                                + "\n" + url);
                        activity.startActivity(Intent.createChooser(intent, "分享"));
                    });
                })
        );
    }

    @Override
    public void onLogoutClick() {
        // No login check here; switching account is left entirely to SdkCore.
        runUi(() -> SdkCore.get().switchAccount());
    }

    @Override
    public void onCouponClick() {
        runUi(() -> FloatFeatureActivity.open(activity, "coupon"));
    }

    @Override
    public void onActivityClick() {
        runUi(() -> FloatFeatureActivity.open(activity, "activity"));
    }

    @Override
    public void onPtbRechargeClick() {
        // Recharge requires a logged-in user, yet the login info itself is not passed to the
        // recharge activity.
        LoginInfo info = loginInfo();
        if (info == null) {
            return;
        }
        runUi(() -> activity.startActivity(new Intent(activity, PlatformCoinRechargeActivity.class)));
    }

    /**
     * An empty or missing id field shows a dialog and makes no server call.
     */
    void receiveGift(LoginInfo info, String gameId, JsonObject gift) {
        String giftId = text(gift, "id");
        if (TextUtils.isEmpty(giftId)) {
            showText("礼包", "礼包ID不存在，无法领取");
            return;
        }
        SdkApi.centerGiftReceive(info.getUserId(), gameId, giftId, callback("礼包领取", response -> {
            JsonObject data = dataObject(response);
            StringBuilder builder = new StringBuilder();
            append(builder, "礼包码", firstText(data, "gift_code", "code"));
            append(builder, "内容", firstText(data, "gift_content", "content"));
            // The dialog body holds label and value blocks separated by a blank line. "领取成功"
            // appears only when the builder stayed empty.
            showText("礼包领取", success(response) ? emptyText(builder, "领取成功") : message(response, "领取失败"));
        }));
    }

    /**
     * Wraps a ResponseHandler. A body that success() rejects shows its msg (or "请求失败"), and a
     * network error shows its text (or "网络请求失败"), both under the given title.
     */
    ApiClient.ApiCallback callback(String title, ResponseHandler handler) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                if (!success(response)) {
                    showText(title, message(response, "请求失败"));
                    return;
                }
                handler.handle(response);
            }

            @Override
            public void onFailure(String error) {
                showText(title, TextUtils.isEmpty(error) ? "网络请求失败" : error);
            }
        };
    }

    /**
     * A null login, or one with an empty user id, counts as logged out and shows a prompt before
     * returning null.
     */
    LoginInfo loginInfo() {
        LoginInfo info = SdkCore.get().getLoginInfo();
        if (info == null || TextUtils.isEmpty(info.getUserId())) {
            showText("提示", "请先登录账号");
            return null;
        }
        return info;
    }

    String gameId(LoginInfo info) {
        // Null info gives ""; otherwise the value is whatever LoginInfo holds, which may itself be
        // null.
        return info == null ? "" : info.getGameId();
    }

    // The server reports success as ret == 0, code == 1 or 200, or status == 1
    private boolean success(String response) {
        try {
            JsonObject object = gson.fromJson(response, JsonObject.class);
            if (object == null) {
                return false;
            }
            // The fields are checked in priority order, so once ret is present code and status are
            // ignored: {"ret":1,"code":200} is a failure. A non-numeric value throws and counts as
            // failure, as does a body with none of the three fields.
            if (object.has("ret")) {
                return object.get("ret").getAsInt() == 0;
            }
            if (object.has("code")) {
                return object.get("code").getAsInt() == 1 || object.get("code").getAsInt() == 200;
            }
            if (object.has("status")) {
                return object.get("status").getAsInt() == 1;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private String message(String response, String fallback) {
        try {
            // msg is read from the top level. A missing msg, a null msg or an unparsable body all
            // give the fallback.
            String msg = text(gson.fromJson(response, JsonObject.class), "msg");
            return TextUtils.isEmpty(msg) ? fallback : msg;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns a new empty object when data is missing, is not an object, or the body does not
     * parse, so callers read fields without null checks.
     */
    private JsonObject dataObject(String response) {
        try {
            JsonObject object = gson.fromJson(response, JsonObject.class);
            if (object != null && object.has("data") && object.get("data").isJsonObject()) {
                return object.getAsJsonObject("data");
            }
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    private JsonArray dataArray(String response) {
        try {
            JsonObject object = gson.fromJson(response, JsonObject.class);
            if (object != null && object.has("data") && object.get("data").isJsonArray()) {
                return object.getAsJsonArray("data");
            }
        } catch (Exception ignored) {
        }
        return new JsonArray();
    }

    /**
     * Accepts both shapes: {"data":{"list":[...]}} and {"data":[...]} return the same array, and
     * anything else returns an empty array.
     */
    JsonArray nestedList(String response) {
        JsonObject data = dataObject(response);
        if (data.has("list") && data.get("list").isJsonArray()) {
            return data.getAsJsonArray("list");
        }
        return dataArray(response);
    }

    /**
     * Names are tried in order. With share_title empty and title "T" the result is "T"; when every
     * name is empty the result is "".
     */
    private String firstText(JsonObject object, String... names) {
        for (String name : names) {
            String value = text(object, name);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    String text(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return "";
        }
        try {
            // Primitives become text, so a number 5 gives "5". An array or object value makes
            // getAsString throw, which yields "".
            return object.get(name).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    private void append(StringBuilder builder, String label, String value) {
        // Nothing is added only when label and value are both empty; a label with an empty value
        // is still written.
        if (TextUtils.isEmpty(label) && TextUtils.isEmpty(value)) {
            return;
        }
        // Example: label "礼包码" with value "ABC" on an empty builder writes "礼包码\nABC", and a
        // second call first adds "\n\n".
        if (builder.length() > 0) {
            builder.append("\n\n");
        }
        if (!TextUtils.isEmpty(label)) {
            builder.append(label);
        }
        if (!TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(label)) {
                builder.append("\n");
            }
            builder.append(value);
        }
    }

    private String emptyText(StringBuilder builder, String fallback) {
        return builder.length() == 0 ? fallback : builder.toString();
    }

    /**
     * Removes tags by regex and decodes only &nbsp;, leaving other entities as they are. Null
     * gives "".
     */
    String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("<[^>]+>", "").replace("&nbsp;", " ").trim();
    }

    private void showText(String title, String message) {
        // The message sits in a ScrollView so long text stays readable. Padding is converted
        // through dp so it scales with screen density.
        runUi(() -> {
            TextView textView = new TextView(activity);
            textView.setText(message);
            textView.setTextSize(15);
            textView.setTextColor(0xFF333333);
            textView.setLineSpacing(0, 1.15f);
            textView.setPadding(dp(20), dp(16), dp(20), dp(16));
            textView.setGravity(Gravity.START);

            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(textView);

            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(scrollView)
                    .setPositiveButton("关闭", null)
                    .show();
        });
    }

    /**
     * If no app can handle the URI, or the start fails for any other reason, a short toast appears
     * instead of an exception.
     */
    void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    private void runUi(Runnable runnable) {
        // Work is dropped, not deferred, when the activity is null or finishing. runOnUiThread
        // runs the task at once when already on the UI thread.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    private int dp(int value) {
        // With density 2.0, dp(16) gives 32 px; with density 1.5, dp(20) gives 30 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Receives the raw response body, and only after success() has accepted it.
     */
    interface ResponseHandler {
        void handle(String response);
    }
}
