package com.ellavio.sdk;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.ellavio.sdk.jobs.GeofenceJob;
import com.ellavio.stubs.server.SdkServer;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of an SDK run under Robolectric (tests and the example): a fresh device
 * (ANDROID_ID, job manager, job services), the SDK's server stand-in, and what the system would
 * do with the SDK's work, done on request: runWork() delivers the intents that
 * JobIntentService.enqueueWork handed the JobScheduler (Robolectric's JobScheduler drops them),
 * runJob(tag) runs a scheduled android-job job the way android-job's platform job service does.
 * Classes using it run with @Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class).
 */
public class SdkHost {

    /** App key of the data file's client: Base64 of "1041|GALN|android|prumobile". */
    public static final String APP_KEY = Base64.encodeToString("1041|GALN|android|prumobile".getBytes(), Base64.NO_WRAP);

    public static final String ANDROID_ID = "9774d56d682e549c";

    private static final List<Intent> WORK = new ArrayList<>();

    /**
     * Robolectric's JobScheduler, keeping the work enqueued with each job as well.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (WORK) {
                WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
            }
            return super.enqueue(job, work);
        }
    }

    public final Application app;
    public final SdkServer server;

    public SdkHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        restartProcess();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        server = SdkServer.start();
    }

    public PulseSdk newSdk() {
        return new PulseSdk(app, new PulseSdkConfig(APP_KEY, server.baseUrl()));
    }

    /**
     * Delivers the enqueued job-service work, and the work that work enqueues, each intent to a
     * new instance of its service; returns the names of the services run, in order.
     */
    public List<String> runWork() throws Exception {
        List<String> run = new ArrayList<>();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent work = nextWork(); work != null; work = nextWork()) {
            Class<? extends Service> type = Class.forName(work.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, work).create().get();
            onHandleWork.invoke(service, work);
            service.onDestroy();
            shadowOf(Looper.getMainLooper()).idle();
            run.add(type.getSimpleName());
        }
        return run;
    }

    /**
     * Runs the scheduled job with this tag now, as android-job's platform job service would.
     */
    public Job.Result runJob(String tag) {
        JobRequest request = scheduled(tag);
        Service service = Robolectric.buildService(PlatformJobService.class).create().get();
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("SdkHost"), request.getJobId());
        Job.Result result = common.executeJobRequest(common.getPendingRequest(true, true), null);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The scheduled job with this tag, or null. */
    public JobRequest scheduled(String tag) {
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            return request;
        }
        return null;
    }

    /** The scheduled jobs, as "tag in <delay>". */
    public List<String> scheduledJobs() {
        List<String> jobs = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            String tag = request.getTag().substring(request.getTag().lastIndexOf('.') + 1);
            long startMs = JobProxy.Common.getStartMs(request);
            jobs.add(tag + (startMs <= 1 ? " now" : " in " + startMs / 1000 + " s"));
        }
        Collections.sort(jobs);
        return jobs;
    }

    /** Event types the server recorded, with "logged" for those an opened campaign logged. */
    public List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (JsonObject event : server.events()) {
            types.add(event.get("eventType").getAsString() + (event.has("logged") ? " logged" : ""));
        }
        return types;
    }

    /**
     * The device is at this place: its last known location, and where the location service sees it.
     */
    public void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        GeofencingClient.moveDevice(app, location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a geofence update as the job manager would; returns the geofences then registered.
     */
    public List<String> updateGeofences() throws Exception {
        GeofenceJob.scheduleNow();
        runJob(GeofenceJob.TAG);
        runWork();
        return GeofencingClient.getRegisteredGeofences(app);
    }

    public void close() {
        server.stop();
    }

    private static Intent nextWork() {
        synchronized (WORK) {
            return WORK.isEmpty() ? null : WORK.remove(0);
        }
    }

    /**
     * Starts the app's process again: what was saved stays, what lived in memory is gone (no
     * PulseSdk, job manager, store context, local receivers or enqueued work). Robolectric keeps
     * static state from one test to the next, so each host starts this way too.
     */
    public static void restartProcess() {
        try {
            Field instance = JobManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                Method destroy = JobManager.class.getDeclaredMethod("destroy");
                destroy.setAccessible(true);
                destroy.invoke(instance.get(null));
            }
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(Class.forName("com.ellavio.sdk.storage.PreferenceStore"), "appContext");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        synchronized (WORK) {
            WORK.clear();
        }
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
