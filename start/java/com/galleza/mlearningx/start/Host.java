// The host's part under Robolectric, as Android does it for the app: the task's activities, services, permission answers, DownloadManager downloads, WebView, network and shared storage.
package com.galleza.mlearningx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Android's side of the app: the task's back stack of activities, started and bound services,
 * runtime permission answers (granted), DownloadManager downloads and their DOWNLOAD_COMPLETE,
 * the WebView's pages and JavaScript bridge, the network, the shared storage's documents and
 * their folder picker (the user picks Documents), key and touch input. Time runs: each step
 * advances the main looper's clock by the real time that passes, while the app's own threads run
 * on their own; {@link #pass} moves the clock on at once. Classes that use it need
 * {@code @Config(shadows = {Host.Binding.class, Host.Web.class})}.
 */
public final class Host {

    /** Frames of the app's own code; a runnable thread inside it means the app is still working. */
    private static final String APP_CODE = "com.galleza.";
    private static final long TICK = 20;
    private static final long QUIET = 300;
    private static final long SETTLE_TIMEOUT = 20_000;

    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /** Activities past onStart and not stopped, and those of them past onResume and not paused. */
    private static final Set<Activity> started = new HashSet<>();
    private static final Set<Activity> resumed = new HashSet<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();
    private static final Set<String> startedServices = new HashSet<>();
    private static final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<Long> downloaded = new HashSet<>();
    /** Intents the app started that no activity of the app takes (another app would open). */
    public static final List<Intent> outside = new ArrayList<>();
    /** Scripts the app ran in its WebViews (javascript: URLs), oldest first. */
    public static final List<String> scripts = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's MAIN/LAUNCHER activity, as the home screen starts it. */
    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts a new task with this intent and lets it settle. */
    public static Activity launch(Intent intent) {
        task.clear();
        started.clear();
        resumed.clear();
        services.clear();
        binders.clear();
        connections.clear();
        startedServices.clear();
        answered.clear();
        downloaded.clear();
        outside.clear();
        scripts.clear();
        // Android's download ids start at 1 (the app ignores 0); Robolectric's start at 0
        DownloadManager downloads = app().getSystemService(DownloadManager.class);
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
        sharedStorage();
        startActivity(intent);
        settle();
        return top();
    }

    /** The activity on top of the task, or null once the task is empty. */
    public static Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** The task's activities, bottom first. */
    public static List<Activity> task() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> c : task) {
            activities.add(c.get());
        }
        return activities;
    }

    /** Dialogs showing now, in the order they were shown (the last one is on top). */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The running instance of a service of the app, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    //----------------------------------------------------------------------------------------------
    // Time
    //----------------------------------------------------------------------------------------------

    /** Runs until nothing has happened for a short while: no screen change, no host work, no app thread busy. */
    public static void settle() {
        long end = System.currentTimeMillis() + SETTLE_TIMEOUT;
        long quietSince = System.currentTimeMillis();
        String screen = screen();
        while (System.currentTimeMillis() < end) {
            boolean acted = step();
            String now = screen();
            if (acted || appBusy() || !now.equals(screen)) {
                quietSince = System.currentTimeMillis();
                screen = now;
            } else if (System.currentTimeMillis() - quietSince >= QUIET) {
                return;
            }
            sleep();
        }
    }

    /** Runs until the condition holds; false when it did not within the time given. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            step();
            sleep();
        }
        return true;
    }

    /**
     * The device's clock moves on exactly this long, as for a device left alone: the main looper's work runs
     * in order as it falls due, and after each what the host delivers and the app's threads run to their end
     * with the clock held (their milliseconds on a device are left out).
     */
    public static void pass(Duration time) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + time.toMillis();
        for (long now; (now = SystemClock.uptimeMillis()) < end; ) {
            long due = main.getNextScheduledTaskTime().toMillis();
            main.idleFor(Duration.ofMillis((due == 0 ? end : Math.min(Math.max(due, now + 1), end)) - now));
            long stop = System.currentTimeMillis() + SETTLE_TIMEOUT;
            do {
                sleep();
                main.idle();
            } while ((deliver() || appBusy()) && System.currentTimeMillis() < stop);
        }
    }

    /** One round of the host: the main looper's due work, then what Android delivers. True when the host delivered something. */
    public static boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
        return deliver();
    }

    private static boolean deliver() {
        boolean acted = answerPermissions();
        acted |= deliverServices();
        acted |= completeDownloads();
        acted |= startActivities();
        acted |= removeFinished();
        return acted;
    }

    private static void sleep() {
        try {
            Thread.sleep(TICK);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith(APP_CODE)) return true;
            }
        }
        return false;
    }

    private static String screen() {
        return String.valueOf(top()) + dialogs();
    }

    //----------------------------------------------------------------------------------------------
    // Input
    //----------------------------------------------------------------------------------------------

    /**
     * Taps the centre of the shown view whose text (an image's content description) is exactly this, in the
     * top window (a dialog, else the activity).
     */
    public static void tap(String text) {
        View root = topWindow();
        View view = root == null ? null : find(root, text);
        if (view == null) {
            throw new AssertionError("Nothing on screen shows \"" + text + "\"; it shows: " + (root == null ? "nothing" : texts(root)));
        }
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Presses the back key on the top window (a dialog, else the activity). */
    public static void back() {
        View root = topWindow();
        if (root != null) {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    private static View topWindow() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            return dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        }
        Activity top = top();
        return top == null ? null : top.getWindow().getDecorView();
    }

    /** What a view tree shows, in drawing order: shown texts, and a WebView's URL. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            texts.add("WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ImageView && TextUtils.equals(text, view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Activities
    //----------------------------------------------------------------------------------------------

    private static boolean startActivities() {
        // Robolectric hands them back newest first.
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        for (Intent intent : intents) {
            startActivity(intent);
        }
        return !intents.isEmpty();
    }

    private static void startActivity(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The system's permission screen: answerPermissions answers it.
            return;
        }
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()) && !task.isEmpty()) {
            pickDocuments(task.get(task.size() - 1), intent);
            return;
        }
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            return;
        }
        String name = info.activityInfo.name;
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : task) c.get().finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(name) >= 0) {
            int i = indexOf(name);
            for (int j = i + 1; j < task.size(); j++) task.get(j).get().finish();
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                newIntent(task.get(i), intent);
                return;
            }
            task.get(i).get().finish();
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top() != null && top().getClass().getName().equals(name)) {
            newIntent(task.get(task.size() - 1), intent);
            return;
        }
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null) pause(below);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(name), intent);
        task.add(c);
        markRoot();
        c.create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
            started.add(c.get());
            resumed.add(c.get());
        }
        if (below != null && !translucent(c.get())) stop(below);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOf(String name) {
        for (int i = task.size() - 1; i >= 0; i--) {
            if (task.get(i).get().getClass().getName().equals(name) && !task.get(i).get().isFinishing()) return i;
        }
        return -1;
    }

    private static void newIntent(ActivityController<? extends Activity> c, Intent intent) {
        boolean wasResumed = resumed.contains(c.get());
        pause(c);
        c.newIntent(intent);
        if (wasResumed) resume(c);
    }

    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    /** Finished activities leave the task: they pause, the one now on top resumes, then they stop and are destroyed. */
    private static boolean removeFinished() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> c : task) {
            if (c.get().isFinishing()) finished.add(c);
        }
        if (finished.isEmpty()) return false;
        task.removeAll(finished);
        markRoot();
        for (ActivityController<? extends Activity> c : finished) pause(c);
        if (!task.isEmpty()) resume(task.get(task.size() - 1));
        for (ActivityController<? extends Activity> c : finished) {
            stop(c);
            c.destroy();
        }
        return true;
    }

    /** isTaskRoot as Android answers it: true for the task's bottom activity that is not finishing. */
    private static void markRoot() {
        boolean below = false;
        for (ActivityController<? extends Activity> c : task) {
            shadowOf(c.get()).setIsTaskRoot(!below);
            below |= !c.get().isFinishing();
        }
    }

    private static void pause(ActivityController<? extends Activity> c) {
        if (resumed.remove(c.get())) c.pause();
    }

    private static void stop(ActivityController<? extends Activity> c) {
        pause(c);
        if (started.remove(c.get())) c.stop();
    }

    private static void resume(ActivityController<? extends Activity> c) {
        if (started.add(c.get())) c.restart();
        if (resumed.add(c.get())) c.resume().topActivityResumed(true);
    }

    //----------------------------------------------------------------------------------------------
    // Permissions: the system's request screen sits over the activity, which pauses, gets the
    // answer (granted), and resumes.
    //----------------------------------------------------------------------------------------------

    private static boolean answerPermissions() {
        boolean acted = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(task)) {
            Activity activity = c.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            boolean wasResumed = resumed.contains(activity);
            pause(c);
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            if (wasResumed) resume(c);
            acted = true;
        }
        return acted;
    }

    //----------------------------------------------------------------------------------------------
    // Shared storage: the primary volume, the system's documents provider serving it, and the
    // system's folder picker, in which the user picks the Documents folder.
    //----------------------------------------------------------------------------------------------

    private static final String STORAGE = "com.android.externalstorage.documents";

    private static void sharedStorage() {
        StorageManager storage = app().getSystemService(StorageManager.class);
        if (!storage.getStorageVolumes().isEmpty()) return;
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        SharedStorage.base = documents.getParentFile();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", SharedStorage.base, "내부 저장소",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // Robolectric creates no provider the manifest does not declare
        Robolectric.buildContentProvider(SharedStorage.class).create(STORAGE);
    }

    /** The picker sits over the activity, which stops, gets the folder the user picked, and resumes. */
    private static void pickDocuments(ActivityController<? extends Activity> c, Intent picker) {
        stop(c);
        started.add(c.get());
        c.restart();
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:" + Environment.DIRECTORY_DOCUMENTS)));
        resume(c);
    }

    /**
     * The device's shared storage as the system's documents provider serves it to the app, by the
     * DocumentsContract protocol; document ids are "primary:" plus the path under base.
     */
    public static class SharedStorage extends ContentProvider {
        static File base;

        private static File file(String id) {
            return new File(base, id.substring("primary:".length()));
        }

        private static String id(File f) {
            return "primary:" + base.toPath().relativize(f.toPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File f = file(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[]{f};
            MatrixCursor c = new MatrixCursor(projection);
            for (File each : files) {
                if (!each.exists()) continue;
                String type = each.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(each.getName());
                MatrixCursor.RowBuilder row = c.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, id(each));
                row.add(Document.COLUMN_DISPLAY_NAME, each.getName());
                row.add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream");
                row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                        | (each.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
            }
            return c;
        }

        /** DocumentsContract.createDocument and deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            File f = file(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                if (!f.delete()) throw new IllegalStateException("not deleted: " + f);
                return out;
            }
            File created = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile()) {
                    throw new IOException("not created: " + created);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Uri document = DocumentsContract.buildDocumentUriUsingTree(uri, id(created));
            // the document's streams; Robolectric can close a ParcelFileDescriptor from openFile only
            // with java.base/java.io opened to it
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(document, () -> (OutputStream) open(created, true));
            resolver.registerInputStreamSupplier(document, () -> (InputStream) open(created, false));
            out.putParcelable(DocumentsContract.EXTRA_URI, document);
            return out;
        }

        private static Closeable open(File f, boolean out) {
            try {
                return out ? new FileOutputStream(f) : new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Network: turned off and on as a device's goes, seen by the app's network callbacks and
    // CONNECTIVITY_ACTION receivers.
    //----------------------------------------------------------------------------------------------

    /** Turns the device's network off or on, and lets the app settle. */
    public static void network(boolean on) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network lost = cm.getActiveNetwork();
        // on: the mobile network Robolectric starts with
        shadowOf(cm).setActiveNetworkInfo(on ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (on) callback.onAvailable(cm.getActiveNetwork());
            else callback.onLost(lost);
        }
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    //----------------------------------------------------------------------------------------------
    // Services: one instance per service, created on its first start or bind, destroyed once it
    // is neither started nor bound.
    //----------------------------------------------------------------------------------------------

    private static boolean deliverServices() {
        boolean acted = false;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; acted = true) {
            ComponentName name = serviceName(intent);
            if (name == null) continue;
            startedServices.add(name.getClassName());
            serviceController(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; acted = true) {
            ComponentName name = serviceName(intent);
            if (name != null) stopService(name.getClassName());
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            ShadowService shadow = shadowOf(e.getValue().get());
            if (shadow.isStoppedBySelf()) {
                // Robolectric keeps the flag once set; cleared so that a later stopSelf is seen too.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                stopService(e.getKey());
                acted = true;
            }
        }
        return acted;
    }

    private static ComponentName serviceName(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        if (info == null || !app().getPackageName().equals(info.serviceInfo.packageName)) return null;
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> serviceController(ComponentName name) {
        ServiceController<? extends Service> c = services.get(name.getClassName());
        if (c == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
                c = Robolectric.buildService(cls, new Intent().setComponent(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), c);
        }
        return c;
    }

    private static void stopService(String name) {
        startedServices.remove(name);
        if (!connections.containsValue(name) && services.containsKey(name)) {
            services.remove(name).destroy();
        }
    }

    /** bindService and unbindService as Android does them: the service itself answers with its onBind binder. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName name = serviceName(intent);
            if (name == null) return false;
            connections.put(connection, name.getClassName());
            new Handler(Looper.getMainLooper()).post(() -> {
                // A start asked for before this bind reaches the service first.
                deliverServices();
                if (!connections.containsKey(connection)) return;
                Service service = serviceController(name).get();
                IBinder binder = binders.computeIfAbsent(name.getClassName(), k -> service.onBind(intent));
                connection.onServiceConnected(name, binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            String name = connections.remove(connection);
            if (name == null || connections.containsValue(name) || !services.containsKey(name)) return;
            services.get(name).get().onUnbind(new Intent().setComponent(new ComponentName(app(), name)));
            binders.remove(name);
            if (!startedServices.contains(name)) {
                services.remove(name).destroy();
            }
        }
    }

    /** finishAffinity as Android does it: the activities under this one in the task (all of the app's affinity) finish with it. */
    @Implements(Activity.class)
    public static class Affinity extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected void finishAffinity() {
            for (ActivityController<? extends Activity> c : task) {
                if (c.get() == activity) break;
                c.get().finish();
            }
            super.finishAffinity();
        }
    }

    /**
     * WebView as Android has it: a javascript: URL runs in the page shown (recorded in {@link #scripts}) and
     * leaves the page's URL as it was. A page loaded goes into the back/forward list, and the WebViewClient
     * hears it start and finish (posted, as the page loads after loadUrl returns); back and forward load the
     * page before or after. The page's calls of a JavaScript interface run on the WebView's JavaBridge thread.
     * Robolectric keeps only a WebView's last page; this one keeps them all.
     */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /** Android's one thread for the JavaScript interfaces of every WebView. */
        private static final ExecutorService javaBridge = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "JavaBridge");
            thread.setDaemon(true);
            return thread;
        });
        private final List<String> pages = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                pages.add(url);
                pushEntryToHistory(url);
                load(url, headers);
            }
        }

        @Implementation
        @Override
        protected void goBack() {
            if (!canGoBack()) return;
            super.goBack();
            load(getUrl(), null);
        }

        @Implementation
        @Override
        protected void goForward() {
            if (!canGoForward()) return;
            super.goForward();
            load(getUrl(), null);
        }

        private void load(String url, Map<String, String> headers) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }

        /** The page's script calling window.name.method(args) (each a string), on the JavaBridge thread. */
        public Future<?> call(String name, String method, String... args) {
            Object bridge = getJavascriptInterface(name);
            for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                    return javaBridge.submit(() -> m.invoke(bridge, (Object[]) args));
                }
            }
            throw new IllegalArgumentException("window." + name + " has no method " + method + " of " + args.length + " arguments");
        }

        /** The pages (not scripts) this WebView was asked to load, oldest first. */
        public List<String> pages() {
            return pages;
        }
    }

    //----------------------------------------------------------------------------------------------
    // DownloadManager: each request is fetched into its destination, then DOWNLOAD_COMPLETE goes
    // to the app.
    //----------------------------------------------------------------------------------------------

    private static boolean completeDownloads() {
        DownloadManager manager = app().getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = shadowOf(manager);
        boolean acted = false;
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                if (!downloaded.add(id)) continue;
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
                long size = download(request.getUri(), request.getDestination());
                request.setStatus(size >= 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                request.setTotalSize(size);
                request.setBytesSoFar(Math.max(size, 0));
                app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(app().getPackageName())
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                acted = true;
            }
        }
        return acted;
    }

    /** The file's size, or -1 when the download failed. */
    private static long download(Uri uri, Uri destination) {
        File file = new File(destination.getPath());
        try (InputStream in = new URL(uri.toString()).openStream()) {
            file.getParentFile().mkdirs();
            return Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return -1;
        }
    }
}
