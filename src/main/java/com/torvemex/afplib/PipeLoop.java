/*
 * Runs on AudioCapturer's thread in raw-stream mode. It reads PCM from owner.inputPipe, gathers
 * exactly querySize bytes at a time and passes each batch to AudioCapturer.processAudio. The batch
 * is passed without byte swapping. The loop ends on stop, at the end of the stream, or on a read
 * error, then drops the pipe reference.
 */
package com.torvemex.afplib;

import android.os.ParcelFileDescriptor.AutoCloseInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PipeLoop implements Runnable {
  final AudioCapturer owner;

  PipeLoop(AudioCapturer owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.stopRequested = false;

    byte[] buffer = new byte[owner.querySize];
    int read = 0;

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // AutoCloseInputStream closes the descriptor when the stream is closed.
    AutoCloseInputStream stream = new AutoCloseInputStream(owner.inputPipe);


    while (!owner.stopRequested) {
      try {
        int avail = stream.available();
        int outSize = output.size();

        // When a new batch is starting and a backlog is waiting, older bytes are dropped so that
        // only the latest querySize bytes remain. The & ~1 keeps the skip even, so sample pairs
        // stay aligned. With 70001 available, 6001 becomes 6000.
        if (outSize <= 0 && avail > owner.querySize) {
          stream.skip((avail - owner.querySize) & ~1);
        }

        // Asks only for what the batch still needs, so output never grows past querySize.
        int query = owner.querySize - outSize;

        read = stream.read(buffer, 0, query);

        if (read < 0)
          break;
        output.write(buffer, 0, read);
      } catch (IOException e) {
        // A failed read ends the loop, as the end of stream does.
        e.printStackTrace();
        break;
      }

      if (output.size() >= owner.querySize) {
        byte[] orig = null;

        try {
          orig = output.toByteArray();
          // Resets before processing, so the next batch starts empty even if processing throws.
          output.reset();

          AudioCapturer.processAudio(owner, orig);
        } catch (LibraryLoadingException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    owner.inputPipe = null;
  }
}
