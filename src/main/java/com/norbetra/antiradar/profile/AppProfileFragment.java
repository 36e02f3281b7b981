/*
 * Runs the app's account screen as a five-state form. The state field decides which inputs, panels
 * and action-button label are shown, and the action button goes through onStateAction to sign-in,
 * registration, password recovery or opening settings. onResume picks the logged-in or welcome
 * state from stored credentials; when logged in it starts fetchProfile, whose callback fills
 * profileInfo, updates purchase flags and redraws the statistics rows and progress bar through
 * refreshStats and updateProgress. Sign-in, registration and recovery run asynchronously through
 * AppProfile.INSTANCE and restore the form in their observer callbacks, while the paused flag
 * makes sync and profile callbacks skip view updates between onPause and onResume.
 */
package com.norbetra.antiradar.profile;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbetra.antiradar.AppState;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.common.BaseFragment;
import com.norbetra.antiradar.preference.database.PrefCorrectRadarBase;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.KeyboardHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.layout.CustomTextInput;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Application login/profile fragment.
 */
public class AppProfileFragment extends BaseFragment implements View.OnClickListener, BackPressListener {
    /**
     * Created in onViewCreated and handed the root view; its loginProfile override replaces the
     * current screen with a new AppProfileFragment through the hosting BaseActivity.
     */
    private AuthFragmentClickListener osmLoginHelper;

    /**
     * Screen modes. Each show*State method sets one and toggles views to match, and onStateAction,
     * the three text watchers and showSyncStatus branch on the current value.
     */
    enum ProfileState {
        WELCOME, LOGGED_OUT, LOGGED_IN, REGISTRATION, RECOVER_PASSWORD
    }

    /**
     * Null until onResume or a click sets it. The text watchers compare it with REGISTRATION, so
     * the setText during onViewCreated finds a non-matching value and returns early.
     */
    private ProfileState state;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText repeatPasswordInput;
    private View registerButton;
    private View recoverButton;
    private TextView actionButton;
    private View loginHintView;
    private TextView logoutButton;
    private TextView syncStatusView;
    private TextView speedCamValue;
    private TextView speedCamLabel;
    private TextView averageCamValue;
    private TextView averageCamLabel;
    private TextView radarValue;
    private TextView radarLabel;
    private TextView hazardValue;
    private TextView hazardLabel;
    private TextView poiValue;
    private TextView poiLabel;
    private TextView trafficValue;
    private TextView trafficLabel;
    private TextView alertValue;
    private TextView alertLabel;
    private TextView warningValue;
    private TextView warningLabel;
    private ProgressBar progressBar;
    private ProgressBar loadingBar;
    private CustomTextInput emailLayout;
    private CustomTextInput passwordLayout;
    private CustomTextInput repeatPasswordLayout;
    private TextView accountNameView;
    private View accountPanel;
    private View welcomePanel;
    private View welcomeGroup;
    private TextView welcomeMessage;
    private TextView subscriptionTitle;
    private TextView paymentsInfo;
    private View welcomeButtonsPanel;
    private TextView primaryActionLabel;
    private TextView secondaryActionLabel;
    private TextView correctRadarLink;
    private TextView featuresLink;
    private View statsPanel;
    private View progressIndicator;
    private ProgressBar statsProgress;
    private TextView deficitValue;
    private TextView totalValue;
    private TextView pointsValue;
    private TextView warningTextLabel;
    private TextView bonusLabel;
    /**
     * Seeded in onResume from ProfileSettings and overwritten by refreshStats after a profile
     * load; showWelcomeState and showHelpDialog read pendingCount to decide what to show.
     */
    private int pendingCount;
    private int completedCount;
    /**
     * Replaced by a new empty ProfileConfig on every fetchProfile call and filled by the
     * asynchronous load; refreshStats returns at once while it is null.
     */
    private ProfileConfig profileInfo;
    /**
     * positive index start from 1
     */
    private int highlightIndex;
    /**
     * output for paymentsDialog
     */
    private String accountEmail;
    /**
     * Lines for showPaymentsDialog, copied from profileInfo.getItems() after a successful load and
     * iterated there as strings.
     */
    private List payments;
    /**
     * -1 means no fallback welcome message has been picked yet. Once refreshStats draws a value
     * from 0 to 4 it is kept for this fragment instance, so later refreshes show the same text.
     */
    private int randomMessageIndex = -1;
    /**
     * True between onPause and onResume; asynchronous callbacks check it before writing to views.
     */
    private boolean paused;

    /**
     * Observes profile sync progress
     */
    AuthService.OnSyncObserver syncObserver = new AuthService.OnSyncObserver() {
        // Called while AppProfile.INSTANCE.synchronize runs; shows the orange progress text and
        // redraws the statistics rows, which may now show changed counts from the navigation
        // engine.
        @Override
        public void onSyncProgress(String message) {
            // Any exception from the view updates is swallowed, so a callback arriving after the
            // views are unusable does not crash the app.
            try {
                showSyncProgress(message);
                refreshStats();
            } catch (Exception ignored) { }
        }

        @Override
        public void onSyncSuccess() {
            // Success shows the stored sync time instead of an explicit message.
            showSyncStatus();
        }

        @Override
        public void onSyncFail(String message) {
            showSyncError(message);
        }
    };

    /**
     * True only when the email matches isValidEmail, neither password is rejected by
     * SystemHelper.isInvalidPassword, and both are equal. For example, a valid email with "abc123"
     * and "abc124" fails, at the latest, on the equality test.
     */
    private boolean validCredentials(String username, String pass, String repeatPass) {
        return isValidEmail(username) && (!SystemHelper.isInvalidPassword(pass)) &&
                (!SystemHelper.isInvalidPassword(repeatPass)) && pass.equals(repeatPass);
    }

    /**
     * Locks or unlocks the three inputs and the register and recover links while a request runs;
     * the action button is handled separately through setSubmitEnabled and its text.
     */
    private void setFormEnabled(boolean enabled) {
        passwordInput.setEnabled(enabled);
        repeatPasswordInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        registerButton.setEnabled(enabled);
        recoverButton.setEnabled(enabled);
    }

