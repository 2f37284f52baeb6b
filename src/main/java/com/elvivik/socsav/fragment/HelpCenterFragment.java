/*
 * Shows a list of help questions whose answers open and close in place when a row is tapped. The
 * HttpRequest comes from the fragment arguments, or from the service registry when none was
 * passed. HelpCenterLoaderCallbacks creates a loader for that request and passes its results to
 * the adapter, while a LoadStateViewHolder built on the list's empty view shows loading or error
 * states. While resumed, the fragment listens for registry events, which reset the request and
 * restart the loader. The instance is retained, so the request and the saved load state survive
 * view rebuilds.
 */
package com.elvivik.socsav.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.socsav.Loaders;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.AnalyticsFragmentHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.http.HelpCenterTaskLoader;
import com.elvivik.socsav.manager.IServiceRegistryManager;
import com.elvivik.socsav.manager.ServiceRegistryUtils;
import com.elvivik.socsav.model.HelpQuestion;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.http.EmptyViewInlineLoadListener;
import com.elvivik.socsav.util.http.INoNetworkListener;
import com.elvivik.socsav.util.http.LoadStateViewHolder;
import com.elvivik.socsav.util.http.SocsavLoaderCallbacks;
import com.elvivik.socsav.util.http.ToastNoNetworkListener;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.Box;

import java.util.List;

