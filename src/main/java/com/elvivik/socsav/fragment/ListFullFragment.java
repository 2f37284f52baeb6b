/*
 * Shows the user's saved offers when their list is full, so they can drop one and make room for a
 * pending offer. Picking a tile sends a router message that starts a remove request through
 * DataServiceHelper. The broadcast receiver then chains the steps: a finished remove starts an add
 * of the offer held in Model, and a finished add closes the progress dialog and refreshes the
 * list. Listeners exist only between onResume and onPause, and offerToRemove and offerToAdd carry
 * the chosen offers to later broadcasts for analytics.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.FacebookEvents;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.ListFullDialogFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.MyOffersListAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListFullFragment extends Fragment implements IMessageSubscriber, IScrollableNewMainFragment
{
    
    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per resume/pause
     * cycle; Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    private boolean receiverRegistered                                      = false;
    /**
     * Passed to displayProgressMessage to choose which loading text the progress dialog shows.
     */
    private static final int OFFER_DELETE                                   = 1;
    private static final int OFFER_ADD                                      = 0;
    /**
     * Key under which newInstance stores the MyOffersResult in the fragment arguments.
     */
    public static final String KEY_MY_OFFERS = "keyMyOffers";
    private dataServiceReceiver dataReceiver                                = null;
    
    /**
     * Set when a tile removal is selected and read later for remove analytics; offerToAdd is set
     * when the remove completes and read in the add-complete branch.
     */
    private Offer offerToRemove;
    private Offer offerToAdd;
    /**
     * The offer list taken from Model in onCreate; onViewCreated needs it to be non-null because
     * it calls size() on it.
     */
    private List<Offer> offers;
    
    private DataServiceHelper dataHelper;
    private FacebookEvents fbEvents;
    private Model model;
    private ListView listView;
    
    private CustomFontUtil customFontUtil;
    
    private SiteCatalyst siteCat;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Built once per instance so setListeners and removeListeners register and unregister the
        // same object.
        dataReceiver = new dataServiceReceiver();
        final Model model = Model.getInstance();
        // getMyOffers() must not return null here, or this line throws.
        offers = model.getMyOffers().offers;
        
        // customFontUtil and siteCat are set only in this branch, yet onViewCreated and the
        // receiver use them without checks, so the view works only when offers is present.
        if (offers != null)
        {
            
            if (siteCat == null)
                siteCat = SiteCatalyst.getInstance();
            siteCat.trackPageView("list full");
            customFontUtil = new CustomFontUtil(getActivity());
        }
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with removeListeners in onPause, so router messages and broadcasts reach this
        // fragment only while it is resumed.
        setListeners();
        
        // Sets the field used by the message handler and the receiver; the local model in onCreate
        // shadows this field and does not assign it.
        model = Model.getInstance();
        if (dataHelper == null)
            dataHelper = DataServiceHelper.getInstance(getActivity());
        
        if (fbEvents == null)
            fbEvents = new FacebookEvents(getActivity());
        
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        removeListeners();
    }
    
    private void setListeners()
    {
        
        SubscriberObject so = new SubscriberObject();
        ArrayList<SubscriberObject> subscriberList = new ArrayList<SubscriberObject>();
        so.setMessageType("MyOfferTileItemRemoveSelected");
        so.setSubscriber(this);
        subscriberList.add(so);
        // Removal messages are then passed to handleMessageRouterMessages.
        MessageRouter.addListenerList(subscriberList);
        
        if (!receiverRegistered)
        {
            // Covers both success and failure of remove and of add, since one remove-then-add
            // sequence can end in any of them.
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.REMOVE_OFFER_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.ADD_OFFER_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.ADD_OFFER_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED);
            getActivity().registerReceiver(dataReceiver, filter);
            receiverRegistered = true;
        }
        
    }
    
    private void removeListeners()
    {
        
        SubscriberObject so = new SubscriberObject();
        so.setMessageType("MyOfferTileItemRemoveSelected");
        so.setSubscriber(this);
        // Built with the same message type and subscriber that setListeners registered.
        MessageRouter.removeListener(so);
        
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_full_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        TextView title = (TextView) view.findViewById(R.id.remove_title);
        customFontUtil.setMediumTypeFace(title);
        
        Button dismissButton = (Button) view.findViewById(R.id.cancel);
        customFontUtil.setBookTypeFace(dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        
        listView = (ListView) view.findViewById(R.id.offer_list);
        int offerCount = offers.size();
        MyOffersListAdapter adapter = new MyOffersListAdapter(getActivity());
        // One slot per offer, so three saved offers give three slots.
        adapter.setTotalSlots(offerCount);
        adapter.setData(offers);
        listView.setAdapter(adapter);
    }
    
    /**
     * Reads the Offer stored under the message-type key, marks the cached result stale, and sends
     * the remove request only when a network is present. The delete progress message is shown
     * first.
     */
    private void handleRemoveOfferMessage(MessageObject message)
    {
        
        // delete Offer
        HashMap<String, Object> map = message.getPayload();
        if (map.containsKey("MyOfferTileItemRemoveSelected"))
        {
            offerToRemove = (Offer) map.get("MyOfferTileItemRemoveSelected");
            MyOffersResult result = model.getMyOffers();
            if (result != null)
                result.setStale(true);
            
            if (dataHelper == null)
                dataHelper = DataServiceHelper.getInstance(getActivity());
            
            if (SocialSavingsApplication.isConnected())
            {
                displayProgressMessage(OFFER_DELETE);
                dataHelper.removeOffer(offerToRemove);
            }
            else
            {
                ToastUtils.showNoNetworkToast();
            }
        }
    }
    
    /**
     * Removes the progress dialog fragment if it is currently being shown.
     */
    public void dismissProgress()
    {
        CustomProgress.removeProgressDialog();
    }
   
    private void displayProgressMessage(int messageType)
    {
        String message = "";
        switch (messageType)
        {
            case OFFER_ADD:
                message = getString(R.string.add_offer_loading_msg);
                break;
            case OFFER_DELETE:
                message = getString(R.string.delete_offer_loading_msg);
                break;
            default:
        }
        // During a remove-then-add sequence the dialog from the delete step is still open, so only
        // its text changes and a second dialog is not stacked.
        if (!CustomProgress.isShowing())
        {
            CustomProgress.showProgressDialog(getActivity(), message, false);
        }
        else
        {
            CustomProgress.setViewMessage(getActivity(), message);
        }
    }
    
    public class dataServiceReceiver extends DataServiceBroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Last step of the sequence: close progress, let ListFullDialogFragment decide whether
            // to appear, and reload the offers.
            if (action.equals(DataServiceBroadcastReceiver.ADD_OFFER_COMPLETE))
            {
                dismissProgress();
                ListFullDialogFragment.showIfNecessary(getFragmentManager());
                if (SocialSavingsApplication.isConnected())
                {
                    // The argument true is passed to the reload request.
                    dataHelper.getMyOffers(true);
                }
                else
                {
                    ToastUtils.showNoNetworkToast();
                }
                siteCat.trackAddOffer("list full", "Add to List", offerToAdd, null);
                
            }
            else if (action.equals(DataServiceBroadcastReceiver.ADD_OFFER_FAILED))
            {
                
                dismissProgress();
                // Sets the pending list-full offer in Model to null with the flag false, after the
                // removal has already succeeded.
                model.setOfferListFull(null, false);
                Toast.makeText(getActivity(), "Sorry, Please try again.", Toast.LENGTH_LONG).show();
                
            }
            else if (action.equals(DataServiceBroadcastReceiver.REMOVE_OFFER_COMPLETE))
            {
                // Progress is not dismissed here; the same dialog switches to the add text while
                // the pending offer and its private flag from Model are sent.
                displayProgressMessage(OFFER_ADD);
                offerToAdd = model.getOfferListFull();
                dataHelper.addOffer(offerToAdd, model.isOfferListFullPrivate(), false);
                siteCat.trackRemoveOffer("list full", "Remove from List", offerToRemove, null);
            }
            
            else if (action.equals(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED))
            {
                dismissProgress();
                Toast.makeText(getActivity(), "Sorry, Please try again.", Toast.LENGTH_LONG).show();
                
            }
            
            // The base receiver's handling runs after this class's branch for every action,
            // including ones not matched above.
            super.onReceive(context, intent);
            
        }
    }
    
    /**
     * Wraps the result as a Parcelable argument under KEY_MY_OFFERS.
     */
    public static ListFullFragment newInstance(MyOffersResult result) {
    	
    	ListFullFragment frag = new ListFullFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_MY_OFFERS, result);
		frag.setArguments(args);
		return frag;
	}
    
    @Override
    public void handleMessageRouterMessages(MessageObject message)
    {
        // Only removal selections are handled; any other type is ignored.
        if (message.getMessageType().equals("MyOfferTileItemRemoveSelected"))
        {
            handleRemoveOfferMessage(message);
        }
    }
    
    @Override
    public void onBackToTopClicked()
    {
        // listView is assigned in onViewCreated, so this needs the view to exist first.
        listView.smoothScrollToPosition(0);
    }
	
}
