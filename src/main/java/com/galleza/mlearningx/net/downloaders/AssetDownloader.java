/*
 * Downloads one file from a URL into a named external folder. On success it writes a sibling file,
 * named with ".cache" appended, whose content is the download time in milliseconds. download()
 * builds the target from the last part of the URL and starts the task, and onPreCall checks that
 * the folder root exists before call runs. call deletes old copies of both files first and deletes
 * both again on any failure.
 */
package com.galleza.mlearningx.net.downloaders;

import com.galleza.mlearningx.tasks.NetFileTask;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.PathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import timber.log.Timber;

public class AssetDownloader extends NetFileTask {

    private final String mFolderName;

    /**
     * Folder root from PathUtils; when it is null, call skips all work and returns null.
     */
    private final File mRoot;

    private boolean mResult;

    protected AssetDownloader(String requestURL, File file, String folder) {
        super(requestURL, file);

        mFolderName = folder;
        mRoot = PathUtils.getExternalDirectory(folder);
    }

    @Override
    public void onPreCall() {
        super.onPreCall();
        mResult = mRoot != null;
    }

    @Override
    public File call() {
        if (mResult) {
            BufferedWriter writer = null;
            final String name = PathUtils.getLastBitFromUrl(requestUrl);
            // The timestamp file name is the asset name plus ".cache", e.g. "logo.png.cache".
            final String cache = name + ".cache";

            // Old copies are deleted before the request, so an earlier download isn't kept if this
            // one fails.
            removeFiles(name, cache);

            try {
                mResult = super.httpRequestGet(PathUtils.getExternalFile(mFolderName, name, false), requestUrl);

                if (mResult) {
                    // a ".cache" file next to the asset keeps the download time
                    File cacheFile = PathUtils.getExternalFile(mFolderName, cache, true);
                    writer = new BufferedWriter(new FileWriter(cacheFile));
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    writer.write(timestamp, 0, timestamp.length());
                    writer.flush();
                    mResult = true;
                }
            }
            catch (Exception e) {
                Timber.e(e);
                mResult = false;
            }
            finally {
                IOUtils.safeClose(writer);
                if (!mResult) {
                    removeFiles(name, cache);
                }
            }
        }

        // Returns the target file only when both the download and the timestamp write succeeded.
        return mResult ? file : null;
    }

    /**
     * Both paths resolve against mRoot; File.delete reports failure by returning false, which is
     * ignored here.
     */
    private void removeFiles(String name, String cache) {
        File file = new File(mRoot, name);
        file.delete();
        file = new File(mRoot, cache);
        file.delete();
    }

    /**
     * The target file is built from the same folder and URL part that call later downloads into;
     * the task is started with execute and returned.
     */
    public static AssetDownloader download(String url, String folder) {
        File file = PathUtils.getExternalFile(folder, PathUtils.getLastBitFromUrl(url), false);
        AssetDownloader task = new AssetDownloader(url, file, folder);
        task.execute();
        return task;
    }
}
