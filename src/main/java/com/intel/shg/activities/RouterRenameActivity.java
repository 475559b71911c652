/*
 * Edits the current router's name in a text field prefilled with the stored name, saving it
 * through RouterConfig.setRouterName. The start button and the keyboard Go action both go through
 * saveName, and Go is honoured only while the button is enabled, which the text watcher ties to
 * the field being non-empty. Touch dispatch manages the soft keyboard: tapping the field shows it
 * with the cursor, and tapping elsewhere hides both.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.SimpleTextWatcher;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.ApiRequest.ResultListener;

/**
 * Lets the user rename the current router.
 */
public class RouterRenameActivity extends BaseActivity {
    private EditText nameField;
    private String originalName;
    @SuppressWarnings("FieldCanBeLocal")
    private InputMethodManager inputMethodManager;

    private RouterConfig router;

    private void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showKeyboard(View view) {
        inputMethodManager.showSoftInput(view, 0);
    }


    /**
     * Skips the request when the name is empty or differs from the stored one only in letter case,
     * and just opens the main screen. Example: stored "Home", typed "HOME" means no request; typed
     * "Office" calls setRouterName, and the main screen opens after success.
     */
    private void saveName() {
        final String newName = nameField.getText().toString();
        if ((newName.equalsIgnoreCase(originalName)) || TextUtils.isEmpty(newName)) {
            goToMain();
        } else {
            showProgressDialog();
            router.setRouterName(newName, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            hideProgressDialog();
                            goToMain();
                        }

                        @Override
                        public void onFailure(SdkException exception) {
                            // No navigation happens on failure; the error is shown with the
                            // generic failure text.
                            showErrorMessage(exception, null, getString(R.string.msg_fail), false, false);
                        }
                    }
            );
        }
    }

    /**
     * Starts MainActivity without finishing this activity or setting intent flags.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only finger-up events are checked, so each tap changes the keyboard state once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            // The global visible rect is in screen coordinates, which is why getRawX and getRawY
            // are used for the hit test rather than getX and getY.
            nameField.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                // Cursor visibility serves as the editing-mode flag, so hiding runs only on the
                // first tap outside after editing.
                if (nameField.isCursorVisible()) {
                    hideKeyboard(nameField);
                    nameField.setCursorVisible(false);
                }
            } else {
                nameField.setCursorVisible(true);
                showKeyboard(nameField);
            }
        }
        // The event is always forwarded, so the field and the buttons still get the tap.
        return super.dispatchTouchEvent(event);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_rename);
        router = RouterManager.getInstance().getRouterById(routerId);

        originalName = router.getRouterName();

        nameField = findViewById(R.id.router_final_name);
        nameField.setText(originalName);

        final Button getStartedButton = findViewById(R.id.get_started);

        // Must be set here because hideKeyboard and showKeyboard use it from dispatchTouchEvent.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        nameField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the button disabled while the field is empty, which also blocks the Go
                // action below.
                if (TextUtils.isEmpty(nameField.getText())) {
                    getStartedButton.setEnabled(false);
                } else {
                    getStartedButton.setEnabled(true);
                }
            }
        });
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });

        nameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO && getStartedButton.isEnabled()) {
                    saveName();
                }
                // Returning false leaves the IME action to its default handling as well.
                return false;
            }
        });
    }

}
