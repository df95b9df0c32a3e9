package com.torvemex.afplib;

import android.os.ParcelFileDescriptor;

final class AudioDetector {
  boolean running;

  AudioDetector(DetectorService service, DetectorServiceHandler handler) {
  }

  void startMic() {
  }

  void startStream(ParcelFileDescriptor input) {
  }

  void startPolling(String channel) {
  }

  void stop() {
  }

  void halt() {
  }

  void stopPolling() {
  }
}
