/*
 * takeScreenShot sets the cache path, removes any earlier shot and writes a PNG of the window's
 * decor view; on success it queues the one shared UploadRunnable. Once the file exists,
 * uploadScreenShot reads it, requests a one-file upload URL, uploads the bytes and reports
 * COMPLETED or FAILED to the server. storagePath, imgData and the runnable's context are static
 * shared state. takeScreenShot must therefore run before any upload, and a later call overwrites
 * what a pending upload will use.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.appregistration.util.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captures a window to MokiMDM/shot.png in the app's private cache folder and uploads it on the
 * background queue.
 */
public class ScreenShotUtil {
	private static final String TAG = "ScreenShotActivity";
	
	private static String storagePath;

	private static boolean screenshotUploaded;
	/**
	 * A single instance serves every upload; takeScreenShot sets its context before queueing it,
	 * and it re-queues itself while it waits.
	 */
	private static UploadRunnable uploadRunnable = new ScreenShotUtil().new UploadRunnable();

	private static byte[] imgData;

	public static void takeScreenShot(Window window, Context context) {
		storagePath = context.getCacheDir().getAbsolutePath();
		removeScreenshot();
		if(getScreenShot(window)){
			uploadRunnable.context = context;
			BackgroundThreadQueue.sharedInstance().enqueue(uploadRunnable);
		} else {
			Log.e(TAG, "could not take screenshot: ");
		}
	}
	
	private static boolean screenShotReady(){
		boolean result = false;
		File file = new File(storagePath + "/MokiMDM/shot.png");
		if(file.exists()){
			result = true;
		}
		
		return result;
	}
	private static boolean getScreenShot(Window window) {
		boolean screenSuccess = false;
		String shotPath = storagePath + "/MokiMDM/shot.png";
		File shotDir = new File(storagePath  + "/MokiMDM");
		if(!shotDir.exists())
			shotDir.mkdirs();	
		// create bitmap screen capture
		View decorView = window.getDecorView();
		decorView.setDrawingCacheEnabled(true);
		// The copy is taken while the drawing cache is on, so it outlives the cache being switched
		// off on the next line.
		Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache());
		decorView.setDrawingCacheEnabled(false);

		OutputStream fout = null;
		File imageFile = new File(shotPath);
		try {
			fout = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();
			screenSuccess = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fout.close();
			} catch (IOException closeFailed) {
			}
		}
		return screenSuccess;
	}
	
	private static boolean uploadScreenShot(Context context) {
		// The flag is reset first so any early failure returns false.
		screenshotUploaded = false;
		Log.i(TAG, "uploading screenshot");
		String tenantHandle;
		String deviceId;
		
		String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
		tenantHandle = tenantHandleAndDeviceId[0];
		deviceId = tenantHandleAndDeviceId[1];
		
		// File names have minute resolution, so shots uploaded within the same minute share a
		// name.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
		String fileName = simpleDateFormat.format(new Date()) + ".png"; 

		
		try{
			RandomAccessFile  f = new RandomAccessFile(storagePath + "/MokiMDM/shot.png", "rw");
			// The whole file is read into the static buffer in one call.
			imgData = new byte[(int) f.length()];
			f.read(imgData);
			f.close();
			if(imgData!=null && imgData.length > 0) {
				ServiceResponse gcsResponse = AEMHttpService.requestGoogleCloudStorageUrls(
						tenantHandle, deviceId, new String[]{fileName}, "/apps/requestScreenshotUploadURLS", context);
				
				ServiceResponse.UploadData uploadData = gcsResponse.getUploadData().get(0);
				boolean result = AEMHttpService.uploadToGoogleCloudStorage(uploadData.getUrl(), uploadData.getAuth(),  imgData);
				String status = "COMPLETED";
				if (!result) {
					status = "FAILED";
				}
				
				// The result comes from the status report, not from the upload, so a FAILED report
				// that the server accepts still returns true.
				screenshotUploaded = AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status, fileName, "/apps/reportAppScreenshotsStatus", context);
				if(screenshotUploaded)
					Log.i(TAG, "screenshot upload successfull");
			} else {
				Log.e(TAG, "No screen shot data to send to the server");
			}
		} catch(Exception e){
			Log.e(TAG, "failed upload to gcs: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return screenshotUploaded;
	}
	// Re-queues itself every five seconds until the screenshot file exists.
	class UploadRunnable implements Runnable {
		public Context context;
		@Override
		public void run() {
			Log.i(TAG, "attempting screenshot upload");
			if(screenShotReady()) {
				uploadScreenShot(context);
			}else{
				try {
					Thread.sleep(5000);
					BackgroundThreadQueue.sharedInstance().enqueue(uploadRunnable);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An empty file is left in place and the method returns false; only a non-empty shot is
	 * deleted.
	 */
	private static boolean removeScreenshot(){
		boolean result = false;
		File file = new File(storagePath + "/MokiMDM/shot.png");
		if(file != null && file.length() > 0){
			result =  file.delete();
		}
		return result;
	}}
