/*
 * Turns a buffer of 16-bit audio into a fingerprint, or reports silence instead. Either
 * RecordLoop, which reads the microphone through recorder, or PipeLoop, which reads inputPipe,
 * runs on thread. Each collects querySize bytes and hands them to processAudio. processAudio
 * measures each 2000-byte chunk with energyMeter, feeds it to extractor, and calls listener once
 * per buffer. initExtractor must run before any buffer is processed, and stop sets the shared
 * stopRequested flag and waits for the loop to end.
 */
package com.torvemex.afplib;

import android.media.AudioRecord;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class AudioCapturer {
  /**
   * Set by stop and polled by both loops, which reset it to false when they start.
   */
  boolean stopRequested = false;
  int readBufferSize = 0;
  /**
   * Bytes collected before one processAudio call: 64000.
   */
  int querySize = 1000 * 32 * 2;
  /**
   * Fraction of chunks that may be quiet before the whole buffer counts as silence.
   */
  double silenceRate = 0.20;
  /**
   * A chunk whose measured amplitude falls below this value counts as quiet.
   */
  double silenceThreshold = 0.018;
  /**
   * Size of one extracted feature, set by initExtractor as level count times 8; it is zero until
   * then.
   */
  int frameBytes;

  AmplitudeMeter energyMeter = new AmplitudeMeter();

  AudioRecord recorder;
  CaptureListener listener;
  FeatureExtractor extractor;

  Thread thread;

  /**
   * Read end of the pipe that PipeLoop consumes; PipeLoop sets it back to null when it finishes.
   */
  ParcelFileDescriptor inputPipe = null;

  Runnable recordTask = new RecordLoop(this);
  Runnable pipeTask = new PipeLoop(this);

  public AudioCapturer(CaptureListener listener) {
    this.listener = listener;
  }

  // Feeds the buffer in 2000-byte chunks to the extractor and reports either
  // silence or the extracted features.
  static void processAudio(AudioCapturer capturer, byte[] audio) throws LibraryLoadingException, IOException {
    byte[] chunk = new byte[2000];
    byte[] feature = new byte[capturer.frameBytes];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    capturer.extractor.removeAllHops();
    int total = 0;
    int quiet = 0;
    // The bound excludes the final full chunk. For a 64000-byte buffer, offset runs from 0 to
    // 60000, which is 31 chunks.
    for (int offset = 0; offset < audio.length - 2000; offset += 2000) {
      System.arraycopy(audio, offset, chunk, 0, 2000);
      if (capturer.energyMeter.measureAmplitude(chunk) < capturer.silenceThreshold) {
        quiet++;
      }
      total++;
      // A negative return means no feature was produced for this chunk, so nothing is appended.
      if (capturer.extractor.feedAndExtract(chunk, feature) >= 0) {
        output.write(feature);
      }
    }
    // Strictly more than silenceRate of the chunks must be quiet. With 31 chunks the limit is 6.2,
    // so 7 quiet chunks report silence and 6 send the features.
    if (quiet > total * capturer.silenceRate) {
      capturer.listener.onSilenceDetected(total, quiet);
    } else {
      capturer.listener.onAudioReady(output.toByteArray());
    }
  }

  // Swaps each pair of bytes to change the sample byte order.
  static void swapByteOrder(byte[] data) throws IOException {
    if ((data.length % 2) != 0)
      throw new IOException("Endian converting buffer should be even");
    for (int i = 0; i < data.length; i += 2) {
      byte swapByte = data[i];
      data[i] = data[i + 1];
      data[i + 1] = swapByte;
    }
  }
  
  /**
   * Must run before processAudio, which uses both extractor and frameBytes to size its output.
   */
  final void initExtractor() throws LibraryLoadingException
  {
	    extractor = new FeatureExtractor();
	    frameBytes = extractor.initialize() * 8;
  }

  /**
   * Blocks the caller until the running loop sees the flag and returns.
   */
  public final void stop() {
    stopRequested = true;

    try {
      thread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
