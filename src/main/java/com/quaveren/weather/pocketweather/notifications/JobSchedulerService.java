/*
 * Keeps one one-shot job under JOB_ID that refreshes weather data, widgets and notifications on
 * API 23 and later, and chains itself by scheduling again. scheduleJob picks the delay from the
 * screen state and whether widgets exist, and replaces any pending job. While the screen is
 * interactive, onStartJob does the refresh on a worker thread; otherwise it only schedules the
 * next run. onStopJob also schedules again rather than asking the system to retry.
 */
package com.quaveren.weather.pocketweather.notifications;

import utils.ConnectionUtils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.quaveren.weather.pocketweather.widgets.AppWidget;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class JobSchedulerService extends JobService {
	private static final int JOB_ID = 0;

	public static void scheduleJob(Context context) {
		// Below API 23 nothing is scheduled and the call returns without logging.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		Log.d("quaveRenCodeJSS", "JobScheduler scheduleJob");

		try {
			ComponentName serviceName = new ComponentName(context, JobSchedulerService.class);
			JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);

			int interval;
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null && !powerManager.isInteractive()) {
				AppWidget.hasWidgets(context);
				interval = 15 * 60;// 15 minutes, in seconds
			} else {
				// While interactive, the delay lands one second past a minute boundary. At 20 s
				// past the minute, with widgets this gives 60 + 1 - 20 = 41 s, and without widgets
				// 2 * 60 + 1 - 20 = 101 s.
				long timeInSeconds = (int) (System.currentTimeMillis() / 1000L);
				int timeInSecondsMods = (int) timeInSeconds % 60;
				boolean isWidgetJob = AppWidget.hasWidgets(context);
				if (isWidgetJob) {
					interval = 60 + 1 - timeInSecondsMods;
				} else {
					interval = 2 * 60 + 1 - timeInSecondsMods;
				}
			}

			// Minimum latency and override deadline get the same value, so the job is due at that
			// exact delay rather than within a window.
			long millis = interval * 1000L;
			builder.setMinimumLatency(millis);
			builder.setOverrideDeadline(millis);
			builder.setRequiresDeviceIdle(false);
			builder.setRequiresCharging(false);
			// Backoff starts at 16 minutes, with the policy given as the raw value 0.
			builder.setBackoffCriteria(TimeUnit.MINUTES.toMillis(16), 0);

			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			if (jobScheduler != null) {
				// Cancelling first leaves only the job built here pending under JOB_ID.
				jobScheduler.cancel(JOB_ID);

				int result = jobScheduler.schedule(builder.build());
				if (result != JobScheduler.RESULT_SUCCESS) {
					Log.e("quaveRenCodeJSS", "JobScheduling error !!!");
				}
			}
		} catch (Exception e) {
			Log.e("quaveRenCodeJSS", "JSS85 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	public static void cancelJob(Context context) {
		Log.d("quaveRenCodeJSS", "JobScheduler cancelJob");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		if (jobScheduler != null) {
			jobScheduler.cancel(JOB_ID);
		}
	}

	/**
	 * Returning true marks the work as still running. The worker thread ends it with
	 * jobFinished(params, false), which asks for no system retry, before the next run is
	 * scheduled.
	 */
	@Override
	public boolean onStartJob(final JobParameters params) {
		Log.d("quaveRenCodeJSS", "JobScheduler onStartJob");

		PowerManager powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
		if (powerManager != null && !powerManager.isInteractive()) {
			scheduleJob(getApplicationContext());
			return true;
		}

		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = getApplicationContext();
					Log.d("quaveRenCodeJSS", "JobScheduler iteration");
					if (ConnectionUtils.isConnected(context)) {
						EventReceiver.downloadUpdates(context);
					}
					EventReceiver.updateWidgets(context);
					EventReceiver.updateNotifications(context);

					jobFinished(params, false);

					EventReceiver.scheduleNext(context);
				} catch (Exception e) {
					Log.e("quaveRenCodeJSS", "JSS65 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
				}
			}
		});
		backgroundThread.start();

		return true;
	}

	/**
	 * Returning false asks the system not to retry the stopped job; scheduleJob sets up the next
	 * run instead.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d("quaveRenCodeJSS", "JobScheduler onStopJob");

		try {
			JobSchedulerService.scheduleJob(getApplicationContext());
		} catch (Exception e) {
			Log.e("quaveRenCodeJSS", "onStopJob: " + e.getMessage());
		}
		return false;
	}
}
