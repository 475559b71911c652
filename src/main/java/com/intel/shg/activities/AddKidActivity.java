/*
 * Lets the user enter a name and an age, then creates a new profile through the router session's
 * profiles. Text watchers keep the create button enabled only while the name is not blank and the
 * age box is not empty. The save button and the keyboard's Go action both lead to submitKid, which
 * checks the age before calling addProfile. The screen finishes with RESULT_OK once the profile is
 * added, and sets RESULT_CANCELED when closed, backed out of, or when the request fails.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.notification.SimpleTextWatcher;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;

/**
 * creates a new kid
 */
public class AddKidActivity extends BaseActivity {


    private Button createButton;
    private EditText nameBox;
    private EditText ageBox;

    /**
     * checks if the name is empty or only whitespace
     */
    private boolean isNameEmpty(){
        // matches must fit the whole text, so "^\\s*" is true only for text made entirely of
        // whitespace, such as "   "; a name with any other character passes.
        if(TextUtils.isEmpty(nameBox.getText()) || nameBox.getText().toString().matches("^\\s*"))
        {
            return true;
        }
        return false;
    }

    private void hideKeyboard(){
        // Closes the soft keyboard, which onCreate forces visible, before the screen closes or the
        // request starts.
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameBox.getWindowToken(), 0);
    }

    /**
     * creates the new kid profile
     */
    private void submitKid(){
        // The age box is parsed as an int. Any value below 1, or one that is not a valid int, shows
        // the age restriction message and nothing is sent.
        int age;
        try {
            age=Integer.parseInt(ageBox.getText().toString());
        } catch (NumberFormatException e) {
            age=0;
        }

        if(1>age) {
            showMessage(getString(R.string.age_restriction),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        showProgressDialog();

        // The name is sent exactly as typed, without trimming, so " Sam" keeps its leading space.
        com.intel.shg.SHGApplication.getRouterSession(routerId).profiles.
                addProfile(nameBox.getText().toString(),age,
                        new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                        setResult(RESULT_OK);
                        ScoreTracker.getInstance().checkScoreChange();
                        finish();
                    }
                    @Override
                    public void onFailure(SdkException error) {
                        // The request can complete after the screen is gone, so no result or
                        // dialog is set on a destroyed activity.
                        if (wasDestroyed()) {
                            return;
                        }

                        // RESULT_CANCELED is set before any dialog, so a later finish reports that
                        // nothing was added.
                        setResult(RESULT_CANCELED);
                        // Error code 40053 shows the profile-limit dialog, whose button closes the
                        // screen; other errors show the generic message and keep the screen open
                        // for another try.
                        if (error.errorCode == 40053) {
                            showErrorMessage(error,
                                    getString(R.string.profile_limit_exceeded_title),
                                    getString(R.string.profile_limit_exceeded),
                                    false,
                                    false,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else {
                            showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
                        }
                    }
                });
    }

    /**
     * Both close and the back button end here, so the caller sees RESULT_CANCELED whenever the
     * screen is dismissed without saving.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void close(View view){
        hideKeyboard();
        cancelAndFinish();
    }


    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kid);

        createButton =findViewById(R.id.createKidButton);
        nameBox =findViewById(R.id.nameEditBox);
        ageBox =findViewById(R.id.ageEditBox);
        // enable the create button only when both the name and the age are filled in
        nameBox.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                createButton.setEnabled(!isNameEmpty() && !TextUtils.isEmpty(ageBox.getText()));
            }
        });

        // Runs the same check as the name watcher, so the button state is right whichever box
        // changed last. An age of "0" still enables the button, and submitKid then refuses it.
        ageBox.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                createButton.setEnabled(!isNameEmpty() && !TextUtils.isEmpty(ageBox.getText()));
            }
        });

        ageBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Go action is handled. It does nothing while the button is disabled and
                // submits otherwise. false is returned in every case, leaving the keyboard's own
                // handling in place.
                switch (i){
                    case EditorInfo.IME_ACTION_GO:
                        if(!createButton.isEnabled())
                            return false;

                        submitKid();

                } return false;
            }
        });

        // Keeps the keyboard shown when the screen opens, so typing can start right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Bound to the create button; unlike the Go action path, it hides the keyboard first.
     */
    public void save(View view){
        hideKeyboard();
        submitKid();
    }

}
