package com.torvemex.afplib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.json.JSONObject;

import com.torvemex.form.JsonCallback;

/**
 * Runs one capture at a time for DetectorService: the microphone or the raw PCM pipe through
 * AudioCapturer, whose fingerprints go to the candidates query, or the polling of a channel, whose
 * programme goes to the detect query. Silent batches are not sent.
 */
final class AudioDetector implements CaptureListener {
    static final String tag = AudioDetector.class.getSimpleName();
    /** Microphone capture: 16-bit mono at this rate, the rate the fingerprint assumes. */
    static final int SAMPLE_RATE = 16000;

    final DetectorService service;
    final DetectorServiceHandler handler;
    /** Kept across captures, so the silence settings outlive a stop. */
    final AudioCapturer capturer = new AudioCapturer(this);

    volatile boolean running = false;
    long pollIntervalMs = 10000;

    private volatile boolean polling = false;
    private Thread pollThread = null;

    AudioDetector(DetectorService service, DetectorServiceHandler handler) {
        this.service = service;
        this.handler = handler;
    }

    void startMic() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        capturer.readBufferSize = Math.max(minSize, 4000);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, capturer.readBufferSize * 4);
        // Without the microphone permission the recorder is not initialized.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED || !initExtractor()) {
            Log.w(tag, "microphone capture not started");
            recorder.release();
            return;
        }
        capturer.recorder = recorder;
        recorder.startRecording();
        begin(capturer.recordTask);
    }

    void startStream(ParcelFileDescriptor fd) {
        if (fd == null || !initExtractor())
            return;
        capturer.inputPipe = fd;
        begin(capturer.pipeTask);
    }

    private boolean initExtractor() {
        try {
            capturer.initExtractor();
            return true;
        } catch (LibraryLoadingException e) {
            Log.w(tag, "no feature extractor", e);
            return false;
        }
    }

    private void begin(Runnable task) {
        capturer.stopRequested = false;
        capturer.thread = new Thread(task, "afplib-capture");
        running = true;
        capturer.thread.start();
    }

    /**
     * Ends microphone capture and waits for the loop, which releases the recorder.
     */
    void stop() {
        capturer.stop();
        running = false;
    }

    /**
     * Ends pipe capture without waiting: the loop may be blocked reading the pipe, and ends once
     * that read returns.
     */
    void halt() {
        capturer.stopRequested = true;
        running = false;
    }

    /**
     * Asks at once, then every pollIntervalMs, what runs on the channel.
     */
    void startPolling(final String channel) {
        polling = true;
        running = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (polling) {
                    DetectApi.pollChannel(channel, new ProgrammeHandler(channel));
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "afplib-poll");
        pollThread.start();
    }

    void stopPolling() {
        polling = false;
        running = false;
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    @Override
    public void onSilenceDetected(int total, int quiet) {
        // nothing to send for a silent batch
    }

    @Override
    public void onAudioReady(byte[] fingerprint) {
        DetectApi.queryCandidates(fingerprint, new CandidateHandler(handler));
    }

    /**
     * Sends the detect query for the programme a poll found, unless polling has ended meanwhile.
     */
    final class ProgrammeHandler extends JsonCallback {
        final String channel;

        ProgrammeHandler(String channel) {
            this.channel = channel;
        }

        @Override
        public void onResponse(JSONObject obj) {
            JSONObject p = obj.optJSONObject("programme");
            if (p == null || !polling)
                return;
            long positionMs = (long) (p.optDouble("position", 0) * 1000);
            DetectApi.detect(p.optString("type"), p.optString("title"), String.valueOf(positionMs),
                    channel, new ResultParser(handler));
        }
    }
}
