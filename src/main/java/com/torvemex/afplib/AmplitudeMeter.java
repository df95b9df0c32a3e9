package com.torvemex.afplib;

final class AmplitudeMeter {
  double measureAmplitude(byte[] chunk) {
    throw new UnsupportedOperationException();
  }
}
