/*
 * Runs the app under Robolectric as a small script interpreter. open sets the package's signing
 * certificate, starts the server classes in SERVERS that are on the classpath, launches the host
 * activity and settles. run splits each line into words, fills {name} placeholders from earlier
 * output, runs the step and settles again. Settling advances the main looper and pulls in app
 * printing on System.out, window prompts, toasts and started activities; it also keeps a stack of
 * activity controllers, launching in-app starts and popping finished activities with their
 * results. Everything lands in one output log, run returns the part not returned before, and
 * System.out stays redirected once a Stage is made, while CONSOLE keeps the original stream.
 */
package com.dallerio.yyj.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app under Robolectric and plays Unity's and the player's part, one script step a line
 * (see the README). Used by the start command and by the tests.
 */
public final class Stage {
    /** The app's stand-in signing certificate, in the role the installed APK's plays on a device. */
    public static final byte[] CERTIFICATE =
        "stand-in signing certificate for com.dallerio.yyj.game".getBytes(StandardCharsets.US_ASCII);
    /**
     * Each is started through a public static start(); a class not on the classpath is skipped.
     */
    private static final String[] SERVERS = {
        "com.weldatra.standin.PlatformServer", "com.dorronex.standin.HappyServer", "com.weldatra.standin.DeviceKeystore"
    };
    /**
     * Captured when the class loads, before any Stage replaces System.out, so echoes still reach
     * the real console.
     */
    private static final PrintStream CONSOLE = System.out;
    /** Where an idle thread waits while runnable: a selector, accept, standard input, the reference queue. */
    private static final Pattern IDLE = Pattern.compile("EPoll\\.wait|KQueue\\.poll|WEPoll\\.wait|accept|FileInputStream\\.readBytes|waitForReferencePendingList");
    /** A word's {name}: a value printed earlier in the run. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
    /** The code of a stand-in's SMS: "sms: MOBILE 验证码 CODE" or "standin-sms: PHONE CODE". */
    private static final Pattern SMS = Pattern.compile("(?m)^(?:standin-)?sms: .* (\\S+)$");
    /**
     * HTML escaping is off, so characters such as = and < stay as they are in printed callback
     * arguments.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers in launch order. The last is the current activity, and the first is
     * never popped by collect.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The stage's whole log, read by run and by printed.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Bytes the app wrote to System.out that are not yet split into lines; also the lock taken by
     * flushPrinted.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * The first activity launched, which receives call steps that name no class.
     */
    private Activity host;
    /**
     * Length of output already returned by run.
     */
    private int reported;
    /**
     * Number of shown toasts already logged.
     */
    private int toastsSeen;
    private String lastScreen = "";
    /**
     * Windows already logged as prompts; the weak keys let closed windows drop out.
     */
    private final Set<View> prompted = Collections.newSetFromMap(new WeakHashMap<>());

    private Stage() {
        // Auto-flushing. ByteArrayOutputStream's writes synchronize on the stream itself, the same
        // lock flushPrinted holds.
        System.setOut(new PrintStream(pending, true));
    }

    /** Sets a manifest metadata value of the app; an empty value removes it. */
    public static void meta(String key, String value) {
        // Changes the mutable package info in place, so later metadata lookups by the app see the
        // new value.
        Bundle metadata = packageInfo().applicationInfo.metaData;
        if (value.isEmpty()) metadata.remove(key);
        else metadata.putString(key, value);
    }

    /** Starts the stand-in servers and the host activity, as the game's launch would. */
    public static Stage open(Class<? extends Activity> host) {
        // The certificate is set both as the signatures array and as signingInfo, so either lookup
        // finds it.
        Signature[] certificate = {new Signature(CERTIFICATE)};
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(certificate);
        packageInfo().signatures = certificate;
        packageInfo().signingInfo = signing;
        for (String server : SERVERS) {
            try {
                // Invoked with no receiver, so start must be static and take no arguments; any
                // other reflection failure stops the opening.
                Class.forName(server).getMethod("start").invoke(null);
            } catch (ClassNotFoundException absent) {
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(server, error);
            }
        }
        Stage stage = new Stage();
        // host is taken right after launch, while the new activity is the only one on the stack.
        // reported stays 0, so the first run also returns the start's output.
        stage.launch(new Intent(stage.app, host));
        stage.host = stage.activity();
        stage.settle();
        CONSOLE.print(stage.output);
        return stage;
    }

