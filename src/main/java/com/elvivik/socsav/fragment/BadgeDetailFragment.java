/*
 * Shows one milestone badge with its image, title, message and locked or unlocked status. The
 * Milestone is passed in through newInstance's arguments and kept across recreation via
 * onSaveInstanceState. populateView draws it on each resume, and shows an error toast instead when
 * no badge is held.
 */
package com.elvivik.socsav.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.widget.ToastUtils;

import java.util.Locale;

public class BadgeDetailFragment
	extends BaseFragment
{
	/*
	 * constants
	 */
	public static final String KEY_BADGE = "keyBadge";

	/*
	 * component vars
	 */
	private SiteCatalyst siteCat;

	/*
	 * gui vars
	 */
	private ImageView badgeImage;
	private ImageView lockImage;
	private TextView title;
	private TextView message;
	private TextView status;

	/*
	 * misc vars
	 */
	private Milestone badgeDetail;
	private CustomFontUtil customFontUtil;

	/*
	 * lifecycle methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is read both before and after the arguments, so when both exist the saved
		// badge is the one kept.
		if (savedInstanceState != null) {
			badgeDetail = savedInstanceState.getParcelable(KEY_BADGE);
		}

		if (getArguments() != null) {
			badgeDetail = getArguments().getParcelable(KEY_BADGE);
		}

		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		if (savedInstanceState != null) {
			badgeDetail = savedInstanceState.getParcelable(KEY_BADGE);
		}

		customFontUtil = new CustomFontUtil(getActivity());

		// A page view is tracked on every creation, including recreations.
		siteCat.trackPageView("badge detail");
	}

	@Override
	public void onResume(){
		super.onResume();
		// The views are filled on every resume rather than at view creation.
		populateView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.badge_detail_fragment, container, false);
		badgeImage = (ImageView) view.findViewById(R.id.badge_image);
		lockImage = (ImageView) view.findViewById(R.id.lock_image);
		title = (TextView) view.findViewById(R.id.badge_title);
		message = (TextView) view.findViewById(R.id.badge_message);
		status = (TextView) view.findViewById(R.id.badge_status);

		return view;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// View references are dropped with the view; badgeDetail is kept for the next view.
		this.badgeImage = null;
		this.lockImage = null;
		this.title = null;
		this.message = null;
		this.status = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The badge is saved only when one is held, so a null badge leaves no key.
		if (badgeDetail != null) {
			outState.putParcelable(KEY_BADGE, badgeDetail);
		}
	}

	/*
	 * gui methods
	 */
	private void populateView(){

		if (badgeDetail != null) {

			// The image is loaded only when a non-empty URL is built from the badge's image
			// request; otherwise the image view keeps whatever it had.
			String imgUrl = ImageRequestUtil.returnCWImageUrl(badgeDetail.imageRequest, 248);
			if (!CommonUIUtils.isNullOrEmpty(imgUrl)) {
				Picasso.with(getActivity()).load(imgUrl).fit().centerCrop().into(badgeImage);
			}

			customFontUtil.setBoldTypeFace(title);
			customFontUtil.setBookTypeFace(message);
			customFontUtil.setBookTypeFace(status);

			// The title is upper-cased using the device's default locale.
			title.setText(badgeDetail.title.toUpperCase(Locale.getDefault()));
			message.setText(badgeDetail.message);

			// Accomplished badges show the unlocked text and the unlock drawable; others show the
			// unlocks text and the lock icon.
			if (badgeDetail.accomplished) {
				status.setText(getActivity().getString(R.string.badge_unlocked));
				lockImage.setImageDrawable(this.getResources().getDrawable(R.drawable.unlock));
			}
			else {
				status.setText(getActivity().getString(R.string.badge_unlocks));
				lockImage.setImageDrawable(this.getResources().getDrawable(R.drawable.lock_icon));
			}
		}
		else {
			ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
		}
	}

	/*
	 * factory methods
	 */
	public static BadgeDetailFragment newInstance(Milestone badge){
		BadgeDetailFragment frag = new BadgeDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_BADGE, badge);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * Getters & Setters
	 */
	@Override
	public boolean hasScoreboard() {
		return false;
	}

	@Override
	public int getLevel() {
		return 2;
	}
}
