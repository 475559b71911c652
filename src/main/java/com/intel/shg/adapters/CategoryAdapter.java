/*
 * Shows content categories as switch rows and records which ones the user toggles. The constructor
 * clones each AppPermission, so a switch changes only this adapter's copies. Each toggle updates
 * the copy's status, restyles the row, adds the copy to changedCategories or removes it, then
 * calls the OnCategoriesChangedListener so its owner can react to the pending changes.
 */
package com.intel.shg.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.Fonts;
import com.zenrivio.shp.router.AppPermission;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    public int selectedFilter = 2;
    private final List<AppPermission> categories;
    private final Activity activity;
    /**
     * Holds the copies whose switch now differs from their state at construction; toggling a
     * category twice takes it back out.
     */
    public List<AppPermission> changedCategories = new ArrayList<>();

    public CategoryAdapter(Activity activity, List<AppPermission> categories, OnCategoriesChangedListener listener) {
        this.activity = activity;
        this.categories = new ArrayList<>(categories.size());

        for (AppPermission rule : categories) {
            // A category whose clone fails is logged and left out, so the adapter can hold fewer
            // items than it was given.
            try {
                this.categories.add((AppPermission)rule.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    public CategoryViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.categories_list_item, parent, false);
        return new CategoryViewHolder(view);
    }

    public void bindCategory(final CategoryViewHolder holder, final int position) {
        final AppPermission category = categories.get(position);
        holder.categoryName.setText(category.getName());

        // prevent anonymous listener from firing
        holder.categorySwitch.setOnCheckedChangeListener(null);
        // Any status other than ALLOWED shows as unchecked.
        final boolean isChecked = category.getStatus() == AppPermission.Status.ALLOWED;
        holder.categorySwitch.setChecked(isChecked);
        updateCategoryStyle(holder, isChecked);

        // A new listener per bind ties the switch to the category now in this row, so a recycled
        // view never updates the category it showed before.
        CategoryCheckListener listener = new CategoryCheckListener(holder, category);
        holder.categorySwitch.setOnCheckedChangeListener(listener);

    }

    /**
     * Keeps icon, label and color in step with the switch, as allowed or blocked.
     */
    private void updateCategoryStyle(CategoryViewHolder holder, boolean isChecked) {
        if (isChecked) {
            holder.statusIcon.setImageResource(R.drawable.icn_category_allowed);
            holder.statusText.setText(R.string.allow);
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.allowed_cf_color));
        } else {
            holder.statusIcon.setImageResource(R.drawable.icn_category_blocked);
            holder.statusText.setText(R.string.block);
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.blocked_cf_color));
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView categoryName;
        public final SwitchCompat categorySwitch;
        public final ImageView statusIcon;
        public final TextView statusText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.categoryName = itemView.findViewById(R.id.tvCategory);
            // The sans-serif font is applied once per holder, not on each bind.
            categoryName.setTypeface(Fonts.getSansSerif(activity));
            this.categorySwitch = itemView.findViewById(R.id.switchOne);
            this.statusIcon = itemView.findViewById(R.id.cfStatusIv);
            this.statusText = itemView.findViewById(R.id.cfStatusTv);
        }
    }

    class CategoryCheckListener implements CompoundButton.OnCheckedChangeListener {

        AppPermission category;
        CategoryViewHolder holder;

        public CategoryCheckListener(CategoryViewHolder holder, AppPermission category) {
            this.category = category;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Unchecked maps to DENIED, and only the cloned copy is changed.
            category.setStatus(isChecked ? AppPermission.Status.ALLOWED : AppPermission.Status.DENIED);
            updateCategoryStyle(holder, isChecked);
            // contains uses equals of AppPermission, and each toggle passes the same copy object,
            // so a second toggle finds it and removes it. Example: a category blocked at start is
            // added when switched on and removed when switched off again, leaving the list empty.
            if (changedCategories.contains(category))
                changedCategories.remove(category);
            else
                changedCategories.add(category);
            // Called after changedCategories is updated, so the owner reads the current set.
            listener.onCategoriesChanged();

        }

    }

    /**
     * Assigned in the constructor and called on every toggle.
     */
    private OnCategoriesChangedListener listener;

    public interface OnCategoriesChangedListener {
        void onCategoriesChanged();
    }

}
