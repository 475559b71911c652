/*
 * Shows notifications from the NotificationStore singleton as swipeable rows: each row sits in an
 * MHorizontalScrollView that snaps open to reveal a transparent delete overlay, and may show allow
 * and decline buttons for the notification's positive and negative actions. bindNotification fills
 * a row, wires its click handlers and calls setupScroll, which hands scrollListener to the row's
 * scroll view; scrollListener tracks expandedHolder so that snapping one row open scrolls the
 * previous one closed. Delete, allow and decline each cancel the system notification by the hash
 * of its id, dismiss it from the store, report the removal to the RecyclerView and send
 * ACTION_NOTIFICATION_CHANGED as a local broadcast. Row data always comes from
 * NotificationStore.getInstance(); the notificationStore field only decides whether getItemCount
 * returns zero.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.NotificationStore;
import com.intel.shg.views.MHorizontalScrollView;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.Notification2;
import com.zenrivio.shp.router.NotificationAction;

import java.util.ArrayList;
import java.util.Date;

/**
 * This project has a custom view that is triggered by a gesture so that it will reveal a
 * removal view (transparent) that, when clicked, will delete the row that was swiped.
 *
 */
public class NotificationAdapter extends RecyclerView.Adapter {

    /**
     * When null, getItemCount returns 0; otherwise counts and row data come from
     * NotificationStore.getInstance(), not from this reference.
     */
    public NotificationStore notificationStore;
    private final Context context;

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final TextView timestampText;
        public final ViewGroup background;
        public final Button allowButton;
        public final Button declineButton;
        public final View progressBar;
        public final TextView routerNameText;
        public final View notificationItem;
        public final View deleteLayout;
        public final MHorizontalScrollView scrollView;
        public final View deleteOverlay;
        public View scrollViewItem;
        /**
         * Scroll x at which the row counts as closed: the delete layout's width under
         * right-to-left layout, 0 otherwise; set on each bind by setupScroll.
         */
        public int scrollOffset;

