/*
 * Fetches requestUrl as text, returning the body, or null when httpRequestGet fails.
 */
package com.galleza.mlearningx.tasks;

public class NetTextTask extends BaseNetworkTask<StringBuilder> {

	protected String requestUrl;

	@Override
	public StringBuilder call() {
		StringBuilder out = new StringBuilder();
        if (httpRequestGet(out, requestUrl)) return out;
		return null;
	}
}