    /**
     * The null check lets the text watchers call this before onViewCreated has bound all three
     * inputs. Email is trimmed but passwords are not, so trailing spaces count toward the password
     * match.
     */
    private void updateSubmitState() {
        if(passwordInput != null && emailInput != null && repeatPasswordInput != null) {
            final String username = emailInput.getText().toString().trim();
            final String pass = passwordInput.getText().toString();
            final String repeatPass = repeatPasswordInput.getText().toString();
            final boolean valid = validCredentials(username, pass, repeatPass);
            setSubmitEnabled(valid);
        }
    }
    /**
     * Disabling multiplies the button background by gray and stops clicks; enabling clears the
     * filter. The click gate is what keeps invalid registration data from being submitted.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            actionButton.getBackground().setColorFilter(null);
            actionButton.setClickable(true);
        } else {
            actionButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            actionButton.setClickable(false);
        }
    }

    /**
     * Shows the failure message in red on the sync status line, skipped while paused.
     */
    private void showSyncError(String msg) {
        if (paused) {
            return;
        }
        try {
            syncStatusView.setTextColor(getResources().getColor(R.color.Red));
            syncStatusView.setText(msg);
        } catch (Exception ignored) {}
    }

    /**
     * canActivatePremium is true after a fresh sign-in and false when called from onResume, so
     * local premium activation from payment counts can happen only right after logging in. The
     * loading spinner is shown before the request, and updateProgress or showProfileFailure hides
     * it again.
     */
    private void fetchProfile(final boolean canActivatePremium) {
        profileInfo = new ProfileConfig();
        showLoadingState();
        // The profile is requested with a fixed "ru" argument, whatever the device locale.
        AppProfile.INSTANCE.loadProfileConfig(profileInfo, "ru", new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // While paused the whole result is dropped, including the purchase-flag updates
                // below.
                if(paused) {
                    return;
                }
                refreshStats();
                // accountEmail takes getCount(), the same string refreshStats prints bold and
                // underlined in the payments line; showPaymentsDialog needs both it and payments
                // to be non-null.
                payments = profileInfo.getItems();
                accountEmail = profileInfo.getCount();
                highlightIndex = profileInfo.getHighlightIndex();
                // If the server reports the profile enabled, unsupported devices are marked as
                // having bought the speed-camera product. If it is not enabled, supported devices
                // record the product purchase instead.
                if(profileInfo.isEnabled()) {
                    if(!AppPreferences.isSupportedOnDevice()) {
                        AppPreferences.markRussianSpeedcamsPurchased();
                    }
                } else {
                    if(AppPreferences.isSupportedOnDevice()) {
                        // The purchase is recorded with an empty second argument and the current
                        // time in milliseconds.
                        AppProfile.INSTANCE.updatePurchase("com.norbetra.antiradar.russiaspeedcams", "", System.currentTimeMillis());
                    } else {
                        // Example: completedCount 5 and pendingCount 5 activate premium after a
                        // sign-in; 4 against 5 does not.
                        if(canActivatePremium && (profileInfo.getCompletedCount() >= profileInfo.getPendingCount())) {
                            AppPreferences.markRussianSpeedcamsPurchased();
                        }
                    }
                }
            }
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String msg) {
                try {
                    // A failed load hides the statistics panel and spinner; exceptions are
                    // swallowed for the same detached-view reason as the sync callbacks.
                    showProfileFailure();
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * A stored sync time of 0 means no sync has happened. Logged-in users then see the status
     * label followed by the lower-cased "Never"; other states get an empty line.
     */
    private void showSyncStatus() {
        if (paused) {
            return;
        }
        try {
            long syncTime = AppPreferences.getProfileSyncTime();
            // This branch leaves the text color as it was, so it may keep the red or orange of an
            // earlier error or progress message.
            if (syncTime == 0) {
                if(state == ProfileState.LOGGED_IN) {
                    syncStatusView.setText(getContext().getString(R.string.profile_status)
                            + ": " + getResources().getString(R.string.Never).toLowerCase());
                } else {
                    syncStatusView.setText("");
                }
            } else {
                // A real sync time is shown in green as a relative time built by
                // UIHelper.formatRelativeTime.
                syncStatusView.setTextColor(getResources().getColor(R.color.Green));
                String syncTimeLabel = UIHelper.formatRelativeTime(syncTime);
                String profileStatus = getContext().getString(R.string.profile_status);
                syncStatusView.setText(profileStatus + ": " + syncTimeLabel);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns whether a given {@code uri} points to a valid e-mail address
     */
    public static boolean isValidEmail(String uri) {
        String emailPattern = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
        Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
        // The pattern is compiled on every call; a null argument makes matcher throw a
        // NullPointerException.
        return pattern.matcher(uri).matches();
    }

    /**
     * Validates only emptiness, not email format, before contacting the server.
     */
    private void submitLogin() {
        KeyboardHelper.hideKeyboard(emailInput);
        final String username = emailInput.getText().toString().trim();
        final String pass = passwordInput.getText().toString();
        // An empty email or password reports WRONG_CREDENTIALS at once, without a network call or
        // any form locking.
        if (username.length() == 0 || pass.length() == 0) {
            handleAuthError(AuthService.AuthErrorCode.WRONG_CREDENTIALS);
            return;
        }
        setFormEnabled(false);
        UIHelper.show2(progressBar);
        actionButton.setText("");
        // Any existing session is cleared before the new credentials are stored, so signIn works
        // only from the freshly saved username and password.
        AppProfile.clearSession();
        AppPreferences.setAppLoginCredentials(username.toLowerCase(), pass);
        AppProfile.INSTANCE.signIn(new AuthService.OnSignObserver() {
            @Override
            public void onSignSuccess() {
                // Only after a successful sign-in are the credentials copied to the login slot
                // that hasAppCredentials and the logged-in view read.
                AppPreferences.copyCredentialsToLogin();
                AppPreferences.recordSyncServerSettingsTime();
                AppProfile.INSTANCE.synchronize(syncObserver);
                setFormEnabled(true);
                UIHelper.hide(progressBar);
                showLoggedInState();
                // true allows fetchProfile to activate premium from payment counts for this fresh
                // login.
                fetchProfile(true);
            }

            @Override
            public void onSignFail(AuthService.AuthErrorCode errorCode, String msg) {
                setFormEnabled(true);
                UIHelper.hide(progressBar);
                actionButton.setText(R.string.Login);
                AppProfile.clearSession();
                handleAuthError(errorCode);
            }

            @Override
            public void onInvalidToken() {
            }
            @Override
            public void onSignCredentialsFails() {
                setFormEnabled(true);
                UIHelper.hide(progressBar);
                actionButton.setText(R.string.Login);
                AppProfile.clearSession();
                handleAuthError(AuthService.AuthErrorCode.WRONG_CREDENTIALS);
            }
        }, true);
    }

    /**
     * Also reached from the logout button, through the call to AppProfile.clearSession below. The
     * email field is prefilled with the stored login username and the password is cleared.
     */
    private void showLoggedOutState() {
        state = ProfileState.LOGGED_OUT;
        UIHelper.hide(repeatPasswordLayout);
        UIHelper.hide(logoutButton);
        UIHelper.hide(welcomePanel);
        UIHelper.show2(emailLayout);
        UIHelper.show2(passwordLayout);
        UIHelper.show2(registerButton);
        UIHelper.show2(recoverButton);
        UIHelper.show2(actionButton);
        emailInput.setText(AppPreferences.getAppUsernameLogin());
        passwordInput.setText("");
        UIHelper.hide(accountNameView);
        setSubmitEnabled(true);
        actionButton.setText(R.string.Login);
        // Clearing the session here is what logs the user out when the logout button is pressed.
        AppProfile.clearSession();
        UIHelper.hide(loginHintView);
        UIHelper.hide(syncStatusView);
    }

    /**
     * Hides every input, shows the account name and statistics panel, and turns the action button
     * into a Settings shortcut. The welcome explanation group and its link buttons stay hidden.
     */
    private void showLoggedInState() {
        state = ProfileState.LOGGED_IN;
        UIHelper.hide(emailLayout);
        UIHelper.hide(passwordLayout);
        UIHelper.hide(repeatPasswordLayout);
        UIHelper.hide(registerButton);
        UIHelper.hide(recoverButton);
        UIHelper.show2(accountNameView);
        accountNameView.setText(AppPreferences.getAppUsername());
        UIHelper.show2(loginHintView);
        UIHelper.show2(logoutButton);
        UIHelper.show2(syncStatusView);
        UIHelper.show2(welcomePanel);
        UIHelper.show2(statsPanel);
        UIHelper.show2(actionButton);
        actionButton.setText(R.string.Settings);
        UIHelper.hide(welcomeGroup);
        UIHelper.hide(welcomeButtonsPanel);
        UIHelper.show2(accountPanel);
    }

    /**
     * The action button's meaning depends on the state: continue from WELCOME to the login form,
     * submit in the three form states, or open settings when logged in.
     */
    private void onStateAction() {
        switch (state) {
            case WELCOME:
                showLoggedOutState();
                break;
            case LOGGED_OUT:
                submitLogin();
                break;
            case LOGGED_IN:
                openSettings();
                break;
            case REGISTRATION:
                submitRegistration();
                break;
            case RECOVER_PASSWORD:
                submitRecover();
                break;
        }
    }

    /**
     * Opens AppProfileSettingsFragment through the hosting settings activity, titled with the
     * Settings string.
     */
    private void openSettings() {
        getSettingsActivity().showFragment(AppProfileSettingsFragment.class, getString(R.string.Settings), null);
    }

    /**
     * Only the email input remains visible, and the action button becomes Recover.
     */
    private void showRecoverState() {
        state = ProfileState.RECOVER_PASSWORD;
        UIHelper.hide(recoverButton);
        UIHelper.hide(registerButton);
        UIHelper.hide(passwordLayout);
        UIHelper.hide(repeatPasswordLayout);
        actionButton.setText(R.string.Recover);
    }

    /**
     * The email is sent after trimming and lower-casing, with no format check here.
     */
    private void submitRecover() {
        KeyboardHelper.hideKeyboard(emailInput);
        final String username = emailInput.getText().toString().trim();
        setFormEnabled(false);
        UIHelper.show2(progressBar);
        actionButton.setText("");
        AppProfile.INSTANCE.recoverPassword(username.toLowerCase(), new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                setFormEnabled(true);
                UIHelper.hide(progressBar);
                showLoggedOutState();
                // On success the form returns to the login layout and an info dialog explains the
                // recovery step.
                UIHelper.showResourceMessageDialog(getActivity(), R.string.RecoverInfo, null);
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String msg) {
                // Failure restores the Recover label before showing the error; exceptions are
                // swallowed in case the fragment is detached.
                try {
                    actionButton.setText(getString(R.string.Recover));
                    handleAuthError(errorCode);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Shows the repeat-password field and calls updateSubmitState right away, so the Register
     * button is greyed out until all fields pass validCredentials.
     */
    private void showRegistrationState() {
        state = ProfileState.REGISTRATION;
        UIHelper.hide(recoverButton);
        UIHelper.hide(registerButton);
        UIHelper.show2(repeatPasswordLayout);
        actionButton.setText(R.string.Register);
        updateSubmitState();
    }

    /**
     * Relies on the action button being unclickable while validCredentials fails, and does not
     * repeat the check itself.
     */
    private void submitRegistration() {
        KeyboardHelper.hideKeyboard(emailInput);
        final String username = emailInput.getText().toString().trim();
        final String pass = passwordInput.getText().toString();
        // The locale is sent as Locale.toString(), for example "en_US".
        final String locale = Locale.getDefault().toString();
        setFormEnabled(false);
        UIHelper.show2(progressBar);
        actionButton.setText("");
        AppProfile.INSTANCE.register(username.toLowerCase(), pass, locale, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                setFormEnabled(true);
                UIHelper.hide(progressBar);
                // After registering, the user is sent to the login form to sign in with the new
                // account; no session is started here.
                showLoggedOutState();
                // The toast uses the application context, so it does not depend on the activity.
                UIHelper.showShortToast(NavApplication.get(), getString(R.string.RegistrationSuccess));
            }
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String msg) {
                try {
                    handleAuthError(errorCode);
                    actionButton.setText(getString(R.string.Register));
                } catch ( Exception ignored ) {

                }
            }
        });
    }

    /**
     * Does nothing unless a profile load has provided both the account text and a non-empty
     * payment list.
     */
    private void showPaymentsDialog() {
        if (accountEmail != null && payments != null && !payments.isEmpty()) {
            // Title example: account "Acme" gives "Acme. " followed by the MakeAllPayments string
            // and a final dot.
            String title = String.format(Locale.UK, "%s. %s.", accountEmail, getString(R.string.MakeAllPayments));
            int itemIndex = 1, highlightPos = 0, highlightLen = 0;
            StringBuilder sb = new StringBuilder();
            // Items are joined with no separator. Trace with ["ab","cde","f"] and highlightIndex
            // 2: item 1 adds 2 to highlightPos, item 2 sets highlightLen 3, so the span covers
            // characters 2 to 5, "cde".
            for (String item : (List<String>) payments) {
                if (itemIndex < highlightIndex) {
                    // count characters before the highlighted item
                    highlightPos += item.length();
                } else if (itemIndex == highlightIndex) {
                    // length of the highlighted item
                    highlightLen = item.length();
                }
                sb.append(item);
                itemIndex++;
            }
            String message = sb.toString();
            // If highlightIndex is 0 or larger than the item count, highlightLen stays 0 and the
            // span is empty, so no item is emphasised.
            SpannableStringBuilder messageRich = new SpannableStringBuilder(message);
            // use BOLD_ITALIC for the highlighted item
            messageRich.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), highlightPos, highlightPos + highlightLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The dialog shows the joined lines under the formatted title.
            UIHelper.buildSpannableDialog(getActivity(), messageRich, title).show();
        }
    }

    /**
     * Orange text, the synchronizing label and the server's message separated by a space; skipped
     * while paused.
     */
    private void showSyncProgress(String messageText) {
        if (paused) {
            return;
        }
        try {
            syncStatusView.setTextColor(getResources().getColor(R.color.Orange));
            syncStatusView.setText(String.format(Locale.US, "%s %s", getContext().getString(R.string.synchronizing), messageText));
        } catch (Exception ignored) { }
    }

    /**
     * Renders a value such as "12 (choice - 40)" in four spans: the count in the theme's
     * disabledColor, the lower-cased choice text and the dash and parentheses in gray, and the
     * maximum in the theme's selectedColor.
     */
    private void setStatRow(TextView label, TextView value, int nameId, int choiceId, int count, int max) {
        label.setText(getString(nameId) + ":");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString first = new SpannableString(String.format(Locale.UK, "%d ", count));
        // Theme attributes are resolved to color resource ids on each call, so day and night
        // themes take effect on the next refresh.
        first.setSpan(new ForegroundColorSpan(getResources().getColor(ThemeManager.resolveThemeResourceId(getContext(), R.attr.disabledColor))), 0, first.length(), 0);
        ssb.append(first);
        SpannableString second = new SpannableString(String.format(Locale.UK, "(%s - ", getString(choiceId).toLowerCase()));
        second.setSpan(new ForegroundColorSpan(Color.GRAY), 0, second.length(), 0);
        ssb.append(second);
        SpannableString third = new SpannableString(String.format(Locale.UK, "%d", max));
        third.setSpan(new ForegroundColorSpan(getResources().getColor(ThemeManager.resolveThemeResourceId(getContext(), R.attr.selectedColor))), 0, third.length(), 0);
        ssb.append(third);
        SpannableString forth = new SpannableString(")");
        forth.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forth.length(), 0);
        ssb.append(forth);
        value.setText(ssb, TextView.BufferType.SPANNABLE);
    }
    /**
     * Reads profileInfo and does nothing before the first fetchProfile. The first three rows use
     * counts from the profile; the other five compare totals from the profile with counts from the
     * native navigation engine, queried by object type.
     */
    private void refreshStats() {
        ProfileConfig profileConfig = profileInfo;
        if(profileConfig == null) {
            return;
        }
        setStatRow(speedCamLabel, speedCamValue, R.string.speedcams, R.string.cam500m, profileConfig.getSpeedCamCount(), profileConfig.getSpeedCamTotal());
        setStatRow(averageCamLabel, averageCamValue, R.string.avrspeedcams, R.string.cam500m, profileConfig.getAverageCamCount(), profileConfig.getAverageCamTotal());
        setStatRow(radarLabel, radarValue, R.string.mobileradars, R.string.cam5km, profileConfig.getRadarCount(), profileConfig.getRadarTotal());
        setStatRow(hazardLabel, hazardValue, R.string.sectionaldocument, R.string.allcameras, NavigationEngine.nativeGetSpeedCamerasCount(), profileConfig.getHazardTotal());
        setStatRow(poiLabel, poiValue, R.string.poi, R.string.allcameras, NavigationEngine.nativeGetMapObjectCountByType(2), profileConfig.getPoiTotal());
        setStatRow(trafficLabel, trafficValue, R.string.traffic, R.string.allcameras, NavigationEngine.nativeGetMapObjectCountByType(1), profileConfig.getTrafficTotal());
        setStatRow(alertLabel, alertValue, R.string.alert, R.string.allcameras, NavigationEngine.nativeGetMapObjectCountByType(7), profileConfig.getAlertTotal());
        setStatRow(warningLabel, warningValue, R.string.warning, R.string.allcameras, NavigationEngine.nativeGetMapObjectCountByType(50), profileConfig.getWarningTotal());
        // These overwrite the values seeded in onResume, so a later showWelcomeState uses the
        // server's counts.
        pendingCount = profileConfig.getPendingCount();
        completedCount = profileConfig.getCompletedCount();
        // Supported devices get the subscription title, an optional payments line and a progress
        // bar driven by getPriority. Other devices get a payments-remaining message and a bar
        // driven by pendingCount.
        if(AppPreferences.isSupportedOnDevice()) {
            UIHelper.show2(subscriptionTitle);
            subscriptionTitle.setText(profileConfig.getSubtitle());
            // The payments line is shown only when getCount() is non-empty.
            if(profileConfig.getCount() != null && profileConfig.getCount().length() > 0) {
                UIHelper.show2(paymentsInfo);
                String text = String.format(Locale.UK, "%s %s: %d (%s %d)", getString(R.string.MyPayments), profileConfig.getCount(),
                        profileConfig.getHighlightIndex(), getString(R.string.Total).toLowerCase(), profileConfig.getTotalPayments());
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                // The +1 skips the space after the MyPayments text, so the bold underline covers
                // exactly the getCount() text. For example, with MyPayments "Pay" and count
                // "Acme", the span runs from 4 to 8.
                int startSelection = getString(R.string.MyPayments).length() + 1;
                int endSelection = startSelection + profileConfig.getCount().length();
                ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new UnderlineSpan(), startSelection, endSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                paymentsInfo.setText(ssb);
            } else {
                UIHelper.hide(paymentsInfo);
            }
            // A non-empty server string from getIconUrl() is used as the welcome message;
            // otherwise a randomly picked built-in message is shown.
            if(profileConfig.getIconUrl() != null && profileConfig.getIconUrl().length() != 0) {
                welcomeMessage.setText(profileConfig.getIconUrl());
            } else {
                if(randomMessageIndex == -1) {
                    randomMessageIndex = new Random().nextInt(5);
                }
                switch (randomMessageIndex) {
                    // default shares case 4's message, although nextInt(5) only yields 0 to 4.
                    default:
                    case 4:
                        welcomeMessage.setText(getString(R.string.subscription_message1));
                        break;
                    case 3:
                        welcomeMessage.setText(getString(R.string.subscription_message2));
                        break;
                    case 2:
                        welcomeMessage.setText(getString(R.string.subscription_message4));
                        break;
                    case 1:
                        welcomeMessage.setText(getString(R.string.subscription_message_end));
                        break;
                    case 0:
                        welcomeMessage.setText(getString(R.string.subscription_message3));
                        break;
                }
            }

            // Priorities up to 10, including 0 and negatives, become a negative deficit for the
            // progress bar; larger ones show a deficit of 0. Example: priority 3 gives point -3
            // with total 3.
            int point = 0;
            if(profileConfig.getPriority() <= 10) {
                point = -profileConfig.getPriority();
            }
            updateProgress(point, completedCount, profileConfig.getPriority(), profileConfig.getTitle());
        } else {
            // Plural wording when more than one payment remains: pending 4 and completed 1 leave 3
            // and pick remain_payments_ex, while pending 2 and completed 1 pick remain_payment_ex.
            if(pendingCount-completedCount > 1) {
                welcomeMessage.setText(getString(R.string.remain_payments_ex));
            } else {
                welcomeMessage.setText(getString(R.string.remain_payment_ex));
            }
            // Draws the bar with deficit -pendingCount, the completed count, total pendingCount,
            // and the label "Premium".
            updateProgress(0-pendingCount, completedCount, pendingCount, "Premium");
        }
    }

    /**
     * Shown when no credentials are stored. It hides the login inputs and account views, fills the
     * welcome text and the four link buttons, and sets the action button to Continue, which moves
     * to the login form.
     */
    private void showWelcomeState() {
        state = ProfileState.WELCOME;
        UIHelper.show2(welcomeGroup);
        UIHelper.show2(welcomeMessage);
        UIHelper.show2(welcomeButtonsPanel);
        UIHelper.show2(actionButton);
        setSubmitEnabled(true);
        UIHelper.hide(emailLayout);
        UIHelper.hide(passwordLayout);
        UIHelper.hide(repeatPasswordLayout);
        UIHelper.hide(registerButton);
        UIHelper.hide(recoverButton);
        UIHelper.hide(accountNameView);
        UIHelper.hide(loginHintView);
        UIHelper.hide(logoutButton);
        UIHelper.hide(syncStatusView);
        UIHelper.hide(subscriptionTitle);
        UIHelper.hide(paymentsInfo);
        // Supported devices show fixed texts and show the progress bar only when pendingCount is
        // positive. Other devices build a message with the pending count highlighted.
        if(AppPreferences.isSupportedOnDevice()) {
            welcomeMessage.setText(getString(R.string.international_build1));
            primaryActionLabel.setText(getString(R.string.international_build2));
            secondaryActionLabel.setText(getString(R.string.download_spc_title));
            UIHelper.show2(statsPanel);
            if(pendingCount > 0) {
                updateProgress(0-pendingCount, 0, pendingCount, null);
            } else {
                UIHelper.hide(statsPanel);
            }
        } else {
            // For pendingCount 0 the statistics panel is hidden and generic texts are shown.
            if(pendingCount > 0) {
                UIHelper.show2(statsPanel);
                String messageText = String.format(Locale.UK, "%s %d %s", getString(R.string.pending_payments), pendingCount, getString(R.string.payments_attention));
                SpannableStringBuilder ssb = new SpannableStringBuilder(messageText);
                int indexStart;
                // Start offsets of the number are fixed character counts per language, not
                // measured from the localized pending_payments string; they must match that text's
                // length plus the separating space.
                if(Locale.getDefault().getLanguage().equals("ru")) {
                    indexStart = 13;
                } else if(Locale.getDefault().getLanguage().equals("uk")) {
                    indexStart = 15;
                } else if(Locale.getDefault().getLanguage().equals("ka")) {
                    indexStart = 20;
                } else {
                    indexStart = 14;
                }
                // The highlight covers the number's digits: pendingCount 12 gives a two-character
                // span from indexStart.
                int indexEnd = indexStart + (String.format(Locale.UK, "%d", pendingCount)).length();
                ssb.setSpan(new ForegroundColorSpan(ThemeManager.resolveThemeColor(getContext(), R.attr.selectedColor)), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                welcomeMessage.setText(ssb);
                updateProgress(0-pendingCount, 0, pendingCount, "Premium");
                primaryActionLabel.setText(String.format(Locale.UK, "%s %d %s", getString(R.string.do_payments_pre), pendingCount, getString(R.string.do_payments_post)));
            } else {
                UIHelper.hide(statsPanel);
                welcomeMessage.setText(getString(R.string.international_build1));
                primaryActionLabel.setText(getString(R.string.user_agent_pref_phone));
            }
            secondaryActionLabel.setText(getString(R.string.download_spc_title));
        }
        // correct radar line
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.correct_radar_title));
        // Underline lengths for the link text are fixed per language, with 24 for other languages,
        // and must not exceed the length of the localized correct_radar_title.
        int lenth = 24;
        if(Locale.getDefault().getLanguage().equals("ru")) {
            lenth = 27;
        } else if(Locale.getDefault().getLanguage().equals("uk")) {
            lenth = 25;
        } else if(Locale.getDefault().getLanguage().equals("ka")) {
            lenth = 21;
        }
        // Blue color and underline make the first lenth characters look like a link; the rest of
        // the title stays plain.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.BackgroundBlue)), 0, lenth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), 0, lenth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        correctRadarLink.setText(ssb);
        // The listener is attached again every time the welcome state is shown, replacing the
        // previous one.
        correctRadarLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettingsActivity().showFragment(PrefCorrectRadarBase.class, getString(R.string.correct_radar), null);
            }
        });

