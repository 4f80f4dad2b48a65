package cz.dorvezo.softphone.downloader;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncHttpDownloader extends AsyncTask<Void, Integer, Void> {
	public interface OnDownloadCompleteListener {
		public void onCompleted();
	}

	public interface OnDownloadProgressUpdateListener {
		public void onProgressUpdate(int progress);
	}

	public interface OnErrorListener {
		public void onErrorNoSpace(int missingBytesSize);

		public void onErrorCorrupt();
	}

	private String mUrl;
	private File mOutputFile;
	private OnDownloadCompleteListener mCompleteListener;
	private OnDownloadProgressUpdateListener mProgressListener;
	private OnErrorListener mErrorListener;
	private String mUserAgent;

	/**
	 * Create a new instance of {@link AsyncHttpDownloader}
	 * 
	 * @param url
	 *            the URL of the file to download
	 * @param outputFile
	 *            the {@link File} object representing the downloaded file on
	 *            the file system.
	 */
	public AsyncHttpDownloader(String url, File outputFile) {
		mUrl = url;
		mOutputFile = outputFile;
	}

	/**
	 * Specify a user agent to use for the download
	 * 
	 * @param userAgent
	 * @return the parent {@link AsyncHttpDownloader} instance
	 */
	public AsyncHttpDownloader setUserAgent(String userAgent) {
		mUserAgent = userAgent;
		return this;
	}

	/**
	 * Set the listener to call when the download has completed
	 * 
	 * @param listener
	 * @return the parent {@link AsyncHttpDownloader} instance
	 */
	public AsyncHttpDownloader setOnDownloadCompleteListener(
			OnDownloadCompleteListener listener) {
		mCompleteListener = listener;
		return this;
	}

	/**
	 * Set the listener to call when the download has progressed
	 * 
	 * @param listener
	 * @return the parent {@link AsyncHttpDownloader} instance
	 */
	public AsyncHttpDownloader setOnDownloadProgressListener(
			OnDownloadProgressUpdateListener listener) {
		mProgressListener = listener;
		return this;
	}

	/**
	 * Set the listener to call when there is no free space left on disk to
	 * finish the download
	 * 
	 * @param listener
	 * @return the parent {@link AsyncHttpDownloader} instance
	 */
	public AsyncHttpDownloader setOnErrorNoSpaceListener(OnErrorListener listener) {
		mErrorListener = listener;
		return this;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected Void doInBackground(Void... params) {
		final int BUFFER_SIZE = 4096;
		final double FREE_SPACE_TOLERANCE = 0.9; /*in order to leave some free space not all from the DEVICE*/

		HttpURLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			try {
				conn = initConnection(mUrl);

				conn.connect(); // Open connection to URL

				int downloadFileSize = conn.getContentLength();

				long freeSpace = Long.MAX_VALUE;
				try {
					freeSpace = (long) (getPathFreeSpace(mOutputFile.getParentFile().getParent()) * FREE_SPACE_TOLERANCE);
				} catch (Exception e) {
					// failed to get the status of the file system, continue anyway..
				}

				if (downloadFileSize >= freeSpace) {
					if (mErrorListener != null)
						mErrorListener.onErrorNoSpace((int) (downloadFileSize - freeSpace)); //difference
					cancel(true);
					return null;
				}

				inputStream = conn.getInputStream(); // Stream used for reading the
														// data from the internet
				outputStream = new FileOutputStream(mOutputFile); // Stream used for
																	// writing the
																	// data to the
																	// phone

				byte buffer[] = new byte[BUFFER_SIZE];
				int downloadedSize = 0;
				int bufferLength = 0;

				while (!isCancelled()
						&& (bufferLength = inputStream.read(buffer)) != -1) { // Read
																				// the
																				// bytes
																				// and
																				// store
																				// in
																				// buffer
					outputStream.write(buffer, 0, bufferLength); // Write the bytes
																	// to the file
					downloadedSize += bufferLength;
					if (downloadFileSize > 0) {
						int progress = (int) (((long) downloadedSize * 100) / downloadFileSize);
						publishProgress(progress);
					}
				}
			} finally {
				if (conn != null)
					conn.disconnect();
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// the download could not be completed, so it has to be reset
			if (mErrorListener != null)
				mErrorListener.onErrorCorrupt();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (mProgressListener != null)
			mProgressListener.onProgressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mCompleteListener != null)
			mCompleteListener.onCompleted();
	}

	private long getPathFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		long availableBlocks = stat.getFreeBlocks();
		long blockSize = stat.getBlockSize();

		return availableBlocks * blockSize;
	}

	private HttpURLConnection initConnection(String url)
			throws MalformedURLException, ProtocolException, IOException {
		final int READ_TIMEOUT = 10000; // 10 seconds
		final int CONNECTION_TIMEOUT = 15000; // 15 seconds
		URL urlToDownload = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlToDownload
				.openConnection();

		// set request properties
		if (mUserAgent != null)
			conn.setRequestProperty("User-Agent", mUserAgent);
		//use actual App user agent
		else if (SoftphoneApplication.sAppContext != null)
			conn.setRequestProperty("User-Agent", SoftphoneApplication.sAppContext.sipUserAgent.get());

		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		return conn;
	}
}
