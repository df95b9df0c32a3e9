package com.torvemex.afplib;

/**
 * Measures how loud a chunk is: the root mean square of its 16-bit big-endian samples, with full
 * scale as 1.0. Digital silence measures 0.
 */
final class AmplitudeMeter {
  public AmplitudeMeter() {
  }

  public final double measureAmplitude(byte[] chunk) {
    int count = chunk.length / 2;
    if (count == 0)
      return 0.0;
    double sum = 0.0;
    for (int i = 0; i < count; i++) {
      short sample = (short) (((chunk[2 * i] & 0xff) << 8) | (chunk[2 * i + 1] & 0xff));
      double value = sample / 32768.0;
      sum += value * value;
    }
    return Math.sqrt(sum / count);
  }
}
