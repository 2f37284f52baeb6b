/*
 * Loads remote images into ImageViews on a background executor, building each URL from an
 * ImageRequest plus a map of named values. Callers use the static helpers: they pick a size enum
 * constant for the target dimensions, put its URL suffix (or a Facebook picture type name) into
 * the map, then construct a task and run it on a LIFO or FIFO executor. Each task copies the
 * request's headers onto its HTTP request before the superclass pre-execute step, and logs success
 * or failure after the result is delivered. One variant keeps the view GONE until a bitmap
 * actually arrives.
 */
package com.elvivik.socsav.util.http;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.elvivik.socsav.model.ImageRequest;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.task.HttpBitmapLoadTask;
import com.lanvenix.uberutils.UberLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ImageRequestBitmapLoadTask extends HttpBitmapLoadTask {

	private static final String LOG_TAG = LogTagUtil.getLogTag(ImageRequestBitmapLoadTask.class);

	/**
	 * Keys under which the helper methods below store the chosen size suffix or picture type in
	 * the parameter map given to HttpRequestUtil.formatUrl.
	 */
	public static final String PRODUCT_IMAGE_SIZE_PARAM = "productImageSize";
	public static final String FACEBOOK_PICTURE_TYPE_PARAM = "fbPictureType";
	public static final String NEWS_ITEM_IMAGE_SIZE_PARAM = "newsItemImageSize";
	public static final String MILESTONE_IMAGE_SIZE_PARAM = "milestoneImageSize";
	public static final String LIST_IMAGE_SIZE_PARAM = "listImageSize";

	/**
	 * Kept only so setupHeader can read the request's headers when the task starts; the URL itself
	 * is already fixed by the constructor.
	 */
	private ImageRequest imageRequest;

	/**
	 * The URL is turned into a String once, here, so changing parameterValues after construction
	 * has no effect on what this task downloads.
	 */
	public ImageRequestBitmapLoadTask(ImageRequest imageRequest, Map<String, String> parameterValues,
	                                  ImageView imageView) {
		super(HttpRequestUtil.formatUrl(imageRequest, parameterValues)
				.toString(), imageView);
		this.imageRequest = imageRequest;
	}

	/**
	 * Same as the other constructor, but also passes drawable resource ids for the superclass to
	 * use while waiting and on error.
	 */
	public ImageRequestBitmapLoadTask(ImageRequest imageRequest,
	                                  Map<String, String> parameterValues,
	                                  ImageView imageView,
	                                  int waitingDrawableId,
	                                  int errorDrawableId) {
		super(HttpRequestUtil.formatUrl(imageRequest, parameterValues).toString(), imageView, waitingDrawableId,
		      errorDrawableId);
		this.imageRequest = imageRequest;
	}

	@Override
	protected void onPreExecute() {
		// Headers are added before super.onPreExecute() so they are already on the HTTP request
		// when the superclass begins its own pre-execute work.
		setupHeader();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Checked after super.onPostExecute, so the log reflects the request's error state once
		// the result has been handed on.
		if(getHttpRequest().getError() != null) {
			UberLog.e(LOG_TAG, "Failed loading bitmap from url: %s", getUrl());
		} else {
			UberLog.v(LOG_TAG, "Loaded bitmap from url: %s", getUrl());
		}
	}

	/**
	 * Uses a transparent color for both the waiting and error images, so a failed or pending load
	 * shows nothing rather than a placeholder.
	 */
	public static void loadBitmapIntoView(ImageRequest imageRequest,
	                                      Map<String, String> parameterValues,
	                                      ImageView imageView,
	                                      boolean useLifo) {
		loadBitmapIntoView(imageRequest, parameterValues, imageView, android.R.color.transparent,
		                   android.R.color.transparent, useLifo);
	}

	public static void loadBitmapIntoView(ImageRequest imageRequest,
	                                      Map<String, String> parameterValues,
	                                      ImageView targetImageView,
	                                      int waitingDrawableId,
	                                      int errorDrawableId,
	                                      boolean useLifo) {
		// A null view is ignored silently with no task started; a null request starts no task
		// either, but the view is set to the error drawable.
		if(targetImageView == null) return;
		if(imageRequest == null) {
			targetImageView.setImageResource(errorDrawableId);
			return;
		}

		// The task runs on the LIFO or FIFO executor chosen by useLifo.
		execute(new ImageRequestBitmapLoadTask(imageRequest, parameterValues, targetImageView, waitingDrawableId,
		                                       errorDrawableId), useLifo);
	}

	/**
	 * Loads a bitmap image into the given ImageView using the request parameters from the given ImageRequest.  The
	 * ImageView is set to View.GONE until the bitmap has been set, during which it is set to View.VISIBLE.  If the
	 * bitmap fails to download, the ImageView will remain View.GONE.
	 * @param imageRequest
	 *            request which obtains the image from the network
	 * @param imageView
	 */
	public static void loadBitmapIntoOrGoneView(ImageRequest imageRequest,
	                                            ImageView imageView) {
		loadBitmapIntoOrGoneView(imageRequest, null, imageView, true);
	}

	/**
	 * Loads a bitmap image into the given ImageView using the request parameters from the given ImageRequest.  The
	 * ImageView is set to View.GONE until the bitmap has been set, during which it is set to View.VISIBLE.  If the
	 * bitmap fails to download, the ImageView will remain View.GONE.
	 * @param imageRequest
	 *            request which obtains the image from the network
	 * @param parameterValues
	 *            request parameter values which are used to fill in placeholders in the request's parameterized url
	 * @param imageView
	 *            ImageView that will receive the image once it has been downloaded from the network
	 */
	public static void loadBitmapIntoOrGoneView(ImageRequest imageRequest,
	                                            Map<String, String> parameterValues,
	                                            ImageView imageView,
	                                            boolean useLifo) {
		// The view is hidden before the null-request check, so even with a null request it ends up
		// GONE rather than keeping an old image.
		if(imageView == null) return;
		imageView.setVisibility(View.GONE);

		if(imageRequest == null) {
			UberLog.w(LOG_TAG, "Cannot load bitmap into view due to null imageRequest");
			return;
		}
		// Anonymous subclass, so header setup and logging from this class still apply; it only
		// adds the steps that make the view visible again.
		final ImageRequestBitmapLoadTask task =
				new ImageRequestBitmapLoadTask(imageRequest, parameterValues, imageView) {
					@Override
					protected void onPostBitmapCached(Bitmap bitmap) {
						super.onPostBitmapCached(bitmap);
						final View view = getView();
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						final View view = getView();
						if(view != null && result != null) {
							view.setVisibility(View.VISIBLE);
						}
					}
				};
		// A null imageView returns before this point, so a task is only started when both the view
		// and the request are non-null.
		execute(task, useLifo);
	}

	/**
	 * Defaults to the LIFO executor.
	 */
	public static void loadFacebookPictureIntoView(ImageRequest request,
	                                               FacebookPictureType pictureType,
	                                               ImageView imageView) {
		final Map<String, String> parameterValues = createFacebookPictureTypeParameterMap(pictureType);
		loadBitmapIntoView(request, parameterValues, imageView, true);
	}

	public static void loadFacebookPictureIntoView(ImageRequest request,
	                                               FacebookPictureType pictureType,
	                                               ImageView imageView,
	                                               boolean useLifo) {
		final Map<String, String> parameterValues = createFacebookPictureTypeParameterMap(pictureType);
		loadBitmapIntoView(request, parameterValues, imageView, useLifo);
	}

	/**
	 * Defaults to the LIFO executor, unlike the milestone and list helpers, which default to FIFO.
	 */
	public static void loadProductImageIntoView(ImageRequest request,
	                                            int targetWidth,
	                                            int targetHeight,
	                                            ImageView imageView) {
		final Map<String, String> parameterValues = createProductImageSizeParameterMap(targetWidth, targetHeight);
		loadBitmapIntoView(request, parameterValues, imageView, true);
	}

	public static void loadProductImageIntoView(ImageRequest request,
	                                            int targetWidth,
	                                            int targetHeight,
	                                            ImageView imageView,
	                                            boolean useLifo) {
		final Map<String, String> parameterValues = createProductImageSizeParameterMap(targetWidth, targetHeight);
		loadBitmapIntoView(request, parameterValues, imageView, android.R.color.transparent,
		                   android.R.color.transparent, useLifo);
	}

	/**
	 * Uses the FIFO executor, so milestone images are requested in the order they were queued.
	 */
	public static void loadMilestoneBitmapIntoView(ImageRequest imageRequest,
	                                               ImageView imageView,
	                                               int targetWidth,
	                                               int targetHeight) {
		final Map<String, String> parameterValues = createMilestoneImageSizeParameterMap(targetWidth, targetHeight);
		loadBitmapIntoView(imageRequest, parameterValues, imageView, false);
	}

	/**
	 * Defaults to the FIFO executor; the five-argument overload lets the caller choose.
	 */
	public static void loadListBitmapIntoView(ImageRequest imageRequest,
	                                          ImageView imageView,
	                                          int targetWidth,
	                                          int targetHeight) {
		final Map<String, String> parameterValues = createListImageSizeParameterMap(targetWidth, targetHeight);
		loadBitmapIntoView(imageRequest, parameterValues, imageView, false);
	}

	public static void loadListBitmapIntoView(ImageRequest imageRequest,
	                                          ImageView imageView,
	                                          int targetWidth,
	                                          int targetHeight,
	                                          boolean useLifo) {
		final Map<String, String> parameterValues = createListImageSizeParameterMap(targetWidth, targetHeight);
		loadBitmapIntoView(imageRequest, parameterValues, imageView, useLifo);
	}

	public static Map<String, String> createProductImageSizeParameterMap(int targetWidth, int targetHeight) {
		final Map<String, String> parameterValues = new HashMap<String, String>();
		appendProductImageSizeParameter(parameterValues, targetWidth, targetHeight);
		return parameterValues;
	}

	/**
	 * Overwrites any existing value under PRODUCT_IMAGE_SIZE_PARAM. A 140x140 target gives
	 * Square_150, because Square_138 is too small; anything larger than 360 in either dimension
	 * falls back to Square_160.
	 */
	public static void appendProductImageSizeParameter(Map<String, String> parameterValues,
	                                                   int targetWidth,
	                                                   int targetHeight) {
		final ProductImageSize bestProductImageSize =
				computeBestProductImageSize(targetWidth, targetHeight, ProductImageSize.Square_160);
		parameterValues.put(PRODUCT_IMAGE_SIZE_PARAM, bestProductImageSize.urlSuffix);
	}

	public static Map<String, String> createFacebookPictureTypeParameterMap(final FacebookPictureType facebookPictureType) {
		final Map<String, String> parameterValues = new HashMap<String, String>();
		appendFacebookPictureTypeParameterMap(parameterValues, facebookPictureType);
		return parameterValues;
	}

	public static void appendFacebookPictureTypeParameterMap(final Map<String, String> parameterValues,
	                                                         final FacebookPictureType facebookPictureType) {
		// The value is the enum constant's name, such as "large" for FacebookPictureType.large; a
		// null type throws NullPointerException here.
		parameterValues.put(FACEBOOK_PICTURE_TYPE_PARAM, facebookPictureType.toString());
	}

	/**
	 * Walks the constants in declaration order and returns the first one at least as large as the
	 * target in both dimensions, so the smallest-first order of ProductImageSize makes this the
	 * smallest size that fits. When nothing fits, it returns the given default. A target of 0x0 or
	 * negative sizes matches the first constant, Square_37.
	 */
	public static ProductImageSize computeBestProductImageSize(int targetWidth,
	                                                           int targetHeight,
	                                                           ProductImageSize defaultProductImageSize) {
		ProductImageSize bestImageSize = defaultProductImageSize;
		for(ProductImageSize size : ProductImageSize.values()) {
			if(targetWidth <= size.width && targetHeight <= size.height) {
				bestImageSize = size;
				break;
			}
		}
		return bestImageSize;
	}

	public static Map<String, String> createNewsItemImageSizeParameterMap(int targetWidth, int targetHeight) {
		final Map<String, String> parameterValues = new HashMap<String, String>();
		appendNewsItemImageSizeParameterMap(parameterValues, targetWidth, targetHeight);
		return parameterValues;
	}

	public static void appendNewsItemImageSizeParameterMap(Map<String, String> parameterValues,
	                                                       int targetWidth,
	                                                       int targetHeight) {
		// NewsItemImageSize has a single constant, and that same constant is the default, so the
		// suffix is always "_599x316" whatever the target size.
		final NewsItemImageSize bestImageSize =
				computeBestNewsItemImageSize(targetWidth, targetHeight, NewsItemImageSize.Rect_599x316);
		parameterValues.put(NEWS_ITEM_IMAGE_SIZE_PARAM, bestImageSize.urlSuffix);
	}

	/**
	 * Same first-fit search as computeBestProductImageSize. With only one constant, the result is
	 * that constant when the target fits within 599x316, and the given default otherwise.
	 */
	public static NewsItemImageSize computeBestNewsItemImageSize(int targetWidth,
	                                                             int targetHeight,
	                                                             NewsItemImageSize defaultNewsItemImageSize) {
		NewsItemImageSize bestImageSize = defaultNewsItemImageSize;
		for(NewsItemImageSize size : NewsItemImageSize.values()) {
			if(targetWidth <= size.width && targetHeight <= size.height) {
				bestImageSize = size;
				break;
			}
		}
		return bestImageSize;
	}

	public static Map<String, String> createMilestoneImageSizeParameterMap(int targetWidth, int targetHeight) {
		final Map<String, String> parameterValues = new HashMap<String, String>(1);
		appendMilestoneImageSize(parameterValues, targetWidth, targetHeight);
		return parameterValues;
	}

	public static void appendMilestoneImageSize(Map<String, String> parameterValues,
	                                            int targetWidth,
	                                            int targetHeight) {
		final MilestoneImageSize milestoneImageSize;
		// Square_248 is the largest milestone size, so a target bigger than every constant still
		// gets the largest image.
		milestoneImageSize = computeBestMilestoneImageSize(targetWidth, targetHeight, MilestoneImageSize.Square_248);
		parameterValues.put(MILESTONE_IMAGE_SIZE_PARAM, milestoneImageSize.urlSuffix);
	}

	/**
	 * First-fit search over MilestoneImageSize in declaration order. For example, a 100x90 target
	 * skips Square_40 through Square_80 and returns Square_120.
	 */
	public static MilestoneImageSize computeBestMilestoneImageSize(int targetWidth,
	                                                               int targetHeight,
	                                                               MilestoneImageSize defaultNewsItemImageSize) {
		MilestoneImageSize bestImageSize = defaultNewsItemImageSize;
		for(MilestoneImageSize size : MilestoneImageSize.values()) {
			if(targetWidth <= size.width && targetHeight <= size.height) {
				bestImageSize = size;
				break;
			}
		}
		return bestImageSize;
	}

	public static Map<String, String> createListImageSizeParameterMap(int targetWidth, int targetHeight) {
		final Map<String, String> parameterValues = new HashMap<String, String>(1);
		appendListImageSize(parameterValues, targetWidth, targetHeight);
		return parameterValues;
	}

	public static void appendListImageSize(Map<String, String> parameterValues, int targetWidth, int targetHeight) {
		// Targets larger than 360 in either dimension fall back to Square_160, not to the largest
		// list size.
		final ListImageSize listImageSize = computeBestListImageSize(targetWidth, targetHeight, ListImageSize.Square_160);
		parameterValues.put(LIST_IMAGE_SIZE_PARAM, listImageSize.urlSuffix);
	}

	/**
	 * First-fit search over ListImageSize in declaration order. For example, a 130x120 target
	 * returns Square_135, since Square_126 is narrower than 130.
	 */
	public static ListImageSize computeBestListImageSize(int targetWidth,
	                                                     int targetHeight,
	                                                     ListImageSize defaultStyleImageSize) {
		ListImageSize bestImageSize = defaultStyleImageSize;
		for(ListImageSize size : ListImageSize.values()) {
			if(targetWidth <= size.width && targetHeight <= size.height) {
				bestImageSize = size;
				break;
			}
		}
		return bestImageSize;
	}

	/**
	 * Every caller in this class passes no params, so the task is started with an empty argument
	 * array on the executor picked by useLifo.
	 */
	private static <T> void execute(final AsyncTask<T, ?, ?> asyncTask, boolean useLifo, final T... params) {
		asyncTask.executeOnExecutor(getExecutor(useLifo), params);
	}

	private static Executor getExecutor(boolean useLifo) {
		return useLifo ? ThrottledThreadPoolExecutor.LIFO_EXECUTOR : ThrottledThreadPoolExecutor.FIFO_EXECUTOR;
	}

	/**
	 * Copies each header from the ImageRequest onto the HTTP request obtained from
	 * getHttpRequest(). The header count is checked before the header map is read.
	 */
	private void setupHeader() {
		BaseHttpRequest<Bitmap> output = getHttpRequest();

		// add headers
		if(imageRequest.getHeaderCount() > 0) {
			final Set<Map.Entry<String, String>> headers = imageRequest.getUnmodifiableHeaders().entrySet();
			for(final Map.Entry<String, String> header : headers) {
				// an explicit gzip Accept-Encoding header is dropped so transparent gzip handling stays enabled
				if(header.getKey().equals("Accept-Encoding") &&
				   "gzip".equals(header.getValue())) {
					UberLog.v(LOG_TAG, "Dropping gzip request header to prevent disabling of transparent gzip",
					          header.getKey(), header.getValue());
				} else {
					output.addHeader(header.getKey(), header.getValue());
				}
			}
		}
	}

	/**
	 * Constants must stay in ascending size order, because computeBestListImageSize returns the
	 * first one that fits.
	 */
	public enum ListImageSize {
		Square_37("_37x37", 37),
		Square_75("_75x75", 75),
		Square_100("_100x100", 100),
		Square_126("_126x126", 126),
		Square_135("_135x135", 135),
		Square_138("_138x138", 138),
		Square_150("_150x150", 150),
		Square_160("_160x160", 160),
		Square_165("_165x165", 165),
		Square_180("_180x180", 180),
		Square_225("_225x225", 225),
		Square_300("_300x300", 300),
		Square_360("_360x360", 360);


		public final String urlSuffix;
		public final int width;
		public final int height;

		/**
		 * The two-argument constructor makes a square size, with height equal to width.
		 */
		ListImageSize(String urlSuffix, int width) {
			this(urlSuffix, width, width);
		}

		ListImageSize(String urlSuffix, int width, int height) {
			this.urlSuffix = urlSuffix;
			this.width = width;
			this.height = height;
		}
	}


	/**
	 * The only constant whose height differs from its width, so it uses the three-argument
	 * constructor.
	 */
	public enum NewsItemImageSize {
		Rect_599x316("_599x316", 599, 316);


		public final String urlSuffix;
		public final int width;
		public final int height;

		NewsItemImageSize(String urlSuffix, int width) {
			this(urlSuffix, width, width);
		}

		NewsItemImageSize(String urlSuffix, int width, int height) {
			this.urlSuffix = urlSuffix;
			this.width = width;
			this.height = height;
		}
	}


	/**
	 * Kept in ascending order for the first-fit search in computeBestMilestoneImageSize.
	 */
	public enum MilestoneImageSize {
		Square_40("_40x40", 40),
		Square_60("_60x60", 60),
		Square_80("_80x80", 80),
		Square_120("_120x120", 120),
		Square_124("_124x124", 124),
		Square_160("_160x160", 160),
		Square_186("_186x186", 186),
		Square_248("_248x248", 248);


		public final String urlSuffix;
		public final int width;
		public final int height;

		MilestoneImageSize(String urlSuffix, int width) {
			this(urlSuffix, width, width);
		}

		MilestoneImageSize(String urlSuffix, int width, int height) {
			this.urlSuffix = urlSuffix;
			this.width = width;
			this.height = height;
		}
	}


	/**
	 * Kept in ascending order for the first-fit search in computeBestProductImageSize.
	 */
	public enum ProductImageSize {
		Square_37("_37x37", 37),
		Square_60("_60x60", 60),
		Square_75("_75x75", 75),
		Square_85("_85x85", 85),
		Square_106("_106x106", 106),
		Square_138("_138x138", 138),
		Square_150("_150x150", 150),
		Square_160("_160x160", 160),
		Square_180("_180x180", 180),
		Square_212("_212x212", 212),
		Square_276("_276x276", 276),
		Square_300("_300x300", 300),
		Square_360("_360x360", 360);


		public final String urlSuffix;
		public final int width;
		public final int height;

		ProductImageSize(String urlSuffix, int width) {
			this(urlSuffix, width, width);
		}

		ProductImageSize(String urlSuffix, int width, int height) {
			this.urlSuffix = urlSuffix;
			this.width = width;
			this.height = height;
		}
	}


	/**
	 * The constant names themselves are the values sent, so renaming a constant changes the URL.
	 */
	public enum FacebookPictureType {
		square, small, normal, large
	}
}
