/*
 * Load-state holder whose LOADED state leaves the empty view showing and hides the loading and
 * error views.
 */
package com.elvivik.socsav.util.http;

import android.view.View;

public abstract class ListViewLoadStateViewHolder extends LoadStateViewHolder {

	public ListViewLoadStateViewHolder(View loadingView,
	                                   View emptyView,
	                                   View errorView) {
		super(loadingView, emptyView, errorView);
	}

	@Override
	protected void onStateLoaded() {
		// super hides all three views first; the empty view is then made visible again, so this
		// order must be kept.
		super.onStateLoaded();

		// the empty view stays shown once loaded
		setLoadingViewVisibile(false);
		setErrorViewVisibile(false);
		setEmptyViewVisibile(true);
	}
}
