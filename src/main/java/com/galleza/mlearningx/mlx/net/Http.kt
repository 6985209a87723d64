/*
 * Downloads a URL's text into a caller's StringBuilder, with one retry and cooperative
 * cancellation. get opens a stream wrapped by InStream.fixBOM and copies it through the private
 * copyTo extension. copyTo stops reading and empties the builder once isCancelled turns true.
 * isCancelled is a plain field shared by both methods, so setting it stops the copy at the next
 * chunk and stops further attempts.
 */
package com.galleza.mlearningx.mlx.net

import com.galleza.mlearningx.utils.IOUtils
import com.galleza.mlearningx.utils.InStream
import java.io.IOException
import java.io.Reader
import java.net.SocketTimeoutException
import timber.log.Timber

class Http {
    /**
     * Tries the URL up to MAX_ATTEMPTS times. Returns (true, null) after a copy finishes, and
     * (false, last error) after the final failure. Returns (false, null) when cancelled between
     * attempts or during a copy.
     */
    fun get(u: String, response: StringBuilder): Pair<Boolean, Exception?> {
        var attempts = 0
        do {
            attempts++
            Timber.v("Http Request: Attempt(%d)", attempts)
            var stream: Reader? = null
            var ex: Exception? = null
            try {
                stream = InStream.fixBOM(InStream.streamFromUrl(u))
                // Clears text left by an earlier failed attempt, so a retry does not append to a
                // partial response.
                response.setLength(0) //DON'T REMOVE!
                stream.copyTo(response)
                return Pair(!isCancelled, null)
            } catch (soex: SocketTimeoutException) {
                ex = soex
            } catch (ioex: Exception) {
                ex = ioex
            } finally {
                IOUtils.safeClose(stream)
            }
            Timber.e(ex)
            // With MAX_ATTEMPTS of 2, the second failure returns its exception; the final (false,
            // null) is reached only when cancelled after a first failure.
            when {
                (attempts >= MAX_ATTEMPTS) -> return Pair(false, ex)
            }
        } while (attempts < MAX_ATTEMPTS && !isCancelled)
        return Pair(false, null)
    }

    var isCancelled = false
    @Throws(IOException::class)
    private fun Reader.copyTo(response: StringBuilder, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
        var bytesCopied: Long = 0
        val buffer = CharArray(bufferSize)
        var bytes = read(buffer)
        // The flag is checked before each append, so a cancel takes effect once the current read
        // returns.
        while (bytes >= 0 && !isCancelled) {
            response.append(buffer, 0, bytes)
            bytesCopied += bytes
            bytes = read(buffer)
        }
        when {
            isCancelled -> {
                response.setLength(0)
                bytesCopied = 0
            }
        }
        return bytesCopied
    }

    companion object {
        private const val MAX_ATTEMPTS = 2
    }
}
