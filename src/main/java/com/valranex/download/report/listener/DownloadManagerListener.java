package com.valranex.download.report.listener;

/**
 * Progress of the tasks of a DownloadManagerPro, reported with each task's token from the thread
 * that runs the task.
 */
public interface DownloadManagerListener {
	void OnDownloadStarted(long taskId);

	void OnDownloadPaused(long taskId);

	/**
	 * percent runs from 0 to 100 and stays 0 when the length is unknown. downloadedLength counts
	 * the bytes received so far.
	 */
	void onDownloadProcess(long taskId, double percent, long downloadedLength);

	void OnDownloadFinished(long taskId);

	void OnDownloadRebuildStart(long taskId);

	void OnDownloadRebuildFinished(long taskId);

	void OnDownloadCompleted(long taskId);

	void connectionLost(long taskId);
}
