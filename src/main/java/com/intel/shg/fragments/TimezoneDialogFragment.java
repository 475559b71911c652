/*
 * Shows a searchable list of time zones and saves the chosen one to the router. newInstance stores
 * routerId in the arguments, and onCreateView reads it back. onCreateView builds a
 * TimeZoneListAdapter, scrolls to its selected row and passes every search-text change to
 * adapter.filter. When the adapter reports a choice through onZoneSelected, the keyboard is hidden
 * and updateTimezone sends the zone to RouterConfig.setTimezone behind a progress dialog. A
 * successful save dismisses the dialog, which is the moment SettingsFragment refreshes its offset
 * label. Cancel and Back close the dialog without saving.
 */
package com.intel.shg.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.adapters.TimeZoneListAdapter;
import com.intel.shg.notification.AppLogger;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.ApiRequest.ResultListener;

public class TimezoneDialogFragment extends DialogFragment implements TimeZoneListAdapter.OnTimeZoneSelectedListener {
    private EditText searchField;
    private TimeZoneListAdapter adapter;
    /**
     * Read from the arguments in onCreateView, before any selection can call updateTimezone.
     */
    private String routerId;

    public static TimezoneDialogFragment newInstance(String _routerId) {
        TimezoneDialogFragment fragment = new TimezoneDialogFragment();
        Bundle args = new Bundle();
        args.putString("routerId", _routerId);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateTimezone(String timezoneId) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgressDialog();
        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
        // The save is asynchronous, so both callbacks check isAdded before touching the activity
        // or resources.
        router.setTimezone(timezoneId, new ResultListener() {
            @Override
            public void onSuccess() {
                // Results that arrive after the fragment has left its activity are ignored.
                if (!isAdded()) return;
                ((BaseActivity) getActivity()).hideProgressDialog();
                // Allowing state loss keeps dismissal from throwing when the result arrives after
                // the activity has saved its state.
                TimezoneDialogFragment.this.dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(SdkException error) {
                // On failure the dialog stays open so another zone can be chosen.
                if (!isAdded()) return;
                ((BaseActivity) getActivity()).showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
            }
        });
    }

    @Override
    public void onZoneSelected(String zoneId) {
        // Any exception while hiding the keyboard or starting the save is only logged, and the
        // selection is then not applied.
        try {
            Intent output = new Intent();
            output.putExtra("timezoneid", zoneId);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            updateTimezone(zoneId);

        } catch (Exception e) {
            AppLogger.logDebug("Error in updating time zone. Error = " + e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning false leaves the key event unconsumed, so the dialog's default
                // handling still runs after dismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        routerId = getArguments().getString("routerId");
        View view = inflater.inflate(R.layout.dialog_timezone_chooser, container, false);
        searchField = view.findViewById(R.id.search);
        RecyclerView recyclerView = view.findViewById(R.id.timezoneList);
        adapter = new TimeZoneListAdapter(getActivity(), this, routerId);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Opens the list with the router's current zone in view, as reported by the adapter.
        recyclerView.getLayoutManager().scrollToPosition(adapter.getSelectedPosition());

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is passed on each edit, so filtering never depends on
                // earlier keystrokes.
                adapter.filter(s.toString());
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                // Dismisses without calling updateTimezone, so the router's zone is unchanged.
                TimezoneDialogFragment.this.dismiss();
            }
        });
        return view;
    }
}
