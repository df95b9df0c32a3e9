/*
 * Robolectric tests of DetectorService's decision rules, run against a local detection server:
 * which recognition candidates lead to detect queries, which results count as repeats, and when
 * captured audio counts as silence. Each test creates a fresh service. Query counts come from the
 * server's per-path counter, read after a barrier query so that all earlier asynchronous sends are
 * counted.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvemex.form.JsonCallback;
import java.io.IOException;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.detect.DetectServer;

/** The rank rules, the duplicate check and the silence rule. */
@RunWith(RobolectricTestRunner.class)
public class DetectorServiceTest {
  DetectServer server;
  ServiceController<DetectorService> controller;
  DetectorService service;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the server pick a free port, and its URL reaches the library through the
    // afplib.api_url property.
    server = DetectServer.start(0);
    System.setProperty("afplib.api_url", server.url());
    DetectApi.setCredentials("dobitv", "dobitv-secret");
    controller = Robolectric.buildService(DetectorService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    controller.destroy();
    server.stop();
  }

  static Candidate cand(String type, String title, double score) {
    Candidate c = new Candidate();
    c.type = type;
    c.title = title;
    c.score = score;
    c.channel = "MBC";
    return c;
  }

  /** Detect queries sent since the last call: waits until the queries queued before it are done. */
  int sent = 0;

  /**
   * The barrier is left out of total, and sent is set one past total so the next call skips it as
   * well. For example, with sent 0 and a server count of 4: total is 3, n is 3, and sent becomes
   * 4.
   */
  int sentNow() throws InterruptedException {
    boolean[] done = {false};
    DetectApi.detect("cf", "barrier", "0", "", new JsonCallback() {
      @Override public void onResponse(JSONObject obj) { done[0] = true; }
    });
    DetectorTest.await(() -> done[0]);
    int total = server.requests("/detect") - 1;
    int n = total - sent;
    sent = total + 1;
    return n;
  }

  int feed(Candidate first, Candidate second) throws InterruptedException {
    DetectorService.processCandidates(service, new Candidate[] {first, second});
    return sentNow();
  }

  @Test
  public void rankRules() throws Exception {
    // Moves the baseline past any queries sent during setup.
    sentNow();
    Candidate live = cand("live", "News 9", -3);
    // A live run sends nothing for its first two batches; the third sends all three held queries,
    // and each later batch sends one.
    assertEquals(0, feed(live, null));
    assertEquals(0, feed(live, null));
    assertEquals(3, feed(live, null)); // the two pending ones and this one
    assertEquals(1, feed(live, null));
    // The second candidate continues the run too.
    assertEquals(1, feed(cand("cf", "Sunny Cola", -2), live));
    // A mismatch starts a new run, of rank 1 here.
    Candidate cf = cand("cf", "Sunny Cola", -2);
    assertEquals(0, feed(cf, null));
    assertEquals(1, feed(cf, null));
    Candidate episode = cand("episode", "Family Ties #12", -5);
    // An episode run needs two batches; the weak second candidate adds no query of its own.
    assertEquals(0, feed(episode, cand("cf", "Static Radio", -40)));
    assertEquals(2, feed(episode, null));
    // Scores of -30 and below are never queried.
    Candidate weak = cand("cf", "Static Radio", -30);
    assertEquals(0, feed(weak, null));
    assertEquals(0, feed(weak, null));
  }

  static Result result(String type, String code) {
    Result r = new Result();
    r.type = type;
    r.code = code;
    return r;
  }

  @Test
  public void duplicateCheck() {
    assertFalse(DetectorService.isDuplicate(service, result("live", "A")));
    assertTrue(DetectorService.isDuplicate(service, result("live", "A")));
    // Ranks 2 and 3 share one slot; rank 1 types have their own.
    assertTrue(DetectorService.isDuplicate(service, result("episode", "A")));
    assertFalse(DetectorService.isDuplicate(service, result("cf", "A")));
    // pg goes to the shared slot, which now holds B.
    assertFalse(DetectorService.isDuplicate(service, result("pg", "B")));
    assertTrue(DetectorService.isDuplicate(service, result("cf", "A")));
    // live A is new again because each slot keeps only its latest code, and pg B replaced the A
    // there.
    assertFalse(DetectorService.isDuplicate(service, result("live", "A")));
    // Clearing seenCodes empties every slot.
    service.seenCodes.clear();
    assertFalse(DetectorService.isDuplicate(service, result("cf", "A")));
  }

  @Test
  public void silenceRule() throws Exception {
    byte[][] got = new byte[1][];
    int[] quietSeen = {-1};
    AudioCapturer capturer = new AudioCapturer(new CaptureListener() {
      @Override public void onSilenceDetected(int total, int quiet) { quietSeen[0] = quiet; }
      @Override public void onAudioReady(byte[] fingerprint) { got[0] = fingerprint; }
    });
    capturer.initExtractor();
    // Two seconds (32000 samples at 16 kHz) of a 1 kHz tone, as big-endian bytes.
    byte[] audio = DetectorTest.pcm(32000, 0, 0.5, true, 1000);
    // 31 chunks are measured: more than 20% of them (7) quiet is silence.
    Arrays.fill(audio, 0, 6 * 2000, (byte) 0);
    AudioCapturer.processAudio(capturer, audio);
    // 30 frames of 16 × 8 bytes each, 3840 bytes in all.
    assertEquals(30 * 16 * 8, got[0].length); // a frame for each chunk but the first
    Arrays.fill(audio, 0, 7 * 2000, (byte) 0);
    AudioCapturer.processAudio(capturer, audio);
    assertEquals(7, quietSeen[0]);
  }
}
