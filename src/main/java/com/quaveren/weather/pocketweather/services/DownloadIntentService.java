package com.quaveren.weather.pocketweather.services;

import utils.ErrorReporter;
import utils.ConnectionUtils;

import download.DownloadTask;
import download.LocationModel;

import cache.CacheInitializer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

/**
 * start() builds its own instance and calls onHandleIntent directly on the caller's thread, so the
 * download does not go through the service lifecycle. Results come back through
 * DownloadResultReceiver.
 */
public class DownloadIntentService extends IntentService {

	//the callback that will be called in case events
	private DownloadResultReceiver receiver;

    //context passed to start(), held weakly
    private static WeakReference<Context> contextRef = new WeakReference<>(null);

    public DownloadIntentService() {
		super("com.quaveren.weather.pocketweather.download");
	}

	//constructor with the callback to be used for the call to onReceiveResult
	public DownloadIntentService(Context context, DownloadTask.DownloadListener downloadListener, LocationModel locationModel) {
		super("com.quaveren.weather.pocketweather.download");
		try {
			//I instantiate my result receiver that will receive the callbacks to onReceiveResult
			receiver = new DownloadResultReceiver(new Handler(context.getMainLooper()));
			receiver.setListener(downloadListener);
			receiver.setLocationModel(locationModel);
		} catch (Exception ex) {
			ErrorReporter.report(ex, "quaveRenCodeDIS", "43");
		}
	}

	/**
	 * Translates result codes back into listener calls: 0 means finished, 2 means progress, and
	 * anything else means error. Every payload travels under the same RESULT_DATA_KEY.
	 */
	static public class DownloadResultReceiver extends ResultReceiver {
		private DownloadTask.DownloadListener listener;
		private LocationModel locationModel;

		DownloadResultReceiver(Handler handler) {
			super(handler);
		}

		//I set the callback that will be called on the receiver the callback
		public void setListener(DownloadTask.DownloadListener listener) {
			this.listener = listener;
		}

		public void setLocationModel(LocationModel locationModel) {
			this.locationModel = locationModel;
		}

		//I receive the data and send it back to the callback set with setListener()
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.e("quaveRenCodeDIS", "onReceiveResult: resultCode=" + resultCode + "; resultData=" + resultData);

