/*
 * Serves as the process-wide holder for the app's shared objects and runs its start-up. The
 * constructor stores the instance in the static field i, and the static accessors read their
 * objects from it, so they only work once the Application has been constructed. Most accessors
 * create their object on the first call and return that same object afterwards, but db is assigned
 * only in onCreate. onCreate first plants the logging tree, then registers for process lifecycle
 * events, then sets up theme, notification channels, database, Picasso with the shared OkHttp
 * client, the study time receiver and the player settings. The foreground/background flag is kept
 * current by ProcessLifecycleOwner events.
 */
package com.galleza.mlearningx;

import android.content.Intent;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galleza.crypto.Auth;
import com.galleza.crypto.DeviceProvisioner;
import com.galleza.mlearningx.services.StudyTimeReceiver;
import com.galleza.mlearningx.storage.DocumentQueue;
import com.galleza.mlearningx.storage.FileLogTree;
import com.galleza.mlearningx.storage.VideoQueue;
import com.galleza.mlearningx.storage.db.Database;
import com.galleza.mlearningx.tasks.TaskRunner;
import com.galleza.mlearningx.utils.NetworkUtils;
import com.galleza.mlearningx.utils.NotifyChannels;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import kr.imgtech.lib.zoneplayer.IMGApplication;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Global 변수 선언과 라이브러리 및 공통 자원을 초기화한다.
 */
public class App extends IMGApplication implements LifecycleObserver {
    public static final String PACKAGE_NAME = "com.galleza.mlearningx";
    /**
     * String.hashCode is fixed by the Java spec, so this id is the same on every run and every
     * device.
     */
    public static final int PACKAGE_ID = PACKAGE_NAME.hashCode();
    public static boolean debuggable;
    /**
     * Assigned in the constructor, before onCreate runs. Every static accessor below dereferences
     * it.
     */
    private static App i;
    private static OkHttpClient client;

    public static App i() {
        return i;
    }

    private TaskRunner taskRunner;
    private Auth auth;
    private AppState appState;
    private DeviceProvisioner provisioner;
    private Database db;
    private VideoQueue downloadVideoQueue;  // 비디오 다운로드
    private DocumentQueue documentQueue;  // 나의 교재 문서 다운로드
    /**
     * A Boolean, not a boolean, so it is null until the first ON_START or ON_STOP arrives.
     * isBackground and isForeground unbox it, so they must not be called before that first event
     * or they throw NullPointerException.
     */
    private static Boolean appIsBackGround;

    public App() {
        i = this;
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP for the whole process, after its last activity has
     * stopped, not for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {
        appIsBackGround = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {
        appIsBackGround = false;
    }

    public static boolean isBackground() {
        return appIsBackGround;
    }

    public static boolean isForeground() {
        return !appIsBackGround;
    }

    /**
     * Creates the runner on the first call and returns that same instance on every later call.
     */
    public static TaskRunner taskRunner() {
        if (i.taskRunner == null) {
            i.taskRunner = new TaskRunner();
        }
        return i.taskRunner;
    }

    public static Auth auth() {
        if (i.auth == null) {
            i.auth = new Auth();
        }
        return i.auth;
    }

    public static AppState appState() {
        if (i.appState == null) {
            i.appState = new AppState();
        }
        return i.appState;
    }

    public static DeviceProvisioner provisioner() {
        if (i.provisioner == null) {
            i.provisioner = new DeviceProvisioner(i);
        }
        return i.provisioner;
    }

    /**
     * Not created lazily. It returns null until onCreate has assigned db.
     */
    public static Database db() {
        return i.db;
    }

    public static VideoQueue videoQueue() {
        if (i.downloadVideoQueue == null) {
            i.downloadVideoQueue = new VideoQueue();
        }
        return i.downloadVideoQueue;
    }

    public static DocumentQueue documentQueue() {
        if (i.documentQueue == null) {
            i.documentQueue = new DocumentQueue();
        }
        return i.documentQueue;
    }

    public static int mlxMode() {
        // Always returns 1, whatever the state.
        return 1;
    }

    public static void openNativeFileExplorer() {
        // API 25(N_MR1) 이상에서만 작동한다.
        // 이하 버전에서는 아무것도 하지 않는다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent manageApplication = new Intent(StorageManager.ACTION_MANAGE_STORAGE);
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an Activity.
            manageApplication.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.startActivity(manageApplication);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so that the Timber tree is planted before the later init steps log anything.
        setDebuggable();

        // App foreground/background detection
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        ThemeUtils.init(this);
        ThemeUtils.updateTheme();

        // Notification channels are registered once at start-up.
        NotifyChannels.init(this);

        db = Database.i();

        // Picasso.setSingletonInstance can be called only once per process, so this must run
        // before any code calls Picasso.get().
        initPicasso();

        StudyTimeReceiver.init(this);
        PlayerUtils.init(this);
    }

    public static boolean hasNetwork() {
        return NetworkUtils.hasNetwork(App.i());
    }

    /**
     * Passes 2xx responses through unchanged. For any other status, for example a 404, it returns
     * a copy whose Cache-Control header is replaced by "no-store" and logs the event.
     */
    private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = chain -> {
        Response response = chain.proceed(chain.request());
        if (response.isSuccessful()) {
            return response;
        } else {
            Timber.e("no-store");
            return response.newBuilder()
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", "no-store")
                    .build();
        }
    };

    /**
     * Built on the first call and shared afterwards, including by Picasso. The disk cache lives in
     * PathUtils' cache directory and is capped at 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            File cacheDir = new File(PathUtils.getCacheDirPath());
            Cache cache = new Cache(cacheDir, 1024 * 1024 * 10);
            client = new OkHttpClient.Builder()
                    .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                    .cache(cache)
                    .build();
        }
        return client;
    }

    private void initPicasso() {
        OkHttpClient client = getClient();
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        Picasso picasso = new Picasso.Builder(this)
                .indicatorsEnabled(false)
                .downloader(downloader)
                .build();
        // Indicators are turned off both on the builder and on the built instance, and logging is
        // turned off too.
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        Picasso.setSingletonInstance(picasso);
    }

    public void setDebuggable() {
        // debuggable is always forced to false here, and that value is passed to FileLogTree
        // together with the Log.WARN level.
        debuggable = false;
        FileLogTree fileLoggingTree = new FileLogTree(this, debuggable, Log.WARN);
        Timber.plant(fileLoggingTree);
    }

    /**
     * Logs the throwable and removes and closes the file tree. It then hands the crash to the
     * previously installed handler, if there is one, so the default crash behaviour still runs.
     */
    private static void handleUncaughtException(FileLogTree fileLoggingTree, Thread.UncaughtExceptionHandler previousDefaultUncaughtExceptionHandler,
                                                Thread t, Throwable e) {
        Timber.e(e);
        // Uproot existing tree prior to close it otherwise new log messages will be written to closed file
        Timber.uproot(fileLoggingTree);
        fileLoggingTree.close();
        if (previousDefaultUncaughtExceptionHandler != null) {
            previousDefaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the shared database. Android calls onTerminate only in emulated process
        // environments, never on production devices.
        Database.close();
    }
}
