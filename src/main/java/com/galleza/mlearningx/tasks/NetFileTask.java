package com.galleza.mlearningx.tasks;

import java.io.File;

public class NetFileTask extends BaseNetworkTask<File> {

	protected String requestUrl;
	protected File file;

	public NetFileTask(final String requestUrl, File file) {
		this.requestUrl = requestUrl;
		this.file = file;
	}

	@Override
	public File call() {
		// A failed download gives null, so no missing or partial file is taken as downloaded.
		return httpRequestGet(file, requestUrl) ? file : null;
	}
}