        // features line
        ssb = new SpannableStringBuilder(getString(R.string.features_title));
        // Same fixed-length approach as the correct-radar line, with its own per-language counts
        // for features_title.
        lenth = 26;
        if(Locale.getDefault().getLanguage().equals("ru")) {
            lenth = 27;
        } else if(Locale.getDefault().getLanguage().equals("uk")) {
            lenth = 22;
        } else if(Locale.getDefault().getLanguage().equals("ka")) {
            lenth = 28;
        }
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.BackgroundBlue)), 0, lenth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), 0, lenth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        featuresLink.setText(ssb);
        featuresLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a dialog text of the licence paragraph followed by six bulleted feature
                // descriptions, each separated by a blank line.
                String message = String.format(Locale.UK,
                        "%s\n\n \u2022 %s\n\n \u2022 %s\n\n \u2022 %s\n\n \u2022 %s\n\n \u2022 %s\n\n \u2022 %s"
                        , getString(R.string.features_licence)
                        , getString(R.string.features_sync)
                        , getString(R.string.features_radar)
                        , getString(R.string.features_cluster)
                        , getString(R.string.features_statistics)
                        , getString(R.string.features_memory)
                        , getString(R.string.features_themes)
                );
                // A resource id of 0 is passed together with the already built message.
                UIHelper.showResourceMessageDialog(getActivity(), 0, message);
            }
        });
        // Set last, after all branches, so the button reads Continue in both device variants.
        actionButton.setText(R.string.button_continue);
    }

    /**
     * Builds a two-part bulleted help text. When pendingCount is not zero, the register item
     * carries the count in parentheses, for example "text(3)".
     */
    private void showHelpDialog() {
        String helpMessage = String.format(Locale.ENGLISH, "\n%s\n\n \u2022 %s\n \u2022 %s\n \u2022 %s\n\n %s\n\n \u2022 %s\n \u2022 %s\n \u2022 %s",
                getContext().getString(R.string.to_start),
                pendingCount == 0 ? getContext().getString(R.string.register_account_simple) : String.format(Locale.ENGLISH, "%s(%d)", getContext().getString(R.string.register_account_simple), pendingCount),
                getContext().getString(R.string.update_settings),
                getContext().getString(R.string.sync_settings),
                getContext().getString(R.string.update_subscription),
                getContext().getString(R.string.sync_settings_help_1),
                getContext().getString(R.string.sync_settings_help_2),
                getContext().getString(R.string.sync_settings_help_3)
        );
        UIHelper.showStringMessageDialog(getActivity(), helpMessage, "");
    }

    /**
     * Returns true whatever the current state.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Registration, recovery and logout only switch views; only the action button and the sync
     * status line start network work.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionButton:
                onStateAction();
                break;
            case R.id.registerButton:
                showRegistrationState();
                break;
            case R.id.recoverButton:
                showRecoverState();
                break;
            case R.id.logoutButton:
                showLoggedOutState();
                break;
            case R.id.buttonHelp:
                showHelpDialog();
                break;
            // Tapping the status line starts a manual sync reported through syncObserver.
            case R.id.syncStatusView:
                AppProfile.INSTANCE.synchronize(syncObserver);
                break;
            default:
                break;
        }
    }

    /**
     * Shared failure path: re-enables the form, hides the button spinner and shows an error dialog
     * chosen by NetworkHelper from the error code.
     */
    void handleAuthError(AuthService.AuthErrorCode errorCode) {
        setFormEnabled(true);
        UIHelper.hide(progressBar);
        NetworkHelper.showAuthError(getActivity(), errorCode);
    }

    /**
     * Inflates fragment_auth without attaching it; onViewCreated binds its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth, container, false /* attachToRoot */);
    }

    /**
     * Set before super.onPause so callbacks arriving from here on skip their view updates.
     */
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * The order matters: paused is cleared first so callbacks can render, the counts are seeded
     * before showWelcomeState reads pendingCount, and the state is set before showSyncStatus and
     * the fetchProfile check read it.
     */
    @Override
    public void onResume() {
        paused = false;
        // ProfileSettings fields are reused as counts: getSensitivity feeds pendingCount and
        // getMode feeds completedCount.
        final ProfileSettings psettings = AppState.INSTANCE.getProfileSettings();
        if(psettings != null) {
            pendingCount = psettings.getSensitivity();
            completedCount = psettings.getMode();
        }
        // Hidden in both branches because only showRegistrationState shows it again.
        UIHelper.hide(repeatPasswordLayout);
        if (AppPreferences.hasAppCredentials()) {
            showLoggedInState();
        } else {
            // not authorized
            showWelcomeState();
        }
        // Runs after the state is chosen because showSyncStatus prints "Never" only for LOGGED_IN.
        showSyncStatus();
        // Profile data is loaded on every resume while logged in, with premium activation from
        // payment counts disabled.
        if (state == ProfileState.LOGGED_IN) {
            fetchProfile(false);
        }
        super.onResume();
    }

    /**
     * Hides the whole statistics panel and its spinner when the profile load fails.
     */
    void showProfileFailure() {
        UIHelper.hide(statsPanel);
        UIHelper.hide(loadingBar);
    }

    /**
     * Shows the panel with only the spinner visible and hides all numbers and the bar until
     * updateProgress fills them.
     */
    void showLoadingState() {
        UIHelper.show2(statsPanel);
        // The spinner tint depends on the engine's night flag read at this moment.
        if(NavigationEngine.nativeIsNight()) {
            loadingBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xAAAAAA));
        } else {
            loadingBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0x444444));
        }
        UIHelper.show2(loadingBar);
        UIHelper.hide(deficitValue);
        UIHelper.hide(totalValue);
        UIHelper.hide(pointsValue);
        UIHelper.hide(statsProgress);
        UIHelper.hide(progressIndicator);
        UIHelper.hide(bonusLabel);
    }

    /**
     * point is a deficit (0 or negative), compl the completed amount, total the goal, and account
     * an optional label.
     */
    void updateProgress(int point, int compl, int total, String account) {
        // update progress panel
        UIHelper.hide(loadingBar);
        UIHelper.show2(statsPanel);
        UIHelper.show2(deficitValue);
        deficitValue.setText(String.valueOf(point));
        UIHelper.show2(totalValue);
        totalValue.setText(String.valueOf(total));
        UIHelper.show2(pointsValue);
        pointsValue.setText(String.valueOf(compl));
        // The deficit warning appears only when there is a deficit and some progress; compl 0
        // hides it.
        UIHelper.setVisibleOrGone(point < 0 && compl != 0, warningTextLabel);
        UIHelper.show2(bonusLabel);
        bonusLabel.setText((account != null ? account + ":" : ""));
        // A deficit is added to both completed and total before the percentage. Example: point -3,
        // compl 2, total 10 becomes 5 of 13.
        if (point < 0 ) {
            total+=Math.abs(point);
            compl+= Math.abs(point);
        }
        // Continuing the example: 13 / 100 = 0.13 and 5 / 0.13 ≈ 38.46, truncated to 38. A total
        // of 0 or less gives 0 instead of dividing by zero.
        int percentage = total > 0 ? (int) (compl / ((float)total / 100.0f)) : 0;
        UIHelper.show2(statsProgress);
        statsProgress.setProgress(percentage);
        Point displaySize = SystemHelper.getDisplaySize(getActivity());
        // The indicator's track is the display width minus 64 dp. With a 1080 px screen and 64 dp
        // equal to 168 px, width is 912, and 38 percent places the indicator at x ≈ 346.
        int width = displaySize.x - (int) SystemHelper.dpToPx(getResources(), 64.0f);
        UIHelper.show2(progressIndicator);
        progressIndicator.setX(width * (percentage / 100f));
    }


    /**
     * Binds every view and attaches listeners, but shows no state; onResume, which follows,
     * chooses the initial layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        osmLoginHelper = new AuthFragmentClickListener(this) {
            protected void loginProfile() {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.replaceFragment(AppProfileFragment.class, null, null);
            }
        };
        accountNameView = (TextView)view.findViewById(R.id.accountNameView);

        actionButton = (TextView)view.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(this);

        emailLayout = (CustomTextInput)view.findViewById(R.id.emailLayout);
        passwordLayout = (CustomTextInput)view.findViewById(R.id.passwordLayout);
        repeatPasswordLayout = (CustomTextInput)view.findViewById(R.id.repeatPasswordLayout);
        // The helper gets the root view only after the three input layouts are bound.
        osmLoginHelper.onViewCreated(view, savedInstanceState);

        emailInput = (EditText)view.findViewById(R.id.email);

        // Live validation runs only in REGISTRATION. An invalid non-empty email turns the hint
        // into the email_demand text, and every change re-evaluates the Register button.
        emailInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(state != ProfileState.REGISTRATION) {
                    return; // do nothing
                }
                String email = emailInput.getText().toString().trim();
                if (email.isEmpty()) {
                    emailLayout.setHint(getString(R.string.email_hint));
                } else if (isValidEmail(email)) {
                    emailLayout.setHint(getString(R.string.email_hint));
                } else {
                    emailLayout.setHint(getString(R.string.email_demand));
                }
                updateSubmitState();
            }
        });

        // This setText fires the watcher above, which returns early because state is not yet
        // REGISTRATION, before passwordInput exists.
        emailInput.setText(AppPreferences.getAppUsernameLogin());

        passwordInput = (EditText)view.findViewById(R.id.password);
        // Hints step through the password checks: an empty field shows the plain hint, a rejected
        // one shows error1, a valid one shows step_1 until the repeat field has text, then a match
        // or mismatch hint on both fields.
        passwordInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(state != ProfileState.REGISTRATION) {
                    return; // do nothing
                }
                String pass = passwordInput.getText().toString();
                if (pass.isEmpty()) {
                    passwordLayout.setHint(getString(R.string.password));
                } else if (SystemHelper.isInvalidPassword(pass)) {
                    passwordLayout.setHint(getString(R.string.password_error1));
                } else {
                    String password2 = repeatPasswordInput.getText().toString();
                    if (password2.length() > 0) {
                        // 2nd password is also entered, validate
                        if (pass.equals(password2)) {
                            // success
                            passwordLayout.setHint(getString(R.string.password_success));
                            repeatPasswordLayout.setHint(getString(R.string.password));
                        } else {
                            // validation failed
                            passwordLayout.setHint(getString(R.string.password_demand));
                            repeatPasswordLayout.setHint(getString(R.string.password_demand));
                        }
                    } else {
                        passwordLayout.setHint(getString(R.string.password_success_step_1));
                    }
                }
                updateSubmitState();
            }
        });
        // Returns true for an Enter key press and false otherwise, so Enter presses are consumed
        // by the listener.
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });
        // Hides the soft keyboard when the field loses focus.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    UIHelper.hideKeyboard(getActivity(), view);
                }
            }
        });

        repeatPasswordInput = (EditText)view.findViewById(R.id.repeatPassword);
        repeatPasswordInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            // Mirrors the password watcher with the two fields swapped: the repeat field's hint
            // reports its own validity, and both hints show the match result once both are filled.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(state != ProfileState.REGISTRATION) {
                    return; // do nothing
                }
                String password2 = repeatPasswordInput.getText().toString();
                if (password2.isEmpty()) {
                    repeatPasswordLayout.setHint(getString(R.string.password));
                } else if (SystemHelper.isInvalidPassword(password2)) {
                    repeatPasswordLayout.setHint(getString(R.string.password_error1));
                } else {
                    String pass = passwordInput.getText().toString();
                    if (pass.length() > 0) {
                        // 1st password is also entered, validate
                        if (pass.equals(password2)) {
                            // success
                            repeatPasswordLayout.setHint(getString(R.string.password));
                            passwordLayout.setHint(getString(R.string.password_success));
                        } else {
                            // validation failed
                            repeatPasswordLayout.setHint(getString(R.string.password_demand));
                            passwordLayout.setHint(getString(R.string.password_demand));
                        }
                    } else {
                        repeatPasswordLayout.setHint(getString(R.string.password_success_step_1));
                    }
                }
                updateSubmitState();
            }
        });
        repeatPasswordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });
        repeatPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    UIHelper.hideKeyboard(getActivity(), view);
                }
            }
        });
        // Register and recover links, like the action button, go to this fragment's onClick.
        registerButton = view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);

        recoverButton = view.findViewById(R.id.recoverButton);
        recoverButton.setOnClickListener(this);

        loginHintView = view.findViewById(R.id.loginHintView);

        speedCamValue = (TextView) view.findViewById(R.id.speedCamValue);
        speedCamLabel = (TextView) view.findViewById(R.id.speedCamLabel);
        averageCamValue = (TextView) view.findViewById(R.id.averageCamValue);
        averageCamLabel = (TextView) view.findViewById(R.id.averageCamLabel);
        radarValue = (TextView) view.findViewById(R.id.radarValue);
        radarLabel = (TextView) view.findViewById(R.id.radarLabel);
        hazardValue = (TextView) view.findViewById(R.id.hazardValue);
        hazardLabel = (TextView) view.findViewById(R.id.hazardLabel);
        poiValue = (TextView) view.findViewById(R.id.poiValue);
        poiLabel = (TextView) view.findViewById(R.id.poiLabel);
        trafficValue = (TextView) view.findViewById(R.id.trafficValue);
        trafficLabel = (TextView) view.findViewById(R.id.trafficLabel);
        alertValue = (TextView) view.findViewById(R.id.alertValue);
        alertLabel = (TextView) view.findViewById(R.id.alertLabel);
        warningValue = (TextView) view.findViewById(R.id.warningValue);
        warningLabel = (TextView) view.findViewById(R.id.warningLabel);

        accountPanel = view.findViewById(R.id.accountPanel);

        syncStatusView = (TextView)view.findViewById(R.id.syncStatusView);
        syncStatusView.setOnClickListener(this);
        logoutButton = (TextView)view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(this);
        TextView helpButton = (TextView)view.findViewById(R.id.buttonHelp);
        helpButton.setOnClickListener(this);

        // The button's spinner is tinted with a fixed color filter once and stays hidden until a
        // request starts.
        progressBar = (ProgressBar)view.findViewById(R.id.loadingProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFF));
        UIHelper.hide(progressBar);

        welcomePanel = view.findViewById(R.id.welcomePanel);
        welcomeGroup = view.findViewById(R.id.welcomeGroup);
        welcomeMessage = (TextView)view.findViewById(R.id.welcomeMessage);

        subscriptionTitle = (TextView)view.findViewById(R.id.subscriptionTitle);
        // Both the subscription title and the payments line open the same payments dialog.
        subscriptionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentsDialog();
            }
        });
        paymentsInfo = (TextView)view.findViewById(R.id.paymentsInfo);
        paymentsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentsDialog();
            }
        });
        // The four welcome link buttons are looked up inside their panel.
        welcomeButtonsPanel = view.findViewById(R.id.welcomButtonsPanel);
        primaryActionLabel = (TextView) welcomeButtonsPanel.findViewById(R.id.welcomActionPrimary);
        secondaryActionLabel = (TextView) welcomeButtonsPanel.findViewById(R.id.welcomActionSecond);
        correctRadarLink = (TextView) welcomeButtonsPanel.findViewById(R.id.welcomActionThird);
        featuresLink = (TextView) welcomeButtonsPanel.findViewById(R.id.welcomActionFourth);

        // The statistics views are looked up inside welcomePanel's progress layout, so statsPanel
        // belongs to the welcome panel.
        statsPanel = welcomePanel.findViewById(R.id.progressLayout);
        statsProgress = statsPanel.findViewById(R.id.statsProgress);
        progressIndicator = statsPanel.findViewById(R.id.progressIndicator);
        deficitValue = statsPanel.findViewById(R.id.deficitValue);
        pointsValue = statsPanel.findViewById(R.id.pointsValue);
        warningTextLabel = statsPanel.findViewById(R.id.pointDeficitLabel);
        totalValue = statsPanel.findViewById(R.id.totalValue);
        bonusLabel = statsPanel.findViewById(R.id.bonusLabel);
        loadingBar = statsPanel.findViewById(R.id.loadingBar);
        // The statistics spinner stays hidden until showLoadingState runs.
        UIHelper.hide(loadingBar);

    }
}
