package com.torvemex.afplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's id: Android's ANDROID_ID, or, where the device has none, a random id kept in this
 * library's preferences so that it stays the same.
 */
final class DeviceIdProvider
{
    static synchronized String getDeviceId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;

        SharedPreferences prefs = context.getSharedPreferences("com.torvemex.afplib", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }
}
