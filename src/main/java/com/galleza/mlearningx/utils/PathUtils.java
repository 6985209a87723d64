package com.galleza.mlearningx.utils;

import android.os.Environment;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.CachedDocumentFile;
import com.galleza.mlearningx.storage.pref.P;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Where the app keeps its files:
 * <ul>
 * <li>cache dir: HTTP cache and the study-time cache;</li>
 * <li>files dir: events.xml and sections/&lt;crsCode&gt;.xml, .last.xml (downloaded lists);</li>
 * <li>lectures root (device storage or SD card, per the files-location setting):
 * &lt;crsCode&gt;/&lt;secNo&gt;/ holds a section's video and its docs/ folder;</li>
 * <li>app external dir &lt;folder&gt;: cached web assets;</li>
 * <li>the document root chosen by the user (P.docDownloads()): &lt;crsName&gt;/&lt;secName&gt;/&lt;file&gt;.</li>
 * </ul>
 */
public final class PathUtils {

    private static final String LECTURES = "lectures";
    private static final String SECTIONS = "sections";
    private static final String DOCS = "docs";

    private PathUtils() {
    }

    public static String getCacheDirPath() {
        return App.i().getCacheDir().getAbsolutePath();
    }

    public static File getEvents() {
        return new File(App.i().getFilesDir(), "events.xml");
    }

    public static File getOfflineSection(String crsCode) {
        return new File(getSectionsDir(), crsCode + ".xml");
    }

    public static File getOfflineLastViewed(String crsCode) {
        return new File(getSectionsDir(), crsCode + ".last.xml");
    }

    private static File getSectionsDir() {
        File dir = new File(App.i().getFilesDir(), SECTIONS);
        IOUtils.ensureDir(dir);
        return dir;
    }

    /**
     * Root of the lecture content, on the SD card when the settings say so and one is present.
     */
    public static String getLecturesPath() {
        return new File(getStorageRoot(), LECTURES).getAbsolutePath();
    }

    /**
     * The section's content folder, ending with "/", e.g. ".../lectures/C100/3/".
     */
    public static String getLecturesPath(String crsCode, int secNo) {
        return String.format(Locale.ENGLISH, "%s/%s/%d/", getLecturesPath(), crsCode, secNo);
    }

    public static File getLecturesDocumentsDir(String crsCode, int secNo) {
        return new File(getLecturesPath(crsCode, secNo), DOCS);
    }

    public static String getLecturesVideoPath(String crsCode, int secNo) {
        return getLecturesPath(crsCode, secNo);
    }

    private static File getStorageRoot() {
        File[] dirs = App.i().getExternalFilesDirs(null);
        if (P.settings().useExtSDCard() && dirs.length > 1 && dirs[1] != null) {
            return dirs[1];
        }
        if (dirs.length > 0 && dirs[0] != null) {
            return dirs[0];
        }
        return App.i().getFilesDir();
    }

    /**
     * True when a removable storage (SD card) is mounted besides the device storage.
     */
    public static boolean hasSDCard() {
        File[] dirs = App.i().getExternalFilesDirs(null);
        return dirs.length > 1 && dirs[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]));
    }

    /**
     * The folder in the app's external files dir, created when missing. Null when external storage
     * is not available.
     */
    public static File getExternalDirectory(String folder) {
        File root = App.i().getExternalFilesDir(null);
        if (root == null) return null;
        File dir = new File(root, folder);
        return IOUtils.ensureDir(dir) ? dir : null;
    }

    /**
     * folder/name in the app's external files dir; an empty file is created when create and it is
     * missing. Null when external storage is not available.
     */
    public static File getExternalFile(String folder, String name, boolean create) {
        File dir = getExternalDirectory(folder);
        if (dir == null) return null;
        File file = new File(dir, name);
        if (create && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Timber.e(e);
                return null;
            }
        }
        return file;
    }

    /**
     * name inside the public Documents directory.
     */
    public static File getExternalDocumentsDir(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
    }

    /**
     * The last path segment of url without its query, e.g. ".../img/a.png?v=2" gives "a.png".
     */
    public static String getLastBitFromUrl(String url) {
        return url.replaceFirst(".*/([^/?#]+).*", "$1");
    }

    /**
     * docRoot/crsName/secName/fileName under the document root the user granted. Null when no root
     * is granted, or the file is missing and create is false.
     */
    public static CachedDocumentFile getDownloadFile(String crsName, String secName, String fileName, boolean create) {
        CachedDocumentFile root = P.docDownloads().getDocRoot();
        if (root == null) return null;
        return DocumentFileUtils.getDownloadFile(root, crsName, secName, fileName, create);
    }

    /**
     * The java.io.File of a file-backed document (used below Android 8.0, where the document root
     * is a plain directory).
     */
    public static File getDownloadFile(CachedDocumentFile file) {
        return new File(file.getUri().getPath());
    }
}
