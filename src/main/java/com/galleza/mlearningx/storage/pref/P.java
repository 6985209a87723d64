/*
 * Serves as the central access point for the preference holders. Each holder is created on first
 * request and the same instance is returned after that. getPref opens a named preferences file in
 * private mode through the context returned by App.i(), and every holder opens its file that way.
 * Lecture lists per user and section lists per user and course are cached in maps, so repeated
 * calls with the same arguments return the same object.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.galleza.mlearningx.App;

import java.util.HashMap;
import java.util.Map;

public final class P {

    private static Player player;
    private static Settings settings;
    private static DocDownloads docDownloads;
    private static Downloads downloads;
    private static Offline offline;
    private static Auth auth;
    private static Notifications notifications;

    private static Map<String, LectureList> lectureListMap;
    private static Map<String, SectionList> sectionListMap;

    public static Player player() {
        if (player == null) {
            player = new Player();
        }
        return player;
    }

    public static Settings settings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public static DocDownloads docDownloads() {
        if (docDownloads == null) {
            docDownloads = new DocDownloads();
        }
        return docDownloads;
    }

    public static Downloads downloads() {
        if (downloads == null) {
            downloads = new Downloads();
        }
        return downloads;
    }

    public static Offline offline() {
        if (offline == null) {
            offline = new Offline();
        }
        return offline;
    }

    public static Auth auth() {
        if (auth == null) {
            auth = new Auth();
        }
        return auth;
    }

    public static Notifications notifications() {
        if (notifications == null) {
            notifications = new Notifications();
        }
        return notifications;
    }

    /**
     * The map is created on first use. A userId not seen before gets a new LectureList, and that
     * object is returned for every later call with the same id.
     */
    public static LectureList lectureList(String userId) {
        if (lectureListMap == null) {
            lectureListMap = new HashMap<>();
        }
        if (!lectureListMap.containsKey(userId)) {
            LectureList lectureList = new LectureList(userId);
            lectureListMap.put(userId, lectureList);
        }
        return lectureListMap.get(userId);
    }

    public static SectionList sectionList(String userId, String crsCode) {
        if (sectionListMap == null) {
            sectionListMap = new HashMap<>();
        }
        // The key joins both ids, so user "u1" with course "C100" is cached under "u1.C100".
        String key = String.format("%s.%s", userId, crsCode);
        if (!sectionListMap.containsKey(key)) {
            SectionList sectionList = new SectionList(userId, crsCode);
            sectionListMap.put(key, sectionList);
        }
        return sectionListMap.get(key);
    }

    /**
     * Package-private, so only classes in this package open files through it. MODE_PRIVATE
     * restricts the file to this app.
     */
    static SharedPreferences getPref(String prefFileName) {
        return App.i().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

}
