/*
 * Runs one HTTP request per intent on the IntentService worker thread and hands the response body
 * back through a ResultReceiver. startFetch packs the URL, an optional POST body and a
 * NetworkResultReceiver into the intent. onHandleIntent stores that receiver, calls executeRequest
 * and sends code 0 with the body, or code 1 on failure. The receiver turns that code into the
 * success flag of the ResultListener. executeRequest makes up to four attempts with growing
 * timeouts.
 */
package com.quaveren.weather.pocketweather.services;

import utils.ErrorReporter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NetworkService extends IntentService {
	public interface ResultListener {
		void onResult(boolean isSuccess, String data);
	}

	public static class NetworkResultReceiver extends ResultReceiver {
		private ResultListener networkResultListener = null;

		public NetworkResultReceiver(Handler handler) {
			super(handler);
		}

		public void setListener(ResultListener listener) {
			this.networkResultListener = listener;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			try {
				super.onReceiveResult(resultCode, resultData);

				// A result without a bundle is dropped without calling the listener.
				if (resultData == null) {
					return;
				}

				final String resultMessage = resultData.getString("com.quaveren.weather.pocketweather.RESULT_DATA_KEY");
				if (networkResultListener != null) {
					// Once every attempt has failed, code 1 arrives here with empty data.
					boolean isSuccess = (resultCode == 0);
					networkResultListener.onResult(isSuccess, resultMessage);
				}


			} catch (Exception e) {
				ErrorReporter.report(e, "quaveRenCodeNS", "192");
			}
		}
	}

	/**
	 * Decodes the first size bytes as UTF-8. If that throws, it falls back to the platform default
	 * charset, and if that also throws it reports the error and returns an empty string, so the
	 * result is never null.
	 */
	private static String decodeChunk(byte[] buffer, int size) {
		try {
			return new String(buffer, 0, size, StandardCharsets.UTF_8);
		} catch (Exception e) {
			try {
				e.printStackTrace();
				return new String(buffer, 0, size, Charset.defaultCharset());
			} catch (Exception e1) {
				ErrorReporter.report(e1, "quaveRenCodeNS", "149");
				return "";
			}
		}
	}

	/**
	 * POST is used when postData is non-null, GET otherwise. tries runs from 0 to 3, so up to four
	 * attempts are made, each on a fresh connection that the finally block disconnects.
	 */
	String executeRequest(String urlStr, String postData) throws IOException {
		final int requestTries = 3;
		String result = "";

		for (int tries = 0; tries <= requestTries; tries++) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlStr);
				urlConnection = (HttpURLConnection) url.openConnection();
				// The connect and read timeouts grow by 3 s per attempt: 3, 6, 9 and 12 s.
				int timeout = (tries * 3000) + 3000;
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);

				if (postData != null) {
					urlConnection.setRequestMethod("POST");
					// Only a POST sends a body. A chunk length of 0 selects the default chunk size.
					urlConnection.setChunkedStreamingMode(0);
					urlConnection.setDoOutput(true);
				} else {
					urlConnection.setRequestMethod("GET");
				}

				urlConnection.connect();

				// The body is written and both streams closed before the response stream is
				// opened, so the request is complete when the response is read.
				if (postData != null) {
					OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
					writer.write(postData);
					writer.flush();
					writer.close();
					out.close();
				}


				InputStream instr = new BufferedInputStream(urlConnection.getInputStream(), 1024);

				// the whole body is decoded at once so multi-byte characters are not split between reads
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int size;

				while ((size = instr.read(buffer)) != -1) {
					body.write(buffer, 0, size);
				}

				instr.close();
				result = decodeChunk(body.toByteArray(), body.size());
				// Stops at the first attempt that reads a full body. A failed attempt resets
				// result to an empty string and tries again; the last one throws.
				break;
			} catch (Exception e) {
				result = "";
				ErrorReporter.report(e, "quaveRenCodeNS", "112");
				// Only the fourth failure escapes, rethrowing the last exception to the caller.
				if (tries == requestTries) {
					throw e;
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		// Reached only after the break from a successful read, since failure of every attempt ends
		// in the throw above.
		return result;
	}

	protected ResultReceiver resultReceiver;

	public NetworkService() {
		super("com.quaveren.weather.pocketweather");
	}

	/**
	 * resultReceiver comes from the last handled intent; if that intent carried none, send fails
	 * and the error is only reported.
	 */
	private void deliverResultToReceiver(int resultCode, String message) {
		try {
			Log.e("quaveRenCodeNS", "NS.deliverResultToReceiver " + message);

			Bundle bundle = new Bundle();
			bundle.putString("com.quaveren.weather.pocketweather.RESULT_DATA_KEY", message);
			resultReceiver.send(resultCode, bundle);
		} catch (Exception e) {
			ErrorReporter.report(e, "quaveRenCodeNS", "127");
		}
	}

	/**
	 * The receiver's handler is on the caller's main looper, so the listener runs on the main
	 * thread. A null postData makes the service send a GET.
	 */
	public void startFetch(Context context, String query, String postData, ResultListener resultListener) {
		try {
			Intent intent = new Intent(context, NetworkService.class);

			// Pass the result receiver as an extra to the service.
			NetworkResultReceiver mResultReceiver = new NetworkResultReceiver(new Handler(context.getMainLooper()));
			mResultReceiver.setListener(resultListener);
			intent.putExtra("com.quaveren.weather.pocketweather.RECEIVER", mResultReceiver);

			intent.putExtra("com.quaveren.weather.pocketweather.WEBPAGE_DATA_EXTRA", query);
			intent.putExtra("com.quaveren.weather.pocketweather.WEBPAGE_POST_DATA_EXTRA", postData);

			context.startService(intent);
		} catch (Exception e) {
			ErrorReporter.report(e, "quaveRenCodeNS", "46");
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent == null) {
				return;
			}

			resultReceiver = intent.getParcelableExtra("com.quaveren.weather.pocketweather.RECEIVER");

			// Get the URL and the optional POST body passed to this service through extras.
			String webpageDataExtra = intent.getStringExtra("com.quaveren.weather.pocketweather.WEBPAGE_DATA_EXTRA");
			String webpagePostDataExtra = intent.getStringExtra("com.quaveren.weather.pocketweather.WEBPAGE_POST_DATA_EXTRA");
			String jsonData = "";

			try {
				jsonData = executeRequest(webpageDataExtra, webpagePostDataExtra);
				deliverResultToReceiver(0, jsonData);
			} catch (Exception e) {
				ErrorReporter.report(e, "quaveRenCodeNS", "68");
				// When executeRequest throws, jsonData has not been reassigned, so a failed
				// request delivers code 1 with an empty string.
				deliverResultToReceiver(1, jsonData);
			}
		} catch (Exception e) {
			ErrorReporter.report(e, "quaveRenCodeNS", "59");
			// Covers failures outside the request itself, such as reading the extras, with the
			// same empty failure result.
			deliverResultToReceiver(1, "");
		}
	}
}
