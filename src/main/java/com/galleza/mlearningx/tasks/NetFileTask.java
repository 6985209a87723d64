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
		httpRequestGet(file, requestUrl);
		return file;
	}
}
