package com.galleza.mlearningx.data;

import com.galleza.mlearningx.utils.PathUtils;

/**
 * One downloadable document of a section. Its offline copy is kept by course, section and file
 * names, in the same place as DocReqData's.
 */
public class SectionFile {
    public final String CrsCode;
    public final String CrsName;
    public final int SecNo;
    public final String SecName;
    public final String name;
    public final String url;

    public SectionFile(String crsCode, String crsName, int secNo, String secName, String fileName, String fileUrl) {
        this.CrsCode = crsCode;
        this.CrsName = crsName;
        this.SecNo = secNo;
        this.SecName = secName;
        this.name = fileName;
        this.url = fileUrl;
    }

    public CachedDocumentFile offlineFile(boolean create) {
        return PathUtils.getDownloadFile(CrsName, SecName, name, create);
    }

    public boolean offlineFileExists() {
        CachedDocumentFile file = offlineFile(false);
        return file != null && file.exists();
    }
}
