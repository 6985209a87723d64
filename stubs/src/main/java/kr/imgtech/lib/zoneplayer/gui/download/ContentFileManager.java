// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): gui.download.ContentFileManager, where downloaded files go.
package kr.imgtech.lib.zoneplayer.gui.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Downloaded files live under <files dir>/contents/<siteId>/<courseId>/<lectureId>_<file name>.
 */
public final class ContentFileManager {
    private final File rootDirectory;

    private ContentFileManager(Context context) {
        rootDirectory = new File(context.getFilesDir(), "contents");
    }

    /**
     * The manager holds nothing but its root, so each call gives a fresh one.
     */
    public static ContentFileManager getInstance(Context context) {
        return new ContentFileManager(context);
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    /**
     * Creates the folder when it is missing.
     */
    public File makeSubDirectory(String siteId, String courseId) {
        File directory = new File(new File(rootDirectory, siteId), courseId);
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        return directory;
    }

    /**
     * With create, the file is made (empty) when it is missing, and null is returned when it can't
     * be; without, only the path is given.
     */
    public File makeFile(File directory, String lectureId, String fileName, boolean create) {
        File file = new File(directory, lectureId + "_" + fileName);
        if (create) {
            try {
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            } catch (IOException e) {
                Timber.e(e);
                return null;
            }
        }
        return file;
    }

    /**
     * The last path segment of the URL, without query. For example
     * "http://host/v/intro.mp4?k=1" gives "intro.mp4", or "intro" without the extension.
     */
    public String parseFileName(String url, boolean withExtension) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) name = "";
        int dot = name.lastIndexOf('.');
        return (withExtension || dot < 0) ? name : name.substring(0, dot);
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
