/*
 * A Timber tree that appends each message at or above a minimum priority to a file in the app's
 * external ".logs" directory. The constructor picks the file name and opens one append stream,
 * which is kept for the tree's lifetime. log writes through that stream, and close releases it. If
 * the external directory is unavailable, the stream stays null and every log call does nothing.
 */
package com.galleza.mlearningx.storage

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * loggingLevel is compared with Timber priorities; for example, Log.WARN (5) keeps WARN, ERROR and
 * ASSERT and drops VERBOSE, DEBUG and INFO.
 */
class FileLogTree(context: Context, debugMode: Boolean, private val loggingLevel: Int) : Timber.Tree() {
    private val fos : FileOutputStream?

    init {
        val dir = context.getExternalFilesDir(".logs")
        // Debug builds keep a timestamped file per run; release wipes old logs and uses a single file
        val name = if(debugMode){
            "log-" + SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH).format(Date()) + ".txt"
        } else {
            // The deletion runs before the mkdirs below, so the directory is recreated empty.
            dir?.deleteRecursively()
            context.packageName + ".log"
        }
        if(dir != null && !dir.exists())
            dir.mkdirs()
        fos = if(dir != null) {
            val file = File("${dir.absolutePath}${File.separator}$name")
            file.createNewFile()
            // Append mode means two debug runs started within the same minute write into one file.
            FileOutputStream(file, true)
        } else {
            Log.println(Log.ERROR, "FileLogTree", "Error initializing!")
            null
        }
    }

    /**
     * Only the message text is written, one line per call; the tag, the throwable and any
     * timestamp are dropped.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if(priority >= loggingLevel)
            try {
                fos?.write("$message\n".toByteArray())
                fos?.flush()
            } catch (e: IOException) {
                Log.println(Log.ERROR, "FileLogTree", "Error while logging into file: $e")
            }
    }

    /**
     * After close, a later log call throws IOException on write, which is caught and reported to
     * logcat.
     */
    fun close(){
        try {
            fos?.close()
        } catch (e : IOException){
            Log.println(Log.ERROR, "FileLogTree", "Error closing file!")
        }
    }
}
