package com.galleza.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

/**
 * Per-user device provisioning kept on the device. provision stores the token and the device ids
 * the server issued for a user; init loads them as the current provisioning.
 */
public class DeviceProvisioner {

    private static final String PREF_FILE = "com.galleza.crypto.provisioning";
    private static final String KEY_TOKEN = ".token";
    private static final String KEY_DEVICE_ID = ".deviceId";
    private static final String KEY_DEVICE_EXT_ID = ".deviceExtId";

    private final SharedPreferences pref;

    private String userId;
    private String deviceId;
    private String deviceExtId;

    public DeviceProvisioner(Context context) {
        this.pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public boolean isNotProvisionedForUser(String userId) {
        return !pref.contains(userId + KEY_DEVICE_ID);
    }

    /**
     * Stores the ids for userId. Blank ids are refused, so a user is never recorded as provisioned
     * without them.
     */
    public boolean provision(String userId, String token, String deviceId, String deviceExtId) {
        if (isBlank(deviceId) || isBlank(deviceExtId)) {
            Timber.w("provision(%s): missing device id", userId);
            return false;
        }
        return pref.edit()
                .putString(userId + KEY_TOKEN, token)
                .putString(userId + KEY_DEVICE_ID, deviceId)
                .putString(userId + KEY_DEVICE_EXT_ID, deviceExtId)
                .commit();
    }

    /**
     * Loads the stored provisioning of userId. False when that user was never provisioned.
     */
    public boolean init(String userId) {
        String id = pref.getString(userId + KEY_DEVICE_ID, null);
        String extId = pref.getString(userId + KEY_DEVICE_EXT_ID, null);
        if (id == null || extId == null) {
            return false;
        }
        this.userId = userId;
        this.deviceId = id;
        this.deviceExtId = extId;
        Timber.v("init(%s)", userId);
        return true;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
