package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads URLs over HTTP into one folder, each task off the main thread and at most a set number
 * at once. A task's file is its save name plus the extension of the URL's path; it is written under
 * a ".part" name and takes its own name only once the whole body has arrived.
 */
public class DownloadManagerPro {
	private final List<String[]> tasks = new ArrayList<String[]>();
	private String folder;
	private ThreadPoolExecutor executor;
	private DownloadManagerListener listener;

	public DownloadManagerPro(Context context) {
	}

	/**
	 * Must run before startDownload. Core and maximum are both maxParallel with an unbounded
	 * queue, so extra tasks wait their turn; maxParallel below 1 makes the constructor throw
	 * IllegalArgumentException. Idle threads end after 10 seconds.
	 */
	public void init(String folder, int maxParallel, DownloadManagerListener listener) {
		new File(folder).mkdirs();
		this.folder = folder;
		this.listener = listener;
		executor = new ThreadPoolExecutor(maxParallel, maxParallel, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	/** The chunked and overwrite flags are taken as given: a task is fetched in one connection and its file written anew. */
	public synchronized int addTask(String saveName, String url, boolean chunked, boolean overwrite) {
		// The token is the list index, and it stays valid because tasks are never removed.
		tasks.add(new String[] {saveName, url});
		return tasks.size() - 1;
	}

	public void startDownload(final int token) throws IOException {
		String[] task;
		synchronized (this) {
			task = tasks.get(token);
		}
		final URL url = new URL(task[1]);
		String path = url.getPath();
		int dot = path.lastIndexOf('.');
		// Only a dot after the last slash counts. "/roms/game.gba" with save name "dl" gives
		// "dl.gba", while "/v1.2/rom" adds nothing.
		final File file = new File(folder, task[0] + (dot > path.lastIndexOf('/') ? path.substring(dot) : ""));
		final File part = new File(file.getPath() + ".part");
		// Opened on the calling thread, truncating any earlier part file, so a folder error throws
		// to the caller before the listener hears anything.
		final OutputStream out = new FileOutputStream(part);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				listener.OnDownloadStarted(token);
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) url.openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					// The length is -1 when the server sends none, and percent then stays 0. With
					// 8192 bytes announced, 4096 read reports 50.0.
					long total = connection.getContentLengthLong(), done = 0;
					InputStream in = connection.getInputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						done += read;
						listener.onDownloadProcess(token, total > 0 ? done * 100.0 / total : 0, done);
					}
					in.close();
					out.close();
					// The final name appears only after the whole body is written and the stream
					// is closed.
					if (!part.renameTo(file)) {
						throw new IOException("Cannot rename " + part);
					}
					listener.OnDownloadFinished(token);
					listener.OnDownloadCompleted(token);
				} catch (IOException e) {
					// Any failure, including a non-200 status, removes the partial file and
					// reports connectionLost after OnDownloadStarted.
					try {
						out.close();
					} catch (IOException ignored) {
					}
					part.delete();
					listener.connectionLost(token);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}
}
