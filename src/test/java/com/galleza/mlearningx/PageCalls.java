package com.galleza.mlearningx;

import com.galleza.mlearningx.start.Host;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The page functions the app called, read from the scripts it ran in its WebView (Host.scripts). */
public final class PageCalls {

    private PageCalls() {
    }

    /** The first argument of each call of the page function fn (e.g. "window.mlx.onDownVChange"), oldest first. */
    public static List<JSONObject> calls(String fn) throws JSONException {
        String prefix = "javascript:" + fn + "(";
        List<JSONObject> args = new ArrayList<>();
        for (String s : Host.scripts) {
            if (s.startsWith(prefix)) args.add(new JSONObject(s.substring(prefix.length())));
        }
        return args;
    }

    /** What the app last answered the page's call made with this callback name, or null. */
    public static JSONObject reply(String callback) {
        try {
            List<JSONObject> calls = calls(callback);
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
