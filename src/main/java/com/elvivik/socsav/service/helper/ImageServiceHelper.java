/*
 * Turns templated image URLs into sized ones, starts downloads through one ImageServiceController,
 * and converts the controller's callbacks into app-wide notices. Each load derives a file key from
 * the final URL and only asks the controller to download when that key is not already in
 * callsInFlight. Repeated requests for one image therefore share a single download, and callers
 * wait for a message carrying the key. Results come back through the IReturnImageCall methods: a
 * 200 code dispatches a MessageRouter message, and every image result clears the key. Barcode
 * results go out as broadcasts instead.
 */
package com.elvivik.socsav.service.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvivik.socsav.appwidget.BarcodeAppWidgetProvider;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.ImageIntentService;
import com.elvivik.socsav.service.controller.ImageServiceController;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.ArrayList;
import java.util.List;

public class ImageServiceHelper implements IReturnImageCall {
    private static ImageServiceHelper instance;
    /**
     * Monitor for getInstance, so two threads racing on the first call cannot each build an
     * instance.
     */
    private static Object lock = new Object();

    private Context context;

    /**
     * File keys requested but not yet completed. A key is added before the download starts and
     * removed once a result arrives.
     */
    private List<String> callsInFlight = new ArrayList<String>();

    public static String FB_IMAGE_SIZE_SMALL = "small";
    public static String FB_IMAGE_SIZE_NORMAL = "normal";
    public static String FB_IMAGE_SIZE_LARGE = "large";
    public static String FB_IMAGE_SIZE_SQUARE = "square";

    private ImageServiceController imageServiceController;

    private ImageServiceHelper(Context _context) {
        context = _context;

        initControllers();
    }

    /**
     * The Context given on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static ImageServiceHelper getInstance(Context _context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ImageServiceHelper(_context);
            }
        }

        return instance;
    }

    private void initControllers() {
        imageServiceController = new ImageServiceController(context, this);
    }

    public long getBarcodeImage() {
        long requestID = imageServiceController.getBarcodeImage();
        return requestID;
    }
    
    public long getBarcodeImageFromFile() {
        long requestID = imageServiceController.getBarcodeImageFromDisk();
        return requestID;
    }

    /**
     * Replaces the first "${...}" placeholder with "_NxN", where N is the size bucket for width,
     * then downloads unless that key is already pending. Example: width "100" gives bucket "120",
     * so "img${s}.jpg" becomes "img_120x120.jpg". The URL must contain "${", otherwise substring
     * throws. The key is returned at once; the image is announced later by a cwImageLoaded message
     * carrying that key.
     */
    public String loadCWImage(String width, String height, String url) {
        String sizeString = getClosestCWImageSize(width);

        int startIndex = url.indexOf("${");
        int endIndex = url.indexOf("}");

        String prefixUrl = url.substring(0, startIndex);
        String sufixUrl = url.substring(endIndex + 1, url.length());

        String replaceUrl = prefixUrl + "_" + sizeString + "x" + sizeString + sufixUrl;

        String fileKey = imageServiceController.parseFilenameFromUrl(replaceUrl);

        if (!callsInFlight.contains(fileKey)) {
            callsInFlight.add(fileKey);
            imageServiceController.getCWImageBitmap(width, height, replaceUrl);
        }

        return fileKey;
    }

    /**
     * Same URL rewriting as loadCWImage, but no key is recorded and no download starts.
     */
    public String getCWImageFinalURL(String width, String height, String url) {
        String sizeString = getClosestCWImageSize(width);

        int startIndex = url.indexOf("${");
        int endIndex = url.indexOf("}");

        String prefixUrl = url.substring(0, startIndex);
        String sufixUrl = url.substring(endIndex + 1, url.length());

        String replaceUrl = prefixUrl + "_" + sizeString + "x" + sizeString + sufixUrl;
        return replaceUrl;

    }

    /**
     * Every ${fbPictureType} occurrence is replaced by the size string, for example "large"; the
     * pending-key rule is the same as in loadCWImage.
     */
    public String loadFBImage(String size, String url) {
        String finishedUrl = url.replace("${fbPictureType}", size);

        String fileKey = imageServiceController.parseFilenameFromUrl(finishedUrl);

        if (!callsInFlight.contains(fileKey)) {
            callsInFlight.add(fileKey);
            imageServiceController.getFBImageBitmap(size, finishedUrl);
        }

        return fileKey;
    }

