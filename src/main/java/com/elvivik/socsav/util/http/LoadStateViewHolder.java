/*
 * Switches loading, empty and error views according to a State value, with a hook method for each
 * state that subclasses can override. The error view, or its content_unavailable child if present,
 * triggers the abstract onReload when tapped. Any of the three views may be null; visibility
 * changes to a null view are skipped.
 */
package com.elvivik.socsav.util.http;

import android.view.View;

import com.elvivik.socsav.R;

public abstract class LoadStateViewHolder {

	private State                state;
	public final  View           loadingView;
	public final  View           emptyView;
	public final  View           errorView;
	/**
	 * A single listener shared by whichever view is made tappable in the constructor.
	 */
	private final View.OnClickListener onRetryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onReload();
		}
	};

	public LoadStateViewHolder(View loadingView, View emptyView, View errorView) {
		this.loadingView = loadingView;
		this.emptyView = emptyView;
		this.errorView = errorView;

		// ensure that when the error view is tapped on, the data is refreshed
		if(errorView != null) {
			final View retryView = errorView.findViewById(R.id.content_unavailable);
			((retryView != null) ? retryView : errorView).setOnClickListener(onRetryClickListener);
		}

		// start in the empty state
		setState(State.EMPTY);
	}

	public State getState() {
		return state;
	}

	/**
	 * Every enum constant passes isValidState, so only null is rejected: it leaves the state
	 * unchanged and avoids a switch on null. Setting the current state again runs its hook again.
	 */
	public void setState(State state) {
		if(isValidState(state)) {
			this.state = state;

			switch(state) {
			case LOADING:
				onStateLoading();
				break;
			case LOADED:
				onStateLoaded();
				break;
			case EMPTY:
				onStateEmpty();
				break;
			case ERROR:
				onStateError();
				break;
			case NULL:
				onStateNull();
				break;
			}
		}
	}

	public abstract void onReload();

	protected void onStateError() {
		setLoadingViewVisibile(false);
		setEmptyViewVisibile(false);
		setErrorViewVisibile(true);
	}

	protected void onStateEmpty() {
		setLoadingViewVisibile(false);
		setErrorViewVisibile(false);
		setEmptyViewVisibile(true);
	}

	protected void onStateLoaded() {
		setLoadingViewVisibile(false);
		setEmptyViewVisibile(false);
		setErrorViewVisibile(false);
	}

	protected void onStateLoading() {
		setErrorViewVisibile(false);
		setEmptyViewVisibile(false);
		setLoadingViewVisibile(true);
	}

	/**
	 * Only the loading view is hidden; the empty and error views keep whatever visibility they
	 * had.
	 */
	protected void onStateNull() {
		setLoadingViewVisibile(false);
	}

	private static boolean isValidState(State state) {
		return state == State.LOADING
				|| state == State.LOADED
				|| state == State.EMPTY
				|| state == State.ERROR
				|| state == State.NULL;
	}

	/**
	 * Hidden views use GONE rather than INVISIBLE, so they take up no layout space.
	 */
	protected final void setLoadingViewVisibile(boolean visible) {
		setViewVisibility(loadingView, (visible ? View.VISIBLE : View.GONE));
	}

	protected final void setEmptyViewVisibile(boolean visible) {
		setViewVisibility(emptyView, (visible ? View.VISIBLE : View.GONE));
	}

	protected final void setErrorViewVisibile(boolean visible) {
		setViewVisibility(errorView, (visible ? View.VISIBLE : View.GONE));
	}

	private static void setViewVisibility(View view, int visibility) {
		if(view != null) view.setVisibility(visibility);
	}

	public enum State {
		/** A null (or empty) view state */
		NULL,

		/* Invariant:
		   - loadingView is visible */
		LOADING,

		/* Invariant:
		   - loadingView, emptyView, and errorView are invisible */
		LOADED,

		/* Invariant:
		   - loadingView, and errorView are invisible
		   - emptyView is visible */
		EMPTY,

		/* Invariant:
		   - loadingView, and emptyView are invisible
		   - errorView is visible */
		ERROR
	}
}