        public NotificationViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tv_Title);
            timestampText = view.findViewById(R.id.tv_TimeStamp);
            routerNameText = view.findViewById(R.id.tv_routerName);
            background = view.findViewById(R.id.notification_background);
            allowButton = view.findViewById(R.id.btnAllow);
            declineButton = view.findViewById(R.id.btnDecline);
            progressBar = view.findViewById(R.id.progressBar);
            notificationItem = view.findViewById(R.id.notificationItem);
            deleteLayout = view.findViewById(R.id.deleteLayout);
            scrollView = view.findViewById(R.id.scrollView);
            deleteOverlay = view.findViewById(R.id.transparentViewForDeleteMenu);
            scrollViewItem = view.findViewById(R.id.scrollViewItem);

            // The content view is made exactly one screen wide, so it alone fills the visible row
            // and the delete layout beside it in the horizontal scroll view is reached only by
            // scrolling.
            notificationItem.getLayoutParams().width = view
                    .getResources()
                    .getDisplayMetrics()
                    .widthPixels;

        }

    }

    // there is ever only one open row that is expanded
    private NotificationViewHolder expandedHolder;
    // the listener fires when a row snapped to a new position
    public MHorizontalScrollView.SnapListener scrollListener = new MHorizontalScrollView.SnapListener() {
        // newIndex is the adapter position that setupScroll passed to configure for the row that
        // snapped.
        @Override
        public void onSnapped(int newIndex) {
            /**
             * If there's a previously opened row that isn't the one
             * that just snapped, close it.
             */
            if (expandedHolder != null && expandedHolder.getAdapterPosition() != newIndex) {
                expandedHolder.scrollView.smoothScrollTo(expandedHolder.scrollOffset, 0);
            }
            // Records the row that snapped last, open or closed; findViewHolderForAdapterPosition
            // gives null when no attached holder has that position, which the null check above
            // allows for.
            expandedHolder = (NotificationViewHolder) recyclerView.findViewHolderForAdapterPosition(newIndex);
        }
    };
    /**
     * Used by the snap listener and closeOpenRows to reach the holders of attached rows.
     */
    private final RecyclerView recyclerView;

    public NotificationAdapter(Context context, NotificationStore notificationStore, RecyclerView recyclerView) {
        this.notificationStore = notificationStore;
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /*
     * Sizes the delete menu to the row and configures the snapping of the
     * row's scroll view, mirrored for right-to-left layouts.
     */
    private void setupScroll(NotificationViewHolder holder, int position) {
        final MHorizontalScrollView scrollView = holder.scrollView;
        // Measuring with UNSPECIFIED specs gives the delete layout's natural width, which becomes
        // the distance between the closed and open snap points.
        holder.deleteLayout.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        int offset = holder.deleteLayout.getMeasuredWidth();
        // Example with a 200 px delete layout: right-to-left rows are closed at x 200 and open at
        // 0, left-to-right rows are closed at 0 and open at 200.
        holder.scrollOffset = DeviceUtils2.isRtl() ? offset : 0;
        // The transparent overlay is given the delete layout's width so a tap anywhere over the
        // revealed menu reaches its click listener.
        holder.deleteOverlay.getLayoutParams().width = offset;

        // Same unconstrained measure as above; the delete layout then takes the content's natural
        // height so both parts of the row are equally tall.
        holder.scrollViewItem.measure(0, 0);
        holder.deleteLayout.getLayoutParams().height = holder.scrollViewItem.getMeasuredHeight();

        int snapLeft, snapRight;
        if (DeviceUtils2.isRtl()) {
            snapLeft = offset;
            snapRight = 0;
        } else {
            snapLeft = 0;
            snapRight = offset;
        }

        // The position given here is reported back to scrollListener as newIndex when this row
        // snaps between snapLeft and snapRight.
        scrollView.configure(scrollListener,
                position,
                snapLeft, snapRight,
                0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationViewHolder) holder, position);
    }

    public NotificationViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.notif_recv_row, parent, false);
        return new NotificationViewHolder(view);
    }

    public void closeOpenRows() {
        // Every attached child row is scrolled back to its closed offset. Rows that are not
        // attached are closed when they are bound again.
        int lastViewPosition = recyclerView.getChildCount() - 1;
        for (int i = 0; i <= lastViewPosition; i++) {
            // The cast holds because inflateRow is the only way this adapter creates holders.
            NotificationViewHolder childHolder = (NotificationViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            childHolder.scrollView.smoothScrollTo(childHolder.scrollOffset, 0);
        }
    }

    public void bindNotification(final NotificationViewHolder holder, final int position) {
        Date date = new java.util.Date();

        // Scroll the row back to its closed position.
        holder.scrollView.post(new Runnable() {
            @Override
            public void run() {
                holder.scrollView.scrollTo(holder.scrollOffset, 0);
            }
        });

        /**
         * Because the swipe gesture reveals a transparent 'delete button' behind
         * a hint button in any given row that is in a pulled state.
         */
        holder.deleteOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current adapter position picks the notification, so a negative
                // value, as for a holder already removed, or one past the list end does nothing.
                if (holder.getAdapterPosition() < 0) return;
                if (holder.getAdapterPosition() >= NotificationStore.getInstance().getNotifications().size()) return;
                Notification2 notification = (Notification2) NotificationStore.getInstance().getNotifications().get(holder.getAdapterPosition());
                // The system notification's id is the hash code of the notification id; the allow
                // and decline handlers cancel it the same way.
                DeviceUtils2.cancelNotification(context, notification.getId().hashCode());
                NotificationStore.getInstance().dismiss(notification, null);

                // Removal is reported at the position captured when this row was bound; the range
                // change rebinds the rows from there to the end, which gives their listeners and
                // snap indices fresh positions.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount() - position);
                // Only the delete path closes open rows afterwards, so no other row stays scrolled
                // open once the list shifts.
                closeOpenRows();

                // Local broadcast so other components can react to the changed notification list;
                // the allow and decline handlers send the same action.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
            }
        });

        // Unlike the delete handler, row content is read with the bind position from the singleton
        // store.
        final Notification2 notification = (Notification2) NotificationStore.getInstance().getNotifications().get(position);
        // getTime is in seconds and multiplied by the long literal 1000L into milliseconds; with
        // SECOND_IN_MILLIS a time 120 seconds before now gives a span such as "2 minutes ago".
        holder.timestampText.setText(DateUtils.getRelativeTimeSpanString(
                notification.getTime() * 1000L,
                date.getTime(),
                DateUtils.SECOND_IN_MILLIS));
        String status = notification.getMessage();

        // Every status other than READ gets the blue background, so unread and any other state
        // look alike.
        if (Notification2.NotificationStatus.READ != notification.getStatus()) {
            holder.notificationItem.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_notif_bckg));
        } else {
            holder.notificationItem.setBackgroundColor(ContextCompat.getColor(context, R.color.white_color));
        }
        // Add the action buttons
        if (notification.getPositiveAction() != null) {
            holder.allowButton.setVisibility(View.VISIBLE);
            holder.allowButton.setText(notification.getPositiveAction().getTitle());
        } else {
            holder.allowButton.setVisibility(View.GONE);
        }
        if (notification.getNegativeAction() != null && notification.getNegativeAction().getTitle() != null) {
            holder.declineButton.setVisibility(View.VISIBLE);
            holder.declineButton.setText(notification.getNegativeAction().getTitle());
        } else {
            holder.declineButton.setVisibility(View.GONE);
        }
        holder.allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("allowed clicked");
                DeviceUtils2.cancelNotification(context, notification.getId().hashCode());

                // The result callback opens the device screen only for a DEVICE_STORE target with
                // an EDIT action; errors are shown through the activity, so context must be a
                // BaseActivity.
                notification.getPositiveAction().execute(new NotificationAction.ActionCallback() {
                    @Override
                    public void onError(SdkException e) {
                        ((BaseActivity) context).showErrorMessage(e, null, context.getString(R.string.msg_fail), false, false);
                    }

                    @Override
                    public void onResult(boolean b,
                                         NotificationAction.TargetType targetType,
                                         NotificationAction.ActionType actionType,
                                         ArrayList<String> arrayList) {
                        if (targetType == NotificationAction.TargetType.DEVICE_STORE &&
                                actionType == NotificationAction.ActionType.EDIT) {
                            DeviceUtils2.openDeviceScreen(context, targetType, actionType, arrayList, notification.getRouterId());
                        }
                    }
                });

                // Dismissed right after execute returns, whether or not either callback has run
                // yet.
                NotificationStore.getInstance().dismiss(notification, null);

                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount() - position);

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
            }
        });
        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logWarning("decline clicked");
                DeviceUtils2.cancelNotification(context, notification.getId().hashCode());
                // Executed with a null callback, so nothing reacts to the decline's result or
                // error.
                notification.getNegativeAction().execute(null);
                NotificationStore.getInstance().dismiss(notification, null);

                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount() - position);

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED"));
            }
        });
        // The notification's message is what the row shows as its title.
        holder.titleText.setText(status);

        setupScroll(holder, position);
    }

    @Override
    public int getItemCount() {
        // Only the field's null check matters here; a non-null field means the singleton's list
        // size is the count.
        if (notificationStore == null) {
            return 0;
        } else {
            return NotificationStore.getInstance().getNotifications().size();
        }
    }
}
