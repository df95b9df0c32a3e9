package com.torvemex.afplib;

import android.os.Handler;

final class DetectorHandler extends Handler {
  DetectorHandler(Detector detector) {
  }
}
