/*
 * Shows one profile's URL exception rules whose status is not ALLOWED, and lets the user delete
 * the rules with status BLOCKED. Every status other than ALLOWED counts as blocked for display.
 * loadAdapter filters the rules and builds the adapter in onCreateView. refresh filters again into
 * the same list on resume and after a delete-all. After deleting, the allowed tab is refreshed as
 * well when the fragment is hosted in DomainExceptionsActivity.
 */
package com.intel.shg.fragments;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class BlockedExceptionsFragment extends BaseFragment {
    private String profileId, routerId;
    private ParentalControl domainStore;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private Button deleteAllButton;
    /**
     * Holds the full, unfiltered rule list from the store; blockedDomains is filtered from it.
     */
    private List<UrlRule> allBlocked;
    /**
     * Refilled in place, so the adapter's reference to this object stays current.
     */
    private List<UrlRule> blockedDomains = new ArrayList<>();
    private DomainExceptionAdapter adapter;

    public static BlockedExceptionsFragment newInstance() {
        BlockedExceptionsFragment fragment = new BlockedExceptionsFragment();
        return fragment;
    }

    private void deleteAll() {
        ((BaseActivity) getActivity()).showProgressDialog();
        // Removes only rules with status BLOCKED; allowed rules stay.
        domainStore.deleteDomainsByStatus(UrlRule.UrlStatus.BLOCKED, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) {
                    return;
                }
                // Refreshes this tab, then the allowed tab when the host is
                // DomainExceptionsActivity.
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
        // The empty message and delete-all both follow the blocked list only.
        if (blockedDomains.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        // Returns early when the profile store was never found, so a call made before onCreateView
        // does nothing.
        if (domainStore == null) {
            return;
        }
        // Clearing first prevents duplicates. Example: [a allowed, b blocked, c blocked] gives [b,
        // c]. The test is "not ALLOWED", so any other status also ends up here.
        blockedDomains.clear();
        allBlocked = domainStore.getDomains();
        for (UrlRule domain : allBlocked) {
            boolean isAllowed = domain.getStatus() == UrlRule.UrlStatus.ALLOWED;
            if (!isAllowed) blockedDomains.add(domain);
        }
        // The same list object is refilled and assigned again before the adapter is notified and
        // reset on the recycler view.
        adapter.domains = blockedDomains;
        updateEmptyState();
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the adapter that refresh reuses. It needs domainStore to be set and must run before
     * any refresh.
     */
    public void loadAdapter() {
        blockedDomains.clear();
        allBlocked = domainStore.getDomains();
        for (UrlRule domain : allBlocked) {
            boolean isAllowed = domain.getStatus() == UrlRule.UrlStatus.ALLOWED;
            if (!isAllowed) blockedDomains.add(domain);
        }
        updateEmptyState();
        adapter = new DomainExceptionAdapter(getActivity(), blockedDomains);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only calls the parent implementation.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }

        // The profile found by the argument ids is used for reading rules and for the delete by
        // status.
        domainStore = SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);
        emptyMessage = view.findViewById(R.id.domainList_empty_message);
        deleteAllButton = view.findViewById(R.id.deleteAll);

        recyclerView = view.findViewById(R.id.domainBlockedRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the message and button are looked up, because updateEmptyState changes their
        // visibility.
        loadAdapter();

        // Opens a confirmation with the blocked-specific message. deleteAll runs only from the
        // positive button.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener onPositiveButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAll();
                    }
                };
                ((BaseActivity) getActivity()).showAlertDialog(getString(R.string.delete_all_dialog_title),
                        getString(R.string.delete_blocked_message),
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
        // While the router is not ready, the refresh is skipped and the previous list stays.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }

        refresh();
    }
}
