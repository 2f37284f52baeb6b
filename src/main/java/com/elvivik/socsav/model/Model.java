/*
 * Holds the app's in-memory session state in one shared instance that getInstance creates on first
 * call. Whole server results such as offers, profile, notifications and categories are stored
 * through plain setters. Offers, friends and collections loaded one by one go into string-keyed
 * maps that the has/get methods query. Bitmaps live in an LruCache that exists only after
 * initBitmapCache, and getBitmapFromCache turns a URL into its key with parseFilenameFromUrl. The
 * authenticated flag depends on the service table from setRootServices. clear drops most state,
 * including the bitmap cache, so initBitmapCache must run again before any image call.
 */
package com.elvivik.socsav.model;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.elvivik.socsav.security.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Model {
    /**
     * The shared instance; clear resets its contents and never replaces the object itself.
     */
    private static Model instance;

    private Services services;
    private boolean isAuthenticated = false;
    private boolean isFirstTimeLoggedIn = false;
    private boolean isLazyLoadSearchResults = false;
    private boolean isFullCardViewToggle = false;
    private MergeSignInResult mergeSignInResult;

    private MyOffersResult myOffers;
    private OfferSearchResults searchResults;
    /**
     * Keyed by String.valueOf(offer.id), so an offer with id 42 is found under "42". clear sets
     * this map to null, and addLoadedOffer recreates it.
     */
    private HashMap<String, Offer> LoadedOffers =  new HashMap<String, Offer>();
    private HashMap<String, FriendDetails> loadedFriends = new HashMap<String, FriendDetails>();
    private List<OfferList> collectionList;
    /**
     * Keyed by the decimal string of offerList.id. The map is never reassigned here, so clear
     * empties it instead of nulling it.
     */
    private HashMap<String, OfferListDetails> loadedCollections = new HashMap<String, OfferListDetails>();
    private ExpiredOffersResult myExpiredOffers;
    private List<Friend> mySortedFriends;

    private UserStatus myProfile;
    private NotificationsResult notifications;
    private NotificationsResult unreadNotifications;
    private MyMilestonesResult milestones;
    private AccomplishmentsResult accomplishments;
    private Bitmap barcodeImage = null;
    private Facepile myFriends;
    private NewsItemsResult myNewsItems;
    private CategoryResult categories;
    private CategoryOffersResponse categoryOffers;
    private UserMetaData userMetaData;
    private ArrayList<String> headers;
    private ArrayList<String> browseSelectedCategories;
    private Offer offerToHighlight, offerListFull;
    private ArrayList<Offer> changedOffers;

    private String mergeSuggestText, mergeSuggestTitle;
    private RecommendedOffersResponse recommendedOffers;

    private boolean offerListFullPrivate;
    private String googleProfileImageUrl;

    // keep track of already viewed offers
    private List<Integer> offersViewedList;

    /**
     * Null until initBitmapCache runs. hasImage, getBitmapFromCache and putBitmapToCache all use
     * it without a null check.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private boolean hasDiskCache = false;

	public MergeSignInResult getMergeSignInResult()
	{
		return mergeSignInResult;
	}

	public boolean isSocialExperience()
	{
		return myProfile != null ? myProfile.socialMergeType : false;
	}

	public boolean isTgtLogin()
	{
		// Unlike isSocialExperience, this reads myProfile without a null check, so setMyProfile
		// must have stored a profile before this is called.
		return Credentials.getInstance().isTgtLogin() && ! myProfile.socialMergeType;
	}

	public boolean isGoogleLogin()
	{
		return Credentials.getInstance().isGoogleLogin();
	}

	public void setMergeSignInResult(MergeSignInResult result)
	{
		this.mergeSignInResult = result;
	}

	public void addChangedOffer(Offer offer)
	{
		// Created lazily; clearChangedOffers empties the list but keeps the instance.
		if (changedOffers == null)
		{
			changedOffers = new ArrayList<Offer>();
		}

		changedOffers.add(offer);
	}

	public Offer getChangedOfferById(String id)
	{
		Offer returnOffer = null;

		if (changedOffers == null)
		{
			return returnOffer;
		}

		// Scans the whole list and keeps the last match, so if the same uuid was added twice the
		// later entry is returned. Offers are matched by uuid here, not by id.
		for (Offer o : changedOffers)
		{
			if (o.uuid.equals(id))
			{
				returnOffer = o;
			}
		}

		return returnOffer;
	}

	public void clearChangedOffers()
	{
		if (changedOffers != null)
		{
			changedOffers.clear();
		}
	}

	/**
	 * Returns a new array, so changing it leaves the stored list alone. A null list yields the
	 * single default "all offers". After clearSelectedBrowseCategories the list is empty rather
	 * than null, so an empty array is returned instead.
	 */
	public String[] getBrowseSelectedCategories()
	{
		String[] newArray = null;

		if (browseSelectedCategories != null)
		{
			int i = browseSelectedCategories.size();
			newArray = new String[i];
			for (int cnt = 0; cnt < browseSelectedCategories.size(); cnt++)
			{
				newArray[cnt] = browseSelectedCategories.get(cnt);
			}
		}
		else
		{
			newArray = new String[] { "all offers" };
		}
		
		return newArray;
	}

	public void setBrowseSelectedCategories(ArrayList<String> Categories)
	{
		// Keeps the caller's list object itself, so later changes the caller makes to it show up
		// here.
		this.browseSelectedCategories = Categories;
	}

	public void addStringToSelectedBrowseCategories(String str)
	{
		if (browseSelectedCategories == null)
		{
			browseSelectedCategories = new ArrayList<String>();
		}
		browseSelectedCategories.add(str);
	}

	public void clearSelectedBrowseCategories()
	{
		if (browseSelectedCategories != null)
		{
			browseSelectedCategories.clear();
		}
	}

	public ArrayList<String> getHeaders()
	{
		return headers;
	}

	public void setHeaders(ArrayList<String> headers)
	{
		this.headers = headers;
	}

	public void clearHeaders()
	{
		headers = null;
	}

	public boolean hasImage(String filekey)
	{
		// Looks up the key exactly as given, without running it through parseFilenameFromUrl as
		// getBitmapFromCache does.
		return bitmapCache.get(filekey) == null ? false : true;
	}

	public NewsItemsResult getMyNewsItems()
	{
		return myNewsItems;
	}

	public void setMyNewsItems(NewsItemsResult myNewsItems)
	{
		this.myNewsItems = myNewsItems;
	}

	public Facepile getMyFriends()
	{
		return myFriends;
	}

	public void setMySortedFriends(List<Friend> friends)
	{
		mySortedFriends = friends;
	}

	public List<Friend> getMySortedFriends()
	{
		return mySortedFriends;
	}

	public void setMyFriends(Facepile myFriends)
	{
		this.myFriends = myFriends;
	}

	public LruCache<String, Bitmap> getBitmapCache()
	{
		return bitmapCache;
	}

	public UserMetaData getUserMetaData()
	{
		return userMetaData;
	}

	public void setUserMetaData(UserMetaData userMetaData)
	{
		this.userMetaData = userMetaData;
	}

	public int returnSpotsRemaining()
	{
		// Both totals are numeric strings, so totalEarned "10" and totalFilled "7" give 3.
		// Requires userMetaData to be set, and non-numeric text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getUserMetaData().totalEarned) - Integer.parseInt(getUserMetaData().totalFilled);
	}

	public boolean isListFull()
	{
		boolean bool = false;
		// With no metadata the list counts as not full. Otherwise filled "10" against earned "10"
		// is full, while "7" against "10" is not.
		if (userMetaData != null)
		{
			if (Integer.parseInt(getUserMetaData().totalFilled) >= Integer.parseInt(getUserMetaData().totalEarned))
			{
				bool = true;
			}
		}

		return bool;
	}

	public boolean hasDiskCache()
	{
		return hasDiskCache;
	}

	public void setHasDiskCache(boolean set)
	{
		hasDiskCache = set;
	}


	public static Model getInstance()
	{
		if (instance == null)
			instance = new Model();
		return instance;
	}

	public void initBitmapCache(int cacheSize)
	{
		// cacheSize caps the number of entries, since sizeOf is not overridden here. Calling this
		// again replaces the cache and drops every bitmap in it.
		bitmapCache = new LruCache<String, Bitmap>(cacheSize);
	}

	public AccomplishmentsResult getAccomplishments()
	{
		return accomplishments;
	}

	public void setAccomplishments(AccomplishmentsResult accomplishments)
	{
		this.accomplishments = accomplishments;
	}

	public MyMilestonesResult getMilestones()
	{
		return milestones;
	}

	public void setMilestones(MyMilestonesResult milestones)
	{
		this.milestones = milestones;
	}

	public NotificationsResult getNotifications()
	{
		return notifications;
	}

	public void setNotifications(NotificationsResult notifications)
	{
		this.notifications = notifications;
	}

	public NotificationsResult getUnreadNotifications()
	{
		return unreadNotifications;
	}

	public void setUnreadNotifications(NotificationsResult unreadNotifications)
	{
		this.unreadNotifications = unreadNotifications;
	}

	public Bitmap getBarcodeImage()
	{
		return barcodeImage;
	}

	public void setBarcodeImage(Bitmap bitmap)
	{
		barcodeImage = bitmap;
	}

	public boolean hasBarcodeImage()
	{
		return barcodeImage != null;
	}

	public boolean hasMyProfile()
	{
		return myProfile != null;
	}

	public UserStatus getMyProfile()
	{
		return myProfile;
	}

	public void setMyProfile(UserStatus myProfile)
	{
		this.myProfile = myProfile;
	}

	public String getGoogleProfileImageUrl()
	{
		return googleProfileImageUrl;
	}

	public void setGoogleProfileImageUrl(String googleProfileImageUrl)
	{
		this.googleProfileImageUrl = googleProfileImageUrl;
	}

	public boolean hasOfferId(String offerId)
	{
		boolean hasOffer = false;

		if(LoadedOffers != null)
		{
			// Keys are strings, so the id must be passed in the same decimal form that
			// addLoadedOffer uses.
			hasOffer = LoadedOffers.containsKey(offerId);
		}

		return hasOffer;
	}

	public Offer getOfferById(String offerId)
	{
		Offer returnOffer = null;

		if(LoadedOffers != null && LoadedOffers.containsKey(offerId))
		{
			returnOffer = LoadedOffers.get(offerId);	
		}


		return returnOffer;
	}

	public void addLoadedOffer(Offer _offer)
	{
		if(LoadedOffers != null)
		{
			// An existing entry with the same id is replaced.
			LoadedOffers.put(String.valueOf(_offer.id), _offer);
		}
		else
		{
			// Reached after clear, which sets the map to null.
			LoadedOffers = new HashMap<String, Offer>();
			LoadedOffers.put(String.valueOf(_offer.id), _offer);
		}
	}

	public void setLoadedOfferStale(String _offerId, boolean _bool)
	{
		if(LoadedOffers != null)
		{
			if (LoadedOffers.containsKey(_offerId))
			{
				// Sets the flag on the cached Offer object itself, so anything holding that object
				// sees the change.
				LoadedOffers.get(_offerId).isStale = _bool;
			}
		}

	}

	public void removeLoadedOffer(String _offerId)
	{
		if(LoadedOffers != null)
		{
			if (LoadedOffers.containsKey(_offerId))
			{
				LoadedOffers.remove(_offerId);
			}
		}
	}

	public void removeAllLoadedOffers()
	{
		if(LoadedOffers != null)
		{
			if ( ! LoadedOffers.isEmpty())
			{
				LoadedOffers.clear();			
			}
		}
	}

	public boolean hasFriendId(String _friendId)
	{
		boolean hasFriend = false;

		if(loadedFriends != null)
		{
			hasFriend = loadedFriends.containsKey(_friendId);
		}

		return hasFriend;
	}

	public FriendDetails getFriendDetailsById(String _friendId)
	{
		FriendDetails returnFriend = null;

		if(loadedFriends != null && loadedFriends.containsKey(_friendId))
		{
			returnFriend = loadedFriends.get(_friendId);
		}


		return returnFriend;
	}

	public void addLoadedFriend(FriendDetails friend)
	{
		if(loadedFriends != null)
		{
			// Keyed by getFriendId; details for an id already present replace the earlier ones.
			loadedFriends.put(friend.getFriendId(), friend);
		}
		else
		{
			loadedFriends = new HashMap<String, FriendDetails>();
			loadedFriends.put(friend.getFriendId(), friend);
		}
	}

	public void removeLoadedFriend(String _friendId)
	{
		if(loadedFriends != null)
		{
			if (loadedFriends.containsKey(_friendId))
			{
				loadedFriends.remove(_friendId);
			}
		}
	}

	public void removeAllLoadedFriends()
	{
		if(loadedFriends != null)
		{
			if ( ! loadedFriends.isEmpty())
			{
				loadedFriends.clear();
			}
		}
	}

	public void removeLoadedCollection(String _listUuid)
	{
		if(loadedCollections != null)
		{
			if (loadedCollections.containsKey(_listUuid))
			{
				loadedCollections.remove(_listUuid);
			}
		}
	}

	public void addLoadedCollection(OfferListDetails list)
	{
		// Lists with no offerList or with id 0 are dropped without notice, so hasLoadedCollection
		// stays false for them.
		if(loadedCollections != null && list.offerList != null && list.offerList.id != 0)
		{
			loadedCollections.put(String.valueOf(list.offerList.id), list);
		}
	}

	public List<OfferList> getCollectionList()
	{
		return collectionList;
	}

	public void setCollectionList(List<OfferList> collectionList)
	{
		this.collectionList = collectionList;
	}

	public boolean hasLoadedCollection(String _collectionId)
	{
		return loadedCollections != null && loadedCollections.containsKey(_collectionId);
	}

	public OfferListDetails getCollectionById(String _collectionId)
	{
		OfferListDetails details = null;

		if(loadedCollections.containsKey(_collectionId))
		{
			details = loadedCollections.get(_collectionId);
		}

		return details;
	}

	public void setRootServices(Services _services)
	{
		services = _services;
	}

	public Services  getServices()
	{
		return services;
	}

	public RestService getServiceByName(RestService.ServiceName name)
	{
		RestService returnService = null;
		// Returns null when no services were set, when their map is absent, or when name is null.
		if(services != null && services.services != null && name != null)
		{		
			returnService = services.services.get(name);
		}

		return returnService;
	}

	public boolean isAuthenticated()
	{
		return isAuthenticated;
	}

	public void setIsAuthenticated(boolean _authenticated)
	{
		// The flag becomes true only if the signOut service is registered, so setRootServices must
		// run first. Otherwise the flag stays false even when true is passed.
		if(_authenticated && getServiceByName(RestService.ServiceName.signOut) != null)
		{
			isAuthenticated = true;
		}
		else
		{
			isAuthenticated = false;
		}
	}

	public boolean isFirstTimeLoggedIn()
	{
		return isFirstTimeLoggedIn;
	}

	public void setIsFirstTimeLoggedIn(boolean bool)
	{
		isFirstTimeLoggedIn = bool;
	}

	public boolean isFullCardViewToggle()
	{
		return isFullCardViewToggle;
	}

	public void setFullCardViewToggle(boolean bool)
	{
		isFullCardViewToggle = bool;
	}

	public MyOffersResult getMyOffers()
	{
		return myOffers;
	}

	public void setMyOffers(MyOffersResult offers)
	{
		myOffers = offers;
	}

	public OfferSearchResults getSearchResults()
	{
		return searchResults;
	}

	public void setSearchResults(OfferSearchResults searchResults)
	{
		this.searchResults = searchResults;
	}

	public boolean isLazyLoadSearchResults()
	{
		return isLazyLoadSearchResults;
	}

	public void setLazyLoadSearchResults(boolean isLazyLoadSearchResults)
	{
		this.isLazyLoadSearchResults = isLazyLoadSearchResults;
	}

	public void setExpiredOffers(ExpiredOffersResult _expiredOffers)
	{
		myExpiredOffers = _expiredOffers;
	}

	public ExpiredOffersResult getExpiredOffers()
	{
		return myExpiredOffers;
	}

	public boolean hasMyOffers()
	{
		boolean returnValue = false;
		if (myOffers != null)
		{
			returnValue =  true;
		}

		return returnValue;
	}

	public void setOfferToHighlight(Offer _offer)
	{
		offerToHighlight = _offer;
	}

	public Offer getOfferToHighlight()
	{
		return offerToHighlight;
	}

	public void setOfferListFull(Offer _offer, boolean _private)
	{
		// The offer and its private flag are always replaced together.
		offerListFull = _offer;
		offerListFullPrivate = _private;
	}

	public Offer getOfferListFull()
	{
		return offerListFull;
	}
	public boolean isOfferListFullPrivate()
	{
		return offerListFullPrivate;
	}


	public void addOfferViewed(int id)
	{
		// Duplicates are kept, so an id viewed twice appears twice.
		if (offersViewedList != null)
		{
			offersViewedList.add(id);
		}
		else
		{
			offersViewedList = new ArrayList<Integer>();
			offersViewedList.add(id);			
		}
	}

	/**
	 * Appends the id of every offer in list to the viewed ids rather than replacing them. A null
	 * list does nothing, and an empty one only creates the list if it was absent.
	 */
	public void setOfferList(List<Offer> list)
	{
		if (list != null)
		{
			if (offersViewedList != null)
			{
				for (Offer o : list)
				{
					offersViewedList.add(o.id);
				}
			}
			else
			{
				offersViewedList = new ArrayList<Integer>();
				for (Offer o : list)
				{
					offersViewedList.add(o.id);
				}
			}
		}
	}

	public List<Integer> getOffersViewedList()
	{
		return offersViewedList;
	}

	public void removeOffersViewed()
	{
		if (offersViewedList != null)
		{
			if ( ! offersViewedList.isEmpty())
			{
				// Empties the existing list in place, so a reference from getOffersViewedList sees
				// it empty.
				offersViewedList.clear();
			}
		}
	}

	public CategoryResult getCategories()
	{
		return categories;
	}

	public void setCategories(CategoryResult categories)
	{
		this.categories = categories;
	}

	public CategoryOffersResponse getCategoryOffers()
	{
		return categoryOffers;
	}

	public void setCategoryOffers(CategoryOffersResponse categoryOffers)
	{
		this.categoryOffers = categoryOffers;
	}

	public String getMergeSuggestText()
	{
		return mergeSuggestText;
	}

	public void setMergeSuggestText(String mergeSuggestText)
	{
		this.mergeSuggestText = mergeSuggestText;
	}

	public String getMergeSuggestTitle()
	{
		return mergeSuggestTitle;
	}

	public void setMergeSuggestTitle(String mergeSuggestTitle)
	{
		this.mergeSuggestTitle = mergeSuggestTitle;
	}

	public RecommendedOffersResponse getRecommendedOffers()
	{
		return recommendedOffers;
	}

	public void setRecommendedOffers(RecommendedOffersResponse recommendedOffers)
	{
		this.recommendedOffers = recommendedOffers;
	}

	// guard against crappy / malformed urls
	public Bitmap getBitmapFromCache(final String url)
	{
		Bitmap map = null;

		if (url != null)
		{
			// The URL is converted by parseFilenameFromUrl, so a bitmap is found only if
			// putBitmapToCache stored it under that converted key. A null url returns null without
			// touching the cache.
			String keyString = parseFilenameFromUrl(url);
			map = bitmapCache.get(keyString);
		}

		return map;
	}

	public void putBitmapToCache(final String id, Bitmap bmp)
	{
		bitmapCache.put(id, bmp);
	}

	public static String parseFilenameFromUrl(String url)
	{
		String returnString = null;

		if (url != null)
		{
			returnString = url;
			returnString = returnString.replace("\\/", "_")
					.replace(".", "_")
					.replace(":", "_")
					.replace("?", "_")
					.replace("%", "_")
					.replace("+", "_")
					.replace("=", "_")
					.replace("&", "_");
		}

		return returnString;
	}

	/**
	 * Most fields go to null or false, while changed offers, viewed offers, friends and
	 * collections are emptied in place. searchResults, myFriends, mySortedFriends, categoryOffers,
	 * accomplishments, googleProfileImageUrl and isFirstTimeLoggedIn are left as they are.
	 */
	public void clear()
	{
		clearChangedOffers();
		services = null;
		isAuthenticated = false;
		myOffers = null;
		LoadedOffers = null;
		myProfile = null;
		barcodeImage = null;
		offerToHighlight = null;
		myExpiredOffers = null;
		milestones = null;
		notifications = null;
		removeOffersViewed();
		loadedFriends.clear();
		collectionList = null;
		loadedCollections.clear();
		// From here on, hasImage, getBitmapFromCache and putBitmapToCache need initBitmapCache to
		// be called again.
		bitmapCache = null;
		hasDiskCache = false;
		unreadNotifications = null;
		myNewsItems = null;
		collectionList = null;
		categories = null;
		userMetaData = null;
		headers = null;
		browseSelectedCategories = null;
		offerListFull = null;
		isFullCardViewToggle = false;
		mergeSignInResult = null;
		mergeSuggestText = null;
		mergeSuggestTitle = null;
		recommendedOffers = null;
	}

}
