/*
 * Callback from AudioCapturer.processAudio, which calls exactly one of these per buffer.
 */
package com.torvemex.afplib;

interface CaptureListener
{
    void onSilenceDetected(int total, int quiet);
    void onAudioReady(byte[] fingerprint);
}
