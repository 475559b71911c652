/*
 * Shows only the ALLOWED URL exception rules of one profile and lets the user delete those rules.
 * It reads the same profile domain store as the other exception tabs and filters the full rule
 * list by status into allowedDomains, which a DomainExceptionAdapter displays. A delete-all
 * removes the rules with status ALLOWED. It then refreshes this tab and, when hosted in
 * DomainExceptionsActivity, the all and blocked tabs too. loadAdapter must run once in
 * onCreateView before refresh can reuse the adapter.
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

import java.util.ArrayList;
import java.util.List;

public class AllowedExceptionsFragment extends BaseFragment {
    private String profileId, routerId;
    private ParentalControl domainStore;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    /**
     * Holds the full, unfiltered rule list from the store; it is only used as the source for
     * filtering.
     */
    private List<UrlRule> allDomains;
    /**
     * Created once, then cleared and refilled in place on every load. The adapter holding this
     * same object therefore always sees the current allowed rules.
     */
    private List<UrlRule> allowedDomains = new ArrayList<>();
    private DomainExceptionAdapter adapter;
    private Button deleteAllButton;

    public static AllowedExceptionsFragment newInstance() {
        AllowedExceptionsFragment fragment = new AllowedExceptionsFragment();
        return fragment;
    }


    private void deleteAll() {
        ((BaseActivity) getActivity()).showProgressDialog();
        // Removes only rules whose status is ALLOWED and leaves the blocked ones in place.
        domainStore.deleteDomainsByStatus(UrlRule.UrlStatus.ALLOWED, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (isFragmentGone()) {
                    return;
                }
                // Refreshes this tab first, then both siblings. The all tab changes because it
                // lists every rule, and the blocked tab is refreshed alongside it.
                refresh();
                if (getActivity() instanceof DomainExceptionsActivity) {
                    AllExceptionsFragment allFragment = ((DomainExceptionsActivity) getActivity()).getAllFragment();
                    if (allFragment != null) {
                        allFragment.refresh();
                    }
                    BlockedExceptionsFragment blockedFragment = ((DomainExceptionsActivity) getActivity()).getBlockedFragment();
                    if (blockedFragment != null) {
                        blockedFragment.refresh();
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
        // The empty message and delete-all both follow the allowed list only.
        if (allowedDomains.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        // Returns early when the profile store was never found, so a sibling calling refresh early
        // does nothing.
        if (domainStore == null) {
            return;
        }
        // Clearing first keeps repeated refreshes from adding duplicates. Example: store rules [a
        // allowed, b blocked, c allowed] leave allowedDomains as [a, c].
        allowedDomains.clear();
        allDomains = domainStore.getDomains();
        for (UrlRule domain : allDomains) {
            boolean isAllowed = domain.getStatus() == UrlRule.UrlStatus.ALLOWED;
            if (isAllowed) allowedDomains.add(domain);
        }
        // This is the same list object, refilled in place. Assigning it again keeps the adapter
        // pointed at it before the change is announced.
        adapter.domains = allowedDomains;
        updateEmptyState();
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Filters the same way as refresh, but creates the adapter. It needs domainStore to be set and
     * must run before any refresh.
     */
    public void loadAdapter() {
        allowedDomains.clear();
        allDomains = domainStore.getDomains();
        for (UrlRule domain : allDomains) {
            boolean isAllowed = domain.getStatus() == UrlRule.UrlStatus.ALLOWED;
            if (isAllowed) allowedDomains.add(domain);
        }
        updateEmptyState();
        adapter = new DomainExceptionAdapter(getActivity(), allowedDomains);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allowed_exceptions, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("profile_id");
            routerId = bundle.getString("routerId");
        }

        // The profile found by the argument ids serves both for reading the rules and for the
        // delete by status.
        domainStore = SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);
        emptyMessage = view.findViewById(R.id.domainList_empty_message);
        deleteAllButton = view.findViewById(R.id.deleteAll);

        recyclerView = view.findViewById(R.id.domainAllowedRecyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Runs after the views are looked up, since updateEmptyState changes their visibility.
        loadAdapter();

        // Opens a confirmation with the allowed-specific message. deleteAll runs only from the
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
                        getString(R.string.delete_allowed_message),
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
        // No refresh while the router isn't ready; the list shown before stays on screen.
        if (!DeviceUtils2.isRouterReady(routerId)) {
            return;
        }
        refresh();
    }
}
