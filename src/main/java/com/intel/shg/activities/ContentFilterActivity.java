/*
 * Shows the content categories of one profile and saves the user's changes back to it. onCreate
 * finds the profile in the router session, closing at once if it is missing, and hands its
 * categories to a CategoryAdapter, which reports edits through onCategoriesChanged. The save
 * button starts inactive and becomes clickable on the first change; saving sends the adapter's
 * changed categories through setCategories and closes on success. The default and custom options
 * only move the check mark and tell the adapter which filter mode to show.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.adapters.CategoryAdapter;
import com.intel.shg.notification.ScoreTracker;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.AppPermission;
import com.zenrivio.shp.router.ParentalControl;

import java.util.ArrayList;
import java.util.List;

/**
 * lists the blocked/allowed categories of kid profile
 */
public class ContentFilterActivity extends BaseActivity implements CategoryAdapter
        .OnCategoriesChangedListener {

    public String profileName;
    private RecyclerView recyclerView;
    private TextView customOption;
    private TextView defaultOption;
    private CategoryAdapter filterAdapter;
    private ParentalControl profile;
    private ImageView saveButton;
    // 1 = default filter, 2 = custom filter
    private  int selectedMode=2;

    /**
     * A null context is ignored and nothing is started; the profile id goes under "profile_id",
     * the key onCreate reads.
     */
    public static void launch(Context context, String profileId, String routerId){
        if(context!=null) {
            Intent intent = new Intent(context, ContentFilterActivity.class);
            intent.putExtra("profile_id", profileId);
            intent.putExtra("routerId", routerId);
            context.startActivity(intent);
        }
    }

    private void setupList(){
        // The adapter gets the profile's own category list, with this activity as its change
        // listener.
        filterAdapter = new CategoryAdapter(this, profile.getCategories(), this);
        recyclerView.setAdapter(filterAdapter);
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Enables saving on the first change only; later changes find the button already clickable and
     * do nothing.
     */
    @Override
    public void onCategoriesChanged() {
        if (!saveButton.isClickable()) {
            saveButton.setClickable(true);
            saveButton.setImageResource(R.drawable.icn_save);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_filtering);

        String profileId= getIntent().getStringExtra("profile_id");
        profile = SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);
        // A missing profile ends the screen before any view is bound, so the rest of onCreate,
        // which depends on the profile, does not run.
        if (profile != null) {
            profileName = profile.getProfileName();
        } else {
            finish();
            return;
        }
        recyclerView=findViewById(R.id.cfRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        defaultOption = findViewById(R.id.defaultCFTv);
        customOption = findViewById(R.id.customCFTv);

        TextView description= findViewById(R.id.cf_description);
        description.setText(getString(R.string.content_filter_header_msg));
        saveButton =findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                List<AppPermission> allSchedules=profile.getCategories();

                // When the profile has no categories there is nothing to match, so the progress
                // dialog is closed and nothing is sent.
                if(allSchedules.size()>0){

                    List<AppPermission> changedSchedules= new ArrayList<>();
                    List<AppPermission> addedSchedules=filterAdapter.changedCategories;

                    // Keeps each changed category whose app id matches a profile category,
                    // ignoring case. An entry is added once for each match, so a changed entry
                    // with no match is dropped.
                    for(AppPermission changedSchedule: addedSchedules){

                        for(AppPermission schedule: allSchedules){
                            if(schedule.getAppId().equalsIgnoreCase(changedSchedule.getAppId())) {
                                changedSchedules.add(changedSchedule);
                            }
                        }
                    }
                    // Only the matched changed categories are sent, not the full list.
                    profile.setCategories(changedSchedules,new ApiRequest.ResultListener() {
                        @Override
                        public void onSuccess() {
                            hideProgressDialog();
                            ScoreTracker.getInstance().checkScoreChange();
                            finish();
                        }

                        @Override
                        public void onFailure(SdkException error) {
                            // On failure the screen stays open, with a message naming the profile.
                            showErrorMessage(error, null,
                                    getString(R.string.cf_update_failed, profileName), false, false, null, null);
                        }
                    });
                } else {
                    hideProgressDialog();
                }
            }
        });

        // Must come after setOnClickListener, because setting a listener makes the view clickable;
        // the button stays inactive until onCategoriesChanged reports an edit.
        saveButton.setClickable(false);

        setupList();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setCustomCF(View view){
        // Tapping the option already chosen does nothing; otherwise the check mark moves and the
        // adapter redraws with filter 2.
        if(selectedMode==2) return;
        selectedMode=2;
        customOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_blue, 0);
        defaultOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterAdapter.selectedFilter = 2;
        filterAdapter.notifyDataSetChanged();
    }

    public void setDefaultCF(View view){
        // Works like setCustomCF, but selects mode 1 and moves the check mark to the default
        // option.
        if(selectedMode==1) return;
        selectedMode=1;
        defaultOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_blue, 0);
        customOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterAdapter.selectedFilter = 1;
        filterAdapter.notifyDataSetChanged();
    }


}
