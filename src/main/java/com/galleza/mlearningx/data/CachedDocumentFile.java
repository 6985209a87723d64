/*
 * Wraps a DocumentFile and remembers each property the first time it is asked for, because each
 * call on the wrapped file asks the document provider again. Cached values stay until invalidate
 * clears them. Children form a tree: listFiles builds child wrappers that point back to this
 * parent. On API 26 and up their names and MIME types come from one query on the parent URI
 * instead of one lookup per child. createDirectory, createFile and delete update the parent's
 * cached child list when it has been loaded.
 */
package com.galleza.mlearningx.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class CachedDocumentFile {

    public static final String MIME_TYPE_DIR = DocumentsContract.Document.MIME_TYPE_DIR;

    @Nullable
    final CachedDocumentFile mParent;
    @NonNull
    final DocumentFile mWrapped;

    /**
     * Each boxed cache field is null until its getter first asks the wrapped file; null means not
     * fetched yet, not false or zero.
     */
    @Nullable
    Boolean mCanRead;
    @Nullable
    Boolean mCanWrite;
    @Nullable
    Boolean mExists;
    @Nullable
    String mName;
    @Nullable
    String mType;
    @Nullable
    Boolean mIsDirectory;
    @Nullable
    Long mLastModified;
    @Nullable
    Long mLength;
    /**
     * Stays null until listFiles runs with mCacheChildren true.
     */
    @Nullable
    ArrayList<CachedDocumentFile> mListFiles;

    /**
     * When false, listFiles never builds or keeps a child list, so mListFiles stays null.
     */
    final boolean mCacheChildren;

    /**
     * Clears every cached value and the child list, but keeps the parent, the wrapped file and the
     * caching flag. The next getter calls go back to the provider.
     */
    public void invalidate() {
        mCanRead = null;
        mCanWrite = null;
        mExists = null;
        mName = null;
        mType = null;
        mIsDirectory = null;
        mLastModified = null;
        mLength = null;
        mListFiles = null;
    }

    @NonNull
    public DocumentFile getWrappedDocumentFile() {
        return mWrapped;
    }

    @Nullable
    public CachedDocumentFile getParentFile() {
        return mParent;
    }

    public CachedDocumentFile(@Nullable CachedDocumentFile parent, @NonNull DocumentFile wrapped) {
        this(parent, wrapped, null, null);
    }

    /**
     * A name and type passed here, for example from the batch query in listFilesNamesInit, save
     * the first provider lookup for each. Children are cached by default.
     */
    public CachedDocumentFile(@Nullable CachedDocumentFile parent, @NonNull DocumentFile wrapped, @Nullable String name, @Nullable String type) {
        this(parent, wrapped, name, type, true);
    }

    public CachedDocumentFile(@Nullable CachedDocumentFile parent, @NonNull DocumentFile wrapped, @Nullable String name, @Nullable String type, boolean cacheChildren) {
        mParent = parent;
        mWrapped = wrapped;
        mCacheChildren = cacheChildren;
        mName = name;
        mType = type;
    }

    public boolean canRead() {
        if (null == mCanRead) {
            // Fetched once. Later calls return the same answer even if permissions change, until
            // invalidate runs.
            mCanRead = mWrapped.canRead();
        }
        return mCanRead;
    }

    public boolean canWrite() {
        if (null == mCanWrite) {
            mCanWrite = mWrapped.canWrite();
        }
        return mCanWrite;
    }

    @Nullable
    public CachedDocumentFile createDirectory(@NonNull String displayName) {

        DocumentFile wrapped = mWrapped.createDirectory(displayName);
        if (wrapped == null) {
            return null;
        }
        CachedDocumentFile cached = new CachedDocumentFile(this, wrapped);

        // Appended only if the child list is already loaded; otherwise the next listFiles finds
        // the new directory through the provider.
        if (null != mListFiles) {
            mListFiles.add(cached);
        }
        return cached;
    }

    @Nullable
    public CachedDocumentFile createFile(@NonNull String mimeType, @NonNull String displayName) {
        DocumentFile wrapped = mWrapped.createFile(mimeType, displayName);
        if (wrapped == null) {
            return null;
        }
        CachedDocumentFile cached = new CachedDocumentFile(this, wrapped);

        if (null != mListFiles) {
            mListFiles.add(cached);
        }
        // Clearing the list after adding makes the next listFiles list the directory from the
        // provider again.
        mListFiles = null;

        return cached;
    }

    public boolean delete() {
        // On success this wrapper's cache is cleared. It is removed from the parent's list with
        // ArrayList.remove, which uses equals; no equals override is shown here, so that means
        // this same instance.
        if (mWrapped.delete()) {

            invalidate();

            if (null != mParent && null != mParent.mListFiles) {
                // Remove from Parent's list
                mParent.mListFiles.remove(this);
            }
            return true;
        }
        return false;
    }

    public boolean exists() {
        if (null == mExists) {
            mExists = mWrapped.exists();
        }
        return mExists;
    }

    @Nullable
    public String getName() {
        // Uses isNullOrEmpty rather than a null check, so a name that comes back empty is fetched
        // again on every call.
        if (StringUtils.isNullOrEmpty(mName)) {
            mName = mWrapped.getName();
        }
        return mName;
    }

    @Nullable
    public String getType() {
        if (StringUtils.isNullOrEmpty(mType)) {
            mType = mWrapped.getType();
        }
        return mType;
    }

    @NonNull
    public Uri getUri() {
        return mWrapped.getUri();
    }

    public boolean isDirectory() {

        if (null == mIsDirectory) {

            // On API 26 and up the MIME type answers the question. It may already be set from the
            // batch query, which saves a provider call. The wrapped isDirectory is used only when
            // the type is null or empty.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                String mimeType = getType();
                if (!StringUtils.isNullOrEmpty(mimeType)) {
                    mIsDirectory = MIME_TYPE_DIR.equals(mimeType);
                    return mIsDirectory;
                }
            }

            mIsDirectory = mWrapped.isDirectory();
        }
        return mIsDirectory;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public long length() {
        if (null == mLength) {
            mLength = mWrapped.length();
        }
        return mLength;
    }

    @Nullable
    public CachedDocumentFile findFile(@NonNull String displayName) {

        // A linear, case-sensitive scan that loads the child list on first use and returns the
        // first child whose name matches exactly, or null.
        for (CachedDocumentFile file : listFiles()) {
            if (displayName.equals(file.getName()))
                return file;
        }
        return null;
    }

    @NonNull
    public ArrayList<CachedDocumentFile> listFiles() {

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return initListFilesWithNames();
        }
        else {
            return initListFilesLegacy();
        }
    }

    private ArrayList<CachedDocumentFile> initListFilesWithNames() {

        if (null == mListFiles) {
            // The wrapped file is listed even when mCacheChildren is false, but then nothing from
            // it is kept.
            DocumentFile[] wrappedFiles = mWrapped.listFiles();

            if (mCacheChildren) {

                HashMap<String, Pair<String, String>> fileNames = listFilesNamesInit();

                mListFiles = new ArrayList<>(wrappedFiles.length);
                String docId;
                Pair<String, String> pair;
                for (final DocumentFile df : wrappedFiles) {
                    docId = DocumentsContract.getDocumentId(df.getUri());
                    // Children missing from the query results get a plain wrapper that looks up
                    // its name and type later. This happens when the query failed and the map is
                    // empty.
                    if (fileNames.containsKey(docId) && null != (pair = fileNames.get(docId))) {
                        mListFiles.add(new CachedDocumentFile(this, df, pair.first, pair.second));
                    }
                    else {
                        mListFiles.add(new CachedDocumentFile(this, df));
                    }
                }
            }
        }

        return mListFiles;
    }

    private ArrayList<CachedDocumentFile> initListFilesLegacy() {

        if (null == mListFiles) {
            DocumentFile[] wrappedFiles = mWrapped.listFiles();

            if (mCacheChildren) {
                mListFiles = new ArrayList<>(wrappedFiles.length);

                for (final DocumentFile df : wrappedFiles) {
                    mListFiles.add(new CachedDocumentFile(this, df));
                }
            }
        }
        return mListFiles;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private HashMap<String, Pair<String, String>> listFilesNamesInit() {

        HashMap<String, Pair<String, String>> fileNames = new HashMap<>();

        final ContentResolver resolver = App.i().getContentResolver();

        try {
            // Column indexes 0, 1 and 2 read below follow the order of this projection.
            Cursor cursor = resolver.query(getUri(), new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE
                    },
                    null, null, null);

            try {

                String documentId;
                String name;
                String type;
                while (cursor.moveToNext()) {

                    documentId = cursor.getString(0);
                    name = cursor.getString(1);
                    type = cursor.getString(2);

                    fileNames.put(documentId, new Pair<>(name, type));
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws. The outer
                // catch then logs the error and returns whatever rows were read before it.
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return fileNames;
    }
}
