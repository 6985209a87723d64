/*
 * Lists and extracts ZIP archives kept in the app's document storage. On Android O and later, the
 * archive is read as a stream through the content resolver, and each entry is written beside the
 * archive through the DocumentFile helpers. On older versions, the archive is resolved to a plain
 * File and handled with zip4j. Both extraction paths refuse entries that would land outside the
 * archive's folder. The zip4j path also recovers entry names by reading them as raw bytes and
 * decoding them with a guessed charset.
 */
package com.galleza.mlearningx.utils;

import android.os.Build;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.CachedDocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

import org.apache.tika.parser.txt.CharsetDetector;

import timber.log.Timber;

public class ZipUtils {
    /**
     * Returns true only when the archive exists, is readable and extraction finishes. On the pre-O
     * path a failure surfaces as an exception from unzip(File), which is caught here and turned
     * into false.
     */
    public static boolean extract(CachedDocumentFile cacheFile){
        try {
            if (!cacheFile.exists() ||  ! cacheFile.canRead()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // extract file from inputStream; a failed unzip is reported as a failure
                if (!unzip(cacheFile)) return false;
            } else {
                unzip(PathUtils.getDownloadFile(cacheFile));
            }

            return true;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return false;
    }

    /**
     * Returns only the last path segment of each entry, so a directory entry such as "a/b/"
     * appears as "b", and same-named files in different folders are repeated. Any read error gives
     * an empty array.
     */
    public static String[] getFiles(CachedDocumentFile cacheFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<String> files = new ArrayList<>();
            try {
                cacheFile.getParentFile();
                InputStream inputStream = App.i().getContentResolver().openInputStream(cacheFile.getUri());
                ZipInputStream ins = new ZipInputStream(inputStream);
                ZipEntry entry;
                while ((entry = ins.getNextEntry ()) != null) {
                    String[] fileNameSegments = entry.getName().split("/");
                    files.add(fileNameSegments[fileNameSegments.length-1]);
                }
                ins.close();
                return files.toArray(new String[0]);
            } catch (Exception ex) {
                Timber.e(ex);
            }
        } else {
            File zipFile = PathUtils.getDownloadFile(cacheFile);
            return getFiles(zipFile);
        }
        return new String[0];
    }


    /**
     * Streams the archive entry by entry and recreates its tree inside the archive's parent
     * folder. It stops and returns false at the first entry with a ".." step or a directory that
     * cannot be obtained, and entries written before that point stay in place.
     */
    public static Boolean unzip(CachedDocumentFile cacheFile) {
	    try {
            CachedDocumentFile dstFolder = cacheFile.getParentFile();

            InputStream inputStream = App.i().getContentResolver().openInputStream(cacheFile.getUri());
            ZipInputStream ins = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = ins.getNextEntry ()) != null) {
                String[] fileNameSegments = entry.getName().split("/");
                if (hasParentStep(fileNameSegments)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    CachedDocumentFile dstDir = DocumentFileUtils.getDir(dstFolder, fileNameSegments, true);
                    if (dstDir == null || !dstDir.exists()) {
                        return false;
                    }
                } else {
                    String fileName = fileNameSegments[fileNameSegments.length - 1];

                    String[] parentFolderSteps = null;
                    CachedDocumentFile parentFolder = null;

                    int lastFolderIndex = fileNameSegments.length - 1;
                    if (lastFolderIndex > 0) {
                        // Example: "img/a/pic.png" splits into three segments, so the folder steps
                        // are "img" and "a" and the file is written as "pic.png" inside them. A
                        // top-level entry leaves parentFolder null and goes straight into
                        // dstFolder.
                        parentFolderSteps = Arrays.copyOfRange(fileNameSegments, 0, lastFolderIndex);
                        parentFolder = DocumentFileUtils.getDir(dstFolder, parentFolderSteps, true);
                    }

                    // The guessed MIME type is null when the extension is not recognised.
                    String mimeType = URLConnection.guessContentTypeFromName(entry.getName());

                    CachedDocumentFile dstFile = DocumentFileUtils.getFile(parentFolder != null ? parentFolder : dstFolder, mimeType, fileName, true);
                    OutputStream outs = App.i().getContentResolver().openOutputStream(dstFile.getUri());
                    // The zip stream reads only up to the end of the current entry, so each output
                    // file receives just that entry's bytes.
                    IOUtils.copyStream(ins, outs, null);
                    IOUtils.safeClose(outs);
                }
                ins.closeEntry();
            }
            ins.close();

