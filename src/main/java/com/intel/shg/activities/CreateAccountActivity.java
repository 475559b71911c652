/*
 * Runs the sign-up form for an email, a password and a password confirmation, and enables the
 * create button only while isValidEmail, isValidPassword and passwordsMatch all pass. Text
 * watchers, focus listeners, editor actions and dispatchTouchEvent all recompute that state and
 * show or hide one password error banner through showPasswordError, which styles both password
 * fields together. Submitting hides the create button and hands the trimmed email and the raw
 * password to a RouterAssociationView, which starts the connection. Two custom LinkMovementMethods
 * handle the HTML texts: the login link opens EmailVerificationActivity, and the license and
 * privacy links open the terms URL and record analytics.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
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
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.LinkStyler;
import com.intel.shg.views.RouterAssociationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountActivity extends BaseActivity {
    public RouterAssociationView connectTask;
    TextView emailField;
    TextView passwordField;
    TextView confirmPasswordField;
    View createAccountButton;
    View clearPasswordButton;
    View clearConfirmPasswordButton;
    private View errorContainer;
    private TextView errorText;
    private View connectIntroView;
    /**
     * Handles touches on the "log in" text. A touch over any ClickableSpan is treated as the login
     * link, whatever URL it carries.
     */
    private LinkMovementMethod loginLinkMovement = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Turns the touch point into a character offset: remove the padding, add the
                // scroll, then find the layout line and the offset within it. For example, a touch
                // at x=60 with 20 px of left padding and no scroll looks up x=40 on that line.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);


                if (link.length != 0) {
                    // Opens verification without an emailId extra, unlike launchEmailVerify, and
                    // ends this screen.
                    if (action == MotionEvent.ACTION_UP) {
                        startActivity(new Intent(CreateAccountActivity.this, EmailVerificationActivity.class));
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        finish();

                        return true;
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Touch-down only highlights the link's text; navigation waits for the
                        // touch to be released.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                        return true;
                    }
                } else {
                    Selection.removeSelection(buffer);
                }
            }
            // Every touch is consumed here, including moves and touches away from any link.
            return true;
        }
    };
    /**
     * Handles touches on the license and privacy text, highlighting the link on touch-down and
     * acting on release over a URLSpan.
     */
    private LinkMovementMethod privacyLinkMovement = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

                if (spans.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(spans[0]),
                                buffer.getSpanEnd(spans[0]));
                    }
                } else {
                    Selection.removeSelection(buffer);
                }

                URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);

                // Only a release over a URLSpan gets past this point; every other touch is
                // consumed without action.
                if (links.length == 0 || action != MotionEvent.ACTION_UP) {
                    return true;
                }

                // Opens the terms URL for any URLSpan before the URL is checked, so an unknown
                // link still opens it and only skips the analytics below.
                DeviceUtils2.openTermsUrl(CreateAccountActivity.this);

                if ("shgw://privacy".equalsIgnoreCase(links[0].getURL())) {
                    AnalyticsReporter.trackEvent(getApplicationContext(), "privacy_notice", "Application", "", "Privacy notice", null, "Help", "Signup", routerId);

                } else if ("shgw://license".equalsIgnoreCase(links[0].getURL())) {
                    AnalyticsReporter.trackEvent(getApplicationContext(), "license_agreement", "Application", "", "License agreement", null, "Help", "Signup", routerId);
                } else {
                    return true;
                }
            }

            return true;
        }
    };

    /**
     * Does nothing when context is null; emailId is later used to prefill the email field.
     */
    public static void start(Context context, String emailId) {
        if (context != null) {
            Intent intent = new Intent(context, CreateAccountActivity.class);
            intent.putExtra("emailId", emailId);
            context.startActivity(intent);
        }
    }

    private void showKeyboard(View field) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
    }

    private void hideKeyboard(View field) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Clears the banner first; setting the text to empty also fires the watcher, which disables
     * the create button. Focus and the keyboard then return to the field so the user can retype.
     */
    private void clearPassword(TextView field) {
        showPasswordError(true, null);
        field.setText("");
        field.setCursorVisible(true);
        field.requestFocus();
        showKeyboard(field);
    }

    /**
     * Gives the same result as updateCreateButtonState but with no side effects; only the email is
     * trimmed, so leading or trailing spaces count in passwords.
     */
    final boolean isFormValid() {
        final String email = emailField.getText().toString().trim();
        final String pass1 = passwordField.getText().toString();
        final String pass2 = confirmPasswordField.getText().toString();

        return isValidEmail(email)
                && isValidPassword(pass1)
                && passwordsMatch(pass2, pass1);
    }

    /**
     * Returns the button's state after setting it, so editor actions can both refresh the button
     * and decide whether to submit.
     */
    private boolean updateCreateButtonState() {
        final String email = emailField.getText().toString().trim();
        final String pass1 = passwordField.getText().toString();
        final String pass2 = confirmPasswordField.getText().toString();

        final boolean enabled = isValidEmail(email)
                && isValidPassword(pass1)
                && passwordsMatch(pass2, pass1);

        createAccountButton.setEnabled(enabled);
        return createAccountButton.isEnabled();
    }

    /**
     * Hides the create button so that neither a tap nor the GO action in the confirm field can
     * submit a second time.
     */
    private void performCreateAccount() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

        final String email = emailField.getText().toString().trim();
        final String pass1 = passwordField.getText().toString();

        findViewById(R.id.btn_create_account).setVisibility(View.GONE);
        connectIntroView = findViewById(R.id.connectIntroView);
        connectTask = new RouterAssociationView(this, connectIntroView, email, pass1);
        connectTask.startConnect();
    }

    /**
     * A true valid hides the banner and restores the normal styling of both password fields; the
     * message text is still set even when the banner is hidden.
     */
    void showPasswordError(boolean valid, String message) {
        errorText.setText(message);
        errorContainer.setVisibility(valid ? View.GONE : View.VISIBLE);
        findViewById(R.id.password_layout).setBackgroundDrawable(this.getResources().getDrawable(valid ? R.drawable.shape_rounded_box : R.drawable.shape_rounded_error_box));
        passwordField.setTextColor(this.getResources().getColor(valid ? R.color.clr_edittext : R.color.clr_error));
        confirmPasswordField.setTextColor(this.getResources().getColor(valid ? R.color.clr_edittext : R.color.clr_error));
    }

    /**
     * The email must be non-empty and at most 255 characters after trimming, and DeviceUtils2 must
     * accept it.
     */
    boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email)
                && email.length() < 256
                && DeviceUtils2.isValidEmail(email);
    }

    /**
     * Only the first argument is null-checked; callers pass the confirmation first.
     */
    boolean passwordsMatch(String pass1, String pass2) {
        return pass1 != null && pass1.equals(pass2);
    }

    /**
     * Needs 8 to 32 characters, with at least one ASCII uppercase letter, one lowercase letter and
     * one digit. For example, "Secret12" passes, while "secret12" fails because it has no
     * uppercase letter and "Sec12" fails because it is too short. The patterns are compiled again
     * on each call.
     */
    boolean isValidPassword(String password) {
        Pattern upperCasePattern = Pattern.compile("[A-Z]");
        Pattern lowerCasePattern = Pattern.compile("[a-z]");
        Pattern digitPattern = Pattern.compile("[0-9]");
        Matcher upperCaseMatcher = upperCasePattern.matcher(password);
        Matcher lowerCaseMatcher = lowerCasePattern.matcher(password);
        Matcher digitMatcher = digitPattern.matcher(password);
        return !TextUtils.isEmpty(password)
                && password.length() >= 8
                && password.length() <= 32
                && digitMatcher.find() && lowerCaseMatcher.find() && upperCaseMatcher.find();
    }

    /**
     * View-taking entry points hide their clear button before clearing their field.
     */
    public void clearConfirmPassword(View view) {
        clearConfirmPasswordButton.setVisibility(View.INVISIBLE);
        clearPassword(confirmPasswordField);
    }

    public void clearPassword(View view) {
        clearPasswordButton.setVisibility(View.INVISIBLE);
        clearPassword(passwordField);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            View v = passwordField;
            Rect outRect = new Rect();
            v.getGlobalVisibleRect(outRect);
            View v2 = confirmPasswordField;
            Rect outRect2 = new Rect();
            v2.getGlobalVisibleRect(outRect2);
            TextView viewTouched;
            if (outRect.contains((int) ev.getRawX(), (int) ev.getRawY()) || outRect2.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                // Touch is inside one of the password fields.
                if (errorContainer != null) {
                    errorContainer.setVisibility(View.GONE);
                }
                // If both rectangles contain the point, the password field is chosen over the
                // confirm field.
                viewTouched = outRect.contains((int) ev.getRawX(), (int) ev.getRawY()) ? passwordField : confirmPasswordField;
                viewTouched.setCursorVisible(true);

            } else {
                // Touch is outside the password fields.
                hideKeyboard(passwordField);
                // A tap outside while the banner is showing only dismisses it; otherwise the same
                // tap runs the confirm check, which may show the banner again.
                if (errorContainer.getVisibility() == View.VISIBLE) {
                    errorContainer.setVisibility(View.GONE);
                } else {
                    checkConfirmPassword();
                }
                viewTouched = passwordField;
                viewTouched.setCursorVisible(false);
                viewTouched = confirmPasswordField;
                viewTouched.setCursorVisible(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Can only show the error, never clear it; watchers and valid confirm checks clear it.
     */
    void checkPassword() {
        String currentPassword = passwordField.getText().toString();
        boolean isValid = isValidPassword(currentPassword);
        if (!isValid) {
            showPasswordError(isValid, getString(R.string.chk_pwd));
        }
    }

    /**
     * Stays silent until both fields hold text, so a half-filled form shows no mismatch error.
     */
    void checkConfirmPassword() {
        if (TextUtils.isEmpty(passwordField.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
            return;
        }
        int validMessage = R.string.invalid_confirm_password;
        boolean isValid = isValidPassword(passwordField.getText().toString());
        // A weak password takes priority over a mismatch. For example, "abc" and "abc" give
        // chk_pwd, "Secret12" and "Secret13" give invalid_confirm_password, and two matching
        // "Secret12" hide the banner.
        if (!isValid) {
            validMessage = R.string.chk_pwd;
        } else {
            isValid = passwordField.getText().toString().equals(confirmPasswordField.getText().toString());
            validMessage = R.string.invalid_confirm_password;
        }

        showPasswordError(isValid, getString(validMessage));
    }

    /**
     * Passes the email text untrimmed and ends this screen, so going back skips sign-up.
     */
    public void launchEmailVerify(View view) {
        Intent intent = new Intent(this, EmailVerificationActivity.class);
        intent.putExtra("emailId", emailField.getText().toString());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        clearPasswordButton = findViewById(R.id.login_btn_clear_password);
        clearConfirmPasswordButton = findViewById(R.id.clear_confirm_password);

        emailField = findViewById(R.id.login_form_username);
        passwordField = findViewById(R.id.login_field_password);
        confirmPasswordField = findViewById(R.id.login_confirm_password);
        errorContainer = findViewById(R.id.pwdErrorRl);
        errorText = findViewById(R.id.pwdErrorTv);

        final Intent intent = getIntent();
        final String emailId = intent.getStringExtra("emailId");
        // A prefilled email moves focus straight to the password field.
        if (!TextUtils.isEmpty(emailId)) {
            emailField.setText(emailId);
            passwordField.requestFocus();
        }

        // Any edit clears the error banner and works out again whether the form may be submitted;
        // the clear button is shown only while the field has text.
        passwordField.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                showPasswordError(true, null);
                createAccountButton.setEnabled(isFormValid());
            }
        });

        confirmPasswordField.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearConfirmPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                showPasswordError(true, null);
                createAccountButton.setEnabled(isFormValid());
            }
        });

        passwordField.setSelectAllOnFocus(true);

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCreateButtonState();
                // Gaining focus on an empty field also takes the else branch, so the strength
                // error can show when an empty password field is focused.
                if (hasFocus && passwordField.getText().length() > 0) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    checkPassword();
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCreateButtonState();
                if (hasFocus && confirmPasswordField.getText().length() > 0) {
                    clearConfirmPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearConfirmPasswordButton.setVisibility(View.INVISIBLE);
                    checkConfirmPassword();
                }
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default NEXT handling move focus on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    updateCreateButtonState();
                    checkPassword();
                }
                return false;
            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // GO submits only while the create button is still visible and the form is
                    // valid; otherwise it explains what is wrong.
                    if (createAccountButton.getVisibility() == View.VISIBLE && updateCreateButtonState()) {
                        performCreateAccount();
                    } else {
                        checkConfirmPassword();
                    }
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    updateCreateButtonState();
                }
                return false;
            }
        });

        // Assigned after the listeners above are registered; they read this field, so nothing
        // earlier in onCreate may trigger them.
        createAccountButton = findViewById(R.id.btn_create_account);
        createAccountButton.setEnabled(false);

        TextView loginTextView = findViewById(R.id.tvLogIn);
        String htmlLoginText = getString(R.string.already_have_account_log_in);
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older devices use the
        // single-argument fromHtml.
        Spanned spannedLoginText = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(htmlLoginText, Html.FROM_HTML_MODE_COMPACT) :
                Html.fromHtml(htmlLoginText);
        loginTextView.setText(spannedLoginText);
        loginTextView.setMovementMethod(loginLinkMovement);
        LinkStyler.replaceUrlSpans(loginTextView);

        TextView privacyTextView = findViewById(R.id.tvLicensePrivacyPolicy);
        Spanned spannedPrivacyText = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(getString(R.string.licence_and_privacy_message_signup), Html.FROM_HTML_MODE_COMPACT) :
                Html.fromHtml(getString(R.string.licence_and_privacy_message_signup));
        privacyTextView.setText(spannedPrivacyText);
        privacyTextView.setMovementMethod(privacyLinkMovement);
        LinkStyler.replaceUrlSpans(privacyTextView);
        AnalyticsReporter.trackScreen("Sign up", null,
                null, null,  routerId);
    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard so it does not stay open after the screen closes.
        hideKeyboard(emailField);
        hideKeyboard(passwordField);
        super.onDestroy();
    }

    public void performCreateAccount(View view) {
        performCreateAccount();
    }

    /**
     * No-op TextWatcher, so anonymous subclasses only need to override afterTextChanged.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }
}
