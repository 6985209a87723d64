/*
 * Settings screen that lists a SettingsAdapter's items in a RecyclerView and reacts to taps
 * through the SettingsAdapter.Callback hook. Most taps open a single-choice or picker dialog; each
 * choice is written to the preference store P, copied into the tapped item's description with
 * setDescription, and shown by notifyDataSetChanged. refreshAdapter rebuilds every description
 * from the stored preferences, and setMode calls it whenever the mode is applied, which onStart
 * does on each start. Network checks and content deletion run in static nested tasks that hold the
 * fragment through a WeakReference. While a task is running its field on the fragment stays
 * non-null, so repeated taps do not start a second one until the task clears that field.
 */
package com.galleza.mlearningx.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.BuildConfig;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SettingsItem;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.net.downloaders.PartialContentDeleter;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetTextTask;
import com.galleza.mlearningx.ui.MLXBrowser;
import com.galleza.mlearningx.ui.WebBrowserActivity;
import com.galleza.mlearningx.ui.adapters.DividerItemDecoration;
import com.galleza.mlearningx.ui.adapters.SettingsAdapter;
import com.galleza.mlearningx.ui.dialogs.MyListDialog;
import com.galleza.mlearningx.ui.dialogs.NumberPickerDialog;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.IntentUtils;
import com.galleza.mlearningx.utils.ResUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.mlearningx.utils.XmlUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import timber.log.Timber;

public class SettingsFragment extends Fragment implements SettingsAdapter.Callback {
    /**
     * Dialog ids only need to be distinct. DIALOG_FILE_LOCATION_EXEC is handled by the
     * two-argument showDialog, and all the others by the one-argument overload.
     */
    private static final int DIALOG_LECTURE_SEARCH_NUMBER_PICKER = 9;
    private static final int DIALOG_BACKGROUND_PLAYBACK = 10;
    private static final int DIALOG_VIDEO_DEFINITION = 11;
    private static final int DIALOG_PLAYER_HW_ACCELERATION = 12;
    private static final int DIALOG_THEME = 13;
    private static final int DIALOG_MLX_MODE = 14;
    private static final int DIALOG_SERVER_SETTINGS = 15;
    private static final int DIALOG_FILE_LOCATION = 3;
    private static final int DIALOG_FILE_LOCATION_EXEC = 2;

    private static final int DIALOG_WEB_LAYER = 6;
    private static final int DIALOG_WEB_OVERSCROLL = 7;
    private static final int DIALOG_ORIENTATION_LOCK = 8;
    private static final int DIALOG_NETWORK_SETTINGS = 5;
    private static final int DIALOG_NETWORK_SETTINGS_WARN = 4;

    /**
     * These keys are read from both the fragment arguments (onStart) and the saved instance state
     * (onCreateView), so the same names serve both bundles.
     */
    static final String ARG_POSITION = "position";
    static final String ARG_MODE = "mode";
    /**
     * -1 means no position was supplied; newInstance never sets one, so onStart leaves it at -1
     * for fragments built that way.
     */
    int mCurrentPosition = -1;
    int mCurrentMode = 0;

    SettingsAdapter mAdapter;

