package com.galleza.mlearningx.utils;

import com.galleza.mlearningx.data.CachedDocumentFile;

import java.net.URLConnection;

/**
 * Path lookups over storage-access-framework documents. Each returns null when a step is missing
 * and create is false, or when it cannot be created.
 */
public final class DocumentFileUtils {

    private static final String MIME_TYPE_DEFAULT = "application/octet-stream";

    private DocumentFileUtils() {
    }

    /**
     * The directory parent/segments[0]/segments[1]/..., creating missing directories when create.
     */
    public static CachedDocumentFile getDir(CachedDocumentFile parent, String[] segments, boolean create) {
        CachedDocumentFile dir = parent;
        for (String segment : segments) {
            if (dir == null) return null;
            CachedDocumentFile child = dir.findFile(segment);
            if (child == null && create) {
                child = dir.createDirectory(segment);
            }
            if (child == null || !child.isDirectory()) return null;
            dir = child;
        }
        return dir;
    }

    /**
     * The file dir/name, created with mimeType when missing and create.
     */
    public static CachedDocumentFile getFile(CachedDocumentFile dir, String mimeType, String name, boolean create) {
        if (dir == null) return null;
        CachedDocumentFile file = dir.findFile(name);
        if (file == null && create) {
            file = dir.createFile(mimeType != null ? mimeType : MIME_TYPE_DEFAULT, name);
        }
        return file;
    }

    /**
     * root/crsFolder/secFolder/name; the MIME type of a new file is guessed from name.
     */
    public static CachedDocumentFile getDownloadFile(CachedDocumentFile root, String crsFolder, String secFolder, String name, boolean create) {
        CachedDocumentFile dir = getDir(root, new String[]{crsFolder, secFolder}, create);
        return getFile(dir, URLConnection.guessContentTypeFromName(name), name, create);
    }
}
