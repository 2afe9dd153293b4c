package com.ellavio.sdk.example;

import android.app.Application;

import com.ellavio.sdk.PulseSdk;
import com.ellavio.sdk.PulseSdkConfig;
import com.ellavio.sdk.SdkHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the app that contains the SDK, under Robolectric: builds the config with its app key and
 * the SDK server's URL (the stand-in in stubs/server, on loopback), constructs PulseSdk, starts it
 * and adds segments. The device then runs the SDK's queued work (SdkHost); the example prints what
 * the server received and which jobs are scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class SdkExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SdkExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SdkHost host = new SdkHost();
        System.out.println("SDK server stand-in at " + host.server.baseUrl());

        // The containing app's part
        PulseSdkConfig config = new PulseSdkConfig(SdkHost.APP_KEY, host.server.baseUrl());
        PulseSdk sdk = new PulseSdk(host.app, config);
        sdk.start();
        Map<String, String> segments = new LinkedHashMap<>();
        segments.put("tier", "gold");
        segments.put("language", "zh-TW");
        sdk.addSegments(segments);
        System.out.println("PulseSdk started: " + sdk.isStarted() + "; client code " + sdk.getClientCode()
                + ", device id " + sdk.getDeviceId() + ", session id " + sdk.getSessionId());

        // The device's part: the job services run the work the SDK queued
        System.out.println("Job services run: " + host.runWork());

        System.out.println("The server received:");
        for (String request : host.server.received()) {
            System.out.println("  " + request);
        }
        System.out.println("Geofence responsiveness from the config: " + sdk.getGeofenceResponsiveness() + " s");
        System.out.println("Segments the server keeps for the session: " + host.server.segments(sdk.getSessionId()));
        System.out.println("Jobs scheduled: " + host.scheduledJobs());
        host.close();
    }
}
