/*
 * Performs image and barcode reads and writes on the IntentService worker thread and returns each
 * result through the ResultReceiver sent with the request. onHandleIntent resets the error state
 * and picks a handler by the method-type extra. Each handler records failure in the shared
 * methodException and methodStatusCode fields, then calls sendCallback, which builds a success or
 * a failure bundle from them. Keyed images live in a DiskLruCache that is opened lazily, while the
 * barcode lives in a single app-private file.
 */
package com.elvivik.socsav.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lanvenix.uberutils.UberLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class FileIOIntentService extends IntentService {

	public FileIOIntentService() {
	    super("FileIOIntentService");
	}
	
	/**
	 * Extra key under which the caller passes the ResultReceiver that gets every reply.
	 */
	public static String CARTWHEEL_SERVICE_CALLBACK = "cartwheelServiceCallback";
    public static String INTENT_EXTRA_REQ_ID = "intentExtraReqId";

    public static String RETURN_DATA_KEY = "returnDataKey";
    public static String METHOD_EXCEPTION_KEY = "methodExceptionKey";
    public static String SERVICE_TYPE_KEY = "serviceTypeKey";
    
	public static String SERVICE_TYPE_FILE = "serviceTypeFile";
	public static String METHOD_TYPE_KEY = "methodTypeKey";
	public static String METHOD_TYPE_PUT_BARCODE = "methodTypePutBarcode";
	public static String METHOD_TYPE_GET_BARCODE_FROM_FILE = "methodTypeGetBarcodeFromFile";
	
	public static String METHOD_TYPE_INIT_DISK_CACHE = "methodTypeInitDiskCache";
	public static String METHOD_TYPE_GET_IMAGE = "methodTypeGetImage";
	public static String METHOD_TYPE_PUT_IMAGE = "methodTypePutImage";
	public static String METHOD_TYPE_GET_FB_IMAGE = "methodTypeGetFBImage";
	public static String METHOD_TYPE_GET_CW_IMAGE = "methodTypeGetCWImage";
	
	public static String BARCODE_IMAGE_FILE_NAME = "barcode_image";
	
    private static final String LOG_TAG = "Services";
    
    public static String INTENT_EXTRA_FILE_KEY = "intentExtraFileKey";
    public static String INTENT_EXTRA_IMAGE_KEY = "intentExtraImageKey";
    public static String INTENT_EXTRA_IMAGE_URL = "intentExtraImageUrl";
    
    /**
     * Per-request result state shared by the handlers and sendCallback. A non-null message, or a
     * status other than 200, turns the reply into a failure bundle.
     */
    private String methodException = null;
    private int methodStatusCode = 200;
    /**
     * Echoed in every reply. Only getImage assigns it, so replies from other handlers carry the id
     * of the latest image get, or 0 before any.
     */
    private long methodReqId = 0;
    
    private ResultReceiver callback;

    /**
     * Callers store getDiskCache's result here, so once it is non-null the cache is reused for the
     * service's lifetime.
     */
    private DiskLruCache diskCache;
    private static final String DISK_CACHE_NAME = "cartwheelDiskCache";
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, the maximum size passed to DiskLruCache.open.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    
	/**
	 * Java monitors are reentrant, so putImage can hold this lock while getDiskCache reaches
	 * initDiskCache's own synchronized block without deadlocking.
	 */
	private final Object diskCacheLock = new Object();
    
    private String EXCEPTION_LABEL = "METHOD EXCEPTTION: ";
    
    /**
     * A null result means the open failed; diskCache stays null, and the next request tries again.
     */
    private DiskLruCache getDiskCache() {
		if (diskCache != null) {
			return diskCache;
		} else {
			return initDiskCache();
		}
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		UberLog.d("FileService", "OnHandleIntent");
		
		// each request starts without the previous request's error state
		methodException = null;
		methodStatusCode = 200;
		
		// Kept in a field because handlers reach it only through sendCallback.
		callback = intent.getParcelableExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK);
		String methodType = intent.getStringExtra(METHOD_TYPE_KEY);
		
		// A null or unknown method type gets no reply at all, and neither does
		// METHOD_TYPE_INIT_DISK_CACHE.
		if (methodType != null) {
			
			if (methodType.equals(METHOD_TYPE_PUT_BARCODE)) {
				putBarcodeImage(intent);
			} else if (methodType.equals(METHOD_TYPE_GET_BARCODE_FROM_FILE)) {
				getBarcodeImage(intent);
			} else if (methodType.equals(METHOD_TYPE_INIT_DISK_CACHE)) {
				// the disk cache is initialized lazily on first use
			} else if (methodType.equals(METHOD_TYPE_GET_IMAGE)) {
				getImage(intent);
			} else if (methodType.equals(METHOD_TYPE_PUT_IMAGE)) {
				putImage(intent);
			} else if (methodType.equals(METHOD_TYPE_GET_CW_IMAGE)) {
				// CW and FB requests share getImage, which echoes the requested method type so the
				// caller can tell the three kinds apart.
				getImage(intent);
			} else if (methodType.equals(METHOD_TYPE_GET_FB_IMAGE)) {
				getImage(intent);
			}
		}
	}

	private void getImage(Intent intent) {
		Bitmap bitmap = null;
		InputStream is = null;
		String imageFileKey = intent.getStringExtra(FileIOIntentService.INTENT_EXTRA_FILE_KEY);
		String imageUrl = intent.getStringExtra(INTENT_EXTRA_IMAGE_URL);
		String methodType = intent.getStringExtra(METHOD_TYPE_KEY);
		// Defaults to 0 when the extra is missing.
		methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
		
		if(imageFileKey != null){
			try {	
				
				diskCache = getDiskCache();
				
				if(diskCache != null) {
					
					//check if imageFileKey exists and if image is older than 1 day
					DiskLruCache.Editor edit = diskCache.edit(imageFileKey);
					
					Date lastEdit = edit.getLastEditDate();
					
					//subtract a day from now
					Calendar expireDate = Calendar.getInstance();
					expireDate.add(Calendar.DAY_OF_YEAR, -1);
					
					Calendar fileDate = Calendar.getInstance();
					fileDate.setTime(lastEdit);
					
					//if its been a day then delete the file
					if(expireDate.get(Calendar.YEAR) ==  fileDate.get(Calendar.YEAR)){
						// Compares calendar days, not 24-hour spans. On day 100, expireDate is day
						// 99, so an entry last edited on day 98 is removed, while one from day 99
						// or 100 is read.
						if(expireDate.get(Calendar.DAY_OF_YEAR) > fileDate.get(Calendar.DAY_OF_YEAR)){
							// Releases the editor that was opened only to read the edit date,
							// before the entry is removed.
							edit.abort();
							diskCache.remove(imageFileKey);
							diskCache.flush();
							methodException = "image stale and removed";	
						} else {
							//there is a cached image 
							//so we now have to abort after checking the date
							edit.abort();
							diskCache.flush();
							
							// The cache stores one value per entry, so index 0 is the whole image.
							DiskLruCache.Snapshot snap = diskCache.get(imageFileKey);
							
							if(snap != null){
								is = snap.getInputStream(0);
								if(is != null) {
									bitmap = BitmapFactory.decodeStream(is);
								} else {
									methodException = "input stream for image file was null";
								}
								snap.close();
							} else {
								methodException = "snapshot for image file was null";
							}
						}
						
					} else { 
						// Reached whenever the two years differ, in either direction, and handled
						// the same as a stale entry.
						edit.abort();
						diskCache.remove(imageFileKey);
						diskCache.flush();
						methodException = "image stale and removed";
					}
				}
				else {
					methodException = "the disk cache could not be initialized";
				}
			} catch (IOException e) {
				methodException = e.getMessage();
			}
		}
		else {
			methodException = "no file key specified";
		}

		// Every failure path above leaves bitmap null, so this message replaces whatever was
		// recorded earlier. A decode that returns null also ends here.
		if(bitmap == null){
			methodException = "bitmap could not be found";
		}
		
		if(methodException != null) {
    		UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
			
			// Reported as 404 even when initDiskCache had set 500.
			methodStatusCode = 404;
    	} 
		
		sendCallback(methodType, bitmap, imageFileKey, imageUrl);
	}

	/**
	 * Writes value index 0. The finally block closes the buffered stream, which flushes it even if
	 * compress throws. It returns compress's result so the caller can choose between commit and
	 * abort.
	 */
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor edit) throws IOException, FileNotFoundException{
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(edit.newOutputStream(0));
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	private void putImage(Intent intent) {
		Bitmap bitmap = intent.getParcelableExtra(FileIOIntentService.INTENT_EXTRA_IMAGE_KEY);
		String imageFileKey = intent.getStringExtra(FileIOIntentService.INTENT_EXTRA_FILE_KEY);
		String imageUrl = intent.getStringExtra(INTENT_EXTRA_IMAGE_URL);
		
		
		synchronized(diskCacheLock) {
			try {	
				diskCache = getDiskCache();
				if(diskCache != null) {
					if(bitmap != null && imageFileKey != null) {
						DiskLruCache.Editor edit = diskCache.edit(imageFileKey);
						boolean success = writeBitmapToFile(bitmap, edit);

						if(success) {
							// Commit publishes the new value for the key. On failure, abort
							// discards the partial write and leaves any older entry in place.
							diskCache.flush();
							edit.commit();
						} else {
							methodException = "unable to write to file";
							edit.abort();
						}
					}
					else {
						// Also reached when only the key is missing, since one check covers both.
						methodException = "the bitmap to write was null";
					}
				}
				else {
					methodException = "unable to initialize cache";
				}

			} //File cant be opened catch
			catch (IOException ioe) {
				methodException = ioe.getMessage();
			}
		}

		if(methodException != null) {
    		UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
			methodStatusCode = 404;
    	} else {
    		UberLog.i("TRACING_IMAGE_LOAD", "adding image to file");
    	}
		
		// This reply never carries a bitmap, and its method type is always METHOD_TYPE_PUT_IMAGE.
		sendCallback(FileIOIntentService.METHOD_TYPE_PUT_IMAGE, null, imageFileKey, imageUrl);
	}
	
	private void putBarcodeImage(Intent intent) {
		Bitmap bitmap = intent.getParcelableExtra(FileIOIntentService.INTENT_EXTRA_IMAGE_KEY);
		
		if(bitmap != null){
			try {
				// Overwrites the same app-private file on every call, so there is one barcode
				// slot, not one per key.
				putImageFile(bitmap, BARCODE_IMAGE_FILE_NAME);
			} catch (IOException ioe) {
				methodException = ioe.getMessage();
			}
		}
		else {
			methodException = "the bitmap to write was null";
		}

		if(methodException != null) {
    		UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
			methodStatusCode = 404;
    	} 
		
		sendCallback(FileIOIntentService.METHOD_TYPE_PUT_BARCODE, null, null, null);
	}

	private void getBarcodeImage(Intent intent) {
		Bitmap bitmap =  null;
		
		try {
			// A missing file raises FileNotFoundException, an IOException, which is caught here.
			// An undecodable file yields null, which the check below catches.
			bitmap = getImageFile(BARCODE_IMAGE_FILE_NAME);
		} catch (IOException ioe) {
			methodException = ioe.getMessage();
		}
		
		if(bitmap == null){
			methodException = "bitmap could not be found";
		}
		
		if(methodException != null) {
    		UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
			
			methodStatusCode = 404;
    	} 
		
		sendCallback(FileIOIntentService.METHOD_TYPE_GET_BARCODE_FROM_FILE, bitmap, null, null);
	}
	
	private DiskLruCache initDiskCache() {
		DiskLruCache returncache = null;
		
		// Find the dir to save cached images
	    File cache = getDiskCacheDir(DISK_CACHE_NAME);
	    
	    if (!cache.isDirectory()) {
	    	cache.mkdirs();
	    }

	    // Open the disk cache and wake up anyone waiting on the lock
	    synchronized(diskCacheLock) {
	    	try {
		    	// App version 1 with one value per entry. The library discards existing entries
		    	// when opened with a different app version.
		    	returncache= DiskLruCache.open(cache, 1, 1, DISK_CACHE_SIZE);
		    	
		    	diskCacheLock.notifyAll();
				// Success restores status 200. Failure records 500 and a message, which callers
				// then overwrite with their own.
				methodStatusCode = 200;
	    	
			} catch (IOException e) {
				methodException = "failed to initialize diskCache";
				methodStatusCode = 500;
			}
	    }
	    
	    return returncache;
	}
	
	private boolean putImageFile(Bitmap bitmap, String filename) throws IOException{
		
		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE creates or truncates the file in the app's internal files directory.
			fos = openFileOutput(filename, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		
		// Returns true whenever no IOException escapes; compress's own result plays no part.
		return true;
	}
	
	private Bitmap getImageFile(String filename) throws IOException{
		
		FileInputStream is = null;
		Bitmap bitmap = null;
		try {
			is = openFileInput(filename);
			// decodeStream returns null, rather than throwing, when the bytes are not an image.
			bitmap  = BitmapFactory.decodeStream(is);
			
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if(is != null){
				is.close();
			}
		}
		
		return bitmap;
	}
	
	private void sendCallback(String methodType, Parcelable data, String imageFileKey, String imageUrl) {
    	// Success requires both fields. The failure bundle still echoes the request id, key, URL
    	// and method type so the caller can match it.
    	if(this.methodException == null && this.methodStatusCode == 200) {
    		Bundle returnBundle = new Bundle();
			if (data != null ) {
	    		returnBundle.putParcelable(RETURN_DATA_KEY, data);
			}
			if (imageFileKey != null) {
				returnBundle.putString(INTENT_EXTRA_FILE_KEY, imageFileKey);
			}
			if (imageUrl != null) {
				returnBundle.putString(INTENT_EXTRA_IMAGE_URL, imageUrl);
			}
    		returnBundle.putString(METHOD_TYPE_KEY, methodType);
    		returnBundle.putString(SERVICE_TYPE_KEY, SERVICE_TYPE_FILE);
    		returnBundle.putLong(INTENT_EXTRA_REQ_ID, methodReqId);
    		// The status code becomes the ResultReceiver result code, which is always 200 on this
    		// branch.
    		callback.send(this.methodStatusCode, returnBundle);
    	} else {
    		Bundle exceptionBundle = new Bundle();
    		exceptionBundle.putLong(INTENT_EXTRA_REQ_ID, methodReqId);
    		if (imageFileKey != null) {
    			exceptionBundle.putString(INTENT_EXTRA_FILE_KEY, imageFileKey);
    		}
    		if (imageUrl != null) {
    			exceptionBundle.putString(INTENT_EXTRA_IMAGE_URL, imageUrl);
    		}
    		exceptionBundle.putString(METHOD_TYPE_KEY, methodType);
    		exceptionBundle.putString(SERVICE_TYPE_KEY, SERVICE_TYPE_FILE);
    		exceptionBundle.putString(METHOD_EXCEPTION_KEY, this.methodException);
    		callback.send(this.methodStatusCode, exceptionBundle);
    	}
    }
	
	 public File getDiskCacheDir(String uniqueName) {
		 String cachePath;
		 File externalCacheDir = getExternalCacheDir();
		 // Check if media is mounted or storage is built-in, if so, use the app's external cache dir
	     // otherwise use internal cache dir
	     if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && externalCacheDir != null) {
	    	 cachePath = externalCacheDir.getPath();
	     } else {
	    	 cachePath = getCacheDir().getPath();
	     }
	     // For example, with external storage available this gives the app's external cache path followed
	     // by "/cartwheelDiskCache".
	     return new File(cachePath + File.separator + uniqueName);
	 }

}
