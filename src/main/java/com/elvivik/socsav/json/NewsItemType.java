package com.elvivik.socsav.json;

/**
 * Constant names must match the server's type strings exactly, because parseName uses valueOf;
 * renaming a constant changes what parses.
 */
public enum NewsItemType {
    offer,											// offer
    offerSlot,										// offerSlot
    friendRedeemedNewsItem,                         // friend redeemed an offer
    friendAddedNewsItem,                            // friend added an offer
    friendsJoinedNewsItem,
    listsNewsItem,
    offersNewsItem,
    imageNewsItem,                                  // image news item
    youAddedNewsItem,                               // you added this offer
    youRedeemedNewsItem,                            // you redeemed this offer
    youJoinedNewsItem,
    friendEarnedNewsItem,
    youEarnedNewsItem;

    /**
     * Returns null for any unknown name, including a null name, since the exception valueOf throws
     * for it is caught here.
     */
    public static NewsItemType parseName(String name) {
        NewsItemType newsItemType = null;
    	try {
            newsItemType = NewsItemType.valueOf(name);
        } catch (Exception ignore) {
        	// Leave it null
        }
    	return newsItemType;
    }
}
