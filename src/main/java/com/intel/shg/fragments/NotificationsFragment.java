/*
 * Lists the notifications held by NotificationStore in a RecyclerView and shows an empty-state
 * text when there are none. updateNotifications takes the store from the caller and creates the
 * adapter on its first call. The inner receiver is registered for the local notification-changed
 * broadcast between onCreateView and onDestroyView, and it refreshes the list and the empty state.
 * Pull-to-refresh clears the router's DataCache, fetches it again and shows an error when the
 * fetch returns a result. setArrowVisibility shows or hides the home text and arrow.
 */
package com.intel.shg.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.adapters.NotificationAdapter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.NotificationStore;

public class NotificationsFragment extends BaseFragment {

    private TextView emptyText;
    /**
     * Public so that callers can reach the list directly.
     */
    public RecyclerView notificationList;
    /**
     * Null until the first updateNotifications call with a non-null store; the receiver does
     * nothing until then.
     */
    public NotificationAdapter adapter;
    private TextView homeText;
    private ImageView arrowIcon;
    private SwipeRefreshLayout refreshLayout;
    private NotificationReceiver notificationReceiver;

    public static NotificationsFragment newInstance() {
        NotificationsFragment f = new NotificationsFragment();
        return f;
    }

    /**
     * The list uses INVISIBLE rather than GONE, so it keeps its layout space while the empty text
     * is shown.
     */
    private void updateEmptyState(boolean isEmpty) {
        emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        notificationList.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A null store does nothing. The empty check reads the NotificationStore singleton, while the
     * adapter is given the store passed in.
     */
    public void updateNotifications(NotificationStore notificationManager) {
        if (isFragmentGone()) {
            return;
        }
        if (notificationManager != null) {
            boolean isEmpty = NotificationStore.getInstance().getNotifications().size() == 0;
            updateEmptyState(isEmpty);
            // The first call creates and attaches the adapter. Later calls swap in the new store
            // and redraw the whole list.
            if (adapter == null) {
                adapter = new NotificationAdapter(getContext(), notificationManager, notificationList);
                notificationList.setAdapter(adapter);
            } else {
                adapter.notificationStore = notificationManager;
                adapter.notifyDataSetChanged();
            }
        }
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive before the adapter exists are dropped, and the empty state is
            // left unchanged.
            if (adapter != null) {
                if (getActivity() == null) {
                    return;
                }
                // The action name is compared ignoring case.
                if (intent.getAction().equalsIgnoreCase("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED")) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (!(((MainActivity) getActivity()).currentFragment instanceof NotificationsFragment)) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // The empty state is recomputed from the singleton after each broadcast that is
                // handled.
                boolean isEmpty = NotificationStore.getInstance().getNotifications().size() == 0;
                updateEmptyState(isEmpty);
            }
        }
    }

    /**
     * INVISIBLE keeps the space of the home text and arrow, so the layout does not shift when they
     * are hidden.
     */
    public void setArrowVisibility(boolean becomesVisible) {
        int visibility = becomesVisible ? View.VISIBLE : View.INVISIBLE;
        homeText.setVisibility(visibility);
        arrowIcon.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_fragment, container, false);
        RelativeLayout bottomLl = view.findViewById(R.id.notifViewArrowLayout);
        refreshLayout = view.findViewById(R.id.pullToRefresh);
        homeText = view.findViewById(R.id.homeTvNotificationFragment);
        arrowIcon = view.findViewById(R.id.downArrowIvNotificationFragment);
        emptyText = view.findViewById(R.id.noNotificationTv);
        bindSwipeUp(bottomLl, 0);
        notificationList = view.findViewById(R.id.rv_notifications);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        notificationList.setLayoutManager(layoutManager);
        notificationList.setItemAnimator(new DefaultItemAnimator());
        notificationReceiver = new NotificationReceiver();
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // this view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Setting the field to null afterwards keeps a second onDestroyView from unregistering the
        // receiver twice.
        if (notificationReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached here because refreshLayout is only assigned once onCreateView
        // has run.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String routerId = ((BaseActivity) getActivity()).getRouterId();
                DataCache routerSession = SHGApplication.getRouterSession(routerId);
                // With no session for this router, the spinner stops and nothing is fetched.
                if (routerSession == null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // Clears the session's cached data, then fetches again through a second lookup of
                // the same router id.
                routerSession.clear();
                SHGApplication.getRouterSession(routerId).fetchData(new DataCache.FetchCallback() {
                    @Override
                    public void onResult(DataCache.Result result) {
                        // The spinner stops whatever the outcome. A non-null result is treated as
                        // a failure, and its error is shown only while the fragment is still
                        // attached.
                        refreshLayout.setRefreshing(false);
                        if (result != null && getActivity() != null) {
                            ((BaseActivity) getActivity()).showErrorMessage(result.error, null, getResources().getString(R.string.error_information_download), false, true);
                        }
                    }
                });
            }
        });
    }
}
