/*
 * Builds the grouped rows a settings screen shows. getItems pairs each section's title string
 * resource with a list of SettingsItem rows made by one private factory per section. Each row
 * carries a view type, a numeric id, a title, an optional description and option labels; value and
 * values are not set here. Some rows appear only when App.debuggable, PathUtils.hasSDCard() or
 * App.hasNetwork() are true at the moment the list is built, so each call reflects the state at
 * that time.
 */
package com.galleza.mlearningx.data;

import android.util.Pair;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.imgtech.lib.zoneplayer.IMGApplication;

public class SettingsItem<T> {

    /**
     * View type codes a renderer can switch on to pick a row widget; the numbers are not
     * consecutive, so compare against these constants rather than ranges.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_NUMBER_PICKER = 3;
    private static final int VIEW_TYPE_SPINNER = 2;
    public static final int VIEW_TYPE_MENU = 4;

    //region MAIN TITLES
    public static final int SETTINGS_APP = 0;
    /**
     * Section constants double as list indices in getSettingTitles and getItems, so they must stay
     * 0 to 5 in this order.
     */
    public static final int SETTINGS_PLAYER = 1;
    public static final int SETTINGS_SOCIAL = 2;
    public static final int SETTINGS_NETWORK = 3;
    public static final int SETTINGS_LEGAL = 4;
    public static final int SETTINGS_DEBUG = 5;
    //endregion

    //region APP SETTINGS
    public static final int VERSION_INFO = 17;
    /**
     * Row ids across all sections form one set, 0 to 23 with no repeats, so a handler can switch
     * on id alone; they share numbers with the section constants, which are a separate index
     * space.
     */
    public static final int ORIENTATION_LOCK = 18;
    public static final int CACHE_MANAGEMENT = 15;
    public static final int FILES_LOCATION = 16;
    //endregion

    //region PLAYER SETTINGS
    public static final int VIDEO_DEFINITION = 7;
    public static final int PLAYER_ERROR_REPORT = 8;
    public static final int HW_ACCELERATION = 9;
    public static final int BACKGROUND_PLAYBACK = 6;
    public static final int LECTURE_VIDEO_SEARCH = 5;
    //endregion

    //region SOCIAL SETTINGS
    public static final int INFORM_FRIEND = 1;
    public static final int USER_REVIEW = 2;
    //endregion

    //region NETWORK SETTINGS
    public static final int MOBILE_USAGE = 0;
    //endregion

    //region LICENSE SETTINGS
    public static final int LICENSE_EULA = 12;
    public static final int LICENSE_TAC = 13;
    public static final int LICENSE_POLICY = 14;
    //endregion

    //region DEBUG SETTINGS
    public static final int WEBVIEW_HWACCEL = 3;
    public static final int WEBVIEW_SCROLLMODE = 4;
    public static final int CHECK_VERSION = 10;
    public static final int DOWNLOAD_PREVIOUS_VERSION = 11;
    public static final int THEME = 19;
    public static final int MLX_MODE = 20;
    public static final int SERVER_INFO = 21;
    public static final int BUILD_INFO = 22;
    public static final int PUSH_INFO = 23;
    //endregion

    public static final String[] wvHWAccOptions = {"NotSet", "Hardware", "Software"};
    /**
     * Rows get a reference to one of these shared arrays, not a copy, so writing into one row's
     * options changes the labels of every row using the same array.
     */
    public static final String[] wvOverScrollOptions = {"Always", "ifContentScrolls", "Never"};
    public static final String[] mlxModeOptions = new String[]{"Native", "MLX", "MLX Demo"};

    /**
     * Returns title string resource ids indexed by section constant; add(index, value) is called
     * in ascending index order, which ArrayList requires (index at most size), giving 5 entries,
     * or 6 when App.debuggable puts the debug title at index 5.
     */
    public static List<Integer> getSettingTitles() {
        final List<Integer> strings = new ArrayList<>();
        strings.add(SETTINGS_APP, R.string.settings_app);
        strings.add(SETTINGS_PLAYER, R.string.settings_player);
        strings.add(SETTINGS_SOCIAL, R.string.settings_social);
        strings.add(SETTINGS_NETWORK, R.string.settings_network);
        strings.add(SETTINGS_LEGAL, R.string.settings_legal);
        if (App.debuggable) {
            strings.add(SETTINGS_DEBUG, R.string.settings_debug);
        }
        return strings;
    }

