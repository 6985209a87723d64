/*
 * Reads device facts for other code: an id that is fixed on first use and kept in the settings, a
 * local IP address of one family, and the airplane mode flag.
 */
package com.galleza.mlearningx.utils;

import android.content.Context;
import android.provider.Settings;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.storage.pref.P;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device id kept in the settings. On first use it is taken from ANDROID_ID (a random UUID
     * when the system has none) and stored.
     */
    public static String getDeviceID() {
        // Once an id is stored, it is returned without ANDROID_ID being read again.
        String deviceID = P.settings().getDeviceID();
        if (StringUtils.isBlank(deviceID)) {
            deviceID = Settings.Secure.getString(App.i().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isBlank(deviceID)) {
                // A UUID with its dashes removed is 32 hex characters.
                deviceID = UUID.randomUUID().toString().replace("-", "");
            }
            // Stored so that later calls return the same id, even when it came from a random UUID.
            P.settings().putDeviceID(deviceID);
        }
        return deviceID;
    }

    /**
     * First non-loopback address of the device, IPv4 or IPv6 (without zone suffix); "" if none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Any exception here, including failures while listing interfaces, is logged and ends
            // in "".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    // Addresses of the family not asked for are skipped, and the loop keeps
                    // looking.
                    if (useIPv4 && isIPv4) {
                        return host;
                    } else if (!useIPv4 && !isIPv4) {
                        // For example, "fe80::1%wlan0" becomes "FE80::1".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.ENGLISH);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