			try {
				// With no listener set, results are dropped.
				if (listener == null) {
					return;
				}

				if (resultCode == 0) {
					Log.e("quaveRenCodeDIS", "Constants.SUCCESS_RESULT");
					LocationModel modelOnResult = resultData.getParcelable("com.quaveren.weather.pocketweather.download.RESULT_DATA_KEY");
					listener.onFinished(modelOnResult, true);
				} else if (resultCode == 2) {
					Log.e("quaveRenCodeDIS", "Constants.PROGRESS_RESULT");
					int progress = resultData.getInt("com.quaveren.weather.pocketweather.download.RESULT_DATA_KEY");
					listener.onProgress(progress);
				} else {
					Log.e("quaveRenCodeDIS", "Constants.FAILURE_RESULT");
					LocationModel modelOnError = resultData.getParcelable("com.quaveren.weather.pocketweather.download.RESULT_DATA_KEY");
					// The cityId from the sending side is not carried in the bundle, so 0 is
					// always passed here.
					listener.onError(0, modelOnError);
				}
			} catch (Exception ex) {
				Log.e("quaveRenCodeDIS", "DIS149: " + ex.getMessage());
			}
		}
	}

	//the listener that will be called on the result of the DownloadTask
    public static class DownloadResultCallback implements DownloadTask.DownloadListener {
        private final ResultReceiver receiver;

        DownloadResultCallback(ResultReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onFinished(LocationModel locationModel, boolean fromAPI) {
            Log.e("quaveRenCodeDIS", "onFinished: " + locationModel + " changed:" + fromAPI);

            sendResult(receiver, 0, locationModel);
        }

        @Override
        public void onError(int cityId, LocationModel locationModel) {
            Log.e("quaveRenCodeDIS", "onError: " + cityId + " LocationModel:" + locationModel);

            sendResult(receiver, 1, locationModel);
        }

        @Override
        public void onProgress(int progress) {
            Log.e("quaveRenCodeDIS", "onProgress: " + progress);
        }
    }

	//sending the result back to the ResultReceiver that will pass it again back to the result listener
	static void sendResult(ResultReceiver rec, int resultCode, LocationModel locationModel) {
		sendResultToReceiver(rec, resultCode, locationModel);
	}

	//sending the message back to the receiver and setting the result code
	private static void sendResultToReceiver(ResultReceiver rec, final int resultCode, final LocationModel locationModel) {
		try {
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.quaveren.weather.pocketweather.download.RESULT_DATA_KEY", locationModel);
			// A null receiver ends up in the catch, and nothing is delivered.
			rec.send(resultCode, bundle);
		} catch (Exception ex) {
			Log.e("quaveRenCodeDIS", "DIS30: " + ex.getLocalizedMessage());
		}
	}

	//start the download, this is called form the lambda expression
	private static void startDownload(Context context, final DownloadTask.DownloadListener ds, LocationModel locationModel) {
        DownloadTask.download(context, ds, locationModel, true);
    }

    //here to be used on the lambda expression
    private static void noOp() {}

    //builds the intent and handles it directly on this call
	public static void start(Context context, final DownloadTask.DownloadListener downloadListener, LocationModel locationModel) {
		try {
			Log.e("quaveRenCodeDIS", "startIntentService");

			if (context == null) {
				return;
			}

			// onHandleIntent reads this context back. If it has been collected, the intent is
			// ignored.
			contextRef = new WeakReference<>(context);

			DownloadIntentService downloadIntentService = new DownloadIntentService(context, downloadListener, locationModel);
			Intent intentService = new Intent(context, DownloadIntentService.class);
			// The receiver and the model go through the intent only so that onHandleIntent can
			// read them back as extras.
			intentService.putExtra("com.quaveren.weather.pocketweather.download.REC", downloadIntentService.getReceiver());
			intentService.putExtra("com.quaveren.weather.pocketweather.download.LOCATION_MODEL_DATA_EXTRA", locationModel);
			// onCreate is never run for this instance, so this path gets no foreground
			// notification and no cache initialisation.
			downloadIntentService.onHandleIntent(intentService);
		} catch (Exception ex) {
			Log.e("quaveRenCodeDIS", "DIS83: " + ex.getMessage());
		}
	}

	public DownloadResultReceiver getReceiver() {
		return receiver;
	}

    //runs the service in the foreground with a placeholder notification
    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        if (!ConnectionUtils.isConnected(context)) {
            CacheInitializer.initialize(context);
        }

        Notification mNotification =
                new NotificationCompat.Builder(this, "notificationIdPermanent")
                        .build();

        // Fixed notification id 31337 on the "notificationIdPermanent" channel.
        startForeground(31337, mNotification);
    }

    //starts the download for the model carried by the intent
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log.e("quaveRenCodeDIS", "onHandleIntent");

			if (intent == null) {
				return;
			}

			// An intent delivered by the system does nothing unless start() has stored a live
			// context beforehand.
			Context context = contextRef.get();
			if (context == null) {
                return;
            }

			Log.e("quaveRenCodeDIS", "onHandleIntent2 " + intent);
			LocationModel locationModel = intent.getParcelableExtra("com.quaveren.weather.pocketweather.download.LOCATION_MODEL_DATA_EXTRA");

			// Get the receiver.
			ResultReceiver rec = intent.getParcelableExtra("com.quaveren.weather.pocketweather.download.REC");

			try {
				DownloadTask.DownloadListener downloadListener = new DownloadResultCallback(rec);
                // The listener reports back through rec. Anything thrown here reaches the catch
                // below, which sends code 1.
                ErrorReporter.execute(context, () -> startDownload(context, downloadListener, locationModel), () -> noOp());
			} catch (Exception e) {
				ErrorReporter.report(e, "quaveRenCodeDIS", "104");

				//have something wrong, sending the result back in case something happened
				sendResultToReceiver(rec, 1, locationModel);
			}
		} catch (Exception ex) {
			Log.e("quaveRenCodeDIS", "DIS75: " + ex.getLocalizedMessage());
		}
	}
}