	        return true;
        } catch (Exception ex) {
            Timber.e(ex);
        }
	    return false;
    }

	public static String[] getFiles(File srcFile) {
        try {
            ZipFile zipFile = new ZipFile(srcFile);
            // Treating names as ISO8859-1 maps each byte to one char, so getFileName can recover
            // the exact stored bytes and decode them again.
            zipFile.setFileNameCharset("ISO8859-1");

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            String[] files = new String[fileHeaders.size()];
            for(int i = 0; i < fileHeaders.size(); i++) {
                files[i] = getFileName(fileHeaders.get(i));
            }
            return files;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return new String[0];
    }

    /**
     * Extracts into the archive's own folder, creating it if needed. Each entry's decoded name is
     * checked first, and a name that escapes the folder aborts with an IOException after the
     * earlier entries are already written. Exceptions are logged and rethrown.
     */
    public static void unzip(File srcFile) throws Exception {
        try {
            File dstFolder = srcFile.getParentFile();
            if(!dstFolder.isDirectory())
                dstFolder.mkdirs();

            ZipFile zipFile = new ZipFile(srcFile);
            zipFile.setFileNameCharset("ISO8859-1");

            UnzipParameters unzipParameters = new UnzipParameters();

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            for(int i = 0; i < fileHeaders.size(); i++) {
                FileHeader fileHeader = fileHeaders.get(i);
                String fileName = getFileName(fileHeader);
                if (!isInsideFolder(dstFolder, fileName)) {
                    throw new IOException("Entry is outside of the target folder: " + fileName);
                }

                // Passing the decoded name writes the file under the recovered name rather than
                // the raw ISO8859-1 one.
                zipFile.extractFile(fileHeader, dstFolder.getAbsolutePath(), unzipParameters, fileName);
            }
        } catch (Exception ex) {
            Timber.e(ex);
            throw ex;
        }
    }

    private static boolean hasParentStep(String[] segments) {
        for (String segment : segments) {
            // Trimming also catches segments such as " .. " padded with spaces.
            if ("..".equals(segment) || "..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolve ".." steps and symbolic links. The trailing
     * separator keeps a sibling such as "/data/docs2/x" from matching the base "/data/docs".
     */
    private static boolean isInsideFolder(File folder, String fileName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, fileName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Tries UTF-8, then EUC-KR, then the charset guessed by Tika, and accepts the first decoding
     * that re-encodes to the same number of bytes. A decoding that hits invalid bytes inserts
     * replacement characters and usually changes that count. If none match or decoding throws, the
     * raw ISO8859-1 name is returned.
     */
    private static String getFileName(FileHeader fileHeader) {
        try {
            byte[] data = fileHeader.getFileName().getBytes("ISO8859-1");
            String fileName = new String(data, "UTF-8");
            if (fileName.getBytes("UTF-8").length == data.length) {
                return fileName;
            }

            fileName = new String(data, "EUC-KR");
            if (fileName.getBytes("EUC-KR").length == data.length) {
                return fileName;
            }

            CharsetDetector detector = new CharsetDetector();
            detector.setText(data);

            String charset = detector.detect().getName();
            fileName = new String(data, charset);
            if (fileName.getBytes(charset).length == data.length) {
                return fileName;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return fileHeader.getFileName();
    }

    /**
     * Returns fileName unchanged when no file of that name exists in parentFile. Otherwise it
     * inserts the first free counter before the extension: with "report.pdf" and "report (1).pdf"
     * present, the result is "report (2).pdf". A dot at index 0, as in ".nomedia", is not taken as
     * an extension start, so the result is ".nomedia (1)".
     */
    private static String ensureFileName(File parentFile, String fileName) {
        File file = new File(parentFile, fileName);
        if (file.exists()) {
            String format = "%s (%d)%s";
            String name = "";
            String ext = "";
            int lastIdx = fileName.lastIndexOf(".");
            if(lastIdx > 0) {
                name = fileName.substring(0, lastIdx);
                ext = fileName.substring(lastIdx, fileName.length());
            } else {
                name = fileName;
            }
            int index = 0;
            do {
                fileName = String.format(Locale.KOREAN, format, name, ++index, ext);
                file = new File(parentFile, fileName);
            } while(file.exists());
        }

        return fileName;
    }
}
