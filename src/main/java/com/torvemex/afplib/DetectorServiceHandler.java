package com.torvemex.afplib;

import android.os.Handler;

final class DetectorServiceHandler extends Handler {
  DetectorServiceHandler(DetectorService service) {
  }
}
