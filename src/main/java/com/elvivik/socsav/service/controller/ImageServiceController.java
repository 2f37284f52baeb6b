/*
 * Loads images and the user's barcode for the app, first from memory or disk and then from the
 * network, and hands the results to the helper. Each public request starts FileIOIntentService or
 * ImageIntentService with one shared result receiver, and onReceiveResult routes every reply by
 * service type and method type to a handler. A failed image read from file falls back to the
 * network service, and a network success is cached in memory and written to disk. The barcode is
 * drawn locally as a PDF417 from the profile's barcode id, saved to file, scaled and sent to the
 * model, widget and helper; if that fails, the saved copy is read back. pendingRequests and the
 * Model singleton are the state shared across these calls.
 */
package com.elvivik.socsav.service.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.elvivik.socsav.R;
import com.elvivik.socsav.appwidget.BarcodeAppWidgetProvider;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.service.FileIOIntentService;
import com.elvivik.socsav.service.ImageIntentService;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.lanvenix.uberutils.UberLog;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ImageServiceController {

  /**
   * Keys are either an image file key or a FileIOIntentService method constant for the disk cache
   * and barcode operations, and values are request ids. Because there is one entry per key, a
   * later put for the same constant replaces the earlier id.
   */
  private Map<String, Long> pendingRequests = new HashMap<String, Long>();

  private Model model;
  private ImageServiceHelper helper;
  private Context context;

  /**
   * One receiver is attached to every intent, so all service replies come back through
   * onReceiveResult.
   */
  private CartwheelResultsReceiver serviceCallback;

  /**
   * initModel must run before anything that touches model, and the receiver must exist before any
   * request method puts it into an intent.
   */
  public ImageServiceController(Context _context, ImageServiceHelper _helper) {
    context = _context;
    initModel();
    helper = _helper;
    initServiceCallbackReceiver();
  }

  /************************************************
   *
   * public interface methods
   *  these return a requestID for tracing
   *
   * **********************************************/

  public long getCWImageBitmap(String widthDP, String heightDP, String url) {
    // Both image getters share the file-first path and differ only in the method type. That type
    // is echoed back in the result bundle and selects returnCWImage or returnFBImage.
    return getImageBitmapFromFile(url, FileIOIntentService.METHOD_TYPE_GET_CW_IMAGE);
  }

  public long getFBImageBitmap(String size, String url) {
    return getImageBitmapFromFile(url, FileIOIntentService.METHOD_TYPE_GET_FB_IMAGE);
  }
  
  public long getBarcodeImageFromDisk() {
    // The id is stored under the barcode-read constant and carried in the intent, and
    // handleBarcodeImageResponseFromFile removes it when the reply arrives.
    long requestID = generateRequestId();
    getBarcodeImageFromFile(requestID);
    return requestID;
  }
  
  public void initDiskCache() {
    long requestID = generateRequestId();
    // The entry is registered before the service starts, so the reply handler can find and remove
    // it. That handler sets the model's disk-cache flag from whether the result code is 200.
    pendingRequests.put(FileIOIntentService.METHOD_TYPE_INIT_DISK_CACHE, requestID);
    Intent i = new Intent(context, FileIOIntentService.class);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_REQ_ID, requestID);
    i.putExtra(FileIOIntentService.METHOD_TYPE_KEY, FileIOIntentService.METHOD_TYPE_INIT_DISK_CACHE);
    i.putExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
    context.startService(i);
    // The memory cache is set up right away, without waiting for the disk cache reply.
    initMemCache();
  }
  
  
  public long getBarcodeImage() {
    long requestID = generateRequestId();
    // Generation runs on the calling thread and notifies the helper through
    // handleBarcodeImageResponse. The helper can therefore hear of the result before this method
    // returns the id.
    generateBarcodeImage(requestID);
    return requestID;
  }

  /***********************************************
   *
   * private get image methods
   *
   * **********************************************/
  
  /*
   * called by public interface:
   * 1. getCWImageBitmap
   * 2. getFBImageBitmap
   * 
   */
  private long getImageBitmapFromFile(String url, String type) {
    long requestID = generateRequestId();
    // The cache must exist before a reply handler calls putBitmapToCache.
    initMemCache();
    String imageKey = parseFilenameFromUrl(url);
    String imageUrl = url;
    // Requests are de-duplicated by file key. A second call for a key that is still pending gets a
    // fresh id, but no service is started, so only the first id is answered.
    if (!pendingRequests.containsKey(imageKey)) {
      pendingRequests.put(imageKey, requestID);
      Intent i = new Intent(context, FileIOIntentService.class);
      i.putExtra(FileIOIntentService.INTENT_EXTRA_REQ_ID, requestID);
      i.putExtra(FileIOIntentService.METHOD_TYPE_KEY, type);
      i.putExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
      i.putExtra(FileIOIntentService.INTENT_EXTRA_FILE_KEY, imageKey);
      i.putExtra(FileIOIntentService.INTENT_EXTRA_IMAGE_URL, imageUrl);
      context.startService(i);
    }
    return requestID;
  }
  
  /*
   * called by handleGetImageFromFile
   * 
   */
  private void getImageBitmapFromService(String imageKey, String imageUrl, long requestID, String methodType) {
    // The same key, url, id and method type are forwarded, so the network reply can fill the same
    // cache slot and reach the same helper method.
    Intent i = new Intent(context, ImageIntentService.class);
    i.putExtra(ImageIntentService.INTENT_EXTRA_REQ_ID, requestID);
    i.putExtra(ImageIntentService.METHOD_TYPE_KEY, methodType);
    i.putExtra(ImageIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
    i.putExtra(ImageIntentService.INTENT_EXTRA_FILE_KEY, imageKey);
    i.putExtra(ImageIntentService.INTENT_EXTRA_IMAGE_URL, imageUrl);
    context.startService(i);
  }
  
  
  /*
   * called by getBarcodeImageFromDisk() and handleBarcodeImageResponse
   */
  private void getBarcodeImageFromFile(long requestID) {
    // Storing under the constant replaces any id from an earlier barcode read that is still
    // pending.
    pendingRequests.put(FileIOIntentService.METHOD_TYPE_GET_BARCODE_FROM_FILE, requestID);
    Intent i = new Intent(context, FileIOIntentService.class);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_REQ_ID, requestID);
    i.putExtra(FileIOIntentService.METHOD_TYPE_KEY, FileIOIntentService.METHOD_TYPE_GET_BARCODE_FROM_FILE);
    i.putExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
    context.startService(i);
  }
  
  /*
   * called by getBarcodeImage()
   */
  private void generateBarcodeImage(long requestID) {
    String barcodeId = null;
    // A barcode id is taken only when the user is authenticated and has a profile. Otherwise
    // barcodeId stays null and the failure path tries the copy on disk.
    boolean hasProfile = model.hasMyProfile();
    if (model.isAuthenticated() && hasProfile) {
      UserStatus us = model.getMyProfile();
      barcodeId = us.barcodeId;
    }
    if (barcodeId == null) {
      handleBarcodeImageResponse(false, null);
    } else {
      PDF417Writer barCodeWriter = new PDF417Writer();
      try {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
            EncodeHintType.class);
        // With ZXing's Dimensions(minCols, maxCols, minRows, maxRows), the symbol is fixed at 4
        // data columns and 7 rows. Numeric compaction and a zero margin are also set.
        hints.put(EncodeHintType.PDF417_COMPACTION, Compaction.NUMERIC); // Keep
                                                                         // at
                                                                         // just
                                                                         // Numbers
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(4, 4, 7, 7));
        hints.put(EncodeHintType.MARGIN, 0);

        // 300 by 100 is only the requested size. The bitmap is built from the matrix's own width
        // and height, which are read next.
        BitMatrix bitMatrix = barCodeWriter.encode(barcodeId,
            BarcodeFormat.PDF_417,
            300, 100, hints);

        // drawing square dots for bitmatrix start from here
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        // Each module is copied pixel by pixel: a set bit becomes black and a clear bit becomes
        // white.
        Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width; i++) {
          for (int j = 0; j < height; j++) {
            barcodeBitmap.setPixel(i, j, (bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE));
          }
        }
        // The file write gets its own new id. The in-memory result still carries the caller's
        // requestID.
        long reqid = generateRequestId();
        putBarcodeImageToFile(barcodeBitmap, reqid);
        // The file keeps the unscaled matrix-sized image, so the file read path scales it again in
        // handleBarcodeImageResponseFromFile.
        barcodeBitmap = scaleBarcodeToFinalSize(barcodeBitmap);
        Bundle result = new Bundle();
        result.putParcelable(ImageIntentService.RETURN_DATA_KEY, barcodeBitmap);
        result.putLong(ImageIntentService.INTENT_EXTRA_REQ_ID, requestID);
        handleBarcodeImageResponse(true, result);
      } catch (WriterException e) {
        // An encoding error takes the same failure path as a missing id, falling back to the disk
        // copy if one exists.
        e.printStackTrace();
        handleBarcodeImageResponse(false, null);
      }
    }
  }

  private Bitmap scaleBarcodeToFinalSize(Bitmap barcode) {
    // The width is three times the dimension height. For example, 60 px gives 180 by 60. Scaling
    // without filtering keeps module edges sharp.
    int barcodeHeight = context.getResources().getDimensionPixelSize(R.dimen.barcode_image_height);
    return Bitmap.createScaledBitmap(barcode, (barcodeHeight * 3), barcodeHeight, false);
  }
  

  /*
   * calld by generateBarcodeImage
   */
  private void putBarcodeImageToFile(Bitmap bitmap, long requestID) {
    // The receiver does nothing with this reply, so this entry is only replaced by the next
    // barcode write.
    pendingRequests.put(FileIOIntentService.METHOD_TYPE_PUT_BARCODE, requestID);
    Intent i = new Intent(context, FileIOIntentService.class);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_REQ_ID, requestID);
    i.putExtra(FileIOIntentService.METHOD_TYPE_KEY, FileIOIntentService.METHOD_TYPE_PUT_BARCODE);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_IMAGE_KEY, bitmap);
    i.putExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
    context.startService(i);
  }
  
  /*
   * called by handleGetImageFromService
   * fire and forget 
   */
  private void putImageToDisk(Bitmap bmp, String filekey) {
    // No request id and no pendingRequests entry are used here. The reply is routed to an empty
    // branch in the receiver.
    Intent i = new Intent(context, FileIOIntentService.class);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_FILE_KEY, filekey);
    i.putExtra(FileIOIntentService.METHOD_TYPE_KEY, FileIOIntentService.METHOD_TYPE_PUT_IMAGE);
    i.putExtra(FileIOIntentService.INTENT_EXTRA_IMAGE_KEY, bmp);
    i.putExtra(FileIOIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
    context.startService(i);
  }
  

  /***********************************************
   * Handle the return of the barcode, regardless of how it was generated
   * either create it, get it from disk or from server
   * 
   * @param success
   */
  private void handleBarcodeImageResponse(boolean success, Bundle resultData) {
    // reqid stays 0 on the failure path, because callers pass a null bundle with false. resultData
    // is read only inside the success branch.
    long reqid = 0;
    if (success) {
      if (resultData.containsKey(ImageIntentService.INTENT_EXTRA_REQ_ID)) {
        reqid = resultData.getLong(ImageIntentService.INTENT_EXTRA_REQ_ID);
      }

      Bitmap bitmap = resultData.getParcelable(ImageIntentService.RETURN_DATA_KEY);
      if (bitmap != null) {
        model.setBarcodeImage(bitmap);
        BarcodeAppWidgetProvider.doUpdateToBarcodeState(context, bitmap);
        helper.returnBarcodeImage(true);
        if (reqid != 0) {
          removeRequest(reqid);
        }
      }
      else { // bitmap was null, get it from disk
        // A success bundle without a bitmap falls back to reading the saved file under the same
        // id, and that reply goes to handleBarcodeImageResponseFromFile.
        getBarcodeImageFromFile(reqid);
      }

    } else {
      // The file read is attempted only when the barcode file exists. Otherwise the helper is told
      // of failure at once.
      if (hasBarcodeOnDisk()) {
        getBarcodeImageFromFile(reqid);
      } else {
        helper.returnBarcodeImage(false);
        if (reqid != 0) {
          removeRequest(reqid);
        }
      }
    }
  }

  /***********************************************
   * Handle the return from the barcode file read
   * 
   * @param success
   * @param resultData
   */
  private void handleBarcodeImageResponseFromFile(boolean success, Bundle resultData) {
    if (success) {
      // The saved copy is unscaled, so it is scaled here before reaching the model and the widget.
      Bitmap bitmap = resultData.getParcelable(FileIOIntentService.RETURN_DATA_KEY);
      if (bitmap != null) {
        bitmap = scaleBarcodeToFinalSize(bitmap);
        model.setBarcodeImage(bitmap);
        BarcodeAppWidgetProvider.doUpdateToBarcodeState(context, bitmap);
      }
    }
    // The helper gets the service's success flag even if the bundle held no bitmap. resultData is
    // used below outside the success check, so it must be non-null here.
    helper.returnBarcodeImage(success);
    if (resultData.containsKey(FileIOIntentService.INTENT_EXTRA_REQ_ID)) {
      long reqid = resultData.getLong(FileIOIntentService.INTENT_EXTRA_REQ_ID);
      removeRequest(reqid);      
    }
  }
  

  
  
  /***********************************************
   * Handle the return from the image file reads
   * 
   * @param resultCode
   * @param resultData
   */
  private void handleGetImageFromFile(int resultCode, Bundle resultData) {
    // The file service echoes key, url and method type back, so they can be passed unchanged to
    // the network fallback.
    String imageKey = resultData.getString(FileIOIntentService.INTENT_EXTRA_FILE_KEY);
    String imageUrl = resultData.getString(FileIOIntentService.INTENT_EXTRA_IMAGE_URL);
    String methodType = resultData.getString(FileIOIntentService.METHOD_TYPE_KEY);
    long reqid = 0;
    if (resultData.containsKey(ImageIntentService.INTENT_EXTRA_REQ_ID)) {
      reqid = resultData.getLong(ImageIntentService.INTENT_EXTRA_REQ_ID);
    }

    // A non-200 code or a missing bitmap counts as a file miss. The network request reuses the
    // same id, and the pending entry for the key stays until the network replies.
    if (resultCode == 200) {
      Bitmap bmp = resultData.getParcelable(FileIOIntentService.RETURN_DATA_KEY);
      if (bmp != null) {
        model.putBitmapToCache(imageKey, bmp);
        if (pendingRequests.containsKey(imageKey)) {
          pendingRequests.remove(imageKey);
        }
        // The key is cleared from pendingRequests before the helper is notified, so a new request
        // for it can start again.
        returnFileIOResults(resultCode, resultData);
      } else {
        getImageBitmapFromService(imageKey, imageUrl, reqid, methodType);
      }
    } else {
      getImageBitmapFromService(imageKey, imageUrl, reqid, methodType);
    }
  }
  
  /***********************************************
   * Handle the return from the image service gets
   * 
   * @param resultCode
   * @param resultData
   */
  private void handleGetImageFromService(int resultCode, Bundle resultData) {
    String imageKey = resultData.getString(ImageIntentService.INTENT_EXTRA_FILE_KEY);
    // On success the bitmap is cached, the key is cleared and a disk copy is written so the next
    // load hits the file, and then the helper is notified.
    if (resultCode == 200) {
      Bitmap bmp = resultData.getParcelable(ImageIntentService.RETURN_DATA_KEY);
      if (bmp != null) {
        model.putBitmapToCache(imageKey, bmp);
        if (pendingRequests.containsKey(imageKey)) {
          pendingRequests.remove(imageKey);
        }
        putImageToDisk(bmp, imageKey);

        returnServiceResults(resultCode, resultData);
      }
    } else {
      // On failure the key is still cleared, so a later request can retry, and the helper receives
      // the failure code.
      if (pendingRequests.containsKey(imageKey)) {
        pendingRequests.remove(imageKey);
      }
      returnServiceResults(resultCode, resultData);
    }
  }
  
  private void handleInitDiskCacheResponse(int resultCode, Bundle resultData) {
    // The flag follows the reply: 200 means the disk cache is available, and any other code means
    // it is not.
    if (resultCode == 200) {
      model.setHasDiskCache(true);
    }
    else {
      model.setHasDiskCache(false);
    }    
    if (pendingRequests.containsKey(FileIOIntentService.METHOD_TYPE_INIT_DISK_CACHE)) {
      pendingRequests.remove(FileIOIntentService.METHOD_TYPE_INIT_DISK_CACHE);
    }
  }
  
  /***********************************************
   * control comes here when results are returned with the bitmap
   * already read from the file
   * 
   * @param resultCode
   * @param resultData
   */
  private void returnFileIOResults(int resultCode, Bundle resultData) {
    // The echoed method type picks the helper callback, and other types are ignored. A bundle
    // without a method type would fail at equals.
    String methodType = resultData.getString(FileIOIntentService.METHOD_TYPE_KEY);
    String url = resultData.getString(FileIOIntentService.INTENT_EXTRA_IMAGE_URL);
    if (methodType.equals(FileIOIntentService.METHOD_TYPE_GET_CW_IMAGE)) {
      UberLog.i("TRACING_IMAGE_LOAD", "loading cw image from file url:" + url);
      helper.returnCWImage(resultCode, resultData);
    }
    else if (methodType.equals(FileIOIntentService.METHOD_TYPE_GET_FB_IMAGE)) {
      UberLog.i("TRACING_IMAGE_LOAD", "loading fb image from file url:" + url);
      helper.returnFBImage(resultCode, resultData);
    }    
  }
  
  /***********************************************
   * control comes here when results are returned from the
   * http image service
   * 
   * @param resultCode
   * @param resultData
   */
  private void returnServiceResults(int resultCode, Bundle resultData) {
    // This uses the same dispatch as returnFileIOResults and differs only in the log label.
    String methodType = resultData.getString(FileIOIntentService.METHOD_TYPE_KEY);
    String url = resultData.getString(FileIOIntentService.INTENT_EXTRA_IMAGE_URL);
    if (methodType.equals(FileIOIntentService.METHOD_TYPE_GET_CW_IMAGE)) {
      UberLog.i("TRACING_IMAGE_LOAD", "loading cw image from http url:" + url);
      helper.returnCWImage(resultCode, resultData);
    }
    else if (methodType.equals(FileIOIntentService.METHOD_TYPE_GET_FB_IMAGE)) {
      UberLog.i("TRACING_IMAGE_LOAD", "loading fb image from http url:" + url);
      helper.returnFBImage(resultCode, resultData);
    }
  }
  
  /***************************************************
   * 
   * init methods
   * 
   * *************************************************/
  
  private void initModel() {
    // The model is the shared singleton, so every controller sees the same cache and barcode
    // image.
    if (model == null) {
      model = Model.getInstance();
    }
    initMemCache();
  }

  private void initServiceCallbackReceiver() {
    if (serviceCallback == null) {
      // Results are posted to the main Looper, so all the handle methods and pendingRequests run
      // on the main thread.
      serviceCallback = new CartwheelResultsReceiver(new Handler(Looper.getMainLooper()));
    }
  }

  private void initMemCache() {
    if (model.getBitmapCache() == null) {
      // The cache is created only when the model has none, so later controllers reuse the existing
      // one.
      model.initBitmapCache(25);
    } 
  }

  // pending requests are keyed by name, so drop the entry holding this request id
  private void removeRequest(long reqId) {
    // reqId is autoboxed to Long, and Collection.remove on the values view drops only the first
    // entry with an equal value. An unknown id changes nothing.
    pendingRequests.values().remove(reqId);
  }


  /*************************************************************
   * 
   *  utility methods
   *  
   ************************************************************/
  
  public long generateRequestId() {
    // Ids are the low 64 random-based bits of a UUID, so they are not sequential and carry no
    // ordering.
    long requestId = UUID.randomUUID().getLeastSignificantBits();
    return requestId;
  }
  
  private boolean fileExists(String fname) {
    // getFileStreamPath resolves the name inside the app's private files directory, and only
    // existence is checked.
    File file = context.getFileStreamPath(fname);
    return file.exists();
  }
  
  public int pxToDp(int px) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // With xdpi 320, for example, the factor is 320 / 160 = 2, so 100 px becomes 50 dp.
    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    return dp;
  }

  public int dpToPx(int dp) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // With xdpi 320, the factor is 2, so 30 dp becomes 60 px.
    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    return px;
  }
  
  public String parseFilenameFromUrl(String url) {
    String returnString = "";
    String[] parts = url.split("/");
    int lastPart = parts.length -1;
    int idPart = lastPart -1;
    returnString = parts[idPart] + "_" + parts[lastPart];
    returnString = returnString.replace("/", "_");
    returnString = returnString.replace(".", "_");
    returnString = returnString.replace(":", "_");
    returnString = returnString.replace("?", "_");
    returnString = returnString.replace("%", "_");
    returnString = returnString.replace("+", "_");
    returnString = returnString.replace("=", "_");
    returnString = returnString.replace("&", "_");

    int start = 0;
    // Only the last 35 characters are kept. A 40-character key gives start 5 and drops its first
    // five characters.
    if (returnString.length() > 35) {
      start = returnString.length() - 35;
    }
    returnString = returnString.substring(start);

    UberLog.i("rep_url_chars", "changed: " + url + " to: " + returnString);

    return returnString;
  }
  
  
  private boolean hasBarcodeOnDisk() {
    boolean hasfile = fileExists(FileIOIntentService.BARCODE_IMAGE_FILE_NAME);
    return hasfile;
  }
  
  /***************************************
   * custom result receiver for all service calls
   * * to break this controller down into it's individual methods, just use different service call back 
   *
   ***************************************/
  private class CartwheelResultsReceiver extends ResultReceiver {
    public CartwheelResultsReceiver(Handler handler) {
      super(handler);
    }
    
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

      // The service type tells which service replied. File-service replies are then split by
      // method type, and all other replies come from the image service.
      String type = resultData.getString(FileIOIntentService.METHOD_TYPE_KEY);
      String servicetype = resultData.getString(FileIOIntentService.SERVICE_TYPE_KEY);
      if (servicetype.equals(FileIOIntentService.SERVICE_TYPE_FILE)) {
        if (type.equals(FileIOIntentService.METHOD_TYPE_GET_BARCODE_FROM_FILE)) {
          // Only code 200 counts as success for the barcode handlers.
          boolean success = resultCode == 200 ? true : false;
          handleBarcodeImageResponseFromFile(success, resultData);
        } 
        else if (type.equals(FileIOIntentService.METHOD_TYPE_INIT_DISK_CACHE)) {
          handleInitDiskCacheResponse(resultCode, resultData);
        }
        else if (type.equals(FileIOIntentService.METHOD_TYPE_PUT_BARCODE)) {
          // this is a fire and forget call
          // nothing required here
        }
        else if (type.equals(FileIOIntentService.METHOD_TYPE_PUT_IMAGE)) {
          // this is a fire and forget call
          // nothing required here
        }
        else {
          // Any file method type not matched above is treated as an image read for the CW or FB
          // path.
          handleGetImageFromFile(resultCode, resultData);
        }
      }
      else {
        // A barcode reply from the image service goes to the shared barcode handler, and every
        // other network reply is an image load.
        if (type.equals(ImageIntentService.METHOD_TYPE_GET_BARCODE)) {
          boolean success = resultCode == 200 ? true : false;
          handleBarcodeImageResponse(success, resultData);
        } else {
          handleGetImageFromService(resultCode, resultData);
        }
      }
    }
  }

}