    /**
     * Pairs each section's title with its rows in section order; the debug section is added only
     * when debugMode is true, and its title at index SETTINGS_DEBUG exists only if App.debuggable
     * was also true, otherwise get throws IndexOutOfBoundsException.
     */
    public static List<Pair<Integer, List<SettingsItem<?>>>> getItems(boolean debugMode) {
        final List<Integer> titles = getSettingTitles();
        final List<Pair<Integer, List<SettingsItem<?>>>> items = new ArrayList<>();

        final List<SettingsItem<?>> appSettingsItems = getAppItems();
        items.add(new Pair<>(titles.get(SETTINGS_APP), appSettingsItems));

        final List<SettingsItem<?>> playerSettingsItems = getPlayerItems();
        items.add(new Pair<>(titles.get(SETTINGS_PLAYER), playerSettingsItems));

        final List<SettingsItem<?>> socialsettingsItems = getSocialItems();
        items.add(new Pair<>(titles.get(SETTINGS_SOCIAL), socialsettingsItems));

        final List<SettingsItem<?>> networkSettingsItems = getNetworkItems();
        items.add(new Pair<>(titles.get(SETTINGS_NETWORK), networkSettingsItems));

        final List<SettingsItem<?>> licenseSettingsItems = getLicenseItems();
        items.add(new Pair<>(titles.get(SETTINGS_LEGAL), licenseSettingsItems));

        if (debugMode) {
            final List<SettingsItem<?>> debugSettingsItems = getDebugItems();
            items.add(new Pair<>(titles.get(SETTINGS_DEBUG), debugSettingsItems));
        }
        return items;
    }

    /**
     * Rows are added in display order; the three spinners at the end depend on App.debuggable, not
     * on the debugMode flag passed to getItems.
     */
    private static ArrayList<SettingsItem<?>> getAppItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        SettingsItem<Void> item = new SettingsItem<>(VIEW_TYPE_DEFAULT, VERSION_INFO, "버전정보");
        // Fixed literals, so the text is always "출시명 (AP-1.0.26), 버전 코드 (26)"; this 26 is its own
        // literal, separate from AppUpdater.getAppVersion().
        item.description = String.format(Locale.KOREAN, "출시명 (%s), 버전 코드 (%s)", "AP-1.0.26", 26);
        items.add(item);

        SettingsItem<Integer> orientationItem = new SettingsItem<>(VIEW_TYPE_SPINNER, ORIENTATION_LOCK, "화면 고정");
        // orientationOptions and the other arrays declared further down are already set here,
        // because static fields are initialized when the class loads, before any static method
        // runs.
        orientationItem.options = orientationOptions;
        items.add(orientationItem);

        SettingsItem<Void> cacheItem = new SettingsItem<>(VIEW_TYPE_DEFAULT, CACHE_MANAGEMENT, "임시파일 제거");
        cacheItem.description = deletePartialContentOption;
        items.add(cacheItem);

        // The storage-location row exists only when an SD card is reported, so the row count and
        // positions differ between devices.
        if (PathUtils.hasSDCard()) {
            SettingsItem<Integer> filesLocationItem = new SettingsItem<>(VIEW_TYPE_DEFAULT, FILES_LOCATION, "다운로드 파일 저장소 설정");
            filesLocationItem.options = filesLocationOptions;
            items.add(filesLocationItem);
        }

        if (App.debuggable) {
            SettingsItem<Integer> modeItem = new SettingsItem<>(VIEW_TYPE_SPINNER, WEBVIEW_HWACCEL, "WebView Layer Mode");
            modeItem.options = wvHWAccOptions;
            items.add(modeItem);

            // Reassigning modeItem does not touch the row already added, since the list holds the
            // earlier object.
            modeItem = new SettingsItem<>(VIEW_TYPE_SPINNER, WEBVIEW_SCROLLMODE, "WebView OverScrollMode");
            modeItem.options = wvOverScrollOptions;
            items.add(modeItem);

            SettingsItem<Integer> mlxModeItem = new SettingsItem<>(VIEW_TYPE_SPINNER, MLX_MODE, "App Modes");
            mlxModeItem.options = mlxModeOptions;
            items.add(mlxModeItem);
        }

