/*
 * Connects page requests about section files to local storage and the document download queue.
 * open, start and delete first require a readable, writable document root. When it is missing they
 * launch a folder-access request and return an empty response, and onActivityResult stores the
 * granted tree URI so that a later call can pass. A file already on disk is recorded in the queue
 * and launched, missing files go to DocumentDownloadService, and status changes reach the page
 * through bridge.onDownFChange in the shape built by responseChange.
 */
package com.galleza.mlearningx.mlx.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.storage.StorageManager

import androidx.documentfile.provider.DocumentFile

import com.galleza.mlearningx.App
import com.galleza.mlearningx.data.DocReqData
import com.galleza.mlearningx.data.SectionFile
import com.galleza.mlearningx.mlx.browser.AndroidBridge
import com.galleza.mlearningx.mlx.browser.ResponseJson
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.services.DocumentDownloadService
import com.galleza.mlearningx.services.DownloadQueueStatus
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.utils.IntentUtils
import com.galleza.mlearningx.utils.PathUtils
import com.galleza.mlearningx.utils.ZipUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * 파일 다운(열람)을 위한 파일 다운로드.
 */
class SectionFileDownloader {
    companion object {
        /**
         * Links the folder-access launch in openPermissionCheck to its result in onActivityResult.
         */
        private const val RQS_OPEN_DOCUMENT_TREE = 567

        /**
         * Launches an offline file at once and answers with one files entry carrying the launch
         * result; otherwise it falls through to start, which enqueues the file. start calls back
         * into open only after openCheck has found the file, so the two do not loop while the file
         * state stays the same.
         */
        fun open(
            activity: Activity,
            bridge: AndroidBridge,
            sectionFile: SectionFile
        ): ResponseJson {
            if (!openPermissionCheck(activity)) return ResponseJson(null)
            val ok: Boolean
            val response: ResponseJson
            if (openCheck(sectionFile)) {
                ok = openFile(activity, sectionFile)
                val fJson = JSONObject().apply {
                    put("fUrl", sectionFile.url)
                    put("success", ok)
                }
                val fJsonArray = JSONArray().apply { put(fJson) }
                response = response(ok, sectionFile.SecNo, fJsonArray)
            } else {
                response = start(activity, bridge, listOf(sectionFile))
            }
            return response
        }

        /**
         * Returns true on API levels below O, and on O and above only when the stored root can be
         * read and written. Otherwise it launches an access request for the volume holding the
         * parent of the external documents directory and returns false, so the current request is
         * dropped and must be repeated after the grant.
         */
        private fun openPermissionCheck(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val dir = PathUtils.getExternalDocumentsDir("스터디랩M")
                val documents = dir.parentFile!!
                val docRoot = P.docDownloads().getDocRoot()
                if (docRoot == null || !docRoot.canRead() || !docRoot.canWrite()) {
                    val storageManager = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    val volume = storageManager.getStorageVolume(documents)!!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Q the open-document-tree intent is used; below Q, the older
                        // per-directory access intent. If the intent is null nothing is launched,
                        // but false is still returned.
                        volume.createOpenDocumentTreeIntent()
                    } else {
                        volume.createAccessIntent(documents.name)
                    }?.apply {
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                .or(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                .or(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .or(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION))
                    }?.also {
                        activity.runOnUiThread {
                            activity.startActivityForResult(it, RQS_OPEN_DOCUMENT_TREE)
                        }
                    }
                    return false
                }
            }
            return true
        }

        /**
         * Reports whether the file exists offline. As a side effect, an existing file with no
         * queue entry (getId not above zero) is offered to the queue and saved as COMPLETE; a file
         * that is already queued is left untouched.
         */
        private fun openCheck(sectionFile: SectionFile): Boolean {
            val openCan = sectionFile.offlineFileExists()
            val reqData = DocReqData.createItem(sectionFile)
            val queue = App.documentQueue()
            val inQueue = queue.getId(reqData) > 0
            if (openCan && !inQueue) {
                queue.offer(false, reqData)
                reqData.downloadStatus = DownloadQueueStatus.COMPLETE
                queue.save(reqData)
            }
            return openCan
        }

