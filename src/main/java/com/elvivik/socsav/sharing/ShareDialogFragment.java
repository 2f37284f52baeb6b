/*
 * Shows a chooser dialog of the activities that can handle a share intent; rows for some apps are
 * handed to ShareTargetInterceptor objects instead of being launched. newInstance stores the
 * intent and interceptors in the fragment arguments. onCreateDialog reads them back, indexes the
 * interceptors by package name and builds ShareTargetsAdapter from the matching activities. On a
 * click, onClick asks the adapter for an explicit copy of the intent and for that row's package.
 * It then passes both to the matching interceptor or starts the activity, and dismisses the
 * dialog.
 */
package com.elvivik.socsav.sharing;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.socsav.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_KEY_INTENT = "intent";

    private static final String ARG_KEY_INTERCEPTORS = "interceptors";

    /**
     * Extra keys that callers put in the share intent for interceptors to read;
     * PinterestShareInterceptor turns them into the pin's URL, image and description.
     */
    public static final String EXTRA_URL = "cartwheelUrl";

    public static final String EXTRA_IMAGE_URL = "cartwheelImageUrl";

    public static final String EXTRA_MESSAGE = "cartwheelMessage";

    /**
     * Launcher large icon size in pixels, applied to every row icon so targets show at launcher
     * size.
     */
    private int mIconSize;

    private PackageManager mPm;

    private Map<String, ShareTargetInterceptor> mInterceptors;

    private ShareTargetsAdapter mAdapter;

    /**
     * The intent and interceptors go into the arguments Bundle rather than fields, so they come
     * back when the system recreates the fragment. Each interceptor must therefore be Parcelable.
     */
    public static ShareDialogFragment newInstance(Intent intent, ShareTargetInterceptor... interceptors) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_INTENT, intent);
        args.putParcelableArray(ARG_KEY_INTERCEPTORS, interceptors);

        ShareDialogFragment frag = new ShareDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        mIconSize = am.getLauncherLargeIconSize();
        mPm = getActivity().getPackageManager();

        Bundle args = getArguments();
        Intent origIntent = args.getParcelable(ARG_KEY_INTENT);

        // extract some useful info
        mInterceptors = new HashMap<String, ShareTargetInterceptor>();

        // A re-created fragment gets the array back from a parcel as Parcelable[], so each element is cast.
        Parcelable[] interceptorsArray = args.getParcelableArray(ARG_KEY_INTERCEPTORS);
        // If two interceptors report the same package, the later one replaces the earlier in the
        // map. With no interceptors the array is empty and every target launches normally.
        for (Parcelable parcelable : interceptorsArray) {
            ShareTargetInterceptor interceptor = (ShareTargetInterceptor) parcelable;
            mInterceptors.put(interceptor.getInterceptedPackageName(), interceptor);
        }

        // The intercepted packages double as the set of apps whose activities are merged into one
        // row.
        mAdapter = new ShareTargetsAdapter(getActivity(), origIntent, mInterceptors.keySet());

        // build the dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle("Share") // TODO i18n
                .setSingleChoiceItems(mAdapter, -1, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index, and the adapter's list order is the display order, so both
        // lookups hit the same TargetInfo.
        Intent selectedIntent = mAdapter.getIntentForPosition(which);
        String packageName = mAdapter.getPackageNameForPosition(which);

        if (mInterceptors.containsKey(packageName)) {
            mInterceptors.get(packageName).onShareIntercepted(selectedIntent, getActivity());
        } else {
            startActivity(selectedIntent);
        }

        // Dismissed after either path, so the dialog does not stay open after a choice.
        dismiss();
    }

    private final class ShareTargetsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<ResolveInfo> mResolveList;
        private List<TargetInfo> mList;
        private Intent mIntent;
        private Set<String> mCombinePackageNames;

        public ShareTargetsAdapter(Context context, Intent intent, Set<String> set) {
            mInflater = LayoutInflater.from(context);
            mIntent = intent;
            // A null set is replaced by an empty one, so no app is merged.
            mCombinePackageNames = set == null ? new HashSet<String>() : set;
            buildList();
        }

        /**
         * Targets are the default-category activities for the intent, sorted by display label. For
         * a package in mCombinePackageNames, only the first activity in that order is kept, and it
         * is labelled with the app name. Other packages get one row per activity, labelled with
         * the activity label or the package name. Example: an intercepted app with two share
         * activities yields one row, while a normal app with two yields two.
         */
        private void buildList() {
            mResolveList = mPm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Collections.sort(mResolveList, new ResolveInfo.DisplayNameComparator(mPm));
            mList = new ArrayList<TargetInfo>();

            Set<String> addedPackageNames = new HashSet<String>();

            for (ResolveInfo info : mResolveList) {
                String appPackage = info.activityInfo.applicationInfo.packageName;
                boolean shouldCombine = mCombinePackageNames.contains(appPackage);

                if (shouldCombine && addedPackageNames.contains(appPackage)) {
                    continue; // don't add the same app twice
                }

                CharSequence label;
                if (shouldCombine) {
                    label = info.activityInfo.applicationInfo.loadLabel(mPm);
                } else {
                    label = info.loadLabel(mPm);
                    if (label == null) {
                        label = info.activityInfo.packageName;
                    }
                }

                Drawable icon = info.loadIcon(mPm);
                mList.add(new TargetInfo(info, label, icon));

                addedPackageNames.add(appPackage);
            }
        }

        public String getPackageNameForPosition(int position) {
            TargetInfo info = mList.get(position);
            return info.resolveInfo.activityInfo.applicationInfo.packageName;
        }

        public Intent getIntentForPosition(int position) {
            TargetInfo info = mList.get(position);

            // Each click gets a copy of the original intent made explicit to the row's activity,
            // so the extras in mIntent are never altered.
            Intent intent = new Intent(mIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            ActivityInfo ai = info.resolveInfo.activityInfo;
            intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
            return intent;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public TargetInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (convertView == null) {
                // The icon size is set only when a row is first inflated; recycled rows already
                // carry it.
                row = mInflater.inflate(R.layout.share_dialog_list_item, parent, false);

                ViewHolder holder = new ViewHolder(row);
                row.setTag(holder);

                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.width = mIconSize;
                lp.height = mIconSize;
            } else {
                row = convertView;
            }

            bindView(row, getItem(position));

            return row;
        }

        private void bindView(View row, TargetInfo info) {
            // The holder stored as the row's tag spares findViewById lookups when a row is reused.
            ViewHolder holder = (ViewHolder) row.getTag();
            holder.label.setText(info.label);
            holder.icon.setImageDrawable(info.icon);
        }

    }

    /**
     * Holds one row's resolved activity with its label and icon, loaded once while the list is
     * built.
     */
    private final class TargetInfo {

        CharSequence label;
        Drawable icon;
        ResolveInfo resolveInfo;

        TargetInfo(ResolveInfo info, CharSequence label, Drawable icon) {
            this.resolveInfo = info;
            this.label = label;
            this.icon = icon;
        }

    }

    private static class ViewHolder {

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            label = (TextView) v.findViewById(R.id.label);
        }

        public ImageView icon;
        public TextView label;

    }
}
