/*
 * Shows every URL exception rule of one profile, allowed and blocked together, and lets the user
 * delete all of them. The profile serves as the ParentalControl domain store and is found in the
 * router session using the profile_id and routerId arguments. loadAdapter builds the list once in
 * onCreateView. refresh re-reads the store into the same adapter, on resume when the router is
 * ready and after a delete-all. After deleting, it also refreshes the allowed tab when hosted in
 * DomainExceptionsActivity.
 */
package com.intel.shg.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.activities.DomainExceptionsActivity;
import com.intel.shg.adapters.DomainExceptionAdapter;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.UrlRule;

import java.util.List;

public class AllExceptionsFragment extends BaseFragment {
    private String profileId, routerId;
    private ParentalControl domainStore;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private Button deleteAllButton;
    private DomainExceptionAdapter adapter;
    /**
     * Holds the list last read from the store. It is handed to the adapter, and its size drives
     * the empty state.
     */
    private List<UrlRule> domains;

    public static AllExceptionsFragment newInstance() {
        AllExceptionsFragment fragment = new AllExceptionsFragment();
        return fragment;
    }


    /**
     * Runs only after the user confirms the dialog set up in onCreateView. The progress dialog
     * shown here is hidden on success.
     */
    private void deleteAll() {
        ((BaseActivity) getActivity()).showProgressDialog();
        domainStore.deleteAllDomains(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) {
                    return;
                }
                // This list is refreshed first, then the sibling allowed tab, because deleting
                // every rule removes the allowed ones too.
                refresh();
                if (getActivity() instanceof DomainExceptionsActivity) {
                    AllowedExceptionsFragment allowedFragment = ((DomainExceptionsActivity) getActivity()).getAllowedFragment();
                    if (allowedFragment != null) {
                        allowedFragment.refresh();
                    }
                }
                ((BaseActivity) getActivity()).hideProgressDialog();
            }

            @Override
            public void onFailure(SdkException error) {
                if (isFragmentGone()) {
                    return;
                }
                ((BaseActivity) getActivity()).showErrorMessage(error, null, null, false, false);
            }
        });
    }

    private void updateEmptyState() {
        // With zero rules there is nothing to delete, so the empty message is shown and the
        // delete-all button is hidden. One or more rules reverse both.
        if (domains.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }

    }

    public void refresh() {
        // Returns early when the profile store was never found, for example if a sibling tab calls
        // refresh before this fragment's onCreateView has run.
        if (domainStore == null) {
            return;
        }
        domains = domainStore.getDomains();
        // The adapter keeps a direct reference to the list, so the new list is assigned before
        // notifying. Setting the adapter again then rebinds the recycler view.
        adapter.domains = domains;
        updateEmptyState();
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the adapter that refresh later reuses, so it must run once before any refresh. It
     * needs domainStore to be set already.
     */
    public void loadAdapter() {
        domains = domainStore.getDomains();
        updateEmptyState();
        adapter = new DomainExceptionAdapter(getActivity(), domains);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }

        // The profile found by id is the domain store for every read and delete on this screen.
        domainStore = SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);

        deleteAllButton = view.findViewById(R.id.deleteAll);
        emptyMessage = view.findViewById(R.id.domainList_empty_message);

        recyclerView = view.findViewById(R.id.domainAllRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the views are looked up, because updateEmptyState sets the visibility of the
        // message and button.
        loadAdapter();

        // Deleting happens only through the confirmation alert's positive button; cancel passes no
        // listener.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View
                                        view) {
                DialogInterface.OnClickListener onPositiveButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAll();
                    }
                };
                ((BaseActivity) getActivity()).showAlertDialog(getString(R.string.delete_all_dialog_title),
                        getString(R.string.delete_all_message),
                        getString(R.string.cancel), getString(R.string.delete_all), true,
                        null,
                        onPositiveButton);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentGone()) {
            return;
        }
        // While the router is not ready the refresh is skipped, and the list stays as it was last
        // shown.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        refresh();
    }
}
