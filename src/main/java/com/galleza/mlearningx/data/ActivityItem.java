/*
 * Holds one activity entry: its title, page URL, image URL and whether it opens in an external
 * viewer. The image URL is kept as a string and turned into a URL object or a file name only when
 * asked.
 */
package com.galleza.mlearningx.data;

import com.galleza.mlearningx.utils.PathUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class ActivityItem {

    private String mTitle;
    private String mImgUrl;
    private String mUrl;
    /**
     * False unless setExternalViewer is called, so new items open in the normal viewer.
     */
    private boolean mExternalViewer = false;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setImgUrl(String url) {
        mImgUrl = url;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    /**
     * Builds a new URL on every call; a null or malformed image URL throws MalformedURLException
     * here rather than in the setter.
     */
    public URL getImageURL() throws MalformedURLException {
        return new URL(mImgUrl);
    }

    public String getImageName() {
        return PathUtils.getLastBitFromUrl(mImgUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setExternalViewer(boolean externalViewer) {
        this.mExternalViewer = externalViewer;
    }

    public boolean isExternalViewer() { return this.mExternalViewer; }

}