public class HelpCenterFragment extends BaseFragment implements
        IServiceRegistryManager.IServiceRegistryUpdatedCallback,
        IScrollableNewMainFragment {
    /**
     * Bundle key for pagerPosition in the saved instance state.
     */
    public static final String KEY_POSITION = "position";

    /**
     * Bundle key for the load state's enum ordinal; it is read back with values()[ordinal], so
     * reordering LoadStateViewHolder.State changes what a restored number means.
     */
    private static final String KEY_LOAD_LISTENER_STATE = "loadListener.state";
    private static final String ARG_KEY_HTTP_REQUEST = "httpRequest";

    private SiteCatalyst siteCat;
    private ListView listView;
    private HelpCenterAdapter listAdapter;
    // Inline, empty view when no data is available
    private LoadStateViewHolder loadStateHolder;
    // Preserve load state across onDestroyView()
    private LoadStateViewHolder.State savedLoadState = LoadStateViewHolder.State.NULL;
    /**
     * Only restored in onCreate and written in onSaveInstanceState; nothing else here changes it.
     */
    private int pagerPosition;
    /**
     * Rebuilt in every onCreateView and cleared in onDestroyView, so loader calls that pass it are
     * only made while a view exists.
     */
    private SocsavLoaderCallbacks<List<HelpQuestion>> loaderCallbacks;

    /**
     * Stays null when neither the arguments nor the registry supply a request; null leads to the
     * error state on view creation and to a registry refresh on reload.
     */
    private HttpRequest request;
    /**
     * Static, and reassigned each time a HelpCenterAdapter is constructed, so every adapter uses
     * the most recently created instance.
     */
    private static CustomFontUtil customFontUtil;
    /**
     * Row view whose answer is currently open, or null, so at most one answer is open at a time.
     */
    private View expandedRow = null;

    @Override
    public boolean hasScoreboard() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A request passed through getInstance takes priority over the registry.
        if (arguments != null && arguments.containsKey(ARG_KEY_HTTP_REQUEST)) {
            request = arguments.getParcelable(ARG_KEY_HTTP_REQUEST);
        } else {
            // get the request from the service registry
            request = getHelpCenterRequest();
        }

        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(KEY_POSITION);
        }

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }
        siteCat.trackPageView("help center");

        // Retained across configuration changes, so onCreate is not repeated and request, siteCat
        // and savedLoadState carry over while the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_center, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listAdapter = new HelpCenterAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any open row is closed first. Tapping the open row again leaves nothing
                    // open, and tapping another row opens that one. Example: A is open and B is
                    // tapped, so A collapses, B expands and expandedRow becomes B; tapping B again
                    // collapses it and sets expandedRow to null.
                    if (expandedRow != null) {
                        collapseAnswer(expandedRow);
                    }
                    if (view != expandedRow) {
                        expandAnswer(view);
                        expandedRow = view;
                    } else {
                        expandedRow = null;
                    }
            }
        });

        // Must come before createLoadListener, which passes the loadStateHolder field to the
        // listener it builds.
        loadStateHolder = createLoadStateHolder(savedInstanceState);

        EmptyViewInlineLoadListener loadListener = createLoadListener();
        loaderCallbacks = new HelpCenterLoaderCallbacks(SocialSavingsApplication.getContext(), loadListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no request, the error state is shown and no loader starts; the reload action then
        // asks the registry to refresh. Otherwise initLoader reuses a loader with the same id if
        // one exists, so a rebuilt view gets the existing result and does not fetch again.
        if (request == null) {
            loadStateHolder.setState(LoadStateViewHolder.State.ERROR);
        } else {
            // actually load data
            getLoaderManager().initLoader(Loaders.HELP_CENTER, null, loaderCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listView = null;
        listAdapter = null;
        if (loadStateHolder != null) {
            // Kept in a field because the retained instance outlives the view, so the next
            // createLoadStateHolder can restore it without a Bundle.
            savedLoadState = loadStateHolder.getState();
            loadStateHolder = null;
        }
        loaderCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loadStateHolder != null) {
            // Stored as an ordinal; createLoadStateHolder maps it back through State.values().
            int state = loadStateHolder.getState().ordinal();
            outState.putInt(KEY_LOAD_LISTENER_STATE, state);
        }
        outState.putInt(KEY_POSITION, pagerPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registry callbacks arrive only between onResume and onPause, after onCreateView has set
        // loadStateHolder.
        SocialSavingsApplication.getServiceRegistryManager().registerCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SocialSavingsApplication.getServiceRegistryManager().deregisterCallback(this);
    }

    private void expandAnswer(View questionView) {
        final HelpCenterAdapter.ViewHolder rowHolder = (HelpCenterAdapter.ViewHolder) questionView.getTag();
        // The answer is made visible first so that layout measures its full height. The pre-draw
        // listener then reads that height and animates from 0 up to it while fading in. Returning
        // false skips that one frame so the fully open answer is never drawn, and the listener
        // removes itself so it runs only once.
        rowHolder.answer.setVisibility(View.VISIBLE);
        final ViewTreeObserver observer = rowHolder.answer.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ObjectAnimator height = ObjectAnimator.ofInt(rowHolder.answer, "height", 0, rowHolder.answer.getHeight());
                ObjectAnimator alpha = ObjectAnimator.ofFloat(rowHolder.answer, "alpha", 0f, 1f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(height).with(alpha);
                animatorSet.start();
                observer.removeOnPreDrawListener(this);
                return false;
            }
        });
        // While the row is open, the question's description is its plain text, and the answer text
        // is announced.
        CharSequence question = listAdapter.getItem(rowHolder.position).getQuestion();
        rowHolder.question.setContentDescription(question);
        AccessibilityHelper.announce(rowHolder.answer, rowHolder.answer.getText());
    }

    private void collapseAnswer(View questionView) {
        final HelpCenterAdapter.ViewHolder rowHolder = (HelpCenterAdapter.ViewHolder) questionView.getTag();
        // The height is captured before the animation shrinks it to 0. Both the end and cancel
        // handlers hide the answer and restore this height, so the next expand measures the real
        // size.
        final int originalHeight = rowHolder.answer.getHeight();

        final ViewTreeObserver observer = rowHolder.answer.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ObjectAnimator height = ObjectAnimator.ofInt(rowHolder.answer, "height", originalHeight, 0);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(rowHolder.answer, "alpha", 1f, 0f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(height).with(alpha);
                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rowHolder.answer.setVisibility(View.GONE);
                        rowHolder.answer.setHeight(originalHeight);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        rowHolder.answer.setVisibility(View.GONE);
                        rowHolder.answer.setHeight(originalHeight);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
                observer.removeOnPreDrawListener(this);
                return false;
            }
        });

        // Restores the accessibility-format description that getView assigns to a closed row.
        CharSequence question = listAdapter.getItem(rowHolder.position).getQuestion();
        CharSequence text = getString(R.string.help_center_question_accessibility, question);
        rowHolder.question.setContentDescription(text);
    }

    @Override
    public void onBackToTopClicked() {
        // Needs a live view, because listView is null after onDestroyView.
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onServiceRegistryUpdating() {
        // Registry refresh has started, so the empty view shows loading.
        loadStateHolder.setState(LoadStateViewHolder.State.LOADING);
    }

    @Override
    public void onServiceRegistryError(Throwable exception) {
        loadStateHolder.setState(LoadStateViewHolder.State.ERROR);
    }

    @Override
    public void onServiceRegistryUpdated(IServiceRegistryManager.IServiceRegistry serviceRegistry) {
        // re-set request
        request = getHelpCenterRequest();
        // use restart instead of init, since the registry may have been refreshed
        if (request != null) {
            // restartLoader discards the old loader so a new one is built; onRealCreateLoader
            // reads the request field, which has just been reassigned.
            getLoaderManager().restartLoader(Loaders.HELP_CENTER, null, loaderCallbacks);
        } else {
            loadStateHolder.setState(LoadStateViewHolder.State.ERROR);
        }
    }

    /**
     * Runs from the empty view's reload action. With no request, it triggers a registry refresh
     * whose result comes back through onServiceRegistryUpdated, but only while the fragment is
     * resumed.
     */
    private void restartLoading() {
        if (request == null) {
            SocialSavingsApplication.getServiceRegistryManager().refreshServices();
        } else {
            getLoaderManager().restartLoader(Loaders.HELP_CENTER, null, loaderCallbacks);
        }
    }

    private void onHelpQuestionsLoaded(List<HelpQuestion> helpQuestions) {
        // A null result leaves the current rows as they are; a non-null list replaces them all.
        if (helpQuestions != null) {
            listAdapter.clear();
            addAll(helpQuestions);
        }
    }

    /**
     * ArrayAdapter.addAll exists only from API 11, which the annotation marks.
     */
    @TargetApi(11)
    private void addAll(List<HelpQuestion> helpQuestions) {
        listAdapter.addAll(helpQuestions);
    }

    /**
     * Reads the empty view that onCreateView attached to listView, so it must run after
     * setEmptyView. No reload view is supplied. The state saved on the retained instance wins over
     * the Bundle value, and it is reset to NULL so that it is applied only once.
     */
    private LoadStateViewHolder createLoadStateHolder(Bundle savedInstanceState) {
        View emptyView = listView.getEmptyView();

        View loadingView = emptyView.findViewById(R.id.loading);
        View reloadView = null;
        View errorView = emptyView.findViewById(R.id.error);

        LoadStateViewHolder loadStateHolder = new LoadStateViewHolder(loadingView, reloadView, errorView) {
            @Override
            public void onReload() {
                restartLoading();
            }
        };

        if (savedLoadState != LoadStateViewHolder.State.NULL) {
            loadStateHolder.setState(savedLoadState);
            savedLoadState = LoadStateViewHolder.State.NULL;
        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LOAD_LISTENER_STATE)) {
                loadStateHolder.setState(LoadStateViewHolder.State.values()[savedInstanceState.getInt(KEY_LOAD_LISTENER_STATE)]);
            }
        }

        return loadStateHolder;
    }

    /**
     * Load errors update the empty view through the superclass and also show an error toast; loss
     * of network is reported through a toast listener.
     */
    private EmptyViewInlineLoadListener createLoadListener() {
        INoNetworkListener noNetworkListener = new ToastNoNetworkListener(getActivity());
        EmptyViewInlineLoadListener loadListener = new EmptyViewInlineLoadListener(noNetworkListener,
                loadStateHolder) {

            @Override
            public void onLoadError(Throwable error) {
                super.onLoadError(error);
                ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
            }
        };
        return loadListener;
    }

    /**
     * Callers treat a null result as "service unavailable".
     */
    private static HttpRequest getHelpCenterRequest() {
        return ServiceRegistryUtils.getRequiredHttpRequest(RestService.ServiceName.helpCenter);
    }

    /**
     * Puts the request in the arguments so that onCreate uses it instead of the registry; the
     * track flag and the page name are added to the same arguments for analytics.
     */
    public static HelpCenterFragment getInstance(HttpRequest httpRequest, boolean track) {
        HelpCenterFragment fragment = new HelpCenterFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_HTTP_REQUEST, httpRequest);
        fragment.setArguments(args);
        AnalyticsFragmentHelper.putHierarchy(args, track, "help center");
        return fragment;
    }


    /**
     * Inner class so that onRealCreateLoader reads the fragment's current request each time a
     * loader is created. The same listener handles both load events and no-network events.
     */
    private class HelpCenterLoaderCallbacks extends SocsavLoaderCallbacks<List<HelpQuestion>> {
        public HelpCenterLoaderCallbacks(Context context,
                EmptyViewInlineLoadListener loadListener) {
            super(context);
            this.setLoadListener(loadListener);
            this.setNoNetworkListener(loadListener);
        }

        @Override
        protected Loader<Box<List<HelpQuestion>>> onRealCreateLoader(int id, Bundle args) {
            return new HelpCenterTaskLoader(context, request);
        }

        @Override
        protected void onRealLoadFinished(Loader<Box<List<HelpQuestion>>> loader,
                List<HelpQuestion> results) {
            onHelpQuestionsLoaded(results);
        }
    }

    private static class HelpCenterAdapter extends ArrayAdapter<HelpQuestion> {

        public HelpCenterAdapter(Context context) {
            super(context, R.layout.help_center_row, R.id.question);
            customFontUtil = new CustomFontUtil(context);
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row's tagged
            // ViewHolder keeps the position it was built for, which expandAnswer and
            // collapseAnswer read. Every rebuilt row starts with its answer hidden.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.help_center_row, parent, false);

            ViewHolder holder = new ViewHolder(v, position);
            v.setTag(holder);
            HelpQuestion helpQuestion = getItem(position);

            holder.question.setText(helpQuestion.getQuestion());
            holder.answer.setText(helpQuestion.getAnswer());
            holder.answer.setVisibility(View.GONE);

            customFontUtil.setMediumTypeFace(holder.question);
            customFontUtil.setBookTypeFace(holder.answer);
            CharSequence text = getContext().getString(R.string.help_center_question_accessibility, helpQuestion.getQuestion());
            holder.question.setContentDescription(text);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order rather than the question.
            return position;
        }

        /**
         * Attached as the row's tag; position indexes the adapter item shown in that row.
         */
        static class ViewHolder {
            public TextView question;
            public TextView answer;
            public int position;

            public ViewHolder(View v, int position) {
                question = (TextView) v.findViewById(R.id.question);
                answer = (TextView) v.findViewById(R.id.answer);
                this.position = position;
            }
        }
    }
}
