/*
 * Lists domain exceptions; each row has a label, a URL, a status icon, an allow switch and a
 * delete button. The hosting activity is the DomainActionListener: a switch change updates the row
 * and reports onDomainToggled, and delete asks for confirmation before reporting onDomainDelete.
 * The adapter never changes a UrlRule or the list, so the listener must apply changes and refresh
 * the adapter.
 */
package com.intel.shg.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppLogger;
import com.zenrivio.shp.router.UrlRule;

import java.util.List;

public class DomainExceptionAdapter extends RecyclerView.Adapter {

    /**
     * Public and not copied, so the owner can replace or edit it and then notify the adapter.
     */
    public List<UrlRule> domains;
    private final Activity activity;

    public DomainExceptionAdapter(Activity activity, List<UrlRule> domains) {
        this.domains = domains;
        this.activity = activity;
        // The activity must implement DomainActionListener; any other activity makes this cast
        // throw ClassCastException.
        this.listener = (DomainActionListener) activity;
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDomain((DomainViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    public DomainViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.domain_exception_list_row, parent, false);
        return new DomainViewHolder(view);
    }

    public void bindDomain(DomainViewHolder holder, final int position) {
        // Captured as final, so the delete dialog and the check listener act on the domain bound
        // now rather than on a later position.
        final UrlRule domain = domains.get(position);
        holder.domainName.setText(domain.getLabel());
        holder.domainAddress.setText(domain.getUrl());

        //prevent anonymous listeners from firing on recycled views
        holder.allowSwitch.setOnCheckedChangeListener(null);
        holder.deleteButton.setOnClickListener(null);
        DomainCheckListener listener = new DomainCheckListener(holder,domain);


        // The old listeners are removed before updateDomainStatus calls setChecked; otherwise a
        // recycled row's previous DomainCheckListener would report a toggle for the domain it
        // showed before.
        updateDomainStatus(holder, domain.getStatus() == UrlRule.UrlStatus.ALLOWED);

        holder.allowSwitch.setOnCheckedChangeListener(listener);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder ab  = new android.support.v7.app.AlertDialog.Builder(activity);
                ab.setTitle(activity.getString(R.string.delete_domain_title));
                // The message names the domain's current status, allowed or blocked.
                String statusString = domain.getStatus() == UrlRule.UrlStatus.ALLOWED ? activity.getString(R.string.allowed) : activity.getString(R.string.blocked);
                ab.setMessage(activity.getString(R.string.delete_domain_message, statusString));
                // The positive button only cancels. Deleting is on the negative button, and only
                // that button reports onDomainDelete.
                ab.setPositiveButton(activity.getString(R.string.cancel),null);
                ab.setNegativeButton(activity.getString(R.string.delete_domain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DomainExceptionAdapter.this.listener.onDomainDelete(domain);
                    }
                });
                ab.show();


            }
        });

    }

    /**
     * Used both when binding and when the user toggles. setChecked with the value the switch
     * already has does not fire the listener again, so a user toggle does not loop back.
     */
    private void updateDomainStatus(DomainViewHolder holder, boolean isChecked) {
        AppLogger.logInfo("setItem");
        AppLogger.logInfo("isAllowed = " + isChecked);
        holder.statusIcon.setImageResource(isChecked ? R.drawable.icn_category_allowed : R.drawable.icn_category_blocked);
        holder.allowSwitch.setChecked(isChecked);
    }

    public class DomainViewHolder extends RecyclerView.ViewHolder {
        public final TextView domainName;
        public final TextView domainAddress;
        public final ImageView statusIcon;
        public final SwitchCompat allowSwitch;
        public final ImageView deleteButton;

        public DomainViewHolder(View itemView) {
            super(itemView);
            domainName = itemView.findViewById(R.id.tv_Domain_Name);
            domainAddress = itemView.findViewById(R.id.tv_Domain);
            statusIcon = itemView.findViewById(R.id.icn_Domain_Status);
            allowSwitch = itemView.findViewById(R.id.domain_status_switch);
            deleteButton = itemView.findViewById(R.id.domainDelete);
        }
    }

    class DomainCheckListener implements CompoundButton.OnCheckedChangeListener {

        UrlRule domain;
        DomainViewHolder holder;

        public DomainCheckListener(DomainViewHolder holder, UrlRule domain) {
            this.domain = domain;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            AppLogger.logInfo("onCheckedChanged");
            // The row is restyled before the listener is told, and changing the UrlRule's status
            // is left to the listener.
            updateDomainStatus(holder,isChecked);
            listener.onDomainToggled(domain, isChecked);

        }
    }

    public interface DomainActionListener {
        void onDomainDelete(UrlRule domain);

        void onDomainToggled(UrlRule urlRule, boolean isChecked);
    }

    /**
     * Set from the activity in the constructor and shared by the listeners of every row.
     */
    private DomainActionListener listener;


}
