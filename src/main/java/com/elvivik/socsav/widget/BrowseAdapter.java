/*
 * Expandable-list adapter for browsing categories. It builds its own group list from the given
 * categories, adds "all" entries where configured, and renders group headers with an expand
 * indicator. Unless the adapter is tertiary, a child that has children of its own is shown as a
 * nested one-group AnimatedExpandableListView, driven by another BrowseAdapter. That nested list's
 * listeners resize it on expand and collapse and pass level-two selections to the shared
 * OnBrowseItemSelectedListener.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.fragment.BrowseFragment;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.util.CustomFontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Built once by setGroups; it holds new Category wrappers, but the child entries inside them
     * are the caller's own objects.
     */
    private List<Category> mGroups;

    private LayoutInflater mInflater;
    private Context mContext;
    private CustomFontUtil mFontUtil;
    private int mGroupLayout;
    private int mChildLayout;
    private boolean mIncludeAll;
    private boolean mIsTertiary;
    private BrowseFragment.OnBrowseItemSelectedListener mListener;
    private Drawable mCollapsedIndicator;
    private Drawable mExpandedIndicator;
    private Drawable mEmptyIndicator;

    public BrowseAdapter(Context context, List<Category> groups, int groupLayout, int childLayout, boolean includeAll, boolean isTertiary, BrowseFragment.OnBrowseItemSelectedListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFontUtil = new CustomFontUtil(context);
        mGroupLayout = groupLayout;
        mChildLayout = childLayout;
        mIncludeAll = includeAll;
        mIsTertiary = isTertiary;
        mListener = listener;

        setGroups(groups);

        //fetch indicator resources
        mCollapsedIndicator = mContext.getResources().getDrawable(R.drawable.expander_open_holo_light);
        mExpandedIndicator = mContext.getResources().getDrawable(R.drawable.expander_close_holo_light);
        // A transparent indicator for childless groups keeps their text aligned with groups that
        // show an arrow.
        ColorDrawable emptyDrawable = new ColorDrawable();
        emptyDrawable.setColor(mContext.getResources().getColor(android.R.color.transparent));
        mEmptyIndicator = emptyDrawable;

        //set bounds
        int indicatorWidth = mExpandedIndicator.getIntrinsicWidth();
        int indicatorHeight = mExpandedIndicator.getIntrinsicHeight();
        mExpandedIndicator.setBounds(0, 0, indicatorWidth, indicatorHeight);
        mCollapsedIndicator.setBounds(0, 0, indicatorWidth, indicatorHeight);
        mEmptyIndicator.setBounds(0, 0, indicatorWidth, indicatorHeight);
    }

    private void setGroups(List<Category> groups) {
        mGroups = new ArrayList<>();
        // The leading "all" group has an empty child list and no categoryRequest.
        if (mIncludeAll) {
            mGroups.add(generateAllCategory(null)); //add "all" category
        }
        // Sorts the caller's list in place.
        Collections.sort(groups, Category.ALPHA_COMPARATOR); //sort level1s
        for (Category group : groups) {
            Category clonedGroup = new Category();
            clonedGroup.name = group.name;
            clonedGroup.children = new ArrayList<Category>();
            //if there are children (i.e. this is a level1), add an "all" cloned payload, and cloned
            //children (this avoids shuffling/modifying the original payload)
            if (group.children != null) {
                // The "all" child comes first and carries the parent's categoryRequest; the real
                // children follow in alphabetical order, so child position 0 is the "all" entry.
                clonedGroup.children.add(generateAllCategory(group)); //add "all" category
                Collections.sort(group.children, Category.ALPHA_COMPARATOR); //sort level2s
                clonedGroup.children.addAll(group.children);
            } else {
                //set the categoryRequest if this isn't a level1
                clonedGroup.categoryRequest = group.categoryRequest;
            }
            mGroups.add(clonedGroup);
        }
    }

    private Category generateAllCategory(Category group) {
        Category all = new Category();
        all.name = mContext.getString(R.string.browse_all_category_title);
        all.children = new ArrayList<Category>();
        if (group != null) {
            all.categoryRequest = group.categoryRequest;
        }
        return all;
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group 2, child 3 gives 204; group ids are multiples of 100, so child ids stay distinct
        // while a group has at most 99 children.
        return (groupPosition * 100) + childPosition + 1;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new view is built on every call; convertView is never reused here.
        Category category = getChild(groupPosition, childPosition);
        View row;

        //we have level3s and aren't a tertiary browse view
        if (!mIsTertiary && category.children != null && category.children.size() != 0) {
            //create a new expandablelistview for this category, populated with its children
            List<Category> childList = new ArrayList<Category>();
            childList.add(category);
            // The nested adapter gets a one-item list, so its setGroups wraps this category and
            // prepends its own "all" child; it uses the level-two layouts, has no leading "all"
            // group and is not tertiary.
            BrowseAdapter childAdapter = new BrowseAdapter(mContext, childList, R.layout.browse_l2_header_row, R.layout.browse_l2_category_row, false, false, mListener);

            final AnimatedExpandableListView list = new AnimatedExpandableListView(mContext);
            list.setRowHeight(mContext.getResources().getDimensionPixelSize(R.dimen.browse_min_row_height));
            list.setAdapter(childAdapter);
            // The nested list starts collapsed at one row, the header; Level2GroupExpandListener
            // changes the row count when the list opens or closes.
            list.setNumRows(1);
            list.setGroupIndicator(null);
            list.setOnGroupClickListener(new Level2GroupExpandListener(childAdapter));
            list.setOnChildClickListener(new Level2ChildClickListener(childAdapter));
            row = list;
        } else  {
            row = mInflater.inflate(mChildLayout, parent, false);
            //set the actual text
            TextView nameView = (TextView) row.findViewById(R.id.browse_category);
            nameView.setText(category.name);
            mFontUtil.setBookTypeFace(nameView);
        }
        return row;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Counts the leading "all" child where one was added.
        return mGroups.get(groupPosition).children.size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition*100;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(mGroupLayout, parent, false);
        } else {
            view = convertView;
        }
        Category category = getGroup(groupPosition);

        TextView nameView = (TextView) view.findViewById(R.id.browse_category);
        nameView.setText(category.name);
        mFontUtil.setBookTypeFace(nameView);

        Drawable groupIndicator = getDrawableForGroup(category, isExpanded);
        nameView.setCompoundDrawables(groupIndicator, null, null, null);

        return view;
    }

    private Drawable getDrawableForGroup(Category group, boolean isExpanded) {
        // Childless groups get the transparent indicator; otherwise the expanded state picks
        // between the two arrows.
        return group.children.size() == 0 ? mEmptyIndicator : isExpanded ? mExpandedIndicator : mCollapsedIndicator;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reports the tapped child of the nested list, including the "all" entry at position 0, and
     * consumes the click.
     */
    class Level2ChildClickListener implements ExpandableListView.OnChildClickListener {

        private BrowseAdapter adapter;

        public Level2ChildClickListener(BrowseAdapter adapter2) {
            this.adapter = adapter2;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // a level2 category has been selected
            Category category = adapter.getChild(groupPosition, childPosition);
            mListener.onBrowseNavigationItemSelected(category);
            return true;
        }

    }

    class Level2GroupExpandListener implements ExpandableListView.OnGroupClickListener {

        private BrowseAdapter adapter;

        public Level2GroupExpandListener(BrowseAdapter adapter2) {
            this.adapter = adapter2;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            final AnimatedExpandableListView list = (AnimatedExpandableListView) parent;
            // On collapse, the row count returns to one from the collapse callback rather than
            // immediately.
            if(list.isGroupExpanded(groupPosition)) {
                list.collapseGroupWithAnimation(groupPosition);
                list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        list.setNumRows(1);
                    }

                });
            } else {
                // One row for the header plus one per child: three real children plus "all" make
                // four children and five rows.
                list.setNumRows(adapter.getRealChildrenCount(groupPosition) + 1);
                list.expandGroupWithAnimation(groupPosition);
            }
            // The enclosing list must measure again, because this nested list's height follows its
            // row count.
            list.getParent().requestLayout();
            // Consuming the click replaces the default expand and collapse with the animated
            // versions.
            return true;
        }

    }

}
