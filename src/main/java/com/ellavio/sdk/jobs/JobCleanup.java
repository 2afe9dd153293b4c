package com.ellavio.sdk.jobs;

import com.evernote.android.job.JobManager;

/**
 * Run last when the SDK stops: cancels SDK jobs that work still in flight scheduled while the
 * SDK was stopping (e.g. a config reply arriving after the jobs were cancelled).
 */
public final class JobCleanup {

    private JobCleanup() {
    }

    public static void run() {
        JobManager manager = JobManager.instance();
        for (String tag : SdkJobCreator.TAGS) {
            manager.cancelAllForTag(tag);
        }
    }
}
