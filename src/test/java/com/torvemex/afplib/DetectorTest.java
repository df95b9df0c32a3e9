/*
 * End-to-end Robolectric tests of the Detector client. The client binds to DetectorService, starts
 * it in microphone, raw PCM pipe or channel mode, and receives results, configs and the pipe's
 * write end through an ISoriListener. Audio comes from a shadowed AudioRecord source or a FIFO,
 * and results from a local detection server whose request counts and last request bodies the tests
 * poll. host() plays Android's part of the start-up in a fixed order, and await polls while
 * running the main looper so that posted callbacks are delivered.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import stubs.detect.DetectServer;

/** Jobs 18-22: Detector used as a caller uses it, against the detection server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
  Application app;
  DetectServer server;
  Detector detector;
  ServiceController<DetectorService> service;
  final List<Result> detected = new ArrayList<>();
  final List<double[]> configs = new ArrayList<>();
  ParcelFileDescriptor writeEnd;

  final ISoriListener listener = new ISoriListener() {
    @Override public void onDetected(Result result) { detected.add(result); }
    @Override public void onConfig(double rate, double threshold) { configs.add(new double[] {rate, threshold}); }
    // In raw PCM mode the service hands over the pipe's write end here, and rawPcmIsDetected
    // writes its audio to it.
    @Override public void onReceiveInputStream(ParcelFileDescriptor fd) { writeEnd = fd; }
  };

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // The permission names are built from the application's package name plus this prefix.
    String p = app.getPackageName() + ".permission.SORI.";
    shadowOf(app).grantPermissions(p + "BROADCAST", p + "DETECT", p + "BIND");
    // Binding with flags 0 connects nothing until the service is started: see host().
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, DetectorService.class));
    server = DetectServer.start(0);
    System.setProperty("afplib.api_url", server.url());
    // Detector's settings are static, so each test sets them afresh, and tearDown resets the
    // restricted channel name for the same reason.
    Detector.init("dobitv", "dobitv-secret");
    Detector.setUserId("user-1");
    detector = new Detector();
  }

  @After
  public void tearDown() {
    // service is null in tests that never call host, and it is unbound before it is destroyed.
    if (service != null) service.unbind().destroy();
    Detector.setRestrictedChannelName("");
    // The AudioRecord source is static as well, so it is cleared to keep it out of the next test.
    ShadowAudioRecord.clearSource();
    server.stop();
  }

  /** Android's part once Detector.start has asked for the service: create, connect, start. */
  DetectorService host() {
    // Takes the intent queued by detector.start, so start must come first; without it the intent
    // is null and the next line fails.
    Intent intent = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(DetectorService.class, intent).create();
    // The binder is handed to the Detector directly because the unbindable component connects
    // nothing. The connection comes before the start command, and each step is followed by idle so
    // that posted work runs.
    detector.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
    idle();
    service.startCommand(0, 1);
    idle();
    return service.get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls for up to 15 s, running the main looper between sleeps. On timeout it returns without
   * failing, so callers assert afterwards.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      idle();
      Thread.sleep(10);
    }
    idle();
  }

  /** 16-bit PCM of equal-parts tones (the catalog's "tones"), from sample {@code from} on. */
  static byte[] pcm(int samples, long from, double amplitude, boolean bigEndian, double... hz) {
    byte[] out = new byte[samples * 2];
    for (int i = 0; i < samples; i++) {
      double v = 0;
      // Each tone gets amplitude / count, so the sum stays within ±amplitude; for example, 0.5
      // with two tones gives 0.25 each. Using from + i at 16000 Hz lets consecutive calls continue
      // the waveform.
      for (double f : hz) v += amplitude / hz.length * Math.sin(2 * Math.PI * f * (from + i) / 16000.0);
      short s = (short) Math.round(v * 32767);
      // Big-endian puts the high byte first, and little-endian swaps the two positions.
      out[2 * i + (bigEndian ? 0 : 1)] = (byte) (s >> 8);
      out[2 * i + (bigEndian ? 1 : 0)] = (byte) s;
    }
    return out;
  }

  /** The microphone hears these tones (none: silence), in the device's little-endian order. */
  static void play(double amplitude, double... hz) {
    long[] at = {0};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        // size / 2 samples fill size bytes, and at keeps the sample position so that each read
        // continues the tone.
        System.arraycopy(pcm(size / 2, at[0], amplitude, false, hz), 0, buf, off, size);
        at[0] += size / 2;
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
  }

  @Test
  public void startNeedsKeysAndMode() {
    Detector.setMicInput();
    Detector.init("", "");
    // Empty keys make start throw InvalidKeyException, and keys with mode reset to 0 make it throw
    // IllegalStateException; in neither case is the service started.
    assertThrows(InvalidKeyException.class, () -> detector.start(app));
    Detector.init("dobitv", "dobitv-secret");
    ReflectionHelpers.setStaticField(Detector.class, "mode", 0);
    assertThrows(IllegalStateException.class, () -> detector.start(app));
    assertNull(shadowOf(app).getNextStartedService());

    Detector.setMicInput();
    detector.start(app);
    Intent started = shadowOf(app).peekNextStartedService();
    assertEquals("dobitv-secret", started.getStringExtra("secretKey"));
    assertEquals(DetectorService.CAPTURE_MODE_MIC, started.getIntExtra("mode", -1));
  }

  @Test
  public void micToneIsDetectedOnceUntilReset() throws Exception {
    play(0.5, 1000);
    Detector.setMicInput();
    detector.bind(app, listener);
    detector.start(app);
    host();
    await(() -> !detected.isEmpty());
    Result r = detected.get(0);
    assertEquals("Sunny Cola", r.title);
    assertEquals("CF-COLA-15", r.code);
    assertEquals("cf", r.type);
    assertEquals("15 s spot", r.subtitle);
    assertEquals("http://dobi.tv/img/sunny-cola.jpg", r.mainImage);
    assertTrue(r.event);

    // Later batches detect the same spot again: duplicates are not broadcast.
    int queries = server.requests("/detect");
    // Three more detect queries each find the spot again, yet nothing new reaches the listener.
    await(() -> server.requests("/detect") >= queries + 3);
    assertEquals(1, detected.size());
    // After resetDupCheck the same code counts as new and is broadcast again.
    detector.resetDupCheck();
    await(() -> detected.size() > 1);
    assertEquals("CF-COLA-15", detected.get(1).code);
  }

  @Test
  public void micKeepsOnlyTheBytesRead() throws Exception {
    // The first read fills the buffer with the cola spot; every later one gives a quarter of it,
    // of the drama's tones, and leaves the rest as it was.
    long[] at = {-1};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        if (at[0] < 0) {
          System.arraycopy(pcm(size / 2, 0, 0.5, false, 1000), 0, buf, off, size);
          at[0] = 0;
          return size;
        }
        // A quarter of the buffer in whole 16-bit samples; for example, 4096 bytes give 4096 / 8 *
        // 2 = 1024.
        int n = size / 8 * 2;
        System.arraycopy(pcm(n / 2, at[0], 0.5, false, 523.25, 784), 0, buf, off, n);
        at[0] += n / 2;
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return n;
      }
    });
    Detector.setMicInput();
    detector.bind(app, listener);
    detector.start(app);
    host();
    await(() -> !detected.isEmpty());
    // The drama is found even though three quarters of each buffer still hold the cola spot, so
    // only the bytes actually read reach capture.
    assertFalse(detected.isEmpty());
    assertEquals("Family Ties #12", detected.get(0).title);
  }

  @Test
  public void micKeepsToTheRestrictedChannel() throws Exception {
    play(0.5, 1000);
    Detector.setMicInput();
    // The cola spot runs on SBS.
    Detector.setRestrictedChannelName("MBC");
    detector.bind(app, listener);
    detector.start(app);
    host();
    // Candidates are still fetched, but no detect query follows; the sleep and idle give any late
    // query time to show up.
    await(() -> server.requests("/candidates") >= 4);
    Thread.sleep(300);
    idle();
    assertEquals(0, server.requests("/detect"));
    assertTrue(detected.isEmpty());
  }

  /** Robolectric's pipe is a plain file that ends at once; Android's blocks like this FIFO. */
  @Implements(ParcelFileDescriptor.class)
  public static class FifoPipe extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
      // mkfifo makes a named pipe whose reads block until data is written; the test needs a system
      // that has mkfifo.
      File fifo = new File(System.getProperty("java.io.tmpdir"), "afp-" + UUID.randomUUID());
      try {
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      // The write end is opened read-write first because opening a FIFO read-only blocks until
      // some writer has it open.
      ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
      ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
      // Removing the name leaves both open descriptors working.
      fifo.delete();
      // Same order as createPipe: index 0 reads and index 1 writes.
      return new ParcelFileDescriptor[] {read, write};
    }
  }

  @Test
  @Config(shadows = FifoPipe.class)
  public void rawPcmIsDetected() throws Exception {
    Detector.setRawPCMStream();
    detector.bind(app, listener);
    detector.start(app);
    host();
    assertNotNull(writeEnd);
    // Not closed here: the service owns the descriptor.
    OutputStream out = new FileOutputStream(writeEnd.getFileDescriptor());
    // A batch at a time: PipeLoop keeps only the newest batch of what is waiting.
    for (int batch = 0; batch < 4 && detected.isEmpty(); batch++) {
      out.write(pcm(32000, batch * 32000L, 0.5, true, 523.25, 784));
      int sent = batch + 1;
      await(() -> server.requests("/candidates") >= sent);
    }
    await(() -> !detected.isEmpty());
    assertEquals("Family Ties #12", detected.get(0).title);
    assertEquals("DRAMA-0012", detected.get(0).code);
    assertEquals(1, detected.size());
  }

  @Test
  public void channelPollingDetectsTheProgramme() throws Exception {
    Detector.setChannelName("KBS1");
    detector.bind(app, listener);
    detector.start(app);
    DetectorService s = host();
    await(() -> !detected.isEmpty());
    assertEquals("News 9", detected.get(0).title);
    assertEquals("live", detected.get(0).type);
    // The channel name set before start reaches the server in the /channel request.
    assertEquals("KBS1", server.lastRequest("/channel").get("channel"));
    detector.stop();
    idle();
    // stop reaches the service, and after idle its controller is no longer running.
    assertFalse(s.controller.running);
  }

  @Test
  public void configAndUserIdReachCapture() throws Exception {
    play(0.5, 1000);
    Detector.setMicInput();
    detector.bind(app, listener);
    detector.start(app);
    DetectorService s = host();
    // host() has already delivered the first config.
    assertEquals(0.018, configs.get(0)[1], 1e-9);
    await(() -> server.requests("/candidates") > 0);
    assertEquals("user-1", server.lastRequest("/candidates").get("userId"));
    Detector.setUserId("user-2");
    // Once refreshUserId is called, later candidates requests carry the new id.
    detector.refreshUserId();
    await(() -> "user-2".equals(server.lastRequest("/candidates").get("userId")));
    assertEquals("user-2", server.lastRequest("/candidates").get("userId"));

    // A threshold above the tone's level makes every batch silent: once the batches under way
    // are sent, no more reach the server.
    detector.setConfig(0.2, 0.9);
    await(() -> configs.size() > 1);
    assertEquals(0.9, configs.get(1)[1], 1e-9);
    // The first sleep lets batches already under way be sent; after that the count must stay fixed
    // for the next 500 ms.
    Thread.sleep(300);
    int sent = server.requests("/candidates");
    Thread.sleep(500);
    assertEquals(sent, server.requests("/candidates"));
    // queryConfig reports the current config again, still with the 0.9 threshold.
    detector.queryConfig();
    idle();
    assertEquals(0.9, configs.get(2)[1], 1e-9);

    detector.stop();
    idle();
    assertFalse(s.controller.running);
    // stop also releases the recorder, and unbind drops the listener.
    assertNull(s.controller.capturer.recorder);
    detector.unbind(app);
    assertNull(detector.listener);
  }
}