        /**
         * Returns true for RQS_OPEN_DOCUMENT_TREE whether or not access was granted, and false for
         * other codes so that the caller can route them elsewhere. On RESULT_OK the permission is
         * taken as persistable. The URI is saved only if the folder is readable and writable;
         * otherwise openPermissionCheck asks again next time.
         */
        fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ): Boolean {
            when (requestCode) {
                RQS_OPEN_DOCUMENT_TREE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // A null intent or URI on RESULT_OK throws here.
                        val treeUri = data!!.data!!
                        activity.grantUriPermission(activity.packageName, treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION.or(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        activity.contentResolver.takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION.or(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        val docFile = DocumentFile.fromTreeUri(activity, treeUri)!!
                        if (docFile.canRead() && docFile.canWrite()) {
                            P.docDownloads().setTreeUri(treeUri)
                        }
                    }
                    return true
                }
            }
            return false
        }

        fun start(
            activity: Activity,
            bridge: AndroidBridge,
            sectionFiles: List<SectionFile>
        ): ResponseJson {
            if (!openPermissionCheck(activity)) return ResponseJson(null)
            return when {
                // A single file already on disk is not downloaded again: the page is told COMPLETE
                // and open launches the file. An empty list fails the size check and gets a null
                // response from the next branch.
                1 == sectionFiles.size && openCheck(sectionFiles[0]) -> {
                    val responseValue = responseChange(
                        sectionFiles[0].CrsCode,
                        sectionFiles[0].SecNo,
                        sectionFiles[0].url,
                        JSDownloadStatus.COMPLETE
                    ).toString()
                    bridge.onDownFChange(responseValue)
                    open(activity, bridge, sectionFiles[0])
                }
                sectionFiles.isNullOrEmpty() -> {
                    ResponseJson(null)
                }
                else -> {
                    val fJsonArray = JSONArray()
                    for (sf in sectionFiles) {
                        // Queue에 넣을것은 넣고 나머지는 일단 error로 응답한다.
                        val inQueue = DocumentDownloadService.enqueue(sf)
                        val fJson = JSONObject().apply {
                            put("fUrl", sf.url)
                            put("success", inQueue)
                        }
                        fJsonArray.put(fJson)
                    }
                    // Downloading is kicked off once, after all files are queued.
                    DocumentDownloadService.downloadNextAsync()
                    return response(true, sectionFiles[0].SecNo, fJsonArray)
                }
            }
        }

        /**
         * Only files that were actually removed are dropped from the queue and reported to the
         * page as DEFAULT. Failures keep their queue entry and get success false.
         */
        fun delete(
            activity: Activity,
            bridge: AndroidBridge,
            sectionFiles: List<SectionFile>
        ): ResponseJson {
            if (!openPermissionCheck(activity)) return ResponseJson(null)
            if (sectionFiles.isNullOrEmpty()) return ResponseJson(null)
            val queue = App.documentQueue()
            val fJsonArray = JSONArray()
            for (sf in sectionFiles) {
                val delete = deleteFile(sf)
                if (delete) {
                    queue.remove(DocReqData.createItem(sf))
                    val responseValue = responseChange(
                        sf.CrsCode,
                        sf.SecNo,
                        sf.url,
                        JSDownloadStatus.DEFAULT
                    ).toString()
                    bridge.onDownFChange(responseValue)
                }
                val fJson = JSONObject().apply {
                    put("fUrl", sf.url)
                    put("success", delete)
                }
                fJsonArray.put(fJson)
            }
            return response(true, sectionFiles[0].SecNo, fJsonArray)
        }

        /**
         * A missing key or a non-integer sNo makes org.json throw JSONException.
         */
        fun getSectionFile(paramJson: String): SectionFile {
            // cCode, cName, sNo, sName, fName, fUrl
            val param = JSONObject(paramJson)
            return param.run {
                SectionFile(
                    getString("cCode"), getString("cName"),
                    getInt("sNo"), getString("sName"),
                    getString("fName"), getString("fUrl")
                )
            }
        }

        /**
         * Course and section fields appear once at the top level, and fName and fUrl appear per
         * element of files, so all results share one course and section. An empty files array
         * gives an empty list.
         */
        fun getSectionFiles(paramJson: String): List<SectionFile> {
            // cCode, cName, sNo, sName, fName, fUrl
            val json = JSONObject(paramJson)
            val cCode = json.getString("cCode")
            val cName = json.getString("cName")
            val sNo = json.getInt("sNo")
            val sName = json.getString("sName")
            val jsonArray = json.getJSONArray("files")
            val fileSize = jsonArray.length()
            val sfList = ArrayList<SectionFile>()
            for (i in 0 until fileSize) {
                with(jsonArray.getJSONObject(i)) {
                    sfList.add(SectionFile(cCode, cName, sNo, sName, getString("fName"), getString("fUrl")))
                }
            }
            return sfList
        }


        /**
         * False when no offline file resolves or it is absent from disk; otherwise the launch
         * result.
         */
        private fun openFile(activity: Activity, sectionFile: SectionFile): Boolean {
            return sectionFile.offlineFile(false)?.let {
                if (it.exists()) {
                    IntentUtils.launchDocument(activity, it)
                } else {
                    false
                }
            } ?: false
        }

        /**
         * True only when the downloaded file itself was deleted. For a name ending with zip, the
         * files listed by its entries are first removed from the same course and section download
         * location, and their results are ignored.
         */
        private fun deleteFile(sectionFile: SectionFile): Boolean {
            return if (sectionFile.offlineFileExists()) {
                val file = sectionFile.offlineFile(false) ?: return false
                if (file.name?.endsWith("zip") == true) {
                    //압축풀린 디렉토리의 회차별 파일들
                    val zipFiles = ZipUtils.getFiles(file)
                    zipFiles.forEach { zFileEntryPath ->
                        PathUtils.getDownloadFile(
                            sectionFile.CrsName, sectionFile.SecName,
                            zFileEntryPath,
                            false
                        )?.apply { delete() }
                    }
                }
                val delete = file.delete()
                // The empty parent folder is removed and, if that worked, its own parent when now
                // empty; pruning stops after two levels.
                if (delete) {
                    var parent = file.parentFile
                    if (parent != null) {
                        if (parent.listFiles()?.isEmpty() == true ) {
                            if (parent.delete()) {
                                parent = parent.parentFile
                                if (parent != null && parent.listFiles()?.isEmpty() == true ) {
                                    parent.delete()
                                }
                            }
                        }
                    }
                }
                delete
            } else {
                false
            }
        }

        /**
         * Wraps per-file results as {sNo, files} under the section response type.
         */
        private fun response(
            success: Boolean,
            sNo: Int,
            fJsonArray: JSONArray
        ): ResponseJson {
            val dataJson = JSONObject().apply {
                put("sNo", sNo)
                put("files", fJsonArray)
            }
            return ResponseJson(success, "section", dataJson)
        }
        
        /**
         * Payload for bridge.onDownFChange, where dsCode is a JSDownloadStatus code.
         */
        fun responseChange(
                cCode: String, sNo: Int, fUrl: String, dsCode: Int
        ) = JSONObject().apply {
                put("cCode", cCode)
                put("sNo", sNo)
                put("fUrl", fUrl)
                put("dsCode", dsCode)
        }
    }
}
