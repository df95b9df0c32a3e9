package com.torvemex.afplib;

import android.os.Handler;

import org.json.JSONObject;

import com.torvemex.form.JsonCallback;

final class ResultParser extends JsonCallback {
  ResultParser(Handler handler) {
  }

  @Override
  public void onResponse(JSONObject obj) {
  }
}
