/*
 * Connects load lifecycle callbacks to ProgressDialogFragment on one FragmentManager: starting a
 * load shows the dialog, and cancel, error or finish dismisses it.
 */
package com.elvivik.socsav.util.http;

import android.support.v4.app.FragmentManager;

public class ProgressDialogFragmentLoadListener implements ILoadListener {

	/**
	 * These settings are read when onLoadStarted runs, so they must be set before the load starts
	 * to take effect.
	 */
	private       boolean         cancelable           = true;
	private       Integer         loadingMessageResId  = null;
	private final FragmentManager fm;

	public ProgressDialogFragmentLoadListener(FragmentManager fm) {
		this.fm = fm;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setLoadingMessageResId(int loadingMessageResId) {
		this.loadingMessageResId = loadingMessageResId;
	}

	/**
	 * Passing null brings back the dialog's default loading message.
	 */
	public void setLoadingMessageResId(Integer loadingMessageResId) {
		this.loadingMessageResId = loadingMessageResId;
	}

	@Override
	public void onLoadCanceled() {
		ProgressDialogFragment.dismiss(fm);
	}

	@Override
	public void onLoadError(Throwable e) {
		ProgressDialogFragment.dismiss(fm);
	}

	@Override
	public void onLoadFinished() {
		ProgressDialogFragment.dismiss(fm);
	}

	@Override
	public void onLoadStarted(ILoadListener.OnCancelRequestedListener onCancelRequestedListener) {
		ProgressDialogFragment.show(fm, cancelable, loadingMessageResId);
	}
}