    /** Finds a host activity of the manifest by its simple name. */
    public static Class<? extends Activity> host(String simpleName) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Matches on "." plus the name, so a simple class name finds its fully qualified entry;
        // the first match wins.
        for (ActivityInfo info : pm.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + simpleName)) return Class.forName(info.name).asSubclass(Activity.class);
        }
        throw new IllegalArgumentException("no activity " + simpleName);
    }

    public Activity activity() {
        // The top controller's activity, or null when the stack is empty.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the script's steps; returns what came of them and of the start before, as printed. */
    public String run(String script) {
        // start marks where this run's lines begin for the console echo. The result starts at
        // reported instead, so it also holds earlier lines not returned yet.
        int start = output.length();
        for (String line : script.split("\n")) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped; each step is logged with "> " in
            // front.
            if (line.isEmpty() || line.startsWith("#")) continue;
            emit("> " + line);
            try {
                // A failing step is logged as an error line and the script goes on; settle still
                // runs, which the tests' retry on error lines relies on.
                step(fill(words(line)));
            } catch (Throwable error) {
                emit("error: " + unwrap(error));
            }
            settle();
        }
        CONSOLE.print(output.substring(start));
        String result = output.substring(reported);
        reported = output.length();
        return result;
    }

    private void step(List<String> words) throws Exception {
        // tap joins the remaining words with single spaces, so a label with spaces needs no
        // quotes. type takes the field's hint from the second word and the text from the rest.
        String verb = words.get(0);
        switch (verb) {
            case "call": call(words.get(1), words.subList(2, words.size())); break;
            case "tap": tap(String.join(" ", words.subList(1, words.size()))); break;
            case "type": type(words.get(1), String.join(" ", words.subList(2, words.size()))); break;
            case "back": back(); break;
            case "finish": finishTop(); break;
            case "shot": shot(words.get(1)); break;
            default: throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /**
     * Calls a public method of the host activity, or CLASS.METHOD on the instance that CLASS.get()
     * returns. A Context parameter gets the host and a callback parameter a printing one; the
     * others take the arguments in turn.
     */
    private void call(String name, List<String> args) throws Exception {
        // Without a dot the host is the receiver; "CLASS.METHOD" uses the object that the class's
        // public static get() returns.
        Object target = host;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            target = Class.forName(name.substring(0, dot)).getMethod("get").invoke(null);
            name = name.substring(dot + 1);
        }
        // The first public method, inherited ones included, whose name matches and whose non-given
        // parameters equal the argument count is called. Among overloads with that count,
        // getMethods order decides.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int taken = 0;
            for (Class<?> type : types) if (!given(type)) taken++;
            if (!method.getName().equals(name) || taken != args.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0, next = 0; i < values.length; i++) {
                // Given parameters take no argument: a Context the host fits gets the host, and
                // any other given type a printing proxy. Example: a (String, callback) method
                // called with one word gets that word and a proxy.
                values[i] = given(types[i]) ? (types[i].isInstance(host) ? host : callback(types[i])) : convert(args.get(next++), types[i]);
            }
            Object result = method.invoke(target, values);
            // Only non-void results are logged, as "returned: " followed by the value's toString.
            if (method.getReturnType() != void.class) emit("returned: " + result);
            return;
        }
        // Reports the name and argument count when no method fits.
        throw new NoSuchMethodException(name + "/" + args.size());
    }

    /** Whether the stage gives a parameter itself: a Context, or a callback (any other interface). */
    private static boolean given(Class<?> type) {
        // Interfaces that HashMap implements, such as Map, Serializable and Cloneable, and
        // CharSequence count as arguments, so a word can be passed as a map or text; every other
        // interface is a callback.
        return Context.class.isAssignableFrom(type)
            || type.isInterface() && !type.isAssignableFrom(HashMap.class) && type != CharSequence.class;
    }

    /** A callback that prints each call it receives as "callback: METHOD(ARGUMENT, …)". */
    private static Object callback(Class<?> type) {
        // Object's methods are answered on the proxy itself: equals and hashCode by identity, and
        // toString with the interface's name.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args == null ? new Object[0] : args) {
                // Strings and null print as they are, and every other argument as Gson JSON.
                shown.add(arg == null || arg instanceof String ? String.valueOf(arg) : JSON.toJson(arg));
            }
            // Printed to System.out, that is into pending, so the line joins the log at the next
            // flush in settle; every callback method gets null back.
            System.out.println("callback: " + method.getName() + "(" + String.join(", ", shown) + ")");
            return null;
        });
    }

    /** A word as the parameter's type: a number, a flag, a map or data class as key=value,key=value. */
    private static Object convert(String text, Class<?> type) throws Exception {
        // Numbers and flags parse with valueOf. A bad number throws and is logged as an error, and
        // any flag text other than "true" in any case is false.
        if (type == int.class || type == Integer.class) return Integer.valueOf(text);
        if (type == long.class || type == Long.class) return Long.valueOf(text);
        if (type == float.class || type == Float.class) return Float.valueOf(text);
        if (type == double.class || type == Double.class) return Double.valueOf(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text);
        // String and its supertypes, such as Object and CharSequence, get the word itself.
        if (type.isAssignableFrom(String.class)) return text;
        Map<String, String> pairs = new HashMap<>();
        // Pairs split on commas and on the first '='. A pair with no key is dropped, a repeated
        // key keeps its last value, and values cannot hold commas. Example: "a=1,b=x=2" gives a=1
        // and b=x=2.
        for (String pair : text.split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) pairs.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        // Map and HashMap parameters get the pairs as strings.
        if (type.isAssignableFrom(HashMap.class)) return pairs;
        // Otherwise a public no-argument constructor builds the object, and each key goes to a
        // one-parameter setter named set plus the key, in any case. For example, name=x goes to
        // setName, with its value converted to the setter's type by these same rules.
        Object data = type.getConstructor().newInstance();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            Method setter = null;
            for (Method method : type.getMethods()) {
                if (method.getName().equalsIgnoreCase("set" + pair.getKey()) && method.getParameterCount() == 1) setter = method;
            }
            if (setter == null) throw new NoSuchMethodException(type.getSimpleName() + " has no " + pair.getKey());
            setter.invoke(data, convert(pair.getValue(), setter.getParameterTypes()[0]));
        }
        return data;
    }

    /**
     * Taps the matching view, one that is clickable itself first, or else a link inside a text; an
     * item of a list clicks as an item.
     */
    private void tap(String text) {
        // A view matches when its label, or its content description, equals the text.
        Match named = v -> text.equals(label(v))
            || v.getContentDescription() != null && text.equals(v.getContentDescription().toString());
        // Clickable matches are preferred; otherwise any match, whose clickable ancestor then
        // takes the click; a link span is tried last.
        View view = find(v -> v.isClickable() && named.test(v));
        if (view == null) view = find(named);
        if (view == null) {
            View linked = find(v -> link(v, text) != null);
            if (linked == null) throw new IllegalStateException("nothing to tap: " + text);
            link(linked, text).onClick(linked);
            return;
        }
        View target = view;
        // Climbs to the nearest clickable ancestor. A view reached whose parent is a list is
        // instead clicked as that list's item at its position.
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int at = list.getPositionForView(target);
                list.performItemClick(target, at, list.getItemIdAtPosition(at));
                return;
            }
            target = (View) target.getParent();
        }
        // With no clickable ancestor, the matched view itself gets performClick.
        if (target.isClickable()) target.performClick();
        else view.performClick();
    }

    /** The link (ClickableSpan) of a text view whose words are exactly the text. */
    private static ClickableSpan link(View view, String text) {
        // Only the text under a ClickableSpan must equal the words, not the view's whole text.
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return null;
        Spanned spanned = (Spanned) ((TextView) view).getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) return span;
        }
        return null;
    }

    private void type(String hint, String text) {
        // The field is matched by its exact hint. setText replaces what it held, so typing twice
        // leaves only the second text.
        View view = find(v -> v instanceof EditText && ((EditText) v).getHint() != null
            && hint.equals(((EditText) v).getHint().toString()));
        if (view == null) throw new IllegalStateException("no field: " + hint);
        ((EditText) view).setText(text);
    }

    private void back() {
        // Sends a down then an up event, as one key press, to the top focusable window; with no
        // window the step does nothing.
        View root = topWindow();
        if (root == null) return;
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Unlike a finish seen in collect, this pops the top without passing its result down; the one
     * below is resumed.
     */
    private void finishTop() {
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        top.pause().stop().destroy();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
    }

    private void shot(String file) throws Exception {
        View root = topWindow();
        // At least 1×1, since Bitmap.createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        emit("shot: " + file);
    }

    /**
     * Lets queued and background work settle, for a bounded time, reporting what came of it: the
     * app's clock moves 100 ms a round, and it ends after 20 quiet rounds (2 s of app time, enough
     * for a chain of retries half a second apart) or 300 rounds.
     */
    private void settle() {
        int quiet = 0;
        // Runs at least 20 rounds, then on until 20 quiet rounds in a row, capped at 300. Example:
        // new output at i = 25 resets quiet, so if nothing else happens the last round is i = 45.
        for (int i = 0; i < 300 && (i < 20 || quiet < 20); i++) {
            int before = output.length();
            try {
                // Runs main-looper tasks due within the next 100 ms of app time; a throwing task
                // is logged and the rounds go on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (Throwable error) {
                emit("error: " + unwrap(error));
            }
            collect();
            // A round is quiet only if it added nothing to the log, the main looper has nothing
            // due, and no background thread is busy.
            quiet = output.length() == before && shadowOf(Looper.getMainLooper()).isIdle() && !busy() ? quiet + 1 : 0;
            try {
                // 20 ms of real time lets background threads, such as network calls, progress; an
                // interrupt ends settling early.
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                break;
            }
        }
        // The top window's texts are logged as a screen line only when they differ from the last
        // one logged.
        String screen = screenText();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            emit("screen: " + screen);
        }
    }

    /** Whether a background thread is at work: running (not just waiting for a connection) or sleeping. */
    private static boolean busy() {
        // Checks the stack of every live thread except the caller's; threads waiting or blocked on
        // locks never count as busy.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey() == Thread.currentThread() || stack.length == 0) continue;
            String top = stack[0].getClassName() + "." + stack[0].getMethodName();
            Thread.State state = thread.getKey().getState();
            // A runnable thread counts unless its top frame matches IDLE. A sleeping thread counts
            // unless the sleep is called from KeepAliveCache, the JDK's cleaner of idle HTTP
            // connections, which would otherwise keep any round from being quiet.
            if (state == Thread.State.RUNNABLE && !IDLE.matcher(top).find()
                || state == Thread.State.TIMED_WAITING && top.equals("java.lang.Thread.sleep")
                    && !(stack.length > 1 && stack[1].getClassName().startsWith("sun.net.www.http.KeepAliveCache"))) {
                return true;
            }
        }
        return false;
    }

    private void collect() {
        flushPrinted();
        for (View root : windows()) {
            // A window flagged not touchable is logged once, with its texts, as a prompt; a window
            // without texts is checked again next time.
            if (prompted.contains(root) || !flagged(root, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) continue;
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            if (texts.isEmpty()) continue;
            prompted.add(root);
            emit("prompt: " + String.join(" | ", texts));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts shown since the last collect are logged, their text read from the shadow's
        // field.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object shadow = Shadow.extract(toasts.get(toastsSeen));
            emit("toast: " + ReflectionHelpers.getField(shadow, "text"));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            // An explicit intent logs its class name, an implicit one its action and data. Only
            // activities of this app are launched; other starts are just logged.
            emit("started: " + (component != null ? component.getClassName()
                : started.getAction() + (started.getData() == null ? "" : " " + started.getData())));
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                launch(started);
            }
        }
        // Walks down from the top and never pops the bottom activity, so a finishing host stays on
        // the stack for isFinishing checks.
        for (int i = stack.size() - 1; i > 0; i--) {
            Activity top = stack.get(i).get();
            if (!top.isFinishing()) continue;
            stack.remove(i).pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.get(i - 1);
            try {
                // Hands the finished activity's result to the one below; an activity not started
                // for a result makes this throw, and that is ignored.
                shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } catch (Throwable notForResult) {
            }
            // Resumes the one below only when it has become the top, not when a finishing activity
            // was removed from lower down.
            if (i - 1 == stack.size() - 1) below.resume();
        }
        // A second flush picks up lines printed during these lifecycle calls.
        flushPrinted();
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The current top is paused before the new controller is pushed and set up to resumed;
            // any failure is logged.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
        } catch (Throwable error) {
            emit("error: " + unwrap(error));
        }
    }

    /** Passes on what the Unity stand-in and the stand-in servers printed, a whole line at a time. */
    private void flushPrinted() {
        String text;
        // Only whole lines leave pending; a partial last line is written back and waits for its
        // newline. Example: "a\nbc" logs "a" and keeps "bc".
        synchronized (pending) {
            text = pending.toString(StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n') + 1;
            pending.reset();
            byte[] rest = text.substring(end).getBytes(StandardCharsets.UTF_8);
            pending.write(rest, 0, rest.length);
            text = text.substring(0, end);
        }
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) emit(line);
        }
    }

    private void emit(String line) {
        output.append(line).append('\n');
    }

    /** A view's text, or else its content description. */
    private static String label(View view) {
        // Newlines in the text become spaces. An empty text falls back to the content description,
        // and a view with neither gives null.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString().replace('\n', ' ');
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    private interface Match {
        boolean test(View view);
    }

    private View find(Match match) {
        // Windows are searched from the last added, taken as the topmost, downwards.
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Match match) {
        // A hidden view hides its whole subtree. Children are tried before the view itself, so the
        // deepest match in the first matching branch wins.
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(view) ? view : null;
    }

    private static List<View> windows() {
        // Roots in WindowManagerGlobal's order, shown ones only.
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    /** The top window that takes input; an overlay such as a floating ball does not. */
    private static View topWindow() {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            // The last root without FLAG_NOT_FOCUSABLE; if every root has the flag, the last root;
            // null when there are none.
            if (!flagged(roots.get(i), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) return roots.get(i);
        }
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    /** Whether a window root's layout carries the window flag. */
    private static boolean flagged(View root, int flag) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // Only WindowManager layout params carry flags; any other params count as unflagged.
        return params instanceof WindowManager.LayoutParams && (((WindowManager.LayoutParams) params).flags & flag) != 0;
    }

    private static String screenText() {
        // Texts of the top window joined by " | ", the form the tests match after "screen: ".
        View root = topWindow();
        List<String> texts = new ArrayList<>();
        if (root != null) texts(root, texts);
        return String.join(" | ", texts);
    }

    private static void texts(View view, List<String> into) {
        if (!view.isShown()) return;
        // An EditText gives its text, or its hint in brackets when empty, and other views give
        // their label. Parents come before their children.
        String text = view instanceof EditText
            ? (((EditText) view).getText().length() > 0 ? ((EditText) view).getText().toString()
                : ((EditText) view).getHint() == null ? null : "[" + ((EditText) view).getHint() + "]")
            : label(view);
        if (text != null && !text.trim().isEmpty()) into.add(text.trim().replace('\n', ' '));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), into);
        }
    }

    private static PackageInfo packageInfo() {
        // The package manager's mutable record, so certificate and metadata changes made here
        // reach the app.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID);
    }

    private static String unwrap(Throwable error) {
        // Strips reflection wrappers and plain RuntimeException wrappers that have a cause;
        // subclasses of RuntimeException are kept. Example: a called method throwing
        // IllegalStateException is logged as java.lang.IllegalStateException rather than
        // InvocationTargetException.
        while ((error instanceof InvocationTargetException || error.getClass() == RuntimeException.class)
            && error.getCause() != null) {
            error = error.getCause();
        }
        return error.toString();
    }

    /** Puts in each {name} of the words the value printed for it so far: see printed(). */
    private List<String> fill(List<String> words) {
        List<String> filled = new ArrayList<>();
        for (String word : words) {
            Matcher names = PLACEHOLDER.matcher(word);
            StringBuilder text = new StringBuilder();
            while (names.find()) names.appendReplacement(text, Matcher.quoteReplacement(printed(names.group(1))));
            filled.add(names.appendTail(text).toString());
        }
        return filled;
    }

    /** The latest value printed in this run: for "sms" a stand-in's SMS code, else that JSON string field's. */
    private String printed(String name) {
        // "sms" takes the last word of a line starting with "sms: " or "standin-sms: ". Any other
        // name takes the value of the last "name":"…" string in the whole log, escaped quotes
        // included.
        Matcher found = (name.equals("sms") ? SMS
            : Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")).matcher(output);
        String value = null;
        while (found.find()) value = found.group(1);
        if (value == null) throw new IllegalStateException("nothing printed for {" + name + "}");
        // The raw JSON text is unescaped by reading it back as a JSON string; a missing value
        // throws and is logged as the step's error. Example: {access_token} becomes the newest
        // access_token printed.
        return name.equals("sms") ? value : JSON.fromJson("\"" + value + "\"", String.class);
    }

    /** Splits a step into words; a word with spaces, or an empty one, stands in double quotes. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes a backslash takes the next character as it is, so \" yields a
                // quote.
                if (c == '\\' && i + 1 < line.length()) word.append(line.charAt(++i));
                else if (c == '"') quoted = false;
                else word.append(c);
            } else if (c == '"') {
                // A quote starts a word or continues the one being built, so a"b c"d is the single
                // word ab cd, and "" gives an empty word.
                if (word == null) word = new StringBuilder();
                quoted = true;
            } else if (Character.isWhitespace(c)) {
                // Outside quotes, whitespace ends a word, and runs of it give no empty words.
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        // An unclosed quote keeps the rest of the line in the last word.
        if (word != null) words.add(word.toString());
        return words;
    }
}
