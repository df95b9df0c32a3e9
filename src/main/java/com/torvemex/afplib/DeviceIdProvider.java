package com.torvemex.afplib;

import android.content.Context;

final class DeviceIdProvider {
  static String getDeviceId(Context context) {
    throw new UnsupportedOperationException();
  }
}
