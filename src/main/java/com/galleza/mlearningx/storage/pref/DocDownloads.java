/*
 * Stores the granted tree URI as a string and turns it back into a DocumentFile root, wrapped in
 * CachedDocumentFile, on each read. Reading and writing each use their own lazily created
 * preference object.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.CachedDocumentFile;
import com.galleza.mlearningx.utils.StringUtils;

/**
 * The document tree the user granted for downloaded documents (Storage Access Framework), kept
 * in "docdownloads.pref".
 */
public final class DocDownloads {
    private static final String TREE_URI = "treeUri";

    private SharedPreferences pref = null;

    private SharedPreferences.Editor editor = null;

    public void setTreeUri(Uri treeUri) {
        getEditor().putString(TREE_URI, treeUri.toString());
        // commit writes at once, so a getDocRoot call right after sees the new tree.
        getEditor().commit();
    }

    /**
     * The root of the granted tree, or null while none has been granted.
     */
    public CachedDocumentFile getDocRoot() {
        // With "" as the default, a missing key and a blank stored string both end in null.
        String treeUri = getPref().getString(TREE_URI, "");
        if (StringUtils.isBlank(treeUri)) {
            return null;
        }
        DocumentFile root = DocumentFile.fromTreeUri(App.i(), Uri.parse(treeUri));
        // DocumentFile.fromTreeUri can return null; that case also yields null.
        return (root != null) ? new CachedDocumentFile(null, root) : null;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = P.getPref(prefFileName()).edit();
        }
        return editor;
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        return "docdownloads.pref";
    }
}
