/*
 * Binds a list of Friend entries to leaderboard rows, each showing a 1-based rank, a name, a
 * savings amount and a profile picture loaded with Picasso. Rows are recycled through a ViewHolder
 * kept in the view's tag. getView first resets the colors, then fills in the data, and restyles
 * the row whose name is "YOU". That row gets the user's own picture, from a URL built once in the
 * constructor. The rank comes only from list order, so the caller must pass the friends already
 * sorted.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.util.CustomFontUtil;

import java.text.NumberFormat;
import java.util.List;

public class FriendLeaderboardAdapter extends BaseAdapter {
    private Context ctx;
    private List<Friend> friends;
    private CustomFontUtil customFontUtil;
    private String myFbId;
    /**
     * Built once from myFbId in the constructor and used for every "YOU" row.
     */
    private String myFbImageURL;
    
    public FriendLeaderboardAdapter(
        Context _context,
        List<Friend> _friends,
        String _myFbId) {
    
        ctx = _context;
        friends = _friends;
        customFontUtil = new CustomFontUtil(ctx);
        myFbId = _myFbId;
        myFbImageURL = "https://graph.facebook.com/"+myFbId+"/picture?type=normal";
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows rather than throwing.
        return (friends != null) ? friends.size() : 0;
    }

    @Override
    public Friend getItem(final int position) {
        // Returns null when the list is null, the position is negative or the stored element is
        // null.
        return (friends != null) && (position >= 0) && (friends.get(position) != null) ? friends.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a friend when the list is reordered.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        View newView = convertView;

        if (newView == null) {
            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params, while the ListView attaches the row itself.
            newView = mInflater.inflate(R.layout.friend_leaderboard_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.profilePic = (ImageView) newView.findViewById(R.id.profile_pic);
            viewHolder.rank = (TextView) newView.findViewById(R.id.rank);
            viewHolder.savings = (TextView) newView.findViewById(R.id.savings);
            viewHolder.name = (TextView) newView.findViewById(R.id.name);
            newView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) newView.getTag();
        }
 
        // in case you are recycling a view that had a different
        // background assigned or had its colors changed...
        viewHolder.rank.setBackgroundResource(R.color.transparent);
        // The "YOU" branch changes the rank background and the text colors, so without these
        // resets a recycled row that once showed the user would stay red.
        viewHolder.rank.setTextColor(ctx.getResources().getColor(R.color.eden_grey_3));
        viewHolder.name.setTextColor(ctx.getResources().getColor(R.color.eden_grey_3));
        viewHolder.savings.setTextColor(ctx.getResources().getColor(R.color.eden_grey_3));
        
        // assign stuff now
        Friend friend = friends.get(position);
        // Position 0 shows "1", position 4 shows "5".
        viewHolder.rank.setText(Integer.toString(position+1)); 
        viewHolder.name.setText(friend.getName());
        // A NaN savings value shows the em dash string. Any other value is formatted as currency
        // in the default locale, so 12.5 becomes "$12.50" in a US locale.
        if(!Double.isNaN(friend.getFriendSavings())) { 
           NumberFormat formatter = NumberFormat.getCurrencyInstance(); 
           String moneyString = formatter.format(friend.getFriendSavings());  
           viewHolder.savings.setText(moneyString);
        }else
            viewHolder.savings.setText(ctx.getString(R.string.emdash));
        
        // The match is case-insensitive, so a friend named "you" also gets the highlighted
        // styling.
        if("YOU".equalsIgnoreCase(friend.getName())){
            viewHolder.rank.setBackgroundResource(R.drawable.red_circle);
            viewHolder.rank.setTextColor(ctx.getResources().getColor(R.color.eden_white));
            viewHolder.name.setTextColor(ctx.getResources().getColor(R.color.eden_red));
            viewHolder.savings.setTextColor(ctx.getResources().getColor(R.color.eden_red));
            Picasso
            .with(ctx)
            .load(myFbImageURL)
            .fit()
            .centerCrop()
            .into(viewHolder.profilePic);
            // Typefaces are set in both branches so a recycled row never keeps the other branch's
            // weight.
            customFontUtil.setMediumTypeFace(viewHolder.name);
            customFontUtil.setMediumTypeFace(viewHolder.savings);
        }else{
            // The ${fbPictureType} placeholder is replaced with "normal", the same size that the
            // user's own picture URL requests.
            String friendURL = friend.getImageRequest().url.replace("${fbPictureType}", "normal");
            Picasso
            .with(ctx)
            .load(friendURL)
            .fit()
            .centerCrop()
            .into(viewHolder.profilePic);
            customFontUtil.setBookTypeFace(viewHolder.name);
            customFontUtil.setBookTypeFace(viewHolder.savings);
        }
        
        // The description is set only when friendRequest is non-null; otherwise it is cleared,
        // so a recycled row keeps no earlier description. It reads the savings text, so it must stay after
        // the savings are set.
        if (friend.friendRequest != null) {
            newView.setContentDescription(friend.getName() != null ? ctx.getString(R.string.accessibility_friend_leaderboard,
                friend.getName(), String.valueOf(position + 1), viewHolder.savings.getText()) :
                    ctx.getString(R.string.accessibility_fallback_profile_image_button));
            } else {
                newView.setContentDescription(null);
            }
        
        // The rank uses the book typeface in every row, whichever branch ran.
        customFontUtil.setBookTypeFace(viewHolder.rank);
      
        return newView;
    }

    /**
     * Caches the row's child views so binding avoids a findViewById call each time.
     */
    static class ViewHolder {
        public TextView name;
        public TextView savings;
        public TextView rank;
        public ImageView profilePic;
    }
}
