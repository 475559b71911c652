/*
 * Runs the sign-in screen. It collects an email and password, sends them through AuthClient.logIn,
 * and on success stores the user in SHGApplication and hands off to the landing screen. The login
 * button stays disabled until the password is non-empty, and the keyboard's Go action runs the
 * same performLogin. Failures are sorted by SdkException error code into an invalid-credentials
 * message, a dialog leading to email verification, a router-association flow built from the typed
 * credentials, or a generic error. A custom movement method makes the agreement links open the
 * terms page and record analytics.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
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
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.LinkStyler;
import com.intel.shg.views.RouterAssociationView;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class LoginActivity extends BaseActivity {

    // UI references.
    View clearPasswordButton;
    private TextView usernameView;

    private TextView passwordView;
    View loginButton;
    private View connectIntroContainer;
    /**
     * Created only in the 40404 branch of handleLoginError, so it stays null until that error
     * arrives.
     */
    public RouterAssociationView connectIntroView;

    /**
     * Replaces the default link handling for the agreement text. It maps each touch to a character
     * offset, highlights the link under a press, and on release opens the terms page through
     * DeviceUtils2. It returns true for every event, so the text view consumes all touches itself.
     */
    private LinkMovementMethod linkMovement = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point from view coordinates to layout coordinates by removing
                // padding and adding scroll. For example, a touch at x=120 with 20 px left padding
                // and 30 px horizontal scroll lands at x=130 in the layout.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // The line under y and the offset nearest x on that line give the single character
                // offset used for both span lookups below.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                // A touch away from any link clears the selection. Pressing down on a link selects
                // its whole span, which highlights it until the selection is cleared.
                if (links.length == 0) {
                    Selection.removeSelection(buffer);
                } else {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                }

                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);

                if (spans.length != 0) {
                    // Every URLSpan opens the same terms page on release. The span's URL only
                    // decides which analytics event is logged, and URLs other than these two log
                    // nothing.
                    if (action == MotionEvent.ACTION_UP) {
                        DeviceUtils2.openTermsUrl(LoginActivity.this);

                        if ("shgw://privacy".equalsIgnoreCase(spans[0].getURL())) {
                            AnalyticsReporter.trackEvent(getApplicationContext(), "privacy_notice", "Application", "", "Privacy notice", null, "Help", "Signin", routerId);
                        } else if ("shgw://license".equalsIgnoreCase(spans[0].getURL())) {
                            AnalyticsReporter.trackEvent(getApplicationContext(), "license_agreement", "Application", "", "License agreement", null, "Help", "Signin", routerId);
                        }
                    }

                    return true;
                }
            }

            // Touches that hit no URLSpan are also reported as handled, so nothing else on the
            // text view reacts to them.
            return true;
        }
    };


    /**
     * A null context starts nothing. The email travels as the "emailId" extra, which onCreate uses
     * to fill the username field and move focus to the password.
     */
    public static void launch(Context context, String email) {
        if (context != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("emailId", email);
            context.startActivity(intent);
        }
    }

    private void showKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(v, 0);
    }

    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    }

    private void handleLoginError(SdkException error) {
        // Runs from the AuthClient failure callback, which can arrive after the screen has closed.
        // A destroyed activity skips all UI work here.
        if (wasDestroyed()) {
            return;
        }
        hideProgressDialog();

        // Codes are matched exactly, and any code not listed falls through to showErrorMessage
        // with the generic failure text.
        if (error.errorCode == 10003 ||
                error.errorCode == 40103) {
            showMessage(getString(R.string.login_invalid_credentials), null);

        } else if (error.errorCode == 40101 ||
                error.errorCode == 40107) {

            // Only the OK button has a listener. It moves to email verification with the current
            // username and closes this screen.
            DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    launchEmailVerify(null);
                }
            };

            showAlertDialog(getString(R.string.login_failed_dialog_title), getString(R.string.login_failed_many_times), getString(R.string.ok), null, false, positiveButton, null);
        } else if (error.errorCode == 40404) {

            // Code 40404 hides the login button and builds a RouterAssociationView from the typed
            // email and password, then starts its connection flow. The early return keeps the
            // generic error path from also running.
            findViewById(R.id.btn_login).setVisibility(View.GONE);
            connectIntroContainer = findViewById(R.id.connectIntroView);
            connectIntroView = new RouterAssociationView(this, connectIntroContainer, usernameView.getText().toString(), passwordView.getText().toString());
            connectIntroView.startConnect();

            return;
        } else {
            showErrorMessage(error,
                    null,
                    getString(R.string.msg_fail4),
                    false,
                    false);
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The emptied text also reaches the password watcher, which disables the login button.
     */
    private void clearPassword() {
        clearPasswordButton.setVisibility(View.INVISIBLE);
        passwordView.setText("");
        passwordView.setCursorVisible(true);
    }

    /**
     * Stores the typed username through AppPrefs. It is called only from the login success
     * callback.
     */
    private void rememberEmail() {
        AppPrefs.setLastUser(this, usernameView.getText().toString());
    }

    boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password) && password.length() > 0;
    }

    /**
     * Clear-button handler. After emptying the field it focuses the password and raises the
     * keyboard so the user can retype at once.
     */
    public void clearPassword(View view) {
        clearPassword();
        passwordView.requestFocus();
        showKeyboard(passwordView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Only finger-up events are checked. Raw screen coordinates are compared with the field's
        // on-screen rectangle, so the test holds wherever the field sits. The event is always
        // passed on to super afterwards.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            passwordView.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                // hide cursor when click outside, in order to show hint.
                if (passwordView.isCursorVisible()) {
                    hideKeyboard(passwordView);
                    passwordView.setCursorVisible(false);
                }
            } else {
                // click edit to show cursor
                passwordView.setCursorVisible(true);
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    public void forgotPassword(View view) {
        // Passes the typed username as "recover_email_id", which PasswordRecoveryActivity puts
        // into its email field. Unlike the email-verification routes, this screen is not finished,
        // so Back returns here.
        startActivity(
                new Intent(this, PasswordRecoveryActivity.class)
                        .putExtra("recover_email_id", usernameView.getText().toString())
        );

        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void completeLogin() {
        // The user name and logged-in flag are set on SHGApplication before launchLanding runs.
        // finish then removes the login screen so Back does not return to it.
        SHGApplication app = (SHGApplication) getApplication();
        /* Mark that we're logged in. */
        app.setLoggedInUser(usernameView.getText().toString());
        app.setLoggedIn(true);
        /* Route into the landing screen directly. */
        app.launchLanding(this);
        finish();
    }

    public void launchCreateAccount(View view) {
        // Both email-verification routes finish this screen. This one sets "create_account_flag"
        // instead of passing an email.
        Intent usernameWindow = new Intent(this, EmailVerificationActivity.class);
        usernameWindow.putExtra("create_account_flag", true);
        startActivity(usernameWindow);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    public void launchEmailVerify(View view) {
        Intent usernameWindow = new Intent(this, EmailVerificationActivity.class);
        usernameWindow.putExtra("emailId", usernameView.getText().toString());
        startActivity(usernameWindow);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        clearPasswordButton = findViewById(R.id.login_btn_clear_password);
        usernameView = findViewById(R.id.login_form_username);
        passwordView = findViewById(R.id.login_field_password);
        TextView agreementTxt = findViewById(R.id.tvLicensePrivacyPolicy);

        String formatted = this.getString(R.string.licence_and_privacy_message);
        Spanned span;

        // The flagged form of Html.fromHtml exists only from API 24 (Nougat), so older devices use
        // the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            span = Html.fromHtml(formatted, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY);
        } else {
            span = Html.fromHtml(formatted);
        }

        agreementTxt.setText(span);

        // Installs linkMovement so taps on the agreement links go through the custom touch
        // handling above.
        agreementTxt.setMovementMethod(linkMovement);
        LinkStyler.replaceUrlSpans(agreementTxt);

        // Get intent params
        Intent intent = getIntent();
        String loginEmail = intent.getStringExtra("emailId");
        // An empty or missing "emailId" extra leaves the username field as the layout defines it,
        // and focus is not moved.
        if (!TextUtils.isEmpty(loginEmail)) {
            usernameView.setText(loginEmail);
            passwordView.requestFocus();
        }

        // Each password edit shows the clear button only for non-empty text and recomputes whether
        // login is enabled. The watcher reads loginButton, which is assigned further down in
        // onCreate, so no password change may fire before that assignment.
        passwordView.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                loginButton.setEnabled(isPasswordValid(s.toString()));
            }
        });

        passwordView.setSelectAllOnFocus(true);
        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus, the clear button appears only when the password is non-empty.
                // Losing focus always hides it.
                clearPasswordButton.setVisibility(hasFocus && isPasswordValid(passwordView.getText().toString()) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go with a non-empty password logs in. Returning false leaves the keyboard's
                // default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_GO && isPasswordValid(passwordView.getText().toString())) {
                    performLogin();
                }
                return false;
            }
        });

        // Set up the login form.
        loginButton = findViewById(R.id.btn_login);
        // Disabled at start; only the password watcher enables it.
        loginButton.setEnabled(false);

        AnalyticsReporter.trackScreen("Sign in", null, null, null, routerId);
    }

    @Override
    protected void onDestroy() {
        hideKeyboard(usernameView);
        hideKeyboard(passwordView);
        super.onDestroy();
    }

    // Perform the actual login
    public void performLogin() {
        hideKeyboard(passwordView);
        showProgressDialog();
        // Sends the raw field values plus the home locale. Both callbacks close the progress
        // dialog. Success then saves the email and completes login, while failure goes to
        // handleLoginError.
        AuthClient.getInstance().logIn(usernameView.getText().toString(), passwordView.getText().toString(), DeviceUtils2.getHomeLocale(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                rememberEmail();
                completeLogin();
            }

            @Override
            public void onFailure(SdkException e) {
                hideProgressDialog();
                handleLoginError(e);
            }
        });

    }

    /**
     * This overload has the View-taking signature a layout click handler needs, and only runs
     * performLogin.
     */
    public void performLogin(View view) {
        performLogin();
    }
}
