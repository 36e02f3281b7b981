/*
 * Edits the user name held in UserSession. Each edit in userNameInput updates the hint shown on
 * passwordInput. For a new name that passes SystemHelper.isUserNameTooShort, it schedules an
 * availability check on MainThreadHandler 1000 ms after the last keystroke. A successful check
 * enables Save only while the name still passes the length rule; tapping Save sends
 * AppProfile.INSTANCE.changeUserName and locks the field until the reply. On success the name is
 * stored in UserSession and Save stays disabled until another edit. The views are looked up in
 * onViewCreated, so the input and hint methods rely on it having run first.
 */
package com.norbetra.antiradar.profile;

import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.KeyboardHelper;
import com.norbetra.antiradar.widget.layout.CustomTextInput;

import unnamed.BaseSettingsFragment;
import unnamed.MainThreadHandler;
import com.norbetra.antiradar.common.BackPressListener;
import unnamed.ThemeAttrResolver;
import unnamed.UserSession;

public class AppProfileUpdateUserNameFragment extends BaseSettingsFragment implements BackPressListener {

    private AuthFragmentClickListener loginHelper;
    private TextView saveButton;
    private ProgressBar progressBar;
    private EditText userNameInput;
    private CustomTextInput passwordInput;

    /**
     * Reads the field when it runs, not when it was posted. It is removed on every edit and
     * re-posted for names long enough to check, so quick edits ending in "alexan" send one check,
     * for "alexan", 1000 ms after the last change.
     */
    private final Runnable userNameCheckTask = new Runnable() {
        @Override
        public void run() {
            checkUserNameAvailable(userNameInput.getText().toString());
        }
    };

    /**
     * The input and Save are disabled and the button label blanked while the request runs. Both
     * callbacks restore the label. Input is re-enabled on success here, and input and Save on
     * failure in onSaveError.
     */
    private void saveUserName() {
        KeyboardHelper.clearFocus(userNameInput);
        final String userName = userNameInput.getText().toString();

        setUserNameEnabled(false);
        setSaveButtonEnabled(false);
        UIHelper.showView(progressBar);
        saveButton.setText("");
        AppProfile.INSTANCE.changeUserName(
            userName, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeFail(AuthService.AuthErrorCode errorCode, String jsonResponse) {
                    // Any exception from these view updates is discarded; getString, for one,
                    // throws once the fragment is detached.
                    try {
                        UIHelper.hideView(progressBar);
                        saveButton.setText(getString(R.string.global_save_changes));
                        onSaveError(errorCode);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onInvokeSuccess() {
                    // Returns early if the reply arrives after the fragment has left its activity,
                    // when getString and getActivity can no longer be used.
                    if (!isAdded()) {
                        return;
                    }
                    setUserNameEnabled(true);
                    UIHelper.hideView(progressBar);
                    UIHelper.showMessage(getActivity(), R.string.op_user_name_was_changed_successfully, null);
                    saveButton.setText(getString(R.string.global_save_changes));

                    UserSession.setUserName(userName);

                    // The field now holds the saved name, so this keeps Save disabled until the
                    // user edits it again.
                    updateSaveState(false);

                    passwordInput.setHint(getString(R.string.global_user_name));
                }
            });
        UIHelper.showView(passwordInput);
    }

    /**
     * A reply for a name no longer in the field, or after the screen was left, is ignored. Every
     * other failure, network errors included, is shown as "occupied" and keeps Save disabled.
     */
    private void checkUserNameAvailable(final String userName) {
        AppProfile.INSTANCE.checkUserName(
            userName, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeFail(AuthService.AuthErrorCode errorCode, String jsonResponse) {
                    // Example: a reply for "alex" that arrives after the field changed to "alexa"
                    // is dropped, so it can't enable Save for a different name.
                    if (!isAdded() || !userName.equals(userNameInput.getText().toString())) {
                        return;
                    }
                    passwordInput.setHint(getString(R.string.global_user_name_occupied));
                    updateSaveState(false);
                }

                @Override
                public void onInvokeSuccess() {
                    if (!isAdded() || !userName.equals(userNameInput.getText().toString())) {
                        return;
                    }
                    passwordInput.setHint(getString(R.string.global_user_name_free));
                    updateSaveState(true);
                }
            });
    }