    /**
     * Needs mAdapter, so it must not run before onCreate. The adapter's mode is set first so that
     * refreshAdapter and getTitle work on the item set of the new mode.
     */
    public void setMode(int mode) {
        mCurrentMode = mode;
        mAdapter.setMode(mode);
        refreshAdapter();

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(activity.getString(mAdapter.getTitle()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The debuggable flag lets the adapter include the debug-only items BUILD_INFO and
        // PUSH_INFO.
        mAdapter = new SettingsAdapter(App.debuggable);
        mAdapter.setCallback(this);

        // Starts from the adapter's own default, which onStart also uses as the fallback when the
        // arguments carry no mode.
        mCurrentMode = mAdapter.getMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restore position and mode when the fragment is recreated
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 for a missing key. onStart runs after this and overwrites
            // both values whenever arguments exist, so the saved values only survive for a
            // fragment created without arguments.
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
            mCurrentMode = savedInstanceState.getInt(ARG_MODE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        RecyclerView list = view.findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the argument mode is reapplied each
        // time. setMode then re-reads all preferences, which picks up changes made while the
        // screen was hidden.
        Bundle args = getArguments();
        if (args != null) {
            // Set position and mode from the arguments passed in
            mCurrentPosition = args.getInt(ARG_POSITION, -1);
            mCurrentMode = args.getInt(ARG_MODE, mAdapter.getMode());
        }

        setMode(mCurrentMode);
    }

    /**
     * Dispatch uses only item.id. Items with ids not listed here, such as BUILD_INFO, reach the
     * default branch and do nothing.
     */
    @Override
    public void onItemSelected(int position, SettingsItem<?> item) {
        // Handle routines goes here
        switch (item.id) {
            case SettingsItem.WEBVIEW_HWACCEL:
                showDialog(DIALOG_WEB_LAYER);
                break;
            case SettingsItem.WEBVIEW_SCROLLMODE:
                showDialog(DIALOG_WEB_OVERSCROLL);
                break;
            case SettingsItem.ORIENTATION_LOCK:
                showDialog(DIALOG_ORIENTATION_LOCK);
                break;
            case SettingsItem.MOBILE_USAGE:
                showDialog(DIALOG_NETWORK_SETTINGS);
                break;
            case SettingsItem.SERVER_INFO:
                showDialog(DIALOG_SERVER_SETTINGS);
                break;
            case SettingsItem.FILES_LOCATION:
                showDialog(DIALOG_FILE_LOCATION);
                break;
            case SettingsItem.CACHE_MANAGEMENT:
                executePartialContentDeleter();
                break;

            case SettingsItem.LECTURE_VIDEO_SEARCH:
                showDialog(DIALOG_LECTURE_SEARCH_NUMBER_PICKER);
                break;
            case SettingsItem.BACKGROUND_PLAYBACK:
                showDialog(DIALOG_BACKGROUND_PLAYBACK);
                break;
            case SettingsItem.VIDEO_DEFINITION:
                showDialog(DIALOG_VIDEO_DEFINITION);
                break;
            case SettingsItem.HW_ACCELERATION:
                showDialog(DIALOG_PLAYER_HW_ACCELERATION);
                break;

            case SettingsItem.INFORM_FRIEND:
                // A detached fragment returns from the whole callback here rather than just
                // breaking out of the switch.
                Activity activity = getActivity();
                if (activity == null) return;
                String linkStore = getStoreUrl(activity);
                informationFriend(linkStore);
                break;

            // activity and linkStore are declared in case INFORM_FRIEND but scoped to the whole
            // switch, so case USER_REVIEW and case PUSH_INFO assign them rather than redeclare them.
            // Wrapping case INFORM_FRIEND in braces or renaming there breaks those cases.
            case SettingsItem.USER_REVIEW: {
                activity = getActivity();
                if (activity == null) return;
                linkStore = getStoreUrl(activity);
                openExternalBrowser(linkStore);
            }
                break;

            // Opens the player guide page through openMLXLink, which parses it as an intent URI.
            case SettingsItem.PLAYER_ERROR_REPORT:
                openMLXLink(UrlHelper.getMLXPlayGuidePage());
                break;

            case SettingsItem.THEME:
                showDialog(DIALOG_THEME);
                break;

            case SettingsItem.MLX_MODE:
                showDialog(DIALOG_MLX_MODE);
                break;

            case SettingsItem.DOWNLOAD_PREVIOUS_VERSION:
                // The null check blocks a second download while one is running; the task resets
                // apkDownloader in onPostCall or onCancelled.
                if (apkDownloader == null) {
                    apkDownloader = new AsyncPreviousVersionDownloader(this);
                    apkDownloader.download();
                }
                break;

            case SettingsItem.CHECK_VERSION:
                // Same single-flight guard as the download above; AsyncUpdateCheck resets requests
                // when it finishes or is cancelled.
                if (requests == null) {
                    requests = new AsyncUpdateCheck(getActivity(), this);
                    requests.doCheck();
                }
                break;

            case SettingsItem.LICENSE_POLICY:
                WebBrowserActivity.showPrivacyPolicy(getActivity());
                break;

            case SettingsItem.LICENSE_EULA:
                WebBrowserActivity.showEULA(getActivity());
                break;

            case SettingsItem.LICENSE_TAC:
                WebBrowserActivity.showTermsAndConditions(getActivity());
                break;
            case SettingsItem.PUSH_INFO:
                activity = getActivity();
                if (activity == null) return;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the stored push token; PUSH_INFO gets its description only in debuggable
                // builds.
                ClipData clip = ClipData.newPlainText("Push Label", P.notifications().getUserToken());
                clipboard.setPrimaryClip(clip);
                break;
            default:
                break;
        }
    }

    /**
     * Only DIALOG_FILE_LOCATION_EXEC is handled, and extras must carry "FilesLocationOption"
     * (getInt yields 0 if it is absent). The chosen location is not saved here: confirming starts
     * the full delete, and AsyncAllContentDeleter stores the index only after the delete
     * completes.
     */
    void showDialog(int id, Bundle extras) {
        switch (id) {
            case DIALOG_FILE_LOCATION_EXEC:
                int idx = extras.getInt("FilesLocationOption");

                String lBody = getString(R.string.msg_offline_content_clear_confirm);
                DialogUtils.initOkCancelDialog(
                        getActivity(), lBody, view -> executeAllContentDeleter(idx), true).show();

        }
    }

    /**
     * One-argument entry point for every dialog except the file-location confirmation, which needs
     * the chosen index passed in extras.
     */
    void showDialog(final int id) {
        switch (id) {
            case DIALOG_LECTURE_SEARCH_NUMBER_PICKER:
                NumberPickerDialog lPicker = new NumberPickerDialog(getActivity(), 10, 120, 5);
                lPicker.setTitle("탐색 이동 시간(초)");
                // The description is built from the value read back from preferences after the
                // put, so it shows what was actually stored. For example, picking 30 stores 30 and
                // formats it into the description.
                lPicker.setOkButtonListener(picker -> {
                    int lVal = picker.getValue();
                    P.player().putSkipDuration(lVal);
                    setDescription(SettingsItem.LECTURE_VIDEO_SEARCH, String.format(Locale.KOREAN, "%d (초)", P.player().getSkipDuration()));
                    mAdapter.notifyDataSetChanged();
                    Timber.d("NumberPicker: Number selected: %d", lVal);
                });
                // The picker opens on the stored duration rather than its own default.
                lPicker.setValue(P.player().getSkipDuration());
                lPicker.show();

                break;
            case DIALOG_WEB_LAYER:
                MyListDialog lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.WEBVIEW_HWACCEL));
                // The stored index both pre-selects the row and, through refreshAdapter, indexes
                // wvHWAccOptions. That keeps the choice and the description in step, but the
                // stored value must stay inside the array bounds.
                lDialog.setSingleChoiceItems(SettingsItem.wvHWAccOptions, P.settings().getWVLayer(), (dialog, which) -> {
                    P.settings().putWVLayer(which);
                    setDescription(SettingsItem.WEBVIEW_HWACCEL, SettingsItem.wvHWAccOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                lDialog.show();
                break;

            case DIALOG_WEB_OVERSCROLL:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.WEBVIEW_SCROLLMODE));
                lDialog.setSingleChoiceItems(SettingsItem.wvOverScrollOptions, P.settings().getWVOverScroll(), (dialog, which) -> {
                    P.settings().putWVOverScroll(which);
                    setDescription(SettingsItem.WEBVIEW_SCROLLMODE, SettingsItem.wvOverScrollOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                lDialog.show();
                break;

            case DIALOG_ORIENTATION_LOCK:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.ORIENTATION_LOCK));
                lDialog.setSingleChoiceItems(SettingsItem.orientationOptions, P.settings().getOrientationLockIndex(), (dialog, which) -> {
                    // The orientation is stored before WindowUtils is called, and that call gets
                    // only the activity. Any preference it reads therefore already holds the new
                    // choice.
                    P.settings().putOrientationLock(which);
                    setDescription(SettingsItem.ORIENTATION_LOCK, SettingsItem.orientationOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    // Brute set the property
                    WindowUtils.setRequestedOrientationSettings(getActivity());
                });
                lDialog.show();
                break;

            case DIALOG_NETWORK_SETTINGS:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.MOBILE_USAGE));
                // The row mapping is fixed: index 0 means enabled and 1 disabled, the inverse of
                // getSelectedNetworkOption.
                lDialog.setSingleChoiceItems(SettingsItem.enableDisableOptions, getSelectedNetworkOption(), (dialog, which) -> {
                    boolean dataEnabled = (which == 0);
                    P.settings().putDataEnabled(dataEnabled);
                    setDescription(SettingsItem.MOBILE_USAGE, SettingsItem.enableDisableOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();

                    // The data-usage warning appears only when data is switched on; switching it
                    // off stores the choice silently.
                    if (dataEnabled) {
                        showDialog(DIALOG_NETWORK_SETTINGS_WARN);
                    }
                });
                lDialog.show();
                break;
            case DIALOG_NETWORK_SETTINGS_WARN:
                String lBody = getString(R.string.msg_data_warning);
                DialogUtils.initOkCancelDialog(getActivity(), lBody, null, false).show();
                break;
            case DIALOG_FILE_LOCATION:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.FILES_LOCATION));
                // The 0 passed here is overridden by setItemChecked below with the stored index. A
                // tap stores nothing: the index goes to the confirmation step through extras.
                // Re-selecting the current location still asks to confirm and deletes content.
                lDialog.setSingleChoiceItems(SettingsItem.filesLocationOptions, 0, (dialog, which) -> {
                    Bundle extras = new Bundle();
                    extras.putInt("FilesLocationOption", which);
                    dialog.dismiss();
                    showDialog(DIALOG_FILE_LOCATION_EXEC, extras);
                });

                lDialog.setItemChecked(getFilesLocationIndex(), true);
                lDialog.show();
                break;

            case DIALOG_PLAYER_HW_ACCELERATION:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.HW_ACCELERATION));
                lDialog.setSingleChoiceItems(SettingsItem.hwAccelerationOptions, P.player().getDecoderMode(), (dialog, which) -> {
                    P.player().putDecoderMode(which);
                    setDescription(SettingsItem.HW_ACCELERATION, SettingsItem.hwAccelerationOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                lDialog.show();
                break;

            case DIALOG_BACKGROUND_PLAYBACK:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.BACKGROUND_PLAYBACK));
                lDialog.setSingleChoiceItems(SettingsItem.enableDisableOptions, P.player().getBackgroundPlayback(), (dialog, which) -> {
                    P.player().putBackgroundPlayback(which);
                    setDescription(SettingsItem.BACKGROUND_PLAYBACK, SettingsItem.enableDisableOptions[which]);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                lDialog.show();
                break;

            case DIALOG_VIDEO_DEFINITION:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.VIDEO_DEFINITION));
                // The pre-selection comes from setItemChecked with the stored definition. The
                // bounds check leaves the dialog open for any index beyond videoDefinition, and
                // this dialog is shown with the video_def_desc text variant.
                lDialog.setSingleChoiceItems(SettingsItem.videoDefinition, 0, (dialog, which) -> {
                    if (which < SettingsItem.videoDefinition.length) {
                        P.player().putVideoDefinition(which);
                        setDescription(SettingsItem.VIDEO_DEFINITION, SettingsItem.videoDefinition[which]);
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                lDialog.setItemChecked(P.player().getVideoDefinition(), true);
                lDialog.show(R.string.video_def_desc);
                break;

            case DIALOG_MLX_MODE:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.MLX_MODE));
                lDialog.setSingleChoiceItems(SettingsItem.mlxModeOptions, P.settings().getMLXMode(), (dialog, which) -> {
                    // Nothing is stored or restarted when the current mode is picked again. A new
                    // mode relaunches the course screen with CLEAR_TASK plus NEW_TASK, which
                    // replaces the whole back stack. If the fragment is detached, the lambda
                    // returns before dismissing the dialog.
                    if (P.settings().getMLXMode() != which) {
                        P.settings().putMLXMode(which);
                        setDescription(SettingsItem.MLX_MODE, SettingsItem.mlxModeOptions[which]);
                        mAdapter.notifyDataSetChanged();

                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        Intent intent = MLXBrowser.getMLXMyCrsIntent(activity, App.auth().isPaidUser());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                    dialog.dismiss();
                });
                lDialog.show();
                break;
            case DIALOG_THEME:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle(getTitle(SettingsItem.THEME));
                lDialog.setSingleChoiceItems(SettingsItem.themeOptions, P.settings().getTheme(), (dialog, which) -> {
                    // The theme is applied only on a real change: updateTheme runs first, then the
                    // activity is recreated so its views inflate with the new theme.
                    if (P.settings().getTheme() != which) {
                        P.settings().putTheme(which);
                        setDescription(SettingsItem.THEME, SettingsItem.themeOptions[which]);
                        mAdapter.notifyDataSetChanged();
                        ThemeUtils.updateTheme();
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.recreate();
                        }
                    }
                    dialog.dismiss();
                });
                lDialog.show();
                break;
            case DIALOG_SERVER_SETTINGS:
                lDialog = new MyListDialog(getActivity());
                lDialog.setTitle("Select Server");
                // The server list is pre-checked below from getSelectedServerUrl. A stored URL
                // that is not in networkServersUrls shows row 0 as selected without changing the
                // stored value.
                lDialog.setSingleChoiceItems(SettingsItem.networkServersUrls, 0, (dialog, which) -> {
                    String serverUrl = SettingsItem.networkServersUrls[which];
                    P.settings().putServerURL(serverUrl);
                    setDescription(SettingsItem.SERVER_INFO, serverUrl);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                });

                int lIndex = getSelectedServerUrl();
                lDialog.setItemChecked(lIndex, true);
                lDialog.show();
                break;
        }
    }

    /**
     * Every description is taken by indexing an option array with a stored preference value. A
     * stored index outside its array throws ArrayIndexOutOfBoundsException, so each put* must only
     * receive valid row positions. setDescription ignores ids the adapter lacks, so calling it for
     * every item is harmless.
     */
    public void refreshAdapter() {
        setDescription(SettingsItem.WEBVIEW_HWACCEL, SettingsItem.wvHWAccOptions[P.settings().getWVLayer()]);
        setDescription(SettingsItem.WEBVIEW_SCROLLMODE, SettingsItem.wvOverScrollOptions[P.settings().getWVOverScroll()]);
        setDescription(SettingsItem.CHECK_VERSION, "최신 버전을 확인하고 설치할 수 있습니다.");
        setDescription(SettingsItem.ORIENTATION_LOCK, SettingsItem.orientationOptions[P.settings().getOrientationLockIndex()]);
        setDescription(SettingsItem.FILES_LOCATION, SettingsItem.filesLocationOptions[
                getFilesLocationIndex()]);
        setDescription(SettingsItem.MLX_MODE, SettingsItem.mlxModeOptions[P.settings().getMLXMode()]);
        setDescription(SettingsItem.THEME, SettingsItem.themeOptions[P.settings().getTheme()]);
        setDescription(SettingsItem.MOBILE_USAGE, SettingsItem.enableDisableOptions[getSelectedNetworkOption()]);
        setDescription(SettingsItem.LECTURE_VIDEO_SEARCH, String.format(Locale.KOREAN, "%d (초)", P.player().getSkipDuration()));
        setDescription(SettingsItem.HW_ACCELERATION, SettingsItem.hwAccelerationOptions[P.player().getDecoderMode()]);
        setDescription(SettingsItem.BACKGROUND_PLAYBACK, SettingsItem.enableDisableOptions[P.player().getBackgroundPlayback()]);
        setDescription(SettingsItem.VIDEO_DEFINITION, SettingsItem.videoDefinition[P.player().getVideoDefinition()]);
        setDescription(SettingsItem.DOWNLOAD_PREVIOUS_VERSION, "최근 업데이트 이전의 파일을 다운로드 할 수 있습니다");
        setDescription(SettingsItem.SERVER_INFO, P.settings().getServerURL());
        // BUILD_INFO and PUSH_INFO get descriptions only in debuggable builds, which is also
        // what the adapter was built with in onCreate.
        if (App.debuggable){
            setDescription(SettingsItem.BUILD_INFO, getBuildStamp());
            setDescription(SettingsItem.PUSH_INFO, P.notifications().getUserToken());
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each task field is non-null exactly while its task is pending, and the execute helpers use
     * it as a single-flight guard.
     */
    private AsyncUpdateCheck requests = null;
    private AsyncPreviousVersionDownloader apkDownloader = null;
    private AsyncAllContentDeleter allContentDeleter;
    private AsyncPartialContentDeleter partialContentDeleter;

    /**
     * A second call while a delete is pending is ignored, together with its fileLocationOption.
     */
    private void executeAllContentDeleter(int fileLocationOption) {
        if (allContentDeleter == null) {
            allContentDeleter = new AsyncAllContentDeleter(getActivity(), this, fileLocationOption);
            allContentDeleter.execute();
        }
    }

    private void executePartialContentDeleter() {
        if (partialContentDeleter == null) {
            partialContentDeleter = new AsyncPartialContentDeleter(getActivity(), this);
            partialContentDeleter.execute();
        }
    }

    /**
     * PartialContentDeleter is run with false here and with true by AsyncAllContentDeleter. When
     * it finishes, it clears the fragment's field and reports that the cache was cleared, unless
     * the fragment has been collected.
     */
    private static class AsyncPartialContentDeleter extends PartialContentDeleter {

        //Need to clear the reference on update completion or cancellation
        private final WeakReference<SettingsFragment> refFragment;

        AsyncPartialContentDeleter(Context context, SettingsFragment fragment) {
            // The context is passed to the PartialContentDeleter superclass.
            super(context, false);
            //a weak reference is required to ensure the context of the caller is not retained
            this.refFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPostCall(Boolean result) {
            super.onPostCall(result);

            // If the fragment has been collected there is no field to reset and no screen to show
            // the alert on, so the result is dropped.
            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                fragment.partialContentDeleter = null;
                DialogUtils.showAlertDialog(fragment.getActivity(), R.string.msg_cache_cleared);
            }
        }
    }

    /**
     * Runs PartialContentDeleter with true and saves the new file location only once the deletion
     * completes. It carries the chosen index so the save and the description update can happen
     * afterwards.
     */
    private static class AsyncAllContentDeleter extends PartialContentDeleter {

        //Need to clear the reference on update completion or cancellation
        private final WeakReference<SettingsFragment> refFragment;
        final int fileLocationOption;

        AsyncAllContentDeleter(Context context, SettingsFragment fragment, int fileLocationOption) {
            super(context, true);
            //a weak reference is required to ensure the context of the caller is not retained
            this.refFragment = new WeakReference<>(fragment);
            //store this here to apply in the UI thread after completion of the methods task
            this.fileLocationOption = fileLocationOption;
        }

        @Override
        public void onPostCall(Boolean result) {
            super.onPostCall(result);

            // The location index is saved only after the delete completes, even if the fragment
            // is gone by then.
            P.settings().putFilesLocationIndex(fileLocationOption);
            // The fragment updates its own FILES_LOCATION description and tells the user a restart
            // is needed, since the location is only stored here.
            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                fragment.allContentDeleter = null;
                fragment.setDescription(SettingsItem.FILES_LOCATION, SettingsItem.filesLocationOptions[fileLocationOption]);
                fragment.mAdapter.notifyDataSetChanged();
                DialogUtils.showAlertDialog(fragment.getActivity(), R.string.msg_need_restart_to_take_effect);
            }
        }
    }

    /**
     * Fetches plain text from the previous-version URL. A non-blank reply is trimmed and opened in
     * a browser as a link, a blank reply shows a "no previous version" alert, and a null reply
     * ends silently.
     */
    private static class AsyncPreviousVersionDownloader extends NetTextTask {

        //Need to clear the reference on update completion or cancellation
        private final WeakReference<SettingsFragment> refFragment;

        //Constructor
        AsyncPreviousVersionDownloader(SettingsFragment fragment) {
            //Update the request URL
            this.requestUrl = UrlHelper.getPreviousVersionUrl();

            //a weak reference is required to ensure the context of the caller is not retained
            this.refFragment = new WeakReference<>(fragment);
        }

        /**
         * Runs the request only if the fragment is still reachable.
         */
        public final void download() {
            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                execute();
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                fragment.apkDownloader = null;
            }
        }

        @Override
        public void onPreCall() {
            super.onPreCall();

            //It's needed because this thread might start after task is cancelled
            if (isCancelled()) return;

            showProgress();
        }

        @Override
        public void onPostCall(final StringBuilder result) {
            dismissProgress();

            // Once the fragment is gone, nothing is reported and apkDownloader is not reset, since
            // there is no fragment left to reset it on.
            SettingsFragment fragment = refFragment.get();
            if (fragment == null) {
                return;
            }
            fragment.apkDownloader = null;

            Timber.v("Response Update check XML Data : %s", result);

            if (result != null) {
                if (!StringUtils.isNullOrWhitespace(result.toString())) {
                    String url = result.toString().trim();
                    // The trimmed text is parsed as a URI and handed to IntentUtils.launchWeb with
                    // App.i() rather than the fragment's activity.
                    IntentUtils.launchWeb(App.i(), Uri.parse(url));
                } else {
                    DialogUtils.showAlertDialog(fragment.getActivity(), R.string.msg_no_previous_version_available);
                }
            }
        }

        private void showProgress() {
        }

        private void dismissProgress() {
        }
    }

    /**
     * Checks the published version against the installed one. Because the activity is held in its
     * own WeakReference, results are shown as long as the activity lives, independent of the
     * fragment.
     */
    private static class AsyncUpdateCheck extends NetTextTask {

        private final WeakReference<FragmentActivity> refActivity;
        private final WeakReference<SettingsFragment> refFragment;

        AsyncUpdateCheck(FragmentActivity activity, SettingsFragment fragment) {
            //Update the request URL
            this.requestUrl = UrlHelper.getVersionUrl();

            //a weak reference is required to ensure the context of the caller is not retained
            this.refActivity = new WeakReference<>(activity);
            this.refFragment = new WeakReference<>(fragment);
        }

        final void doCheck() {
            this.execute();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();

            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                fragment.requests = null;
            }
        }

        @Override
        public void onPreCall() {
            super.onPreCall();

            //It's needed because this thread might start after task is cancelled
            if (isCancelled()) return;

            showProgress();
        }

        @Override
        public void onPostCall(final StringBuilder result) {
            dismissProgress();

            Timber.v("Response Update check XML Data : %s", result);

            FragmentActivity activity = refActivity.get();
            if (activity == null) {
                return;
            }

            //If we get any result from the call
            if (result != null && result.indexOf("Error", 0) < 0) {
                String code;
                String sResponseXML = result.toString();
                // CRLF pairs are stripped and the text trimmed before the single "code" element is
                // extracted by XmlUtils.
                sResponseXML = sResponseXML.replaceAll("\r\n", "").trim();
                code = XmlUtils.OneItemXMLParser(sResponseXML, "code");

                PackageManager m = activity.getPackageManager();
                String packageName = activity.getPackageName();
                int newVersion = -1, currentVersion = -1;
                try {
                    // Integer comparison against the installed versionCode: with code "42" and
                    // installed 41, the yes/no update dialog appears; "41" or lower shows "not
                    // available". A non-numeric code throws NumberFormatException, which is caught
                    // and also reported as "not available".
                    newVersion = Integer.parseInt(code);
                    PackageInfo p = m.getPackageInfo(packageName, 0);
                    currentVersion = p.versionCode;
                    if (newVersion > currentVersion) {
                        DialogUtils.safeShow(activity, DialogUtils.initYesNoDialog(activity, activity.getString(R.string.msg_update_available),
                                new View.OnClickListener() {
                                    //Yes button click.
                                    @Override
                                    public void onClick(View v) {
                                        // The store link is formatted with the running package
                                        // name, unlike getStoreUrl, which uses a fixed package id.
                                        String LINK_TO_MARKET = activity.getString(R.string.link_store, activity.getPackageName());
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_TO_MARKET));
                                        IntentUtils.safeLaunchActivity(activity, i);
                                    }
                                }));
                    } else {
                        DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_update_not_available));
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    DialogUtils.showAlertDialog(activity, activity.getString(R.string.msg_update_not_available));
                }

