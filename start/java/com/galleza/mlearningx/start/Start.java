// The start: runs the app from its launcher under Robolectric against the server stand-in, taking the user's actions from -Dstart.actions.
package com.galleza.mlearningx.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.storage.pref.P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the server stand-in, points the app's settings at it, launches the manifest's launcher
 * and then does each action of the comma-separated system property start.actions: the visible
 * text of a view to tap, or "back". After the launch and after each action it prints the screen;
 * at the end it writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
// The manifest's application; without it Robolectric would take the tests' TestApp beside it.
@Config(application = App.class, shadows = {Host.Binding.class, Host.Web.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        try {
            P.settings().putServerURL(server.baseUrl());
            P.settings().putPagesURL(server.baseUrl());
            Host.launch(Host.launcher());
            print("start");
            for (String item : System.getProperty("start.actions", "").split(",")) {
                String action = item.trim();
                if (action.isEmpty()) continue;
                if (action.equals("back")) {
                    Host.back();
                } else {
                    Host.tap(action);
                }
                print(action);
            }
            File png = screenshot(new File("target/start.png"));
            System.out.println("screenshot: " + (png == null ? "none (no activity)" : png.getAbsolutePath()));
        } finally {
            server.stop();
        }
    }

    private static void print(String step) {
        System.out.println("== " + step);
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
        for (Intent intent : Host.outside) {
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
