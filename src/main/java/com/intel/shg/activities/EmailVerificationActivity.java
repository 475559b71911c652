package com.intel.shg.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.LinkStyler;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for entering an email address. It initialises the SDK and then checks the address, which
 * decides whether the user goes to sign-in or to account creation.
 */
public class EmailVerificationActivity extends BaseActivity {
    private EditText usernameInput;
    View loginButton;
    View clearButton;
    private View errorLayout;
    private InputMethodManager inputMethodManager;

    /**
     * Link handling for the privacy notice text. It finds the span under the touch, highlights it
     * on press and opens the terms page on release.
     */
    private LinkMovementMethod linkMovementMethod = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Moves the touch point from view coordinates into layout coordinates so the
                // offset lookup lands on the right character. For example, a touch at x=40 with 16
                // px left padding and no scroll maps to layout x=24.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // The selection is set only on ACTION_DOWN, so the pressed link shows highlighted.
                // A touch outside any link clears it.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                } else {
                    Selection.removeSelection(buffer);
                }

                URLSpan[] urls = buffer.getSpans(off, off, URLSpan.class);
                // Links act only on ACTION_UP, so a press that never lifts opens nothing.
                if (urls.length != 0 && action == MotionEvent.ACTION_UP) {
                    DeviceUtils2.openTermsUrl(EmailVerificationActivity.this);
                    String urlClicked = urls[0].getURL();

                    // The URL only chooses which analytics event is sent, and the comparison
                    // ignores case.
                    if ("shgw://privacy".equalsIgnoreCase(urlClicked)) {
                        AnalyticsReporter.trackEvent(getApplicationContext(), "privacy_notice", "Application", "", "Privacy notice", null,
                                "Help", "Signin", routerId);
                    } else if ("shgw://license".equalsIgnoreCase(urlClicked)) {
                        AnalyticsReporter.trackEvent(getApplicationContext(), "license_agreement", "Application", "", "License agreement",
                                null, "Help", "Signin", routerId);
                    }
                    return true;
                }
            }
            // Every touch action is consumed here, so the TextView does no default touch handling.
            return true;
        }
    };

    private void showKeyboard(View view) {
        inputMethodManager.showSoftInput(view, 0);
    }

    private void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setUsername(String username) {
        usernameInput.setText(username);
    }

    private void clearUsername() {
        clearButton.setVisibility(View.INVISIBLE);
        usernameInput.setText("");
    }

    /**
     * Enables the login button only for a valid address and returns that validity. An empty field
     * leaves the error styling unchanged and just disables the button.
     */
    private boolean validateEmail() {
        boolean valid = false;
        final String username = usernameInput.getText().toString();

        if (username.length() > 0) {
            valid = isValidEmail(username);
            updateErrorState(valid);
        }

        loginButton.setEnabled(valid);
        return valid;
    }

    /**
     * Prefill priority is: the account-creation flag (empty field), then the "emailId" extra, then
     * the last stored user, then the first Google account.
     */
    private void prefillEmail() {
        String userName = null;
        boolean isAccountCreation = getIntent().getBooleanExtra("create_account_flag", false);

        if(isAccountCreation) {
            userName = "";
            setUsername(userName);
        } else if (getIntent().getStringExtra("emailId") != null) {
            userName = getIntent().getStringExtra("emailId");
            setUsername(userName);
        } else if (AppPrefs.getLastUser(this) != null) {
            userName = AppPrefs.getLastUser(this);
            // A stored user that is not a valid email clears the field instead of filling it.
            if (!isValidEmail(userName)) {
                userName = null;
            }
            setUsername(userName);
        } else {
            fillFromGoogleAccount();
        }
    }

    private void fillFromGoogleAccount() {
        final AccountManager mAccountManager = AccountManager.get(this);
        // Without the accounts permission the field is left untouched.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Only the first account of type "com.google" is used. With no accounts the field stays as
        // it is.
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            setUsername(names[0]);
        }
    }

    private void sendVerificationRequest() {
        showProgressDialog();

        Map<String, String> extras = new HashMap<>();
        extras.put("locale", "en-us");

        ShpSdk.initialize(getApplicationContext(), "1388",
                null, null, new ShpSdk.InitCallback() {
                    @Override
                    public void onSuccess() {
                        checkAccountExists();
                    }

                    @Override
                    public void onError(SdkException error) {
                        AppLogger.logWarning("error.extendedErrorCode " + error
                                .errorCode);
                        // Error code 10003 still goes on to the account check, as on success. Any
                        // other error shows the failure message and stays here.
                        if (error.errorCode == 10003) {
                            checkAccountExists();
                        } else {
                            showErrorMessage(error, null, getString(R.string.
                                    email_verification_failed), false, false);
                        }
                    }
                });
    }

    private void checkAccountExists() {
        // The address is read when initialisation completes, so the field's content at that moment
        // is what gets checked.
        final String emailId = usernameInput.getText().toString();
        AuthClient.getInstance().checkEbizAccount(emailId, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                LoginActivity.launch(EmailVerificationActivity.this, emailId);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                // Finishing removes this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }

            @Override
            public void onFailure(SdkException error) {
                hideProgressDialog();
                // Error code 40406 routes to account creation with the same address. Other errors
                // keep the user on this screen with a message.
                if (error.errorCode == 40406) {
                    CreateAccountActivity.start(EmailVerificationActivity.this, emailId);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    finish();
                } else {
                    showErrorMessage(error, null, getString(R.string.
                            email_verification_failed), false, false);
                }
            }
        });
    }

    /**
     * true hides the error row and restores the normal box and text colour; false shows the error
     * styling.
     */
    void updateErrorState(boolean valid) {
        errorLayout.setVisibility(valid ? View.GONE : View.VISIBLE);
        findViewById(R.id.username_layout).setBackgroundDrawable(getResources().
                getDrawable(valid ? R.drawable.shape_rounded_box : R.drawable.shape_rounded_error_box));
        usernameInput.setTextColor(getResources().getColor(valid ? R.color.clr_edittext : R.color
                .clr_error));
    }

    /**
     * Rejects empty input and addresses of 256 or more characters before the pattern check.
     */
    boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) &&
                email.length() < 256 && DeviceUtils2.isValidEmail(email);
    }

    /**
     * Click handler for the clear button. It empties the field, refocuses it and reopens the
     * keyboard.
     */
    public void clearUsername(View view) {
        clearUsername();
        usernameInput.requestFocus();
        showKeyboard(usernameInput);
    }





    /**
     * A release outside the field ends editing: it validates, hides the keyboard and hides the
     * cursor. A later outside release, with the cursor already hidden, dismisses a visible error.
     * A release inside shows the cursor again. The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            usernameInput.getGlobalVisibleRect(outRect);

            // Raw coordinates are screen-based, which matches the global visible rect.
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                if (usernameInput.isCursorVisible()) {
                    validateEmail();
                    hideKeyboard(usernameInput);
                    usernameInput.setCursorVisible(false);
                } else if (errorLayout.getVisibility() == View.VISIBLE){
                    errorLayout.setVisibility(View.GONE);
                }
            } else {
                usernameInput.setCursorVisible(true);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        clearButton = findViewById(R.id.login_btn_clear_username);
        usernameInput = findViewById(R.id.login_form_username);
        errorLayout =  findViewById(R.id.emailErrorRl);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Any edit clears the error styling and enables the button only for a valid address. The
        // error display comes back only on focus change, an outside tap or IME Go.
        usernameInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(s.length() > 0
                        ? View.VISIBLE : View.INVISIBLE);
                updateErrorState(true);
                loginButton.setEnabled(isValidEmail(s.toString()));
            }
        });

        TextView privacyNotice = findViewById(R.id.tvPrivacyNotice);

        /**
         * Html.fromHtml(String, int) is available only on API level 24 (Nougat) or higher.
         */
        privacyNotice.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.licence_and_privacy_message_email_verify), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.licence_and_privacy_message_email_verify)));

        privacyNotice.setMovementMethod(linkMovementMethod);
        LinkStyler.replaceUrlSpans(privacyNotice);

        // Focus selects all text, so typing replaces a prefilled address.
        usernameInput.setSelectAllOnFocus(true);
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Validation runs on both focus gain and focus loss.
                validateEmail();
                clearButton.setVisibility(hasFocus &&
                        usernameInput.getText().toString().length() > 0 ? View.VISIBLE
                        : View.INVISIBLE);
            }
        });
        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME Go submits only a valid address. Returning false lets the editor keep its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (validateEmail()) {
                        performLogin(null);
                    }
                }

                return false;
            }
        });
        // loginButton must be assigned before prefillEmail. Setting the text fires the watcher,
        // which enables the button when the prefilled address is valid.
        loginButton = findViewById(R.id.btn_login);
        loginButton.setEnabled(false);
        prefillEmail();
        AnalyticsReporter.trackScreen("UserID verification", null, null, null, routerId);
    }

    @Override
    protected void onDestroy() {
        hideKeyboard(usernameInput);
        super.onDestroy();
    }

    public void performLogin(View view) {
        hideKeyboard(usernameInput);
        sendVerificationRequest();
    }

    /**
     * No-op TextWatcher so that listeners override only the callback they need.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
