/*
 * Base for tasks that fetch over HTTP, either as text into a StringBuilder or into a File. The
 * httpRequestGet variants and getInputStream retry up to MAX_ATTEMPTS times and report through a
 * boolean result, responseCode and the inherited exceptionMessage, which each failed attempt
 * overwrites. The two downloadFile variants make a single attempt. The URL-based variant resumes a
 * partial file with a Range header, checks free space, and fills the inherited progress array
 * before publishing it after each buffer. Each read loop polls isCancelled() and stops once it
 * turns true.
 */
package com.galleza.mlearningx.tasks;

import com.galleza.mlearningx.data.consts.NETWORK;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.InStream;
import com.galleza.mlearningx.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import timber.log.Timber;

public class BaseNetworkTask<T> extends BaseTask<T> {

	/**
	 * Set to SUCCESS, ERROR or SOCKET_TIMED_OUT by httpRequestGet and getInputStream but not by
	 * downloadFile; it stays 0, which equals ERROR, until one of them runs.
	 */
	protected int responseCode = 0;
	public final int getResponseCode() {
		return responseCode;
	}

	/**
	 * Negative, so it cannot be confused with SUCCESS (1) or ERROR (0).
	 */
	public static final int SOCKET_TIMED_OUT = -99;
	protected static final String NOT_FOUND = "Not Found";
	protected static final String NO_SPACE = "No Space";
	/**
	 * With 2, one failed try is followed by exactly one more unless the task was cancelled in
	 * between.
	 */
	public static final int MAX_ATTEMPTS = 2;

	protected boolean httpRequestGet(StringBuilder out, final String requestURL) {
		// A null buffer or blank URL fails at once without changing responseCode.
		if (out == null || StringUtils.isBlank(requestURL)) return false;

		int attempt = 0;
		do {
			Timber.i("Http Request: Attempt(%d)", ++attempt);
			Reader inStreamReader = null;
			try {
				// Opening the stream is also retried inside getInputStream, so this outer loop
				// retries the whole read.
				inStreamReader = getInputReader(requestURL);
				final char[] buffer = new char[8192];
				// Cleared on each attempt so that a retry does not append to text left by a failed
				// try.
				out.setLength(0);
				int read;
				while ((read = inStreamReader.read(buffer)) > 0 && !isCancelled())
					out.append(buffer, 0, read);
				// A read stopped by cancellation still reaches here and returns true with the text
				// read so far.
				responseCode = SUCCESS;
				return true;
			} catch (SocketTimeoutException timex) {
				exceptionMessage = timex.getMessage();
				responseCode = SOCKET_TIMED_OUT;
				Timber.e(timex);
				// Returns only after the last attempt; an earlier failure falls through the
				// finally to the loop condition and is retried.
				if (attempt >= MAX_ATTEMPTS) return false;
			} catch (Exception ex) {
				Timber.e(ex);
				exceptionMessage = ex.getMessage();
				responseCode = ERROR;
				if (attempt >= MAX_ATTEMPTS) return false;
			} finally {
				IOUtils.safeClose(inStreamReader);
			}
		} while (attempt < MAX_ATTEMPTS && !isCancelled());
		// Reached only when cancellation ends the retries after a failed attempt, so this normally
		// gives false.
		return !isCancelled();
	}

	protected boolean httpRequestGet(File file, final String downloadURL) {
		if (file == null) return false;

		int attempt = 0;
		do {
			Timber.i("Http Request: Attempt(%d)", ++attempt);
			InputStream in = null;
			OutputStream out = null;
			try {
				final byte[] buffer = new byte[8192];
				int read;
				in = InStream.streamFromUrl(downloadURL);
				// The file is opened without append, so each retry rewrites it from the start.
				out = new FileOutputStream(file);
				while ((read = in.read(buffer)) > 0 && !isCancelled()) out.write(buffer, 0, read);
				out.flush();
				responseCode = SUCCESS;
				// An empty body gives false even though responseCode is SUCCESS, and the empty
				// file is kept.
				return (file.length() > 0);
			} catch (SocketTimeoutException timex) {
				responseCode = SOCKET_TIMED_OUT;
				exceptionMessage = timex.getMessage();
				Timber.e(timex);
				// Removes the partial file before retrying or giving up.
				file.delete();
				if (attempt >= MAX_ATTEMPTS) return false;
			} catch (Exception ex) {
				responseCode = ERROR;
				exceptionMessage = ex.getMessage();
				Timber.e(ex);
				file.delete();
				if (attempt >= MAX_ATTEMPTS) return false;
			} finally {
				IOUtils.safeClose(in);
				IOUtils.safeClose(out);
			}
		} while (attempt < MAX_ATTEMPTS && !isCancelled());
		// Reached only when cancellation stops the retries, and reports failure.
		return false;
	}