    private boolean isValidUserName(String userName) {
        return !SystemHelper.isUserNameTooShort(userName);
    }

    /**
     * Save is enabled only when the caller reports the name available and the current text passes
     * the length rule. The null check covers calls made before onViewCreated has found the field.
     */
    private void updateSaveState(boolean isUserNameAvailable) {
        if (userNameInput == null) {
            return;
        }
        boolean isValid = isUserNameAvailable && isValidUserName(userNameInput.getText().toString());
        setSaveButtonEnabled(isValid);
    }

    private void setSaveButtonEnabled(boolean enabled) {
        if (enabled) {
            saveButton.getBackground().setColorFilter(null);
            saveButton.setClickable(true);
        } else {
            // Dims the button by multiplying its background with the theme's disabledButtonFilter
            // colour. Clearing clickable stops taps from reaching onSaveClick.
            saveButton.getBackground().setColorFilter(ThemeAttrResolver.resolveColor(getContext(), R.attr.disabledButtonFilter), PorterDuff.Mode.MULTIPLY);
            saveButton.setClickable(false);
        }
    }

    private void setUserNameEnabled(boolean enabled) {
        userNameInput.setEnabled(enabled);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_profile_update_user_name, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        UIHelper.showView(passwordInput);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the host activity is a BaseActivity. Any other host throws
        // ClassCastException here.
        this.loginHelper = new AuthFragmentClickListener(this) {

            @Override
            protected void loginProfile() {
                ((BaseActivity) AppProfileUpdateUserNameFragment.this.getActivity()).replaceFragment(AppProfileFragment.class, null, null);
            }
        };

        saveButton = view.findViewById(R.id.button);
        saveButton.setOnClickListener(this::onSaveClick);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Multiplies the spinner's colours by the theme's textMenuSecondary colour with nothing
        // added, tinting it to match secondary menu text.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(ThemeAttrResolver.resolveColor(getContext(), R.attr.textMenuSecondary), 0));
        UIHelper.hideView(progressBar);

        passwordInput = view.findViewById(R.id.password_input);

        loginHelper.onViewCreated(view, savedInstanceState);

        userNameInput = view.findViewById(R.id.user_name);
        userNameInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates an earlier availability result, so Save stays off until a
                // new check for this text succeeds.
                updateSaveState(false);

                // Cancels a check still waiting from the previous keystroke, so at most one is
                // pending.
                MainThreadHandler.removeCallbacks(userNameCheckTask);
                String userName = userNameInput.getText().toString();
                // The comparison ignores case: with "Alex" saved, typing "alex" shows the plain
                // hint, sends no check and leaves Save disabled.
                if (userName.isEmpty() || (UserSession.getUserName() != null && userName.equalsIgnoreCase(UserSession.getUserName()))) {
                    // If user name is empty or equals to current user name that doesn't need to check.
                    passwordInput.setHint(getString(R.string.global_user_name));
                } else if (SystemHelper.isUserNameTooShort(userName)) {
                    passwordInput.setHint(getString(R.string.op_too_short_user_name));
                } else {
                    passwordInput.setHint(getString(R.string.global_checking));
                    // A little delay to check to prevent server spam
                    MainThreadHandler.postDelayed(userNameCheckTask, 1000);
                }
            }
        });

        userNameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for the Enter key-down consumes it, so Enter has no effect in the
                // field.
                return ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });
        userNameInput.setOnFocusChangeListener(this::onUserNameFocusChange);
        // Filling the field with the current name runs the text watcher once. It sets the plain
        // hint and disables Save before the user types.
        if (UserSession.getUserName() != null) {
            userNameInput.setText(UserSession.getUserName());
        }
    }

    private void onSaveClick(View view) {
        saveUserName();
    }

    private void onUserNameFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            UIHelper.hideKeyboard(getActivity(), view);
        }
    }

    /**
     * Unlike the success path, this turns Save back on so the same name can be retried, then lets
     * NetworkHelper show the error for the code.
     */
    void onSaveError(AuthService.AuthErrorCode errorCode) {
        setUserNameEnabled(true);
        setSaveButtonEnabled(true);
        UIHelper.hideView(progressBar);
        NetworkHelper.showAuthError(getActivity(), errorCode);
    }

}
