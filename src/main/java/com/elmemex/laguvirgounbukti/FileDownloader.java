/*
 * An IntentService that downloads one URI per queued intent into a file and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each broadcast
 * copies the request's extras and adds FROM_URI. onHandleIntent stores the request's URI and
 * timestamp in fields, then downloadToFile holds a Wi-Fi lock while DownloadHelper.download writes
 * the file and reports through a DownloadProgressListener. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, while the worker thread may be mid-download. It sets the
 * volatile cancelled flags, which onProgress returns to the helper and which onHandleIntent checks
 * once the download returns. broadcastManager is set in onCreate, before any intent is handled.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	
	public FileDownloader() {
		super("FileDownloader");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}


    @Override
	public void onDestroy() {
		// Setting the listener's flag too makes its next onProgress call return true to the
		// download helper.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.elmemex.laguvirgounbukti.FileDownloader.action.CANCEL")) {
				
				final String extraUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
				
				final long extraTimestamp = intent.getLongExtra("com.elmemex.laguvirgounbukti.extra.TIMESTAMP", 0L);

				// The timestamp check passes if either value is missing (0). Otherwise the cancel
				// must not predate the running request: with a request at 1000, a cancel stamped
				// 900 is ignored, while 1000 or 1200 cancels.
				final boolean timestampOK = extraTimestamp != 0L && requestTimestamp != 0L ? extraTimestamp >= requestTimestamp : true;
				
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the running download's URI.
				if (extraUri == null || (extraUri.length() > 0 && extraUri.equals(downloadUri) && timestampOK)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// The CANCELLED broadcast carries the extras of the cancel intent, not those
					// of the download request.
					broadcastCancelled(downloadUri, intent);
					stopSelf();				
				}
			}
		}
		// CANCEL intents also reach super, which queues them like any other intent;
		// onHandleIntent passes over them.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents reach this queue through super.onStartCommand and are dropped here.
		if ("com.elmemex.laguvirgounbukti.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		
		downloadUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
		requestTimestamp = intent.getLongExtra("com.elmemex.laguvirgounbukti.extra.TIMESTAMP", 0L);
		
		String toPath = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.ACCEPT_HEADER");

		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elmemex.laguvirgounbukti.extra.UNACCEPTABLE_MIME_TYPES");
		
		// A missing OVERWRITE extra counts as true, so an existing file is replaced by default.
		boolean overwrite = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.OVERWRITE", true);
		
		// Without a source URI or target path, nothing is downloaded and only ERROR is broadcast.
		if (downloadUri == null || toPath == null) {
			broadcastError(downloadUri, this.getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloadFile = downloadToFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);				
			// The cancelled flag is checked before the result, so a cancelled run reports
			// CANCELLED even if a file came back.
			if (cancelled) {
				broadcastCancelled(downloadUri, intent);
			} else {
				// With both parameters present, null comes back only from the IOException path,
				// which has already broadcast ERROR.
				if (downloadFile != null) {
					String fromUri = downloadUri;
					String toFilePath = downloadFile.getAbsolutePath();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					// These are put after the copied extras, so they override the request's
					// values. TO_PATH becomes the resolved absolute file, which differs from the
					// request when it named a directory.
					broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", toFilePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		
	}
	
	
    /**
     * Replaced for each download and read by onStartCommand and onDestroy to pass on cancellation.
     */
    DownloadProgressListener progressListener;
 
    
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {

    	
    	private long totalBytes;
    	private String downloadUri;
        volatile boolean cancelled;
        private Intent requestIntent;
 
        
        DownloadProgressListener(String downloadUri, Intent intent) {
            super();
            this.downloadUri = downloadUri;
            this.requestIntent = intent;
        }


		@Override
		public final int getChunkSize() {
			// Chunks are 5% of the total but never under 2,097,152 bytes. A 100 MB file gives 5 MB
			// chunks, a 10 MB file gives 2 MB, and an unset total of 0 also gives 2 MB.
			return Math.max((int) (this.totalBytes * 0.05), 1 * 1024 * 1024 * 2);  // at least 2 MB
		}


		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, no more PROGRESS broadcasts go out, and the true return tells the
			// helper to stop.
			if (!cancelled) {
				this.broadcastProgress(downloadUri, downloadedBytes, this.totalBytes, this.requestIntent);
			}
			return cancelled;
		}
		
		
		private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.PROGRESS");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PROGRESS_BYTES", downloadedBytes);
			broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		
    }
	
	
	private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		File retVal = null;
		
		if (fromUri != null && toPath != null) {
			
			File file = new File(toPath);
			
			// For a directory target, the file name is guessed from the URI. The
			// IllegalArgumentException is not caught in this class and escapes onHandleIntent.
			if (file.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
				} else {
					file = new File(file, fileName);
				}
			}
			
			// If overwrite is false and the file exists, that file is returned without
			// downloading, and onHandleIntent still reports DOWNLOADED.
			if (overwrite || !file.exists()) {
				
				WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);			
				WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference-counted, so the single release in finally frees the lock
						// however many acquires ran.
						wifiLock.setReferenceCounted(false);
						try {
							// If the lock cannot be taken, the download goes ahead without it.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					
					String path = file.getAbsolutePath();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// The listener gets its own copy of the request intent, whose extras go into
					// every PROGRESS broadcast.
					progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

					DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
					// Reached only when download returns without throwing IOException.
					retVal = file;

				} catch (IOException  e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), intent);
				} finally {
					// The isHeld check skips releasing a lock that was never acquired. The finally
					// block also runs when an unchecked exception escapes.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release(); //always release
					}
				}

			} else {
				retVal = file;
			}
		}
		return retVal;
	}
	
	
	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	/**
	 * These three fields are volatile because they are written on the worker thread and read on
	 * the main thread, or the other way round.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	private volatile String downloadUri;
	private volatile long requestTimestamp;
}
