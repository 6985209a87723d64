/*
 * Fetches the events XML into a local file, then parses that file into a flat list of events and a
 * list of keyed groups. call runs the two steps in order and returns null if cancelled between
 * them, otherwise whether parsing succeeded. After a successful parse, the feed's update time is
 * kept in updatedOn and stored in settings as the remote event version.
 */
package com.galleza.mlearningx.net.downloaders;

import androidx.core.util.Pair;

import com.galleza.mlearningx.data.Event;
import com.galleza.mlearningx.data.parsers.EventsXmlParser;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetworkTask;
import com.galleza.mlearningx.utils.InStream;
import com.galleza.mlearningx.utils.PathUtils;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;

import timber.log.Timber;

public class EventListDownloader extends NetworkTask {

    protected final ArrayList<Event> mItems;

    /**
     * Event lists keyed by a string, copied from the parser only after a successful parse.
     */
    protected final ArrayList<Pair<String, ArrayList<Event>>> groups;

    protected long updatedOn = 0;

    public EventListDownloader() {
        mItems = new ArrayList<>();
        groups = new ArrayList<>();
    }

    @Override
    public Boolean call() {
        // The download result is ignored, so parsing runs on whatever file sits at the events
        // path, including one left by an earlier run.
        cacheEvents();
        if (isCancelled()) {
            return null;
        }
        return loadItemsFromFile();
    }

    private boolean loadItemsFromFile() {
        try {
            mItems.clear();
            boolean result = false;
            // The parser is given this task and the list it fills; groups and updatedOn are read
            // from it only when parse returns true.
            Reader reader = InStream.readerFromFile(getEvents());
            EventsXmlParser parser = new EventsXmlParser(this, mItems);
            result = parser.parse(reader);
            if (result) {
                groups.addAll(parser.groups);
                updatedOn = parser.getUpdatedOn();
                P.settings().putEventRemoteVersion(updatedOn);
            }
            return result;
        }
        catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    private static String getEventsUrl() {
        return UrlHelper.getEventsUrl();
    }

    private static File getEvents() {
        return PathUtils.getEvents();
    }

    private boolean cacheEvents() {
        return super.httpRequestGet(getEvents(), getEventsUrl());
    }
}
