/*
 * Uses JobScheduler to keep the push connection alive. scheduleJob registers a persisted job under
 * a fixed id. On Android 7.0 and later it is a one-shot job with a minimum delay, which onStartJob
 * schedules again on every run, forming a chain. Below 7.0 it is a periodic job that is registered
 * only once. Each run checks whether the app's ":upush2" process service is running and, if it is
 * not, asks the push core to reconnect. The interval is shared static state: it is 0 until the
 * first run loads it from DictionaryDao.
 */
package com.sydezo.upush.android.sdk.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sydezo.upush.android.sdk.common.AppUtil;
import com.sydezo.upush.android.sdk.common.ULog;
import com.sydezo.upush.android.sdk.core.UPushCore;
import com.sydezo.upush.android.sdk.sqlite.DictionaryDao;

/**
 * 作为推送服务的拉起服务
 */
public class UPushJobService extends JobService {

    private static final String LOG_TAG = UPushJobService.class.toString();

    /**
     * Set by scheduleJob. cancelJobs and isJobScheduled treat null as "nothing scheduled".
     */
    private static JobScheduler jobScheduler = null;

    /**
     * Milliseconds. Until onStartJob loads it, a call to scheduleJob uses 0 for the delay, backoff
     * and period.
     */
    private static int heartInterval = 0;

    private static final int jobId = Math.abs(LOG_TAG.hashCode());

    public static void scheduleJob(Context context) {
        try {
            jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder;
            // setPersisted keeps the job across reboots. The fixed jobId means a new schedule call
            // replaces the earlier job instead of adding another one.
            builder = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(), UPushJobService.class.getName()))
                    .setPersisted(true)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(heartInterval, JobInfo.BACKOFF_POLICY_LINEAR);
            // Example: with heartInterval 30000, the job runs at least 30 s later, and that run
            // schedules the next one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 7.0以上延迟执行任务
                builder.setMinimumLatency(heartInterval);
                jobScheduler.schedule(builder.build());
            } else {
                //7.0以下轮询
                if (isJobScheduled()) {
                    ULog.d(LOG_TAG, "Job", jobId + "", "is exist");
                } else {
                    builder.setPeriodic(heartInterval);
                    jobScheduler.schedule(builder.build());
                }
            }
        } catch (Exception e) {
            // Any scheduling failure is only logged, so no job may be pending afterwards.
            Log.e(LOG_TAG,e.getMessage());
        }
    }

    public static void cancelJobs() {
        if (jobScheduler != null) {
            jobScheduler.cancelAll();
        }
    }

    /**
     * job 启动之后，需要马上启动下一次的任务
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(LOG_TAG, "onStartJob");
        // The interval is read from storage at most once per process, with a default of 30 000 ms.
        if (heartInterval == 0) {
            DictionaryDao dao = new DictionaryDao(this);
            heartInterval = dao.getInt("heartInterval", 30 * 1000);
            dao.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //不需要获取结果，直接尝试
            scheduleJob(this);
        }
        // Looks for the push service in the app's ":upush2" process. It reconnects only when that
        // service is not running.
        if (!AppUtil.isServiceRunning(getApplicationContext(),getPackageName()+":upush2")){
            Log.d(LOG_TAG,"upush service restart");
            UPushCore core = UPushCore.getInstance();
            core.requestReconnect(this);
        }
        // Returns false because all the work is done synchronously, so jobFinished is never
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(LOG_TAG, "onStopJob");
        if (!AppUtil.isServiceRunning(getApplicationContext(),getPackageName()+":upush2")){
            UPushCore core = UPushCore.getInstance();
            core.requestReconnect(this);
        }

        // Returns false so the interrupted run is not retried. The same running check still runs
        // first.
        return false;
    }

    /**
     * getPendingJob exists only from Android 7.0, so older versions scan all pending jobs for the
     * id.
     */
    private static boolean isJobScheduled() {
        if (jobScheduler == null) {
            return false;
        }
        boolean hasBeenScheduled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hasBeenScheduled = jobScheduler.getPendingJob(jobId) != null;
        } else {
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == jobId) {
                    hasBeenScheduled = true;
                    break;
                }
            }
        }
        return hasBeenScheduled;
    }

}
