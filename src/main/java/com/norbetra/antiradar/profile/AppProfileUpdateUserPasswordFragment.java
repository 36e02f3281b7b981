/*
 * Sets a new password that the user enters twice. Each text watcher rewrites the hints on
 * passwordInput and confirmPasswordInput from the empty, too-short and match states of both
 * fields, then re-derives Save's state from passwordsMatch. Save sends
 * AppProfile.INSTANCE.changePassword with the first field's text. On success
 * AppProfile.handlePasswordChanged runs and two back presses reach the settings activity 500 ms
 * later; on failure the fields are unlocked for another try. onResume clears both fields each time
 * the screen returns to the foreground.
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

public class AppProfileUpdateUserPasswordFragment extends BaseSettingsFragment implements View.OnClickListener, BackPressListener {

    private AuthFragmentClickListener loginHelper;
    private TextView saveButton;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private ProgressBar progressBar;
    private CustomTextInput passwordInput;
    private CustomTextInput confirmPasswordInput;

    private boolean paused;

    private void savePassword() {
        KeyboardHelper.clearFocus(passwordEditText);
        KeyboardHelper.clearFocus(confirmPasswordEditText);
        // Only the first field is sent. Save is clickable only while passwordsMatch accepts both
        // current texts, so the two are equal here.
        final String newPassword = passwordEditText.getText().toString();

        // The fields are locked so their texts can't change while the request runs.
        setPasswordInputsEnabled(false);
        UIHelper.showView(progressBar);
        saveButton.setText("");

        AppProfile.INSTANCE.changePassword(newPassword, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String jsonResponse) {
                // Exceptions from these view updates are discarded, such as getString failing
                // after the fragment was detached.
                try {
                    UIHelper.hideView(progressBar);
                    saveButton.setText(getString(R.string.op_profile_change_password));
                    onSaveError(errorCode);
                } catch (Exception e) {
                }
            }

            @Override
            public void onInvokeSuccess() {
                setPasswordInputsEnabled(true);
                UIHelper.hideView(progressBar);
                UIHelper.showMessage(getActivity(), R.string.op_password_was_changed_successfully, null);
                AppProfile.handlePasswordChanged();
                saveButton.setText(getString(R.string.op_profile_change_password));
                // Posts two back presses to the settings activity for 500 ms later, leaving the
                // success message and the restored label on screen until then.
                MainThreadHandler.postDelayed(
                    () -> {
                        getSettingsActivity().onBackPressed();
                        getSettingsActivity().onBackPressed();
                    }, 500);
            }
        });

        UIHelper.showView(passwordInput);
        UIHelper.showView(confirmPasswordInput);
    }

    /**
     * Requires both texts to pass SystemHelper's length rule as well as being equal, so two
     * identical but too-short entries still leave Save disabled.
     */
    private boolean passwordsMatch(String password, String confirmPassword) {
        return !SystemHelper.isPasswordTooShort(password) && !SystemHelper.isPasswordTooShort(confirmPassword) && password.equals(confirmPassword);
    }

    private void updateSaveButtonFromInputs() {
        // Returns without change when either field is not yet assigned, for example before
        // onViewCreated has run.
        if (passwordEditText == null || confirmPasswordEditText == null) {
            return;
        }

        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        setSaveButtonEnabled(passwordsMatch(password, confirmPassword));
    }

    private void setSaveButtonEnabled(boolean enabled) {
        if (enabled) {
            saveButton.getBackground().setColorFilter(null);
            saveButton.setClickable(true);
        } else {
            saveButton.getBackground().setColorFilter(ThemeAttrResolver.resolveColor(getContext(), R.attr.disabledButtonFilter), PorterDuff.Mode.MULTIPLY);
            saveButton.setClickable(false);
        }
    }

    private void setPasswordInputsEnabled(boolean enabled) {
        passwordEditText.setEnabled(enabled);
        confirmPasswordEditText.setEnabled(enabled);
    }

    private void onPasswordFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            UIHelper.hideKeyboard(getActivity(), view);
        }
    }

    private void onConfirmFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            UIHelper.hideKeyboard(getActivity(), view);
        }
    }

    /**
     * For fields that held text, clearing them runs each text watcher. Both hints return to their
     * empty-state labels, and Save is disabled because passwordsMatch rejects empty text.
     */
    private void resetFields() {
        passwordEditText.setText("");
        confirmPasswordEditText.setText("");
        UIHelper.showView(passwordInput);
        UIHelper.showView(confirmPasswordInput);
        // Restores the label that savePassword blanked, in case the screen was left while a
        // request was running.
        saveButton.setText(R.string.op_profile_change_password);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // The listener is set only on R.id.button, so this is the only id handled; other ids fall
        // through and do nothing.
        switch (view.getId()) {
            case R.id.button:
                savePassword();
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_profile_update_password, container, false);
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        resetFields();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.loginHelper = new AuthFragmentClickListener(this) {

            @Override
            protected void loginProfile() {
                ((BaseActivity) AppProfileUpdateUserPasswordFragment.this.getActivity()).replaceFragment(AppProfileFragment.class, null, null);
            }
        };

        saveButton = view.findViewById(R.id.button);
        saveButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress_bar);
        // Tints the spinner by multiplying its colours with the theme's textMenuSecondary colour,
        // adding nothing.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(ThemeAttrResolver.resolveColor(getContext(), R.attr.textMenuSecondary), 0));
        UIHelper.hideView(progressBar);
        passwordInput = view.findViewById(R.id.password_input);
        confirmPasswordInput = view.findViewById(R.id.confirm_password_input);

        loginHelper.onViewCreated(view, savedInstanceState);

        passwordEditText = view.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = passwordEditText.getText().toString();
                // Take a password long enough to pass the length rule. Against an empty
                // confirmation it shows "good". Against a different confirmation it marks both
                // fields as not matching. Against an equal one it resets both to their plain
                // labels. Empty and too-short text only change this field's hint.
                if (password.isEmpty()) {
                    passwordInput.setHint(getString(R.string.op_password));
                } else if (SystemHelper.isPasswordTooShort(password)) {
                    passwordInput.setHint(getString(R.string.op_too_short));
                } else {
                    String confirmPassword = confirmPasswordEditText.getText().toString();
                    // Only a non-empty confirmation updates the other field's hint. With an empty
                    // confirmation, or in the empty and too-short branches, the other field's hint
                    // is left as it was.
                    if (confirmPassword.length() > 0) {
                        if (password.equals(confirmPassword)) {
                            passwordInput.setHint(getString(R.string.op_password));
                            confirmPasswordInput.setHint(getString(R.string.op_confirm_password));
                        } else {
                            passwordInput.setHint(getString(R.string.op_do_not_match));
                            confirmPasswordInput.setHint(getString(R.string.op_do_not_match));
                        }
                    } else {
                        passwordInput.setHint(getString(R.string.op_good));
                    }
                }
                // Runs after every edit so Save follows the combined state of both fields, not
                // just this one.
                updateSaveButtonFromInputs();
            }
        });
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
            }
        });
        passwordEditText.setOnFocusChangeListener(this::onPasswordFocusChange);

        confirmPasswordEditText = view.findViewById(R.id.confirm_password);
        confirmPasswordEditText.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String confirmPassword = confirmPasswordEditText.getText().toString();
                // Mirrors the first field's watcher with the two fields' roles swapped.
                if (confirmPassword.isEmpty()) {
                    confirmPasswordInput.setHint(getString(R.string.op_confirm_password));
                } else if (SystemHelper.isPasswordTooShort(confirmPassword)) {
                    confirmPasswordInput.setHint(getString(R.string.op_too_short));
                } else {
                    String password = passwordEditText.getText().toString();
                    if (password.length() > 0) {
                        if (password.equals(confirmPassword)) {
                            confirmPasswordInput.setHint(getString(R.string.op_confirm_password));
                            passwordInput.setHint(getString(R.string.op_password));
                        } else {
                            confirmPasswordInput.setHint(getString(R.string.op_do_not_match));
                            passwordInput.setHint(getString(R.string.op_do_not_match));
                        }
                    } else {
                        confirmPasswordInput.setHint(getString(R.string.op_good));
                    }
                }
                updateSaveButtonFromInputs();
            }
        });
        // Consumes Enter key-downs, as the first field's listener does.
        confirmPasswordEditText.setOnKeyListener((v, keyCode, event) -> ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)));
        confirmPasswordEditText.setOnFocusChangeListener(this::onConfirmFocusChange);
    }

    /**
     * Unlocks both fields so the user can edit and retry. Save was left clickable while the
     * request ran, so it needs no change here.
     */
    void onSaveError(AuthService.AuthErrorCode errorCode) {
        setPasswordInputsEnabled(true);
        UIHelper.hideView(progressBar);
        NetworkHelper.showAuthError(getActivity(), errorCode);
    }

}
