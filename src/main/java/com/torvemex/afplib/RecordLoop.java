/*
 * Runs on AudioCapturer's thread in microphone mode. It reads owner.recorder in readBufferSize
 * pieces until querySize bytes are gathered. While the batch is processed, recording pauses; on a
 * little-endian device the bytes are swapped before processAudio. When stopped, the loop stops and
 * releases the recorder.
 */
package com.torvemex.afplib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

final class RecordLoop implements Runnable {
  final AudioCapturer owner;

  RecordLoop(AudioCapturer owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.stopRequested = false;

    int read = 0;
    // readBufferSize starts at 0, so it must be set before the task runs for reads to make
    // progress.
    byte[] buffer = new byte[owner.readBufferSize];

    if(DebugFlags.enabled) {
    	System.out.println("querySize="+owner.querySize+" silenceRate="+owner.silenceRate+" silenceThreshold="+owner.silenceThreshold );
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    while (!owner.stopRequested) {
      read = owner.recorder.read(buffer, 0, owner.readBufferSize);
      // Only the bytes read are appended; an error code (negative) appends nothing.
      if (read > 0) {
        output.write(buffer, 0, read);
      }

      // One read can overshoot, so a batch can be up to readBufferSize − 1 bytes larger than
      // querySize.
      if (output.size() >= owner.querySize) {
        // Recording pauses while the batch is processed and resumes afterwards, so audio from that
        // interval is not captured.
        owner.recorder.stop();

        byte[] orig = null;

        try {
          orig = output.toByteArray();
          output.reset();

          // Swapping puts each sample's bytes in the opposite of the device's order; on big-endian
          // devices they pass through unchanged.
          if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            AudioCapturer.swapByteOrder(orig);
          }

          AudioCapturer.processAudio(owner, orig);
        } catch (LibraryLoadingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        owner.recorder.startRecording();
      }
    }

    if (owner.recorder != null) {
      owner.recorder.stop();
      owner.recorder.release();
      owner.recorder = null;
    }
  }
}
