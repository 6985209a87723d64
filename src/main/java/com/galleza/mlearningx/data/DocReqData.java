/*
 * Describes one course document download: its source URL, course and section, and the ids used to
 * track it. From these fields it works out a temporary file inside the section's lecture documents
 * folder and the final offline file.
 */
package com.galleza.mlearningx.data;

import android.net.Uri;

import com.galleza.mlearningx.utils.PathUtils;

import java.io.File;
import java.util.Locale;

public final class DocReqData {
    public int downloadStatus;
    public String crsCode;
    public String crsName;
    public int secNo;
    public String secName;
    public String docTitle;
    public String downloadUrl;
    public long downloadId;
    public long downloadQueueId;
    public long id;


    /**
     * Parses the download URL.
     *
     * @return Uri of the download URL
     */
    public Uri getUri() {
        // Parsed again on each call; tmpFile uses it for the last path segment.
        return Uri.parse(downloadUrl);
    }

    public File tmpFile() {
        File dir = PathUtils.getLecturesDocumentsDir(crsCode, secNo);

        // For a download URL whose last path segment is notes.pdf, the temporary file is
        // notes.pdf.tmp inside the directory for crsCode and secNo.
        return new File(dir, String.format("%s.%s", getUri().getLastPathSegment(), "tmp"));
    }

    public CachedDocumentFile offlineFile() {
        return offlineFile(false);
    }

    public CachedDocumentFile offlineFile(boolean create) {
        // Found by course name, section name and title, while tmpFile goes by course code and
        // section number.
        return PathUtils.getDownloadFile(crsName, secName, docTitle, create);
    }

    public DocReqData() { }

    public DocReqData(String downloadUrl, String docTitle, String crsCode, String crsName, int secNo, String secName) {
        this.downloadUrl = downloadUrl;
        this.crsCode = crsCode;
        this.crsName = crsName;
        this.secNo = secNo;
        this.secName = secName;
        this.docTitle = docTitle;
    }

    public static DocReqData createItem(SectionFile item) {

        return new DocReqData(item.url, item.name, item.CrsCode, item.CrsName, item.SecNo, item.SecName);
    }

    @Override
    public String toString() {
        // The Korean locale only governs how %d formats secNo.
        return String.format(Locale.KOREAN, "ReqData: %s-%d-%s", crsCode, secNo, docTitle);
    }
}
