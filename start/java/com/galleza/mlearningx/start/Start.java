// The start: runs the app from its launcher under Robolectric against the server stand-in, taking the user's actions from -Dstart.actions.
package com.galleza.mlearningx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.storage.pref.P;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Starts the server stand-in, points the app's settings at it, launches the manifest's launcher
 * and then does each action of the comma-separated system property start.actions: the visible
 * text of a view to tap (an image's content description), "back", "network off", "network on",
 * "wait" and the seconds the device's clock moves on, or the page's call of a JavaScript
 * interface, name.method(arguments as JSON values), whose commas do not separate actions; {BASE}
 * in an action is the server's base URL. After the launch and after each action it prints the
 * screen with the intents that left the app during that step; at the end it writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
// The manifest's application; without it Robolectric would take the tests' TestApp beside it.
// A phone screen 720 px wide, the width ViewDimension scales from.
@Config(application = App.class, shadows = {Host.Binding.class, Host.Web.class, Host.Affinity.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** window.name.method(arguments) as the page's script calls it. */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)", Pattern.DOTALL);
    /** A JavaScript name among a call's arguments: a callback the app may answer. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_$][\\w$.]*");
    /** wait seconds: the device's clock moves on. */
    private static final Pattern WAIT = Pattern.compile("wait (\\d+)");
    private static final long CALLBACK_TIMEOUT = 30_000;

    @Test
    public void start() throws IOException, JSONException {
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        try {
            P.settings().putServerURL(server.baseUrl());
            P.settings().putPagesURL(server.baseUrl());
            Host.launch(Host.launcher());
            print("start", List.of(), 0);
            for (String action : actions(System.getProperty("start.actions", "").replace("{BASE}", server.baseUrl()))) {
                if (action.isEmpty()) continue;
                Matcher call = CALL.matcher(action);
                Matcher wait = WAIT.matcher(action);
                List<String> answers = new ArrayList<>();
                int left = Host.outside.size();
                if (action.equals("back")) {
                    Host.back();
                } else if (action.equals("network off") || action.equals("network on")) {
                    Host.network(action.equals("network on"));
                } else if (wait.matches()) {
                    Host.pass(Duration.ofSeconds(Long.parseLong(wait.group(1))));
                } else if (call.matches()) {
                    answers = call(call.group(1), call.group(2), call.group(3));
                } else {
                    Host.tap(action);
                }
                print(action, answers, left);
            }
            File png = screenshot(new File("target/start.png"));
            System.out.println("screenshot: " + (png == null ? "none (no activity)" : png.getAbsolutePath()));
        } finally {
            server.stop();
        }
    }

    /** The actions, split at the commas outside brackets and JSON strings. */
    private static List<String> actions(String all) {
        List<String> actions = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < all.length(); i++) {
            char c = all.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (depth > 0 && c == '"') {
                quoted = true;
            } else if ("([{".indexOf(c) >= 0) {
                depth++;
            } else if (")]}".indexOf(c) >= 0) {
                depth--;
            } else if (depth == 0 && c == ',') {
                actions.add(all.substring(from, i).trim());
                from = i + 1;
            }
        }
        actions.add(all.substring(from).trim());
        return actions;
    }

    /**
     * The page's script calling window.name.method(arguments) in the top activity's WebView, each argument
     * passed as a string (a JSON object or array as its text); waits for the app to call back the
     * arguments that name a function; returns each call back (and what the call threw).
     */
    private static List<String> call(String name, String method, String arguments) throws JSONException {
        JSONArray json = new JSONArray("[" + arguments + "]");
        List<String> args = new ArrayList<>();
        List<String> callbacks = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            args.add(json.get(i).toString());
            if (json.get(i) instanceof String && NAME.matcher(json.getString(i)).matches()) callbacks.add("javascript:" + json.getString(i) + "(");
        }
        WebView web = webView(Host.top().getWindow().getDecorView());
        if (web == null) throw new AssertionError("No WebView on screen to call " + name + "." + method);
        int from = Host.scripts.size();
        Future<?> done = ((Host.Web) shadowOf(web)).call(name, method, args.toArray(new String[0]));
        Host.waitFor(() -> done.isDone() && (callbacks.isEmpty() || !answers(from, callbacks).isEmpty()), CALLBACK_TIMEOUT);
        Host.settle();
        List<String> answers = new ArrayList<>();
        try {
            done.get();
        } catch (InterruptedException | ExecutionException e) {
            answers.add("thrown: " + (e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause()));
        }
        for (String script : answers(from, callbacks)) {
            answers.add("callback: " + script.substring("javascript:".length()));
        }
        return answers;
    }

    /** The scripts since from that call one of these callbacks. */
    private static List<String> answers(int from, List<String> callbacks) {
        List<String> answers = new ArrayList<>();
        for (String script : new ArrayList<>(Host.scripts.subList(from, Host.scripts.size()))) {
            if (callbacks.stream().anyMatch(script::startsWith)) answers.add(script);
        }
        return answers;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The screen after a step, with the intents that left the app from the index left of Host.outside on. */
    private static void print(String step, List<String> answers, int left) {
        System.out.println("== " + step);
        answers.forEach(System.out::println);
        List<Activity> task = Host.task();
        if (task.isEmpty()) {
            System.out.println("activity: none (the app's task is empty)");
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            Activity activity = task.get(i);
            View decor = activity.getWindow().getDecorView();
            System.out.println((i == task.size() - 1 ? "activity: " : "under it: ") + activity.getClass().getName());
            System.out.println("  texts: " + String.join(" | ", Host.texts(decor)));
        }
        for (Dialog dialog : Host.dialogs()) {
            System.out.println("dialog: " + dialog.getClass().getName() + fragmentOf(dialog));
            System.out.println("  texts: " + String.join(" | ", Host.texts(dialog.getWindow().getDecorView())));
        }
        for (Intent intent : Host.outside.subList(left, Host.outside.size())) {
            System.out.println("outside the app: " + intent);
        }
    }

    private static String fragmentOf(Dialog dialog) {
        for (Activity activity : Host.task()) {
            if (!(activity instanceof FragmentActivity)) continue;
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() == dialog) {
                    return " (" + f.getClass().getName() + ")";
                }
            }
        }
        return "";
    }

    /** The top activity's window with the showing dialogs drawn over it, centred as their windows are; null without an activity. */
    private static File screenshot(File file) throws IOException {
        Activity top = Host.top();
        if (top == null) return null;
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : Host.dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
