package net.evledex.ultinavi.classes;

public interface DownloadTaskResultListener {
	/**
	 * Called on the UI thread once per task, also after cancel (result.cancelled set).
	 */
	void downloadFinished(DownloadTask task, DownloadTaskResult result);

	/**
	 * Called on the UI thread as the body arrives.
	 */
	void downloadProgress(DownloadTask task, DownloadTaskProgress progress);
}
