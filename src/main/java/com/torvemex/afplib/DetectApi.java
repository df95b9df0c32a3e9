package com.torvemex.afplib;

import com.torvemex.form.JsonCallback;

final class DetectApi {
  static void setCredentials(String appId, String secretKey) {
  }

  static void setUserId(String userId) {
  }

  static void detect(String type, String title, String positionMs, String channel, JsonCallback callback) {
  }
}
