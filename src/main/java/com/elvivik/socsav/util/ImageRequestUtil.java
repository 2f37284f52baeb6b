/*
 * Builds image URLs by filling a size placeholder in a request's URL template, either with a pixel
 * size pair for the app's own images or with a named size for Facebook pictures. The one-argument
 * returnCWImageUrl picks a size from the screen density and the two-argument form uses one size
 * for both sides. Both end in the three-argument form, which splits the template around the
 * placeholder. isFBImage tells which kind of URL a request holds.
 */
package com.elvivik.socsav.util;

import android.util.TypedValue;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.HttpRequest;

public class ImageRequestUtil {
    
    /**
     * Size values that can be passed as the dimension arguments of returnCWImageUrl; the number in
     * each name equals its value.
     */
    public static final int PRODUCT_IMAGE_300 = 300;
    public static final int PRODUCT_IMAGE_276 = 276;    
    public static final int PRODUCT_IMAGE_180 = 180;    
    public static final int PRODUCT_IMAGE_160 = 160;
    public static final int PRODUCT_IMAGE_150 = 150;
    public static final int PRODUCT_IMAGE_138 = 138;
    public static final int PRODUCT_IMAGE_106 = 106;
    public static final int PRODUCT_IMAGE_85  = 85;
    public static final int PRODUCT_IMAGE_75  = 75;
    public static final int PRODUCT_IMAGE_60  = 60;
    public static final int PRODUCT_IMAGE_37  = 37;     
    
    public static final int BADGE_IMAGE_248 = 248;
    public static final int BADGE_IMAGE_160 = 160;
    public static final int BADGE_IMAGE_124 = 124;
    public static final int BADGE_IMAGE_120 = 120;
    public static final int BADGE_IMAGE_80 = 80;
    public static final int BADGE_IMAGE_60 = 60;
    public static final int BADGE_IMAGE_40 = 40;
    public static final int BADGE_IMAGE_186 = 186;
    
    public static final int COLLECTION_IMAGE_1200 = 1200;
    /**
     * A width and height pair, the only non-square size here, which suits the three-argument
     * returnCWImageUrl.
     */
    public static final int COLLECTION_IMAGE_RECT_WIDTH = 963;
    public static final int COLLECTION_IMAGE_RECT_HEIGHT = 460;
    
    public static final int COLLECTION_IMAGE_360 = 360;
    public static final int COLLECTION_IMAGE_300 = 300;
    public static final int COLLECTION_IMAGE_276 = 276;
    public static final int COLLECTION_IMAGE_225 = 225;
    public static final int COLLECTION_IMAGE_180 = 180;
    public static final int COLLECTION_IMAGE_165 = 165;
    public static final int COLLECTION_IMAGE_160 = 160;
    public static final int COLLECTION_IMAGE_150 = 150;
    public static final int COLLECTION_IMAGE_135 = 135;
    public static final int COLLECTION_IMAGE_126 = 126;
    public static final int COLLECTION_IMAGE_100 = 100;
    public static final int COLLECTION_IMAGE_75  = 75;
    public static final int COLLECTION_IMAGE_37  = 37;
    
    /**
     * Named sizes that returnFBImageUrl substitutes for the Facebook placeholder.
     */
    public static final String FB_IMAGE_SIZE_SQUARE = "square";
    public static final String FB_IMAGE_SIZE_SMALL = "small";
    public static final String FB_IMAGE_SIZE_NORMAL = "normal";
    public static final String FB_IMAGE_SIZE_LARGE = "large";
    
    /**
     * Determines image size based on the screen density and puts it in place
     * of the size placeholder in the url
     */
    public static String returnCWImageUrl(HttpRequest imgReq){
    	return returnCWImageUrl(imgReq, getClosestCWImageSize());
    }
    
    /**
     * Uses the size given for both dimensions, so the image size will be a square
     */
    public static String returnCWImageUrl(HttpRequest request, int sizeDp) {
    	return returnCWImageUrl(request, sizeDp, sizeDp);
    } 
    
    /**
     * imgReq must be non-null, and a null url yields null.
     */
    public static String returnCWImageUrl(HttpRequest imgReq, int sizeDpX, int sizeDpY) {
    	
    	String url = null;
    	
    	if(imgReq.url != null){
    		url = imgReq.url;
    		String localSizeX = String.valueOf(sizeDpX);
    		String localSizeY = String.valueOf(sizeDpY);
    		
    		// Everything from the first "${" through the first "}" is replaced. For example,
    		// "img${size}.png" with 160 and 120 becomes "img_160x120.png". A template without "${"
    		// makes substring throw StringIndexOutOfBoundsException.
    		int startIndex = url.indexOf("${");
    		int endIndex = url.indexOf("}");

    		String prefixUrl = url.substring(0, startIndex);
    		String sufixUrl = url.substring(endIndex + 1, url.length());
    		url = prefixUrl + "_" + localSizeX + "x" + localSizeY + sufixUrl;
    	}

        return url;
    }

    
    /**
     * Use this for Facebook images
     * sizeType should be square|small|normal|large
     */
    public static String returnFBImageUrl(HttpRequest imgReq, String sizeType) {
    	String url = null; 
    	if (imgReq.url != null) {
    		// Replaces every occurrence of the placeholder; a template without it comes back
    		// unchanged.
    		url = imgReq.url.replace("${fbPictureType}", sizeType);
    	}
    	return url;
    }
    
    /**
     * Picks the image size bucket matching 160dp in pixels on the current screen
     * @return the image size to request
     */
    private static int getClosestCWImageSize(){
    	// Converts 160dp to pixels and returns the smallest bucket larger than that count, or 300
    	// once the count reaches 160. Density 0.75 gives 120 px and bucket 160, while density 1.0
    	// gives 160 px and bucket 300. A non-positive pixel count keeps 160.
    	int closestImageSize = 160;
    	
    	int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closestImageSize, SocialSavingsApplication.getContext().getResources().getDisplayMetrics()));
    	
    	if (pixels > 0) {
			if (pixels < 40) {
                closestImageSize = 40;
			} else {
                if (pixels < 60) {
                    closestImageSize = 60;
                } else {
                    if (pixels < 80) {
                        closestImageSize = 80;
                    } else {
                        if (pixels < 120) {
                            closestImageSize = 120;
                        } else {
                            if (pixels < 160) {
                                closestImageSize = 160;
                            } else {
                                if (pixels < 300) {
                                    closestImageSize = 300;
                                } else {
                                    closestImageSize = 300;
                                }    			
                            }    		
                        }
                    }
                }
            }
    	}
    	return closestImageSize;
    }
        
    public static boolean isFBImage(HttpRequest req) {
    	// Case-sensitive substring test on the whole URL; a null url counts as not Facebook.
    	return (req.url != null) && (req.url.contains("facebook"));
    }
    
}
