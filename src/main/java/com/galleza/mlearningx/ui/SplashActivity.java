/*
 * Entry screen that gates startup on EULA acceptance and storage permissions, runs a background
 * provisioning and update task, then routes to the next screen and finishes. A logged-in user goes
 * straight to load. Otherwise onResumeFragments either shows the EULA dialog or posts
 * assertPermissions, which on Marshmallow and later cycles through rationale and settings dialogs
 * until both permissions are granted. bootLoad then runs AutoProvisionAsync, whose onPostCall runs
 * emulator detection before load. load starts the study-time and download services and picks the
 * push, URL-scheme or default course-list destination.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.crypto.MessageDigestEngine;
import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.compatibility.AppUpdater;
import com.galleza.mlearningx.data.parsers.BadgesXmlParser;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.net.downloaders.LoginExecutor;
import com.galleza.mlearningx.services.DocumentDownloadService;
import com.galleza.mlearningx.services.FCMMessagingService;
import com.galleza.mlearningx.services.StudyTimeService;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.dialogs.EULADialogFragment;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.ProgressView;
import com.framgia.android.emulator.EmulatorDetector;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity implements EULADialogFragment.OnEULADialogFragmentListener {

	private static final int REQUEST_PERMISSIONS = 1;
	/**
	 * Request code matched in onActivityResult; a RESULT_OK result starts the FCM messaging
	 * service.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1947;
	/**
	 * Both storage permissions are requested together, and checkPermissions checks them one by
	 * one.
	 */
	private static final String[] allPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private ProgressView progress;
	private String actionType;
	private Uri browserUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		WindowUtils.setRequestedOrientationSettings(this);
		super.setContentView(R.layout.splash_activity);
		initViews();
		Intent intent = getIntent();
		// The launch intent decides the route in load: a push carries actionType, and a browser
		// link carries a data URI.
		this.browserUrl = intent.getData();
		this.actionType = intent.getStringExtra("actionType");
		this.progress = findViewById(R.id.progress);

		// Logged-in users skip the permission and provisioning steps here and are routed right
		// away.
		if (App.auth().isLoggedIn()) {
			load(false);
		} else {
			Pair<Boolean,Boolean> permissions = checkPermissions();
			boolean hasPermissions = permissions.first != null && permissions.first;
			ImageView splashImage = findViewById(R.id.splashImage);
			ViewDimension.setSize(splashImage, 640f, 560f);
			this.progress.setRefreshing(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the spinner when the screen comes back; onStop turns it off.
		if (!progress.isShown()) {
			progress.setRefreshing(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		progress.setRefreshing(false);
	}

	/**
	 * Created on the main thread, so posted runnables run there once the current callback returns.
	 */
	final Handler handler = new Handler();

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Without the current EULA accepted, startup waits for onEULAAcceptClicked, which stores
		// the version and continues with assertPermissions.
		if (eulaAccepted()) {
			handler.post(this.onRunAsync);
		} else {
			DialogUtils.showEULADialog(this);
		}
	}

	private void initViews() {
		TextView versionTextView = findViewById(R.id.app_version);
		versionTextView.setVisibility(View.INVISIBLE);
	}

	private boolean eulaAccepted() {
		// Accepted when the stored version is at least the current one; stored 1 with current 2
		// shows the dialog again.
		return P.settings().getEULAVersion() >= P.settings().getEULACurrent();
	}

	@Override
	public void onEULAAcceptClicked(EULADialogFragment dialog) {
		P.settings().putEULAVersion(P.settings().getEULACurrent());
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(dialog).commit();
		assertPermissions();
	}

	private final Runnable onRunAsync = this::assertPermissions;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
			if (resultCode == RESULT_OK) {
				FCMMessagingService.start(this);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void checkPreConditionNetwork() {
		bootLoad();
	}

	public void bootLoad() {
		// When the fixed user id has no provisioning, credentials are set first and the task
		// provisions the device. Otherwise the task only updates data and caches events.
		if (App.provisioner().isNotProvisionedForUser("mltests")) {
			String id = "mltests";
			String tempPassPhrase = MessageDigestEngine.sha256AsHex("ANON_PASSWORD_PLACEHOLDER");
			App.auth().setUserPW(tempPassPhrase);
			App.auth().setUserID(id);
			new AutoProvisionAsync(this, true).execute();
		} else {
			new AutoProvisionAsync(this, false).execute();
		}
	}

	/**
	 * Emulator detection runs before load. On an emulator, an alert closes the activity instead.
	 */
	private void loadSafe(final boolean login) {
		EmulatorDetector.with(this)
				.setDebug(false)
				.detect(is_emulator -> {
					if (is_emulator) {
						DialogUtils.showAlertDialogAndKillActivity(this, R.string.msg_unsupported_device);
					} else {
						load(login);
					}
				});
	}

	private void load(boolean login) {
		if (login) {
			// Provisioner init runs only when login is true; both AutoProvisionAsync paths pass
			// true.
			App.provisioner().init("mltests");
		}

		StudyTimeService.startAsync(App.i());
		DocumentDownloadService.downloadNextAsync();

		// Priority order: push extras first, then a browser URL that UrlSchemeActivity can handle,
		// then the default course list.
		if (StringUtils.isNotBlank(actionType)) {
			//App with FCM push
			FCMSchemeActivity.show(this, this.getIntent().getExtras());
			// Removing the extra stops a later read of this intent from taking the push route
			// again.
			this.getIntent().removeExtra("actionType");
		} else if (UrlSchemeActivity.canHandle(this.browserUrl)) {
			//App with url in browser
			UrlSchemeActivity.show(this, this.browserUrl);
		} else {
			//DefaultApp
			Intent intro = IntroActivity.getIntent(this, true);
			if (intro != null) {
				// Both intents start as one stack, with the course list below and the intro on
				// top, so closing the intro returns to the list.
				startActivities(new Intent[]{MLXBrowser.getMLXMyCrsIntent(this, App.auth().isLoggedIn()), intro});
			} else {
				startActivities(new Intent[]{MLXBrowser.getMLXMyCrsIntent(this, App.auth().isLoggedIn())});
			}
		}
		// The splash finishes after routing, whichever branch ran.
		finish();
	}

	private void assertPermissions() {
		// Below Marshmallow, permissions are granted at install, so startup goes straight on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			checkPreConditionNetwork();
		} else {
			requestPermissionsRationale();
		}
	}

	/**
	 * Returns the pair (all granted, any rationale wanted); below Marshmallow it is (true, false).
	 * The rationale flag is only gathered for permissions that are missing.
	 */
	private Pair<Boolean,Boolean> checkPermissions() {
		boolean allGranted = true;
		boolean showingRequest = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			allGranted = true;
		} else {
			for (String permission : allPermissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					showingRequest |= shouldShowRequestPermissionRationale(permission);
					allGranted = false;
				}
			}
		}
		return new Pair<>(allGranted, showingRequest);
	}

	/**
	 * Stops a second permission dialog from stacking on an open one. Each dialog's positive action
	 * clears the flag before requesting again.
	 */
	private boolean showingPermissionDialog = false;

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void requestPermissionsRationale() {
		Pair<Boolean,Boolean> permissions = checkPermissions();
		boolean allGranted = permissions.first != null ? permissions.first : false;
		boolean showTheRequest = permissions.second != null ? permissions.second : false;

		if (!allGranted) {
			// When a rationale is wanted, an OK/Cancel dialog explains the need and Cancel
			// finishes. Otherwise a plain permission dialog leads to the system request.
			if (showTheRequest && !showingPermissionDialog) {
				showingPermissionDialog = true;
				DialogUtils.safeShow(SplashActivity.this, DialogUtils.initOkCancelDialog(this,
						getString(R.string.msg_need_permissions),
						view -> {
							showingPermissionDialog = false;
							requestPermissions();
						},
						view -> finish()));
			} else if (!showingPermissionDialog) {
				showingPermissionDialog = true;
				DialogUtils.showPermissionDialog(SplashActivity.this, (dialog, button) -> {
					showingPermissionDialog = false;
					requestPermissions();
				});
			}
		} else {
			checkPreConditionNetwork();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void requestPermissions() {
		requestPermissions(allPermissions, REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS) {
			Pair<Boolean,Boolean> permissionState = checkPermissions();
			boolean granted = permissionState.first != null ? permissionState.first : false;
			boolean showingRequest = permissionState.second != null ? permissionState.second : false;
			// If permissions are still missing and no rationale is wanted, OK opens the app's
			// system settings page instead of requesting again, and Cancel finishes.
			if (!granted && !showingRequest && !showingPermissionDialog) {
				showingPermissionDialog = true;
				View.OnClickListener onOK = view -> {
					showingPermissionDialog = false;
					// go to App-Settings by yourself
					view.post(() -> {
						Uri packageUri = Uri.fromParts("package", getPackageName(), null);
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(packageUri);
						startActivity(intent);
					});
				};
				View.OnClickListener onCancel = view -> finish();
				DialogUtils.initOkCancelDialog(this, getString(R.string.msg_need_permissions), onOK, onCancel).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Background task: call updates app data, provisions the device when asked, and caches events
	 * when online. onPostCall then continues with the splash if it is still reachable.
	 */
	private final static class AutoProvisionAsync extends LoginExecutor {

		/**
		 * Held weakly so the task does not keep the activity alive; a cleared reference skips the
		 * UI step.
		 */
		private final WeakReference<SplashActivity> refSplash;
		private final boolean doProvision;

		AutoProvisionAsync(SplashActivity splash, boolean login) {
			super(splash, false, false, 7);
			this.refSplash = new WeakReference<>(splash);
			this.doProvision = login;
		}

		@Override
		public Boolean call() {
			AppUpdater.update();
			boolean success = true;
			if (doProvision) {
				success = super.provisionDevice("mltests");
			}
			if (App.hasNetwork()) {
				cacheEvents();
			}
			return success;
		}

		@Override
		public void onPostCall(Boolean success) {
			App.auth().setLogin(false, false);
			final SplashActivity splash = refSplash.get();
			if (splash != null) {
				// Continues when no provisioning was needed or it now exists. Otherwise a dialog
				// shows errorMessage, and its listener also continues with loadSafe.
				if (!doProvision || !App.provisioner().isNotProvisionedForUser("mltests")) {
					splash.loadSafe(true);
				} else {
					DialogUtils.safeShow(splash, DialogUtils.initOkCancelDialog(splash, errorMessage, view -> {
						splash.loadSafe(true);
					}, false));
				}
			}
			super.onPostCall(success);
		}

		//Downloads the events file and parses it for badges
		private boolean cacheEvents() {
			String url = UrlHelper.getEventsUrl();
			File file = PathUtils.getEvents();
			// Badges are parsed only when the request reports that the file was updated.
			boolean updated = super.httpRequestGet(file, url);
			if (updated) {
				new BadgesXmlParser(this).parse(file);
			}
			return updated;
		}
	}

	public static boolean showAsRoot(Context context) {
		// Clears the current task and starts the splash in a new one; OfflineFilesActivity uses
		// this to restart after a back press.
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
