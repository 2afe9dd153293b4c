package com.ellavio.sdk.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

/**
 * Creates the SDK's jobs by tag for the job manager (added by JobCreatorAddReceiver).
 */
public class SdkJobCreator implements JobCreator {

    static final String[] TAGS = {ConfigJob.TAG, GeofenceJob.TAG, BeaconScanJob.TAG};

    @Override
    public Job create(String tag) {
        switch (tag) {
            case ConfigJob.TAG:
                return new ConfigJob.Run();
            case GeofenceJob.TAG:
                return new GeofenceJob.Run();
            case BeaconScanJob.TAG:
                return new BeaconScanJob.Run();
            default:
                return null;
        }
    }

    /**
     * Schedules the job with this tag to run after delayMs (as soon as possible when 0 or less),
     * replacing a pending one with the same tag.
     */
    static void schedule(String tag, long delayMs, PersistableBundleCompat extras) {
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setExtras(extras)
                .setUpdateCurrent(true);
        if (delayMs > 0) {
            builder.setExecutionWindow(delayMs, delayMs);
        } else {
            builder.startNow();
        }
        builder.build().schedule();
    }
}
