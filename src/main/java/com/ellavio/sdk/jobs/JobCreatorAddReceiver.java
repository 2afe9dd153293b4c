/*
 * When the job library's add-creator broadcast arrives, SdkJobCreator is registered with
 * JobManager so the library can build SDK jobs.
 */
package com.ellavio.sdk.jobs;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

public final class JobCreatorAddReceiver extends JobCreator.AddJobCreatorReceiver {

    @Override
    protected void addJobCreator(@NonNull Context context, @NonNull JobManager manager) {
        manager.addJobCreator(new SdkJobCreator());
    }

}