	/**
	 * Download a file with the given url and store it to the param file
	 * @param downloadURL download url
	 * @param file file to store
	 * @return false if a download above was failed
	 */
	protected boolean downloadFile(String downloadURL, File file) {
		int read;
		InputStream in = null;
		OutputStream out = null;
		final byte[] buffer = new byte[8192];
		try {
			in = InStream.streamFromUrl(downloadURL);
			// The 512 KiB buffer reduces file writes; the flush below pushes the tail out before
			// the length check.
			out = new BufferedOutputStream(new FileOutputStream(file), 512*1024);
			while (!isCancelled() && (read = in.read(buffer)) != -1) out.write(buffer, 0, read);
			out.flush();
			return (file.length() > 0 && !isCancelled());
		} catch (IOException ex) {
			Timber.e(ex);
			file.delete();
		} finally {
			IOUtils.safeClose(out);
			IOUtils.safeClose(in);
		}
		// After an IOException the file has been deleted, so this gives false, as it also does on
		// cancellation.
		return (file.length() > 0 && !isCancelled());
	}

	/**
	 * Downloads file from specific url and stores it to the given file
	 * @param url				an url to download a file
	 * @param index				an index of the current progress percentage of all [contents, item1, item2 ...]
	 * @param numberOfAssets	a number of whole contents files
	 */
	protected boolean downloadFile(URL url, File destFile, int index, int numberOfAssets) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			final HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(30*1000);
			con.setReadTimeout(30*1000);
			con.setRequestProperty("User-Agent", NETWORK.USER_AGENT);
			con.setRequestMethod("GET");
			con.setDoOutput(false);     // whether to write
			con.setDoInput(true);       // whether to read
			con.setUseCaches(false);    // don't use the cached copy
			con.setAllowUserInteraction(false);
			// A non-empty file counts as an interrupted download, and the Range header asks the
			// server for the rest from that offset.
			long existLength = destFile.length();
			long realLength = 0;
			if (existLength > 0) con.addRequestProperty("Range", "bytes=" + existLength + "-");
			con.connect();
			final int code = con.getResponseCode();
			// A 206 reply means the Range was honoured, and the file is opened for append.
			// Example: with 300 bytes on disk and a content length of 700, realLength becomes 300
			// and existLength becomes 1000, the full size.
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				//resume mode => no need to skip
				realLength = existLength;
				existLength += con.getContentLength();
				out = new BufferedOutputStream(new FileOutputStream(destFile, true), 512*1024);
			} else if (code == HttpURLConnection.HTTP_OK) {
				//not resume mode, first read
				realLength = 0;
				// A 200 reply carries the whole file, whether the Range was ignored or never sent,
				// so the file is truncated and rewritten from 0.
				existLength = con.getContentLength();
				out = new BufferedOutputStream(new FileOutputStream(destFile), 512*1024);
			} else {
				//found exception
				Timber.e(con.getResponseMessage());
				// Any other status deletes the file, including resumable bytes; 404 and 400 are
				// reported as NOT_FOUND, and other statuses by the server's message.
				destFile.delete();
				exceptionMessage = (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_BAD_REQUEST) ? NOT_FOUND : con.getResponseMessage();
				return false;
			}
			//check for storage space
			if (destFile.getUsableSpace() <= existLength - realLength) {
				//insufficient storage space
				exceptionMessage = NO_SPACE;
				return false;
			}
			in = new BufferedInputStream(con.getInputStream(), 8192);
			// With several assets, progress is scaled into equal per-asset slots; a single asset
			// reports raw byte counts instead.
			if (numberOfAssets > 1) {
				// progress[1] holds the overall maximum, split evenly per asset. Example: max 1000
				// and 4 assets give 250 each. For a 400-byte file, eachOfOthers becomes 400 and
				// progress[1] 4 × 400 = 1600.
				long eachOfOthers = progress[1] / numberOfAssets;
				if (eachOfOthers < existLength) {
					eachOfOthers = existLength;
					progress[1] = (int) (numberOfAssets * existLength);
				}
				writeWithIndexAndMultiplier(in, out, index, existLength, eachOfOthers);
			} else {
				// The maximum is the full size and counting starts at realLength, so a resumed
				// download starts its progress at the bytes already on disk.
				progress[1] = (int)existLength;
				writeWithProgress(in, out, realLength);
			}
			return !isCancelled();
		} catch (IOException e) {
			Timber.e(e);
			exceptionMessage = e.getLocalizedMessage();
			return false;
		} finally {
			IOUtils.safeClose(out);
			IOUtils.safeClose(in);
		}
	}

	//file download writer with progress info
	private void writeWithProgress(InputStream in, OutputStream out, long downloadedLength) throws IOException {
		int read;
		byte[] buffer = new byte[8192];
		while ((read = in.read(buffer)) > 0 && !isCancelled()) {
			out.write(buffer, 0, read);
			downloadedLength += read;
			// progress[0] counts absolute bytes, including resumed ones, against the total in
			// progress[1], and is published after each buffer.
			progress[0] = (int)downloadedLength;
			publishProgress(progress);
		}
		out.flush();
	}

	//others download writer
	private void writeWithIndexAndMultiplier(InputStream in, OutputStream out, int index, long existLength, long eachOfOthers) throws IOException {
		int read;
		long partialDownloadLength = 0;
		byte[] buffer = new byte[8192];
		while ((read = in.read(buffer)) > 0 && !isCancelled()) {
			out.write(buffer, 0, read);
			partialDownloadLength += read;
			// Example: index 2, eachOfOthers 250, existLength 400 and 200 bytes read give 500 +
			// 200*250/400 = 625; multiplying before dividing keeps integer precision.
			progress[0] = (int)(index * eachOfOthers + partialDownloadLength * eachOfOthers / existLength);
			publishProgress(progress);
		}
		out.flush();
	}

	// =====================================================
	// HttpConnection methods
	// =====================================================
	/**
	 * get a stream reader to read some http response
	 * @param requestURL	request url
	 * @return	a reader of the response
	 * @throws IOException
	 */
	protected Reader getInputReader(final String requestURL) throws IOException {
		return getInputReader(requestURL, null);
	}

	protected Reader getInputReader(final String requestURL, Map<String, String> requestProperties) throws IOException {
		return InStream.fixBOM(getInputStream(requestURL, requestProperties));							//remove BOM if exists
	}

	protected InputStream getInputStream(String requestURL) {
		return getInputStream(requestURL, null);
	}

	/**
	 * A null stream without an exception is retried like a failure but leaves responseCode and
	 * exceptionMessage unchanged.
	 */
	protected InputStream getInputStream(final String requestURL, Map<String, String> requestProperties) {
		InputStream in = null;
		int attempt = 0;
		do {
			Timber.i("Http Request: Attempt(%d)", ++attempt);
			try {
				if (requestProperties == null) in = InStream.streamFromUrl(requestURL);
				else in = InStream.streamFromUrl(requestURL, requestProperties);
				if (in != null) {
					responseCode = SUCCESS;
					return in;
				}
			} catch (SocketTimeoutException timex) {
				exceptionMessage = timex.getMessage();
				responseCode = SOCKET_TIMED_OUT;
				Timber.e(timex);
				if (attempt >= MAX_ATTEMPTS) return null;
			} catch (Exception ex) {
				Timber.e(ex);
				exceptionMessage = ex.getMessage();
				responseCode = ERROR;
				if (attempt >= MAX_ATTEMPTS) return null;
			}
		} while (attempt < MAX_ATTEMPTS && !isCancelled());
		// Null here when no attempt produced a stream or when cancellation stopped the retries.
		return in;
	}
}
