/*
 * Downloads a file from a URL into a videos folder on external storage on a background thread,
 * with an indeterminate, non-cancelable progress dialog shown meanwhile. On success the dialog is
 * cancelled, a success toast is posted to the UI thread and a media scan broadcast is sent for the
 * file. On any exception the streams are closed, a partly written file is deleted and a failure
 * toast is shown instead.
 */
package obverix.omlet.overlaybar.ui.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import obverix.util.ResUtil;

public class VideoDownloader {

	public static final String TAG = "VideoDownloader";
	/**
	 * Read timeout of 30 s; a read that stalls longer throws and takes the failure path.
	 */
	private static final int TIMEOUT_SOCKET = 30*1000;
    /**
     * Connect timeout of 5 s, applied before the input stream is opened.
     */
    private static final int TIMEOUT_CONNECTION = 5*1000;

	/**
	 * Skips null and logs rather than rethrows a close failure, so cleanup in the failure path
	 * carries on.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Log.w(TAG, "close failed", e);
		}
	}
	
	/**
	 * fileName is appended directly to the folder path, so it names the file inside that folder.
	 */
	public static void downloadVideo(final Activity activity, final String fileLink, final String fileName) {
		final ProgressDialog mDownloadDialog = ProgressDialog.show(
			activity,
			activity.getString(ResUtil.getString(activity, "omp_videoDownloader_downloading_video")),
			activity.getString(ResUtil.getString(activity, "omp_videoDownloader_please_wait")), 
			true, 
			false
			);
	
		// The caller returns at once; the dialog stays up until either the success or the failure
		// path cancels it.
		Thread thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	String savedFileName = Environment.getExternalStorageDirectory().getPath() + "/omplay/videos/";
		    	InputStream is = null;
		    	FileOutputStream fos = null;

		    	try {
		        	File savedFileFolder = new File(savedFileName);
		        	if (!savedFileFolder.exists()) {
		                savedFileFolder.mkdirs();
		        	}
		        	File file = new File(savedFileName + fileName);
		        	Log.i(TAG, file.getAbsolutePath());
		    		
		    		URL url = new URL(fileLink);
		    		long startTime = System.currentTimeMillis();
		            Log.i(TAG, "image download beginning: " + fileLink);
		            URLConnection ucon = url.openConnection();

		            ucon.setReadTimeout(TIMEOUT_SOCKET);
		            ucon.setConnectTimeout(TIMEOUT_CONNECTION);
		            is = ucon.getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

		            fos = new FileOutputStream(file);

		            final int KB = 5 * 1024;
		            byte[] buff = new byte[KB];
		            int len;
		            // Copies in 5 KB chunks until read returns -1; writing only len bytes handles
		            // a short final chunk.
		            while ((len = bis.read(buff)) != -1) {
		                fos.write(buff, 0, len);
		            }

		            fos.flush();
		            fos.close();
		            bis.close();

		            Log.i(TAG, "download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
		            mDownloadDialog.cancel();
					// Toast Message - "Video saved successfully!"
		            activity.runOnUiThread(new Runnable() {
					    public void run() {
							Toast.makeText(activity, activity.getString(ResUtil.getString(activity, "omp_videoDownloader_saved_successfully")), Toast.LENGTH_SHORT).show();
					    }
					});
		        } catch (Exception e) {
		    		Log.e(TAG, "Error ", e);
		    		// fos is set only after the output file is opened, so a connect timeout leaves
		    		// it null and nothing is deleted.
		    		if (fos != null) {
		    			closeQuietly(fos);
		    			new File(savedFileName + fileName).delete();
		    		}
		    		closeQuietly(is);
		            mDownloadDialog.cancel();
					// Toast Message - "There was a problem downloading your video"
		            activity.runOnUiThread(new Runnable() {
					    public void run() {
							Toast.makeText(activity, activity.getString(ResUtil.getString(activity, "omp_videoDownloader_problem_downloading_video")), Toast.LENGTH_SHORT).show();
					    }
					});
		            // Returning here skips the media scan, so only a fully copied file is scanned.
		            return;
		        }
		    	
		        // Let the media scanner pick up the file so it shows up in galleries and on a PC
		        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        // Only reached after a successful download, so only a complete file is
		        // scanned.
		        File file = new File(savedFileName + fileName);
		        Uri contentUri = Uri.fromFile(file); 
		        mediaScanIntent.setData(contentUri);
		        activity.sendBroadcast(mediaScanIntent);

		    }
		});
		
		thread.start(); 
	}
}