    // get the image using the predetermined key
    public void loadFBImageFromKey(String key, String size, String url) {
        // Unlike loadFBImage, url goes to the controller without the size being substituted, and
        // the key is not derived from it.
        if (!callsInFlight.contains(key)) {
            callsInFlight.add(key);
            imageServiceController.getFBImageBitmap(size, url);
        }
    }

    // get the FB image key
    public String returnFBFileKey(String size, String url) {
        String finishedUrl = url.replace("${fbPictureType}", size);
        String fileKey = imageServiceController.parseFilenameFromUrl(finishedUrl);
        return fileKey;
    }

    // get the CW image key
    public String returnCWFileKey(String size, String url) {
        // Here size is a dp value run through getClosestCWImageSize, so the key matches what
        // loadCWImage returns for the same width and url.
        int startIndex = url.indexOf("${");
        int endIndex = url.indexOf("}");

        String modifiedSize = getClosestCWImageSize(size);

        String prefixUrl = url.substring(0, startIndex);
        String sufixUrl = url.substring(endIndex + 1, url.length());

        String replaceUrl = prefixUrl + "_" + modifiedSize + "x" + modifiedSize + sufixUrl;

        String fileKey = imageServiceController.parseFilenameFromUrl(replaceUrl);
        return fileKey;
    }

    /**
     * Tells listeners that the image under imageKey is ready, then frees the key so a later load
     * for it starts a new download.
     */
    private void loadFBImageView(String imageKey, String imageUrl, long reqID) {
        MessageObject mo = new MessageObject();

        mo.setMessageType("fbImageLoaded");
        mo.setIdentifier(imageKey);

        MessageRouter.dispatchMessage(mo);
        
        callsInFlight.remove(imageKey);
    }

    private void loadCWImageView(String imageKey, String imageUrl, long reqID) {
        MessageObject mo = new MessageObject();

        mo.setMessageType("cwImageLoaded");
        mo.setIdentifier(imageKey);
        
        MessageRouter.dispatchMessage(mo);

        callsInFlight.remove(imageKey);
    }

    @Override
    public void returnFBImage(int resultCode, Bundle resultData) {
        String imageKey = resultData.getString(ImageIntentService.INTENT_EXTRA_FILE_KEY);
        String imageUrl = resultData.getString(ImageIntentService.INTENT_EXTRA_IMAGE_URL);
        long reqid = resultData.getLong(ImageIntentService.INTENT_EXTRA_REQ_ID);

        // Other codes send no message but remove the key from callsInFlight, so a later load of
        // that key starts a new request.
        if (resultCode == 200) {
            loadFBImageView(imageKey, imageUrl, reqid);
        } else {
            callsInFlight.remove(imageKey);
        }
    }

    @Override
    public void returnCWImage(int resultCode, Bundle resultData) {
        String imageKey = resultData.getString(ImageIntentService.INTENT_EXTRA_FILE_KEY);
        String imageUrl = resultData.getString(ImageIntentService.INTENT_EXTRA_IMAGE_URL);
        long reqid = resultData.getLong(ImageIntentService.INTENT_EXTRA_REQ_ID);

        if (resultCode == 200) {
            loadCWImageView(imageKey, imageUrl, reqid);
        } else {
            callsInFlight.remove(imageKey);
        }
    }
    
    @Override
    public void returnBarcodeImage(boolean success) {
        if (success) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_COMPLETE);

            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_FAILED);
        
            // On failure the widget is switched to its empty state before the failure broadcast
            // goes out.
            BarcodeAppWidgetProvider.updateWidgetEmptyAsync(context);

            context.sendBroadcast(intent);
        }
    }

    public String parseFilenameFromUrl(String url) {
        if (imageServiceController == null) {
            initControllers();
        }

        return imageServiceController.parseFilenameFromUrl(url);
    }

    /**
     * Maps a dp width, given as a decimal string, to a size bucket: 1 to 39 gives 40, 40 to 59
     * gives 60, 60 to 79 gives 80, 80 to 119 gives 120, 120 to 160 gives 160, above 160 gives 300,
     * and 0 or less gives 160. Example: "75" gives "80". A non-numeric string throws
     * NumberFormatException.
     */
    public String getClosestCWImageSize(String dp) {
        int dpint = Integer.valueOf(dp);

        return dpint <= 0 ? "160" : dpint < 40 ? "40" : dpint <  60 ? "60" : dpint <  80 ? "80" : dpint < 120 ? "120" :
                                    dpint <= 160 ? "160" : dpint >= 300 ? "300" : "300";
    }

    /**
     * Any URL containing "facebook" anywhere counts; the match is case-sensitive.
     */
    public boolean isFBImage(String urlString) {
        return (urlString.contains("facebook") ? true : false);
    }
}
