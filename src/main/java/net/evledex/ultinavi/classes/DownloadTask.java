/*
 * Streams an HTTP response body into a file in 8 KB chunks and builds a single result record,
 * which onPostExecute or onCancelled hands to the delegate. doInBackground reads only the first
 * params element. A null delegate drops every callback without error.
 */
package net.evledex.ultinavi.classes;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params.url into params.targetFile on a worker thread. Progress and the result reach
 * the delegate on the UI thread; cancel(true) stops the copy and still reports through
 * downloadFinished, with cancelled set.
 */
public class DownloadTask extends AsyncTask<DownloadTaskParams, DownloadTaskProgress, DownloadTaskResult> {

	public DownloadTaskResultListener delegate = null;

	@Override
	protected DownloadTaskResult doInBackground(DownloadTaskParams... params) {
		DownloadTaskResult result = new DownloadTaskResult();
		// Copied before any network work so that failed and cancelled results still carry the tag
		// and file.
		result.tag = params[0].tag;
		result.targetFile = params[0].targetFile;
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) (new URL(params[0].url)).openConnection();
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(30000);
			connection.setUseCaches(false);

			// Any status other than 200 ends here with the status line's text, before the target
			// file is opened.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result.errorMessage = connection.getResponseMessage();
				return result;
			}

			// This is -1 without a Content-Length header and is passed on unchanged as
			// progress.total.
			long total = connection.getContentLengthLong();
			long sofar = 0;
			byte[] buffer = new byte[8192];
			int read;
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(params[0].targetFile)) {
				while ((read = input.read(buffer)) != -1) {
					// Returning here leaves a partial file, and AsyncTask then reports through
					// onCancelled.
					if (isCancelled()) {
						return result;
					}
					output.write(buffer, 0, read);
					sofar += read;
					DownloadTaskProgress progress = new DownloadTaskProgress();
					progress.sofar = sofar;
					progress.total = total;
					progress.tag = params[0].tag;
					publishProgress(progress);
				}
			}
			// This is set only after both streams have closed, so a failed close leaves success
			// false.
			result.success = true;
		}
		catch (Exception e) {
			// Bad URLs, I/O errors and file-open failures all end up here as errorMessage.
			result.errorMessage = e.toString();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(DownloadTaskProgress... progress) {
		if (delegate != null)
			delegate.downloadProgress(this, progress[0]);
	}

	@Override
	protected void onPostExecute(DownloadTaskResult result) {
		if (delegate != null)
			delegate.downloadFinished(this, result);
	}

	/**
	 * result is null when the task was cancelled before it started.
	 */
	@Override
	protected void onCancelled(DownloadTaskResult result) {
		if (result == null)
			result = new DownloadTaskResult();
		result.success = false;
		result.cancelled = true;
		if (delegate != null)
			delegate.downloadFinished(this, result);
	}
}