                // Both the valid-reply path and the failure path below reset requests, so the next
                // tap can run another check.
                SettingsFragment fragment = refFragment.get();
                if (fragment != null) {
                    fragment.requests = null;
                }
                return;
            }

            SettingsFragment fragment = refFragment.get();
            if (fragment != null) {
                fragment.requests = null;
            }
            DialogUtils.showAlertDialog(activity, ResUtils.getString(R.string.msg_network_disconnect_format, "C100"));
        }

        private void showProgress() {

        }

        private void dismissProgress() {

        }
    }

    /**
     * The "(LINK)" placeholder in the share message is replaced with the store URL, and the text
     * is offered through a chooser titled with share_title.
     */
    private void informationFriend(String linkStore) {
        Activity activity = getActivity();
        if (activity == null) return;

        String lTitle = ResUtils.getString(R.string.share_title);
        String lSubject = ResUtils.getString(R.string.share_message).replace("(LINK)", linkStore);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, lSubject);

        activity.startActivity(Intent.createChooser(i, lTitle));
    }

    /**
     * Handle the sharing of your App. Returns Beta OR Store link depending on Application Name
     *
     * @return the beta or store link of the app
     */
    private String getStoreUrl(Activity activity) {
        // When the app name contains the marker text the beta link is returned, otherwise the
        // store link; both format the same fixed package id into the resource.
        if (activity.getString(R.string.app_name).contains("베타"))
            return activity.getString(R.string.link_beta, "com.galleza.mlearningx");
        else
            return activity.getString(R.string.link_store, "com.galleza.mlearningx");
    }

    private void openExternalBrowser(String linkStore) {
        Activity activity = getActivity();
        if (activity == null) return;

        // The link opens through a plain ACTION_VIEW intent, with no chooser or fallback handling
        // here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkStore));
        activity.startActivity(intent);
    }

    /**
     * Opens the dialer with a fixed number pre-filled. ACTION_DIAL only fills in the number
     * without placing a call, and any failure to start it shows the no-phone toast.
     */
    private void callCustomerCenter() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;

            Intent callKTAAS = new Intent(Intent.ACTION_DIAL);
            callKTAAS.setData(Uri.parse(String.format("tel:%s", "02-555-0100")));
            activity.startActivity(callKTAAS);
        } catch (Exception ex) {
            ToastUtils.showToast(getActivity(), R.string.msg_no_phone_in_device);
        }
    }

    private void openMLXLink(String command) {
        Activity activity = getActivity();
        if (activity == null) return;

        try {
            // URI_INTENT_SCHEME lets the page URL be an intent: link as well as a plain web
            // address. Parse errors and missing handlers are both caught and shown as an
            // unknown-error toast.
            Intent browserIntent = Intent.parseUri(UrlHelper.getMLXUrl(command), Intent.URI_INTENT_SCHEME);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // EXTRA_APPLICATION_ID tags the request with this package so a browser can reuse one
            // window for this app's links.
            browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            Timber.e(e);
            ToastUtils.showToast(getActivity(), R.string.msg_error_unknown);
        }
    }

    private String getBuildStamp() {
        // BUILD_TIME is formatted with the default locale's short date-time pattern from
        // SimpleDateFormat.getInstance.
        return SimpleDateFormat.getInstance().format(BuildConfig.BUILD_TIME);
    }

    /**
     * Returns an empty title when the adapter has no item with this id.
     */
    String getTitle(int id) {
        SettingsItem item = mAdapter.getItemById(id);
        return item != null ? item.title : "";
    }

    /**
     * The item is changed in place without any notification; callers must call
     * notifyDataSetChanged themselves. Unknown ids are silently ignored.
     */
    void setDescription(int id, String description) {
        SettingsItem item = mAdapter.getItemById(id);
        if (item != null) {
            item.description = description;
        }
    }

    /**
     * Only the mode goes into the arguments, so onStart reads no position and leaves
     * mCurrentPosition at -1.
     */
    public static SettingsFragment newInstance(int mode) {
        SettingsFragment frag = new SettingsFragment();

        Bundle b = new Bundle();
        b.putInt(ARG_MODE, mode);
        frag.setArguments(b);

        return frag;
    }

    /**
     * Linear search for the stored URL. For example, if it equals networkServersUrls[2] the result
     * is 2, and a URL not in the list gives 0.
     */
    int getSelectedServerUrl() {

        final String url = P.settings().getServerURL();

        for (int i = 0; i < SettingsItem.networkServersUrls.length; i++) {
            if (url.equals(SettingsItem.networkServersUrls[i])) {
                return i;
            }
        }
        return 0;
    }

    int getSelectedNetworkOption() {
        // The inverse of the mapping in the network dialog: enabled maps to row 0 and disabled to
        // row 1.
        return P.settings().getDataEnabled() ? 0 : 1;
    }

    /**
     * The stored location index is used both for the dialog's pre-selection and for the
     * description lookup in refreshAdapter.
     */
    int getFilesLocationIndex() {
        return P.settings().getFilesLocationIndex();
    }
}
