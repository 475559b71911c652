/*
 * Shows access rules as voice commands, each with a switch: on means ALLOWED and off means DENIED.
 * The adapter works on the objects returned by each rule's clone(), so switch changes set state on
 * those clones. Each toggle also adds the rule to changedCommands, or removes it if it is already
 * there, and then tells the hosting activity. The activity must implement
 * OnCommandsChangedListener, because the constructor casts it to that type.
 */
package com.intel.shg.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.Fonts;
import com.zenrivio.shp.router.AccessRule;
import com.zenrivio.shp.router.AccessRule.AccessState;

import java.util.ArrayList;
import java.util.List;

public class VoiceCommandAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Holds the rules toggled an odd number of times, meaning those whose switch now differs from
     * the starting state.
     */
    public List<AccessRule> changedCommands;
    private final List<AccessRule> commands;
    private OnCommandsChangedListener listener;

    public class VoiceCommandViewHolder extends RecyclerView.ViewHolder {
        public final TextView commandText;
        public final SwitchCompat toggle;

        public VoiceCommandViewHolder(View itemView) {
            super(itemView);
            this.commandText = itemView.findViewById(R.id.tvAlexaCommand);
            this.commandText.setTypeface(Fonts.getSansSerif(activity));
            this.toggle = itemView.findViewById(R.id.switchOne);
        }
    }

    public interface OnCommandsChangedListener {
        void onCommandsChanged();
    }

    // Tracks toggled rules; toggling a rule back removes it from the changed list.
    class RuleToggleListener implements CompoundButton.OnCheckedChangeListener {
        AccessRule rule;
        VoiceCommandViewHolder holder;

        public RuleToggleListener(VoiceCommandViewHolder holder, AccessRule rule) {
            this.rule = rule;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AccessState state;
            AccessRule accessRule = this.rule;
            if (isChecked) {
                state = AccessState.ALLOWED;
            } else {
                state = AccessState.DENIED;
            }
            accessRule.setState(state);
            // A second toggle returns the rule to its starting state, so it leaves the changed
            // list.
            if (VoiceCommandAdapter.this.changedCommands.contains(this.rule)) {
                VoiceCommandAdapter.this.changedCommands.remove(this.rule);
            } else {
                VoiceCommandAdapter.this.changedCommands.add(this.rule);
            }
            // Called after every toggle, including one that restores a rule's original state.
            VoiceCommandAdapter.this.listener.onCommandsChanged();
        }
    }

    public VoiceCommandAdapter(Activity activity, List<AccessRule> categories) {
        this.changedCommands = new ArrayList();
        this.activity = activity;
        // A rule whose clone fails is skipped, leaving the list shorter than the input.
        this.commands = new ArrayList(categories.size());
        for (AccessRule accessRule : categories) {
            AccessRule ar = accessRule;
            try {
                this.commands.add((AccessRule) ar.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        // An activity that does not implement the interface causes a ClassCastException here.
        this.listener = (OnCommandsChangedListener) activity;
    }

    public VoiceCommandViewHolder createCommandViewHolder(ViewGroup parent, int viewType) {
        return new VoiceCommandViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.voice_command_list_item, parent, false));
    }

    public void bindCommandViewHolder(VoiceCommandViewHolder holder, int position) {
        AccessRule rule = this.commands.get(position);
        holder.commandText.setText(rule.getTitle());
        // The old listener is detached first so that restoring the checked state on a recycled row
        // does not fire it and wrongly mark a rule as changed.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(rule.getState() == AccessState.ALLOWED);
        // The new listener is bound to this position's rule, so toggles update the correct clone.
        holder.toggle.setOnCheckedChangeListener(new RuleToggleListener(holder, rule));
    }

    @Override
    public int getItemCount() {
        return this.commands.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindCommandViewHolder((VoiceCommandViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createCommandViewHolder(viewGroup, viewType);
    }
}