        return items;
    }

    private static ArrayList<SettingsItem<?>> getPlayerItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        SettingsItem<Integer> definitionItem = new SettingsItem<>(VIEW_TYPE_SPINNER, VIDEO_DEFINITION, "영상 품질 설정");
        definitionItem.options = videoDefinition;
        items.add(definitionItem);

        // The error-report row appears only if a network is available when the list is built;
        // callers must rebuild the list to pick up a change.
        if (App.hasNetwork()) {
            items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, PLAYER_ERROR_REPORT, "플레이어 오류 신고"));
        }

        return items;
    }

    private static ArrayList<SettingsItem<?>> getSocialItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, INFORM_FRIEND, "친구에게 알려 주기"));
        items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, USER_REVIEW, "사용자 평 적기"));

        return items;
    }

    private static ArrayList<SettingsItem<?>> getNetworkItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        SettingsItem<Integer> mobileUsageItem = new SettingsItem<>(VIEW_TYPE_SPINNER, MOBILE_USAGE, "데이터 네트워크 허용");
        mobileUsageItem.options = enableDisableOptions;
        items.add(mobileUsageItem);

        return items;
    }

    private static ArrayList<SettingsItem<?>> getLicenseItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        // Titles are resolved from string resources through ResUtils each time the list is built.
        items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, LICENSE_EULA, ResUtils.getString(R.string.title_eula)));
        items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, LICENSE_TAC, ResUtils.getString(R.string.title_terms_conditions)));
        items.add(new SettingsItem<Void>(VIEW_TYPE_DEFAULT, LICENSE_POLICY, ResUtils.getString(R.string.title_privacy_policy)));

        return items;
    }

    /**
     * A server picker over networkServersUrls plus two plain rows whose description stays empty,
     * since nothing here assigns it.
     */
    private static ArrayList<SettingsItem<?>> getDebugItems() {
        final ArrayList<SettingsItem<?>> items = new ArrayList<>();

        SettingsItem<Integer> item = new SettingsItem<>(VIEW_TYPE_SPINNER, SERVER_INFO, "Servers");
        item.options = networkServersUrls;
        items.add(item);

        item = new SettingsItem<>(VIEW_TYPE_DEFAULT, BUILD_INFO, "빌드 시간");
        items.add(item);

        item = new SettingsItem<>(VIEW_TYPE_DEFAULT, PUSH_INFO, "Push ID");
        items.add(item);

        return items;
    }

    /**
     * id, title and viewType are fixed at construction, while description, value, options and
     * values are public and can be assigned afterwards.
     */
    public final int id;
    public final String title;
    /**
     * Starts as an empty string, so getDescription returns non-null unless null is assigned later.
     */
    public String description = "";
    public T value;
    public final int viewType;

    public String[] options, values;

    //region 사용 가능한 옵션 - 무조건 추가할 것.

    private SettingsItem(int viewType, int id, String title) {
        this.viewType = viewType;
        this.id = id;
        this.title = title;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * These match positions in enableDisableOptions: 0 is the first label, 1 the second.
     */
    public static final int ENABLED = 0;
    public static final int DISABLED = 1;

    public final static String[] enableDisableOptions = {"사용", "사용안함"};

    public final static String[] networkServersUrls = {
            "https://www.service.example",
            "http://test.service.example",
    };

    public final static String[] themeOptions = {
            "자동",
            "기본 테마",
            "어두운 테마"
    };

    public final static String[] orientationOptions = {
            "기본",
            "세로 고정",
            "가로 고정"
    };

    public final static String[] filesLocationOptions = {
            "내장 메모리",
            "SD카드"
    };

    public final static String[] videoDefinition = {
            "중화질",
            "고화질"
    };

    public final static String customerCareOption = "02-0000-0000";

    public final static String versionCheckOption = "최신 버전을 확인하고 설치할 수 있습니다.";

    public final static String downloadPreviousOption = "최근 업데이트 이전의 파일을 다운로드 할 수 있습니다";

    private final static String deletePartialContentOption = "강의 다운로드 중 임시 저장된 파일을 제거할 수 있습니다.";

    /**
     * Points at IMGApplication's decoder mode name array itself, so it shares that array by
     * reference.
     */
    public final static String[] hwAccelerationOptions = IMGApplication.decoderModeName;

    //endregion
}
