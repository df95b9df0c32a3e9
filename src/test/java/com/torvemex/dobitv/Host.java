package com.torvemex.dobitv;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;
import com.torvemex.afplib.DetectorService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.detect.DetectServer;
import stubs.server.DobiServer;
import stubs.server.PlacesServer;
import stubs.server.ShortenerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app's tests: the stand-in servers on this machine, the services
 * that Robolectric does not create by itself, and the main looper run until a result arrives.
 */
public final class Host {
    static DobiServer dobi;
    static PlacesServer places;
    static ShortenerServer shortener;
    static DetectServer detect;
    static ServiceController<HeartbeatService> heartbeatService;
    static ServiceController<DetectorService> detectorService;

    /** Starts the stand-ins once and points the app's clients at them. */
    public static synchronized void servers() {
        if (dobi == null) {
            dobi = DobiServer.start(0);
            places = PlacesServer.start(0);
            shortener = ShortenerServer.start(0);
            try {
                detect = DetectServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("dobitv.api_url", dobi.url());
            System.setProperty("dobitv.places_url", places.url());
            System.setProperty("dobitv.shortener_url", shortener.url());
            System.setProperty("afplib.api_url", detect.url());
        }
    }

    /** Restarts the app's server on its port with a copy of its data, one file replaced (none: as shipped). */
    public static void restartDobi(String file, String content) throws IOException {
        servers();
        File dir = new File("stubs/data/server");
        if (file != null) {
            dir = Files.createTempDirectory("dobi-data").toFile();
            for (File f : new File("stubs/data/server").listFiles()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
            Files.write(new File(dir, file).toPath(), content.getBytes("UTF-8"));
        }
        int port = Integer.parseInt(dobi.url().replaceAll(".*:", ""));
        dobi.stop();
        System.setProperty("stubs.data", dir.getPath());
        try {
            dobi = DobiServer.start(port);
        } finally {
            System.clearProperty("stubs.data");
        }
    }

    /**
     * Creates the real HeartbeatService for the activities' bindService, and the detection
     * library's DetectorService that it binds and starts, as Android would; once for a test,
     * however many screens it starts.
     */
    public static HeartbeatService heartbeat() {
        if (heartbeatService != null) {
            return heartbeatService.get();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Installing the app grants it the permissions it asks for, its own signature ones too.
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // A microphone delivers its samples in real time; Robolectric's returns them at once
        // (silence), which would keep the capture loop spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / (16000 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Intent detectorIntent = new Intent(app, DetectorService.class);
        ServiceController<DetectorService> detector = Robolectric.buildService(DetectorService.class, detectorIntent).create();
        detectorService = detector;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(detectorIntent,
                new ComponentName(app, DetectorService.class), detector.get().onBind(detectorIntent));

        Intent intent = new Intent(app, HeartbeatService.class);
        heartbeatService = Robolectric.buildService(HeartbeatService.class, intent).create();
        HeartbeatService heartbeat = heartbeatService.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, HeartbeatService.class), heartbeat.onBind(intent));

        // Robolectric lists bindService intents among the started ones: the start has extras.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && started.getExtras() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        if (started != null) {
            detector.withIntent(started).startCommand(0, 1);
        }
        return heartbeat;
    }

    /**
     * Destroys the services heartbeat() created, as Android does once nothing binds them: the
     * microphone capture ends. Call it after each test that launched an activity.
     */
    public static void stopServices() {
        if (heartbeatService != null) {
            heartbeatService.destroy();
            heartbeatService = null;
        }
        if (detectorService != null) {
            detectorService.destroy();
            detectorService = null;
        }
    }

    /**
     * The microphone hears this 16-bit mono PCM (16 kHz, little-endian as a device records it),
     * over and over.
     */
    public static void hear(final byte[] pcm) {
        final int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = pcm[at[0]];
                    at[0] = (at[0] + 1) % pcm.length;
                }
                return size;
            }
        });
    }

    /** Starts an activity the way its launcher would, with the servers and the bound service. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        // A new process runs no animations; Robolectric keeps the library's static ones across
        // tests, with their frames dropped.
        ValueAnimator.clearAllAnimations();
        servers();
        heartbeat();
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(activity)
                : Robolectric.buildActivity(activity, intent);
        controller.setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after 30 s. */
    public static boolean waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
