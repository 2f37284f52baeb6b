/*
 * Shows the user's barcode in a list header, their saved offers below it in a compact list or a
 * full-card view, legal terms in a footer, and a bottom button bar that slides out of view as the
 * list scrolls down. Offers, barcode image and user metadata are read from the Model singleton.
 * When they are missing or stale, the fragment asks DataServiceHelper or ImageServiceHelper for
 * them, and the replies come back as broadcasts to dataServiceReceiver. Message-router messages
 * trigger removals and reloads, and these share the offers, result, isFullView and listPosition
 * fields. onResume registers both listener kinds and then loads data. onPause unregisters them and
 * resets the refresh tracker, so request ids from before the pause no longer count as pending.
 */
package com.elvivik.socsav.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.ClearCartwheelDialogFragment;
import com.elvivik.socsav.dialog.OfferLimitReachedDialogFragment;
import com.elvivik.socsav.dialog.RedeemOnlineDialogFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.UserMetaData;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.elvivik.socsav.util.SwipeRefreshHelper;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.MyOffersListAdapter;
import com.elvivik.socsav.widget.MyOffersLoadingAdapter;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.elvivik.socsav.widget.QuickReturnListView;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyBarcodeFragment extends ListFragment implements IMessageSubscriber, ClearCartwheelDialogFragment.OnClearCartwheelListener, IScrollableNewMainFragment, SwipeRefreshLayout.OnRefreshListener {
	
	// privates
	private SiteCatalyst siteCat;
	
	// bar view
	private View mQuickReturnView;
	/**
	 * States of the bottom bar's quick-return behaviour. ONSCREEN follows the scroll until it
	 * passes the bar height, OFFSCREEN keeps the bar hidden while recording the deepest offset,
	 * and RETURNING slides it back in as the user scrolls up.
	 */
	private static final int STATE_ONSCREEN = 0;
	private static final int STATE_OFFSCREEN = 1;
	private static final int STATE_RETURNING = 2;
	private int mState = STATE_ONSCREEN;
	/**
	 * Reference scroll offset for the quick-return maths: in OFFSCREEN it is the largest offset
	 * seen, and in RETURNING it is rebased so the bar cannot move above its resting place.
	 */
	private int mMinRawY = 0;
	/**
	 * Re-read on every global layout of the list, so it stays 0 until the bar has been laid out
	 * once.
	 */
	private int mQuickReturnHeight;
	
	// list view
	private QuickReturnListView mListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SwipeRefreshHelper mSwipeRefreshHelper;
	
	// list view header
	private View headerView;
	/**
	 * Both view holders are cleared in onDestroyView and rebuilt in onCreateView.
	 */
	private BarcodeViewHolder barcodeHolder;
	private ButtonsViewHolder buttonBar;
	private Button emptyButton;
	
	// list view footer
	private View footerView;
	private TextView termsTitle;
	private TextView termsDetails;
	
    private static final String FRAG_TAG = "ClearCartwheel";
    private static final String FRAG_TAG_REDEEM = "RedeemOnline";
	
	// models
	private Model model;
	/**
	 * Last offers result taken from Model. Its meta is cast to MyOffersMeta to read the legal copy
	 * and the share URL.
	 */
	private MyOffersResult result;
	private List<Offer> offers;
	/**
	 * Already formatted savings text, or null when the metadata has no amount; null hides the
	 * savings view.
	 */
	private String totalSaved;
	/**
	 * Parsed from the user metadata's totalEarned each time offers are rendered from Model.
	 */
	private int totalSlots;
	/**
	 * Share link from the result meta. While it is null the share button is made invisible.
	 */
	private String myOfferListFacebookUrl;
	
	// adapters
	private MyOffersListAdapter adapter;
	private OfferCardAdapter offerCardAdapter;
	
	// bitmaps
	private Bitmap barcodeBitmap;
	
	// offer utils
	private Offer offerToRemove;
	/**
	 * handleRemoveOfferComplete only refetches the offer list while this is null.
	 */
	private Offer offerToHighlight;
	
	// progress message types
	private static final int OFFER_ADD = 0;
	private static final int OFFER_DELETE = 1;
	private static final int OFFERS_REFRESH = 2;
	private static final int MY_OFFERS = 3;
	
	// service receiver
	private dataServiceReceiver dataReceiver = null;
	/**
	 * Keeps setListeners and removeListeners from registering or unregistering dataReceiver twice
	 * across resume/pause cycles.
	 */
	private boolean receiverRegistered = false;

	// state variables
	private boolean isReload = false;
	/**
	 * Survives recreation through the saved state, and initData also turns it on when Model's
	 * full-card toggle is set.
	 */
	private boolean isFullView = false;
	private static final String KEY_IS_FULL_VIEW = "keyIsFullView";
	
	// util
    private SharedPrefsUtil sharedPrefsUtil;
    private CustomFontUtil customFontUtil;
	
	// member services
    private DataServiceHelper dataHelper;
	
	// list position to restore when the adapter is replaced
	private int listPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the chosen view mode before onResume renders the offers.
		if (savedInstanceState != null) {
			isFullView = savedInstanceState.getBoolean(KEY_IS_FULL_VIEW);
		}
		
		// One receiver per fragment instance; it is registered in onResume and unregistered in
		// onPause.
		dataReceiver = new dataServiceReceiver();
        sharedPrefsUtil = new SharedPrefsUtil(getActivity().getApplicationContext());
        customFontUtil = new CustomFontUtil(getActivity());
        
        if (null == siteCat) {
        	siteCat = SiteCatalyst.getInstance();
        }
        
        if (null == model) {
			model = Model.getInstance();
        }
        
        MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardClearCategories");
        MessageRouter.dispatchMessage(mo);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners go up before initData, so replies to the requests initData starts can reach
		// this fragment.
		setListeners();
		
		// The Model reference is refreshed on every resume, before initData reads from it.
		model = Model.getInstance();
        if (null == dataHelper) {
        	dataHelper = DataServiceHelper.getInstance(getActivity());
        }
		initData();
	}
	
	/**
	 * Fills the header with the barcode, the empty-list banner and the savings text, then loads
	 * the offers. It runs on every resume and again on each "rootRefreshed" message.
	 */
	private void initData() {
        
		// A cached barcode is shown at once. Otherwise an image request is started and the spinner
		// shows until GET_BARCODE_IMAGE_COMPLETE or GET_BARCODE_IMAGE_FAILED arrives.
		if (model.hasBarcodeImage()) {
        	populateBarcode();
        } else {
        	ImageServiceHelper serviceHelper = ImageServiceHelper.getInstance(getActivity());
  	        serviceHelper.getBarcodeImage();
  	        barcodeHolder.loadingBarcode.setVisibility(View.VISIBLE);
  	        barcodeHolder.errorView.setVisibility(View.GONE);
        }
		
        if (model.getUserMetaData() != null) {
        	String totalFilled = model.getUserMetaData().totalFilled;
        	// A totalFilled of "0" means no offers are saved, so the banner shows and the barcode
        	// gets the empty-list accessibility text.
        	if (totalFilled != null && totalFilled.equalsIgnoreCase("0")) {
        		barcodeHolder.noOffersBanner.setVisibility(View.VISIBLE);
        		barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image_empty));
        	} else {
        		barcodeHolder.noOffersBanner.setVisibility(View.GONE);
        		barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image));
        	}
        }
		
        setTotalSavings(model.getUserMetaData());
        
        // The Model toggle can only switch full view on here; switching back to the list happens
        // in populateList.
        if (model.isFullCardViewToggle()) {
        	isFullView = true;
        }
        
        loadOffers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		removeListeners();
		// Replies to pending requests can no longer reach this fragment, so they must not block
		// the next pull to refresh.
		mSwipeRefreshHelper = new SwipeRefreshHelper(swipeRefreshLayout);
		// Lets the next render after resuming record a page view again and allow the tutorial
		// prompt.
		isReload = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_barcode_fragment, container, false);
		// grab and wire up views
		mListView = (QuickReturnListView) view.findViewById(android.R.id.list);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		buttonBar = new ButtonsViewHolder(view.findViewById(R.id.footer));
		
		
		// Inflated with the list as parent only for layout params and not attached, because
		// addHeaderView adds it below.
		headerView = inflater.inflate(R.layout.my_barcode_header, mListView, false);
		barcodeHolder = new BarcodeViewHolder(headerView);
		
		// The whole button bar is the view that quick-return scrolling translates.
		mQuickReturnView = buttonBar.container;

		
		footerView = inflater.inflate(R.layout.offer_details_section_terms_and_conditions, mListView, false);
		footerView.setBackgroundColor(Color.WHITE);
		termsTitle = (TextView) footerView.findViewById(R.id.title);
		termsDetails = (TextView) footerView.findViewById(R.id.offer_terms_and_conditions);
		emptyButton = (Button) footerView.findViewById(R.id.empty);
		
		// The empty-slots button asks the main navigation, via the message router, to switch to
		// browsing and records the tap.
		emptyButton.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("changeMainNavigation");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("changeMainNavigation", "navigateBrowse");
				mo.setPayload(map);
				MessageRouter.dispatchMessage(mo);
				
				siteCat.trackActionClick("my offer list", "add icon in My Cartwheel");
			}
		});
	
    	// fonts
	    customFontUtil.setMediumTypeFace(emptyButton);
    	customFontUtil.setMediumTypeFace(termsTitle);
    	customFontUtil.setBookTypeFace(termsDetails);
		
        buttonBar.removeAll.setOnClickListener(new removeAllListener());
        // Sends a "share" message carrying the share text and myOfferListFacebookUrl. The button
        // is hidden while that URL is null.
        buttonBar.share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String shareText = getString(R.string.share_barcode);
	            MessageObject mo = new MessageObject();
	            mo.setMessageType("share");
	            HashMap<String, Object> payload = new HashMap<String, Object>();
	            payload.put("payloadShareText", shareText);
	            payload.put("payloadShareUrl", myOfferListFacebookUrl);
	            mo.setPayload(payload);
	            MessageRouter.dispatchMessage(mo);
	            
	            siteCat.trackShareCartwheel("my offer list", "share list");
			}
		});
        buttonBar.redeemOnline.setOnClickListener(new redeemOnlineListener());
        buttonBar.fullView.setOnClickListener(new fullViewListener());
		
		// Header and footer are added before any adapter is set; on older platform versions
		// ListView rejects addHeaderView after setAdapter.
		mListView.addHeaderView(headerView);
		mListView.addFooterView(footerView);
		
		// A loading placeholder adapter fills the list until the offers arrive and a real adapter
		// replaces it.
		mListView.setAdapter(new MyOffersLoadingAdapter(this.getActivity()));
		
		return view;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Drops the holders so the destroyed header and bar views are no longer referenced.
        barcodeHolder = null;
        buttonBar = null;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// fonts
	    customFontUtil.setMediumTypeFace(barcodeHolder.instructionLabel);
	    customFontUtil.setBookTypeFace(barcodeHolder.barcodeIdView);
	    
	    // quick return
	    mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() { 
               mQuickReturnHeight = mQuickReturnView.getHeight();
            } 
        });
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@SuppressLint("NewApi")
			@Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// comment this out to enable manual qr testing
				
				if (!AccessibilityHelper.isEnabled()) {
					final int rawY;
					int translationY = 0;
					
					// An offset of 0 is used when the list cannot compute its scroll, and in
					// RETURNING this puts the bar back on screen.
					if (mListView.scrollYIsComputed()) {
						rawY = mListView.getComputedScrollY();
					} else {
						rawY = 0;
					}
					
					// Example with a bar height of 100: scrolling to 150 switches ONSCREEN to
					// OFFSCREEN with mMinRawY 150; going on to 200 raises mMinRawY to 200; moving
					// back to 180 switches to RETURNING; at 170 the translation is (170-200)+100 =
					// 70; at 90 it would be -10, so it is clamped to 0 and mMinRawY becomes 190.
					switch (mState) {
	                   case STATE_OFFSCREEN:
	                       if (rawY >= mMinRawY) {
	                           mMinRawY = rawY;
	                       } else {
	                          mState = STATE_RETURNING;
	                       }
	                       translationY = rawY;
	                       break;

	                    case STATE_ONSCREEN:
	                       if (rawY > mQuickReturnHeight) {
	                           mState = STATE_OFFSCREEN;
	                           mMinRawY = rawY;
	                       }
	                       translationY = rawY;
	                       break;

	                    case STATE_RETURNING:
	                       // The bar rises one pixel for each pixel scrolled back up from
	                       // mMinRawY, starting from fully hidden at the bar's height.
	                       translationY = (rawY - mMinRawY) + mQuickReturnHeight;
	                       // Clamps the bar at its resting place and rebases mMinRawY, so
	                       // scrolling down again hides it from there.
	                       if (translationY < 0) {
	                    	   translationY = 0;
	                    	   mMinRawY = rawY + mQuickReturnHeight;
	                       }

	                       // At the very top of the list the bar is fully shown and the state
	                       // machine resets.
	                       if (rawY == 0) {
	                           mState = STATE_ONSCREEN;
	                           translationY = 0;
	                       }

	                       // Once the bar is pushed fully out again it goes back to OFFSCREEN,
	                       // tracking from the current offset.
	                       if (translationY > mQuickReturnHeight) {
	                           mState = STATE_OFFSCREEN;
	                           mMinRawY = rawY;
	                       }
	                       break;
	                }
					
					// A positive translation pushes the bar down past the bottom edge; 0 leaves it
					// in place.
					mQuickReturnView.setTranslationY(translationY);
				}
            }
		              
            @Override 
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
            }
        });
		
		// With accessibility on, the bar stays fixed, so the terms text needs bottom room to keep
		// it from being covered.
		if (AccessibilityHelper.isEnabled()) {
			updateTermsMarginForBar();
		}
		
		// A fresh request tracker belongs to the new refresh layout; onRefresh uses it to ignore
		// pulls while requests are pending.
		mSwipeRefreshHelper = new SwipeRefreshHelper(swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
	}
	
    /**
     * Waits for a pre-draw pass in which the bar has a nonzero measured height, sets the terms
     * text's bottom margin to that height, and then removes itself so this runs only once.
     * Returning true lets the frame draw either way.
     */
    private void updateTermsMarginForBar() {
		mQuickReturnView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int height = mQuickReturnView.getMeasuredHeight();
				if (height > 0) {
					ViewGroup.MarginLayoutParams termsParams = (ViewGroup.MarginLayoutParams) termsDetails.getLayoutParams();
					termsParams.bottomMargin = height;  // TODO: should consider case where height of bar is wrong due to global layout lifecycle.
					termsDetails.setLayoutParams(termsParams);
					mQuickReturnView.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only the view mode is saved; offers and scroll position are reloaded from Model on
        // resume.
        outState.putBoolean(KEY_IS_FULL_VIEW, isFullView);
    }

    /**
     * Subscribes to three message-router types and, unless it is already registered, registers the
     * receiver for ten data-service actions. Offer lists, barcode images and removals each have a
     * success and a failure action.
     */
    private void setListeners() {
		ArrayList<SubscriberObject> subscriberList = new ArrayList<SubscriberObject>();
		subscriberList.add(new SubscriberObject(this, "MyOfferTileItemRemoveSelected"));
		subscriberList.add(new SubscriberObject(this, "myCartwheelUpdated"));
		subscriberList.add(new SubscriberObject(this, "rootRefreshed"));
		MessageRouter.addListenerList(subscriberList);
		
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
	        filter.addAction(DataServiceBroadcastReceiver.REMOVE_OFFER_COMPLETE);
	        filter.addAction(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_COMPLETE);
	        filter.addAction(DataServiceBroadcastReceiver.GET_MY_OFFERS_COMPLETE);
	        filter.addAction(DataServiceBroadcastReceiver.GET_MY_OFFERS_FAILED);
	        filter.addAction(DataServiceBroadcastReceiver.GET_MY_EXPIRED_OFFERS_COMPLETE);
	        filter.addAction(DataServiceBroadcastReceiver.GET_MY_EXPIRED_OFFERS_FAILED);
	        filter.addAction(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED);
	        filter.addAction(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_FAILED);
	        filter.addAction(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_COMPLETE);
	        filter.addAction(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_FAILED);
	        getActivity().registerReceiver(dataReceiver, filter);
	        receiverRegistered = true;
		}
	}
	
	private void removeListeners() {
		// Each subscription is removed by a new SubscriberObject built from the same fragment and
		// message type.
		MessageRouter.removeListener(new SubscriberObject(this, "MyOfferTileItemRemoveSelected"));
		MessageRouter.removeListener(new SubscriberObject(this, "myCartwheelUpdated"));
		MessageRouter.removeListener(new SubscriberObject(this, "rootRefreshed"));
		
        // The flag keeps the unregister from running when the receiver was never registered.
        if (receiverRegistered) {
    		getActivity().unregisterReceiver(dataReceiver);
    		receiverRegistered = false;
        }
	}
		
	/**
	 * Formats the amount with the total_savings_amt string. Null metadata or a null amount stores
	 * null, which updateTotalSavings turns into a hidden view.
	 */
	protected void setTotalSavings(UserMetaData userData) {
        String totalSaved = (userData != null) ? userData.totalSaved : null;
        this.totalSaved = (totalSaved != null) ? getString(R.string.total_savings_amt, totalSaved) : null;
        updateTotalSavings();
    }
	
	private void updateTotalSavings() {
        if (barcodeHolder.totalSavedView != null) {
            if (totalSaved != null) {
                barcodeHolder.totalSavedView.setVisibility(View.VISIBLE);
                customFontUtil.setViewMediumText(barcodeHolder.totalSavedView, totalSaved);
            } else {
                barcodeHolder.totalSavedView.setVisibility(View.GONE);
            }
        }
    }
	
	private void updateTermsAndConditions() {
		// The text is set only when a result with legal copy exists, so a missing copy leaves
		// whatever the view already shows.
		if (result != null && result.meta != null && ((MyOffersResult.MyOffersMeta) result.meta).legalCopy != null && termsDetails != null) {
			termsDetails.setText(((MyOffersResult.MyOffersMeta) result.meta).legalCopy);
    	}
	}
	
	/**
	 * Switches to the compact list: it records the current scroll position before clearing the old
	 * data, turns off Model's full-card toggle, shows the offers, then refreshes the share and
	 * empty-slot buttons and the terms, records the page view and closes any progress dialog.
	 */
	private void populateList() {
    	
		buttonBar.fullView.setImageResource(R.drawable.grid_gray);
    	isFullView = false;
    	// Must run before clearListView and the adapter swap, so the position reflects the content
    	// the user was looking at.
    	setListPosition();
    	model.setFullCardViewToggle(false);
    	clearListView();
    	
        if(offers != null) {
        	setListAdapter(offers, totalSlots);
        }
    	
    	if (result != null && result.meta != null) {
    		myOfferListFacebookUrl = ((MyOffersResult.MyOffersMeta) result.meta).facebookUrl;
    	}
    	
    	updateButtonVisibility();
        updateEmptyButton();
    	updateTermsAndConditions();
    	trackPageVisit();
    	dismissProgress();
    }
    
    /**
     * Full-card counterpart of populateList. It follows the same order but switches on Model's
     * toggle and uses the card adapter, which setFullAdapter leaves unset when offers is null.
     */
    private void populateFull() {
    	
    	buttonBar.fullView.setImageResource(R.drawable.grid_red);
    	isFullView = true;
    	setListPosition();
    	model.setFullCardViewToggle(true);
    	clearListView();
    	setFullAdapter(offers);
    	
    	if (result != null && result.meta != null) {
    		myOfferListFacebookUrl = ((MyOffersResult.MyOffersMeta) result.meta).facebookUrl;
    	}
    	
    	updateButtonVisibility();
    	updateEmptyButton();
    	updateTermsAndConditions();
    	trackPageVisit();
    	dismissProgress();
    }
    
    /**
     * Shows the stored barcode number and the Model's barcode bitmap. The spinner is hidden even
     * when the bitmap is null, and in that case the error view keeps its previous visibility.
     */
    private void populateBarcode() {
    	
    	String barcodeid = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY);
		barcodeHolder.barcodeIdView.setText(barcodeid);
        barcodeBitmap = model.getBarcodeImage();
        barcodeHolder.loadingBarcode.setVisibility(View.GONE);
        
        if (barcodeBitmap != null) {
        	barcodeHolder.barcodeView.setImageBitmap(barcodeBitmap);
        	barcodeHolder.errorView.setVisibility(View.GONE);
        	// The barcode may arrive after the offers, so the tutorial condition is checked again
        	// here.
        	popTutorial();
        }
    }
    
    /**
     * Runs once per resume cycle: it hands the offers to Model and sends one page view. isReload
     * is set even when offers is null, so that case goes untracked.
     */
    private void trackPageVisit() {
    	
    	if (!isReload) {
    		if(offers != null) {
    			model.setOfferList(offers);
    			
    			siteCat.trackPageView("my offer list", "offer lists");
    		}
    		
    		isReload = true;
    	}
    }
    
    private void popTutorial() {
    	// The tutorial is requested only when it has not been seen, offers have been rendered
    	// since the resume, the barcode bitmap is loaded and the list is empty. It is checked both
    	// after the barcode and after the offers, so whichever arrives last can trigger it.
    	if (!SocialSavingsApplication.isTutorialSeen() && isReload && barcodeBitmap != null && offers != null && offers.size() == 0) {
    		MessageObject mo = new MessageObject();
			mo.setMessageType("tutorialLaunch");
			MessageRouter.dispatchMessage(mo);
    	}
    	
    }
    
    private void updateButtonVisibility() {
        if (buttonBar.share != null) {
        	// INVISIBLE keeps the button's space in the bar, so the other buttons do not shift.
        	buttonBar.share.setVisibility(myOfferListFacebookUrl == null ? View.INVISIBLE : View.VISIBLE);
        }
    }
    
    /**
     * Reuses one list adapter, sizes its slots to the number of offers, installs it and scrolls to
     * the saved position. offers must be non-null here because its size is read.
     */
    public void setListAdapter(List<Offer> offers, int _totalSlots) {
    	
    	if (adapter == null) {
    		adapter = new MyOffersListAdapter(getActivity());
    	}
    	
		adapter.setTotalSlots(offers.size());
    	adapter.setData(offers);
    	mListView.setAdapter(adapter);
    	mListView.setSelection(listPosition);
    	// Reset so that a later adapter swap starts at the top unless setListPosition is called
    	// again first.
    	listPosition = 0;
    	
		// probably better to call at the right time
    	if (mListView != null) {
    		// Recomputes the scroll offset that onScroll reads for the quick-return bar, since the
    		// content has changed.
    		mListView.computeScrollY();
    	}

    	mQuickReturnView.setVisibility(View.VISIBLE);
    	
	}

    /**
     * Records the first visible row so the next adapter swap can restore it.
     */
    public void setListPosition() {
    	if (mListView != null) {
    		listPosition = mListView.getFirstVisiblePosition();
    	}
    }
    
	/**
	 * Only the compact list adapter is cleared; the card adapter's data is replaced in
	 * setFullAdapter.
	 */
	public void clearListView() {
		if (adapter != null) {
			adapter.clearData();
		}
	}

	public void setFullAdapter(List<Offer> offers) {
		if (offers != null) {
			// The card adapter gets its own copy of the list, separate from the list held in
			// result.
			ArrayList<Offer> finalOffers = new ArrayList<Offer>(offers);

            // Created once and reused; later calls only replace its data.
            if (offerCardAdapter == null) {
                offerCardAdapter = new OfferCardAdapter(getActivity(), finalOffers, SortableOfferCardFragment.FRAGMENT_TYPE_BARCODE, null);
            }

            offerCardAdapter.setData(finalOffers);
            offerCardAdapter.notifyDataSetChanged();
            mListView.setAdapter(offerCardAdapter);
            mListView.setSelection(listPosition);
            listPosition = 0;
			
			// probably better to call at the right time
	    	if (mListView != null) {
	    		mListView.computeScrollY();
	    	}

            mQuickReturnView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Renders from Model when a fresh offers result is cached. Otherwise it requests offers when
     * online, and GET_MY_OFFERS_COMPLETE renders them, or, when offline, shows a toast and the
     * retry view.
     */
    private void loadOffers() {
		if (model.hasMyOffers() && !model.getMyOffers().isStale()) {
			
			result = model.getMyOffers();
        	offers = result.offers;
        	
        	barcodeHolder.offerErrorView.setVisibility(View.GONE);
        	// check if there are still deleted offers on the scoreboard
        	int scoreboardCount = Integer.parseInt(model.getUserMetaData().totalFilled);
        	// Example: totalFilled "3" with two offers in the result makes the counts differ, so
        	// expired offers are requested as well.
        	if (scoreboardCount != result.offers.size()) {
        		long reqId = dataHelper.getMyExpiredOffers(true);
        		mSwipeRefreshHelper.registerApiCall(reqId);
        	}
        	
        	totalSlots = Integer.parseInt(model.getUserMetaData().totalEarned);
        	
        	if (isFullView) {
        		populateFull();
        	} else {
        		populateList();
        	}
		} else {
			if (SocialSavingsApplication.isConnected()) {
				long reqId = dataHelper.getMyOffers(true);
        		mSwipeRefreshHelper.registerApiCall(reqId);
			} else {
				ToastUtils.showNoNetworkToast();
				displayListErrorState();
			}
		}
    }
    
    /**
     * Hides the button when the list is full. Otherwise it shows the "all spots" text when
     * totalFilled is 0, or the remaining count, so 5 free spots gives the some-spots text filled
     * with "5".
     */
    private void updateEmptyButton() {
    	if (null != emptyButton && null != model) {
    		if (model.isListFull()) {
    			emptyButton.setVisibility(View.GONE);
    		} else {
    			emptyButton.setVisibility(View.VISIBLE);
    			String buttonText = null;

    			String remainingCount = Integer.toString(model.returnSpotsRemaining());
    			if (remainingCount != null) {
    				// Integer.valueOf parses totalFilled, so it must be numeric here too.
    				if (Integer.valueOf(model.getUserMetaData().totalFilled) == 0) {
    					buttonText = getActivity().getString(R.string.spots_remaining_all);
    				} else {
    					buttonText = getActivity().getString(R.string.spots_remaining_some, remainingCount);
    				}
    			}

    			if (null != buttonText) {
    				emptyButton.setText(buttonText);
    			}
    		}
    	}
    }
	
    /**
     * Removes the shared progress dialog whether or not one is showing.
     */
    public void dismissProgress() {
		CustomProgress.removeProgressDialog();
	}
    
    /**
     * Handles a finished offers request: it stops the pull-to-refresh spinner, updates savings and
     * the scoreboard, then re-renders in the current view mode. When Model has no result or the
     * offers are null, the list is left as it was.
     */
    private void handleGetMyOffersComplete() {
    	swipeRefreshLayout.setRefreshing(false);
    	setTotalSavings(model.getUserMetaData());
		MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);
		result = model.getMyOffers();
        
    	if (result != null) {  	
    		offers = result.offers;
    		barcodeHolder.offerErrorView.setVisibility(View.GONE);
    		// Same numeric requirement on totalEarned as in loadOffers.
    		totalSlots = Integer.parseInt(model.getUserMetaData().totalEarned);
    		if (null != model.getUserMetaData().totalFilled) {
    			String totalFilled = model.getUserMetaData().totalFilled;
    			if (totalFilled != null && totalFilled.equalsIgnoreCase("0")) {
    				barcodeHolder.noOffersBanner.setVisibility(View.VISIBLE);
    				barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image_empty));
    			} else {
    				barcodeHolder.noOffersBanner.setVisibility(View.GONE);
    				barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image));
    			}
    		}
    		
    		if (offers != null && isFullView) {
    			populateFull();
    		} else if (offers != null && !isFullView) {
        		populateList();
        	}
    	}
    	
    	// Checked even when no result came back; popTutorial itself needs a non-null offers list.
    	popTutorial();
    }

    /**
     * After everything has been cleared on the server, this updates the scoreboard, closes the
     * progress dialog, requests the now-empty list when online, announces success and clears the
     * loaded offers held in Model.
     */
    private void handleRemoveAllOffersComplete(String message, int status) {
    	
    	if (dataHelper == null) {
        	dataHelper = DataServiceHelper.getInstance(getActivity());
        }
    	
    	MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);
    	dismissProgress();
    	
		if (SocialSavingsApplication.isConnected()) {
			long reqId = dataHelper.getMyOffers(true);
    		mSwipeRefreshHelper.registerApiCall(reqId);
		} else {
			ToastUtils.showNoNetworkToast();
		}

    	AccessibilityHelper.toastAnnounce(R.string.accessibility_offer_remove_success);
    	model.removeAllLoadedOffers();
    }

	/**
	 * Shows the retry view and hides the savings; tapping retry reruns loadOffers.
	 */
	private void displayListErrorState() {
		barcodeHolder.offerErrorView.setVisibility(View.VISIBLE);
		barcodeHolder.totalSavedView.setVisibility(View.INVISIBLE);
		//Add re-try button listener to error view
		barcodeHolder.offerErrorView.setOnClickListener(new RetryButtonListener());
	}
	
	/**
	 * Shows the barcode error view with a retry handler and stops the spinner.
	 */
	private void displayBarcodeErrorView() {
		barcodeHolder.errorView.setVisibility(View.VISIBLE);
		barcodeHolder.errorView.setOnClickListener(new RetryBarcodeListener());
		barcodeHolder.loadingBarcode.setVisibility(View.GONE);
	}
	
    /**
     * The target fragment lets the dialog call back into onClearCartwheel when the user confirms.
     */
    private void showRemoveAllDialog() {
    	ClearCartwheelDialogFragment dialogFragment = new ClearCartwheelDialogFragment();
    	dialogFragment.setTargetFragment(this, 99);
    	dialogFragment.show(getFragmentManager(), FRAG_TAG);
    }

	/**
	 * Marks the cached offers stale so the next loadOffers refetches them. An offer marked
	 * limitReached first needs a confirmation dialog before the removal request is sent; any other
	 * offer is removed at once when online.
	 */
	private void handleRemoveOfferMessage(MessageObject message) {
		HashMap<String, Object> map = message.getPayload();
		if (map.containsKey("MyOfferTileItemRemoveSelected")) {
			offerToRemove = (Offer) map.get("MyOfferTileItemRemoveSelected");
			
			MyOffersResult result = model.getMyOffers();
			if (result != null) {
				result.setStale(true);
			}
			if (null == dataHelper) {
				dataHelper = DataServiceHelper.getInstance(getActivity());
			}
			
			if (offerToRemove.limitReached) {
				new OfferLimitReachedDialogFragment().show(
            		getFragmentManager(), 
            		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	long reqId = dataHelper.removeOffer(offerToRemove);
                    		mSwipeRefreshHelper.registerApiCall(reqId);
                    		displayProgressMessage(OFFER_DELETE);
                        }
                        },
                    null
            	);
			} else {
				if (SocialSavingsApplication.isConnected()) {
					long reqId = dataHelper.removeOffer(offerToRemove);
		            mSwipeRefreshHelper.registerApiCall(reqId);
					displayProgressMessage(OFFER_DELETE);
				} else {
					ToastUtils.showNoNetworkToast();
				}
			}
		}
	}

    /**
     * Records a removal event when the status is 200 and the offer is known, keeps the scroll
     * position, updates the scoreboard and refetches the list when online. The refetch's
     * completion then renders the list at the saved position.
     */
    private void handleRemoveOfferComplete(String message, int status) {
   
    	if (null == dataHelper) {
    		dataHelper = DataServiceHelper.getInstance(getActivity());
    	}
    
    	if (status == 200) {
    		if (offerToRemove != null) {
    			siteCat.trackRemoveOffer("my offer list", "Remove from List", offerToRemove, null);
    		}
    	}
    	
    	offerToRemove = null;
    	// Saved now so the refreshed list reopens near the removed offer instead of at the top.
    	setListPosition();
    	
    	MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);
        
    	if (SocialSavingsApplication.isConnected()) {
    		if (offerToHighlight == null) {
    			long reqId = dataHelper.getMyOffers(true);
    			mSwipeRefreshHelper.registerApiCall(reqId);
    		}
    	} else {
			ToastUtils.showNoNetworkToast();
		}

    	AccessibilityHelper.toastAnnounce(R.string.accessibility_offer_remove_success);
    }
    
	/**
	 * Routes the three subscribed message types: a removal request, a changed offer list (reload,
	 * keeping the scroll position) and a root refresh (full initData).
	 */
	@Override
	public void handleMessageRouterMessages(MessageObject message) {
		
		if (message.getMessageType().equals("MyOfferTileItemRemoveSelected")) {
			handleRemoveOfferMessage(message);
		}  else if (message.getMessageType().equals("myCartwheelUpdated")) {
			setListPosition();
			loadOffers();
		} else if (message.getMessageType().equals("rootRefreshed")) {
			initData();
		}
	}
	
	/**
	 * Takes no arguments, so a new instance starts in list view unless saved state or the Model
	 * toggle says otherwise.
	 */
	public static MyBarcodeFragment newInstance() {
		
		MyBarcodeFragment fragment = new MyBarcodeFragment();

		return fragment;
	}
    
    /**
     * Inner receiver that reaches the fragment's fields and views. It first tells the refresh
     * tracker that the request id in the extras has returned, then handles the action, and calls
     * the superclass last.
     */
    public class dataServiceReceiver extends DataServiceBroadcastReceiver {
		
		public dataServiceReceiver() { }
		
		@Override
        public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final Bundle extras = intent.getExtras();
			
			// Clearing the returned id lets onRefresh accept a new pull once nothing is pending.
			if (extras != null && extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)) {
	            long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
	            mSwipeRefreshHelper.onApiCallReturned(reqId);
	        }
			
			if (action.equals(DataServiceBroadcastReceiver.GET_MY_OFFERS_COMPLETE)) {
				handleGetMyOffersComplete();
				
			} else if (action.equals(DataServiceBroadcastReceiver.GET_MY_OFFERS_FAILED)) {
				displayListErrorState();
				
			} else if (action.equals(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_COMPLETE)) {
				// Sets the empty-list banner and accessibility text from the metadata before the
				// barcode image is shown.
				if (model.getUserMetaData() != null) {
		        	String totalFilled = model.getUserMetaData().totalFilled;
		        	if (totalFilled != null && totalFilled.equalsIgnoreCase("0")) {
		        		barcodeHolder.noOffersBanner.setVisibility(View.VISIBLE);
		        		barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image_empty));
		        	} else {
		        		barcodeHolder.noOffersBanner.setVisibility(View.GONE);
		        		barcodeHolder.barcodeView.setContentDescription(getString(R.string.accessibility_barcode_image));
		        	}
		        }
				populateBarcode();
				
			} else if (action.equals(DataServiceBroadcastReceiver.GET_BARCODE_IMAGE_FAILED)) {
				displayBarcodeErrorView();
				
			} else if (action.equals(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_COMPLETE)) {
				handleRemoveAllOffersComplete("success", 200);
				
			} else if (action.equals(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_FAILED)) {
				dismissProgress();
				Toast.makeText(getActivity(), "Unable to remove your offers at this time.", Toast.LENGTH_LONG).show();
				
			} else if (action.equals(DataServiceBroadcastReceiver.REMOVE_OFFER_COMPLETE)) {
				Bundle responseBundle = intent.getExtras();
				
				if (responseBundle != null)  {
					// The offer returned with the reply replaces the one picked earlier, so
					// tracking reports the offer the server handled.
					offerToRemove = responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);  
				}
				
				handleRemoveOfferComplete("status good to go", 200);
			} else if (action.equals(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED)) {
				
				dismissProgress();
				Toast.makeText(getActivity(), "Could not remove this item at this time", Toast.LENGTH_LONG).show();
			}
			
			super.onReceive(context, intent);

		}
	}
	
	/**
	 * Holds the list header views: savings text, barcode image and number, empty-list banner,
	 * instructions, spinner and the two error views.
	 */
	private final static class BarcodeViewHolder {
		TextView totalSavedView;
        ImageView barcodeView;
        ImageView noOffersBanner;
        TextView barcodeIdView;
        TextView instructionLabel;
        ProgressBar loadingBarcode;
        View errorView;
        View offerErrorView;
        
        public BarcodeViewHolder(View container) {
        	totalSavedView = (TextView) container.findViewById(R.id.total_savings);
        	barcodeView = (ImageView) container.findViewById(R.id.barcode_image);
        	noOffersBanner = (ImageView) container.findViewById(R.id.no_offers_banner);
        	barcodeIdView = (TextView) container.findViewById(R.id.offers_barcode_id);
        	instructionLabel = (TextView) container.findViewById(R.id.instructions_text);
        	loadingBarcode = (ProgressBar) container.findViewById(R.id.loading_barcode);
        	errorView = container.findViewById(R.id.barcode_image_unavailable);
        	offerErrorView = container.findViewById(R.id.offer_grid_unavailable);
        }
    }
	
	/**
	 * Holds the bottom bar's buttons. Its container also serves as the view that quick-return
	 * scrolling moves.
	 */
	private final static class ButtonsViewHolder {
		View container;
        ImageButton share;
        ImageButton removeAll;
        ImageButton redeemOnline;
        ImageButton fullView;
        
        public ButtonsViewHolder(View container) {
        	this.container = container;
        	share = (ImageButton) container.findViewById(R.id.btn_share);
        	removeAll = (ImageButton) container.findViewById(R.id.btn_remove_all);
        	redeemOnline = (ImageButton) container.findViewById(R.id.btn_online_redeem);
        	fullView = (ImageButton) container.findViewById(R.id.btn_grid);
        }
    }
	
	/**
	 * Picks the progress text by message kind, with every kind other than OFFER_ADD and
	 * OFFER_DELETE sharing the loading text. It opens a non-cancellable dialog, or only changes
	 * the text when one is already showing.
	 */
	private void displayProgressMessage(int messageType) {
		String message;
		switch (messageType) {
			case OFFER_ADD:
				message = getString(R.string.add_offer_loading_msg);
				break;
			case OFFER_DELETE:
				message = getString(R.string.delete_offer_loading_msg);
				break;
			case OFFERS_REFRESH:
				message = getString(R.string.get_offers_loading_msg);
				break;
			case MY_OFFERS:
				message = getString(R.string.get_offers_loading_msg);
				break;
			default:
				message = getString(R.string.get_offers_loading_msg);
				break;
		}
		
		if (!CustomProgress.isShowing()) {
			CustomProgress.showProgressDialog(getActivity(), message, false);
		} else {
			CustomProgress.setViewMessage(getActivity(), message);
		}
	}

	/**
	 * Called by the clear dialog after the user confirms. It shows progress and asks the data
	 * service to remove every offer, and the REMOVE_ALL_OFFERS broadcasts finish the flow.
	 */
	@Override
	public void onClearCartwheel() {
		
		if (null == dataHelper) {
        	dataHelper = DataServiceHelper.getInstance(getActivity());
        }
		
		if (SocialSavingsApplication.isConnected()) {
			displayProgressMessage(OFFER_DELETE);
			dataHelper.removeAllOffers();
		} else {
			ToastUtils.showNoNetworkToast();
		}
	}
	
	/**
	 * Opens the confirmation dialog only when there are offers; otherwise it shows an error toast.
	 */
	private class removeAllListener implements OnClickListener {
		
		public removeAllListener() { }

		@Override
		public void onClick(View v) {
			if (offers != null && !offers.isEmpty()) {
				showRemoveAllDialog();
			} else {
				ToastUtils.showErrorToast(R.string.no_offers_error_msg);
			}
		}
		
	}
	
	/**
	 * Toggles between views. Full view is refused with a toast when there are no offers, while
	 * going back to the list is always allowed.
	 */
	private class fullViewListener implements OnClickListener {
		
		public fullViewListener() { }

		@Override
		public void onClick(View v) {
			if(isFullView) {
	        	populateList();
	        } else {
	        	if(offers == null || offers.isEmpty()) {
	        		ToastUtils.showErrorToast(R.string.no_offers_grid_error_msg, 0, 0);
	        	} else {
	        		populateFull();
	        	}	
	        }
		}
		
	}
	
	/**
	 * Records the tap, then opens the redeem dialog with the result's URL or an alert when there
	 * is none. Nothing is shown while no result has been loaded.
	 */
	private class redeemOnlineListener implements OnClickListener {
		
		public redeemOnlineListener() { }

		@Override
		public void onClick(View v) {
			if (siteCat != null) {
                siteCat.trackActionClick("my offer list", "redeem online");
            }
			
			if (result != null) {
				if (CommonUIUtils.isNullOrEmpty(result.redeemUrl)) {
					CommonUIUtils.showAlertDialog(getActivity(), R.string.redeem_online_no_offers_body, R.string.redeem_online_no_offers_title);
				} else {
					RedeemOnlineDialogFragment fragment = RedeemOnlineDialogFragment.newInstance(result.redeemUrl);
	                fragment.show(getFragmentManager(), FRAG_TAG_REDEEM);
				}
			}
		}
	}
	
	/**
	 * Reruns the full offer load, which again chooses between the cache, a request and the offline
	 * error.
	 */
	private class RetryButtonListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			loadOffers();
		}
		
	}
	
	/**
	 * Hides the error and the banner and shows the spinner before retrying. The banner comes back
	 * only through GET_BARCODE_IMAGE_COMPLETE, so if Model already has the image, populateBarcode
	 * shows it with the banner still hidden.
	 */
	private class RetryBarcodeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			barcodeHolder.loadingBarcode.setVisibility(View.VISIBLE);
   	        barcodeHolder.errorView.setVisibility(View.GONE);
   	        barcodeHolder.noOffersBanner.setVisibility(View.GONE);
   	        model = Model.getInstance();
		    if (null == dataHelper) {
		    	dataHelper = DataServiceHelper.getInstance(getActivity());
		    }
		    
		    if (model.hasBarcodeImage()) {
	        	populateBarcode();
	        } else {
	        	ImageServiceHelper serviceHelper = ImageServiceHelper.getInstance(getActivity());
 	        	serviceHelper.getBarcodeImage();
	        }
		}
		
	}

	/**
	 * Scrolls to the first row, which is the barcode header.
	 */
	@Override
	public void onBackToTopClicked() {
		mListView.smoothScrollToPosition(0);
	}

    /**
     * Ignores a pull while the tracker reports pending requests. Otherwise it requests both
     * current and expired offers and registers both ids, or, when offline, shows a toast and the
     * retry view.
     */
    @Override
    public void onRefresh() {
        if (mSwipeRefreshHelper.pendingRequestCount() <= 0) {
            AccessibilityHelper.announce(getView(), R.string.swipe_refresh_accessibility);
            if (SocialSavingsApplication.isConnected()) {
            	long reqId = dataHelper.getMyOffers(true);
				mSwipeRefreshHelper.registerApiCall(reqId);
            	reqId = dataHelper.getMyExpiredOffers(true);
                mSwipeRefreshHelper.registerApiCall(reqId);
            } else {
            	ToastUtils.showNoNetworkToast();
            	displayListErrorState();
            }
        }
    }
}
