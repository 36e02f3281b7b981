/*
 * Drives a profile settings screen whose one button first opens a change-password form and then
 * submits it, and whose second button deletes the account after a yes/no dialog. The state field
 * decides what each button does: onResume always resets it to MAIN, and showChangePasswordForm
 * moves it to CHANGE_PASSWORD. While the form is open, text watchers on both password fields
 * update the hints and grey out or restore the submit button. Both server calls go through
 * AppProfile.INSTANCE. On success they reset AppProfile and leave the screen after a short delay;
 * on failure they restore the button and pass the error code to handleAuthError.
 */
package com.norbetra.antiradar.profile;

import unnamed.MainThreadHandler;
import android.content.DialogInterface;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.common.BaseFragment;
import com.norbetra.antiradar.util.KeyboardHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.layout.CustomTextInput;

public class AppProfileSettingsFragment extends BaseFragment implements View.OnClickListener, BackPressListener {

    /**
     * Screen modes checked by onSubmitClicked, onDeleteClicked and the text watchers;
     * onDeleteClicked acts only in MAIN.
     */
    enum ProfileSettingsState {
        MAIN,
        CHANGE_PASSWORD,
        DELETE_ACCOUNT
    }

    /**
     * Null until the first onResume calls showMainState, so the text watchers, which run only in
     * CHANGE_PASSWORD, ignore any text change made earlier.
     */
    private ProfileSettingsState state;

    private CustomTextInput passwordInput;
    private CustomTextInput confirmPasswordInput;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private TextView changePasswordButton;
    private ProgressBar passwordProgress;
    private TextView deleteButton;
    private ProgressBar deleteProgress;

    /**
     * Built in onViewCreated and given the same view and saved state; its loginProfile override
     * replaces this screen with AppProfileFragment.
     */
    private AuthFragmentClickListener loginHelper;

    private boolean paused;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_settings, container, false);
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        // Runs on each resume, so returning to the screen always closes the password form and
        // shows the delete button again; the typed text is not cleared here.
        showMainState();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Anonymous subclass: when the helper calls loginProfile, the hosting BaseActivity swaps
        // in AppProfileFragment with null extra arguments.
        loginHelper = new AuthFragmentClickListener(this) {
            protected void loginProfile() {
                BaseActivity activity = (BaseActivity) AppProfileSettingsFragment.this.getActivity();
                activity.replaceFragment(AppProfileFragment.class, null, null);
            }
        };

        // Password
        changePasswordButton = view.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(this);
        passwordProgress = view.findViewById(R.id.password_progress);
        // LightingColorFilter multiplies each channel by the black multiplier (0) and adds 0xFF,
        // so every pixel of the spinner turns white while its alpha is kept.
        passwordProgress.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(Color.BLACK, 0xFFFFFF));
        UIHelper.hide(passwordProgress);

        // Delete
        deleteButton = view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);
        deleteProgress = view.findViewById(R.id.delete_progress);
        deleteProgress.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(Color.BLACK, 0xFFFFFF));
        UIHelper.hide(deleteProgress);

        passwordInput = view.findViewById(R.id.passwordLayout);
        confirmPasswordInput = view.findViewById(R.id.repeatPasswordLayout);

        loginHelper.onViewCreated(view, savedInstanceState);

        passwordEdit = view.findViewById(R.id.passwordEdit);
        passwordEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also guards the confirmPasswordEdit read below, which is still null while
                // onViewCreated runs.
                if (state != ProfileSettingsState.CHANGE_PASSWORD) {
                    return;
                }

                String password = passwordEdit.getText().toString();
                // Example: a non-weak password with an empty confirm field shows repeat_password;
                // once both are filled and differ, both hints show passwords_donot_match.
                if (password.isEmpty()) {
                    passwordInput.setHint(getString(R.string.password));
                } else {
                    if (!SystemHelper.isWeakPassword(password)) {
                        String repPwd = confirmPasswordEdit.getText().toString();
                        if (repPwd.length() > 0) {
                            if (password.equals(repPwd)) {
                                passwordInput.setHint(getString(R.string.passwords_match));
                                confirmPasswordInput.setHint(getString(R.string.password));
                            } else {
                                passwordInput.setHint(getString(R.string.passwords_donot_match));
                                confirmPasswordInput.setHint(getString(R.string.passwords_donot_match));
                            }
                        } else {
                            passwordInput.setHint(getString(R.string.repeat_password));
                        }
                    } else {
                        passwordInput.setHint(getString(R.string.password_strength_hint));
                    }
                }

                // Recomputed on every keystroke, so the submit button follows the current pair of
                // values, not the hint text.
                updateSubmitState();
            }
        });

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the Enter key-down, so Enter neither inserts a line nor triggers
                // other handling; other keys and key-ups pass through.
                return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard when focus leaves the field, for example when the
                    // other password field or the button takes focus.
                    UIHelper.hideKeyboard(getActivity(), v);
                }
            }
        });

        confirmPasswordEdit = view.findViewById(R.id.repeatPasswordEdit);
        confirmPasswordEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the password watcher with the two fields swapped, so typing in either
                // field gives both hints the same match result.
                if (state != ProfileSettingsState.CHANGE_PASSWORD) {
                    return;
                }

                String confirmPassword = confirmPasswordEdit.getText().toString();
                if (confirmPassword.isEmpty()) {
                    confirmPasswordInput.setHint(getString(R.string.password));
                } else {
                    if (!SystemHelper.isWeakPassword(confirmPassword)) {
                        String password = passwordEdit.getText().toString();
                        if (password.length() > 0) {
                            if (password.equals(confirmPassword)) {
                                confirmPasswordInput.setHint(getString(R.string.password));
                                passwordInput.setHint(getString(R.string.passwords_match));
                            } else {
                                confirmPasswordInput.setHint(getString(R.string.passwords_donot_match));
                                passwordInput.setHint(getString(R.string.passwords_donot_match));
                            }
                        } else {
                            confirmPasswordInput.setHint(getString(R.string.repeat_password));
                        }
                    } else {
                        confirmPasswordInput.setHint(getString(R.string.password_strength_hint));
                    }
                }

                updateSubmitState();
            }
        });

        confirmPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    UIHelper.hideKeyboard(getActivity(), v);
                }
            }
        });

    }

    private void showChangePasswordForm() {
        // State is set before the fields are cleared, because setText fires the watchers and they
        // refresh hints and the submit button only in CHANGE_PASSWORD.
        state = ProfileSettingsState.CHANGE_PASSWORD;
        passwordEdit.setText("");
        confirmPasswordEdit.setText("");

        // The delete button stays hidden while the form is open. It is shown again only by
        // showMainState.
        UIHelper.hide(deleteButton);
        UIHelper.show(passwordInput);
        UIHelper.show(confirmPasswordInput);
        // From here the same button submits, because onSubmitClicked now sees CHANGE_PASSWORD.
        changePasswordButton.setText(R.string.change_password);
    }

    private void submitPasswordChange() {
        KeyboardHelper.hideKeyboard(passwordEdit);
        KeyboardHelper.hideKeyboard(confirmPasswordEdit);

        // Only the first field is sent; the confirm field only controls whether the button can be
        // clicked.
        String password = passwordEdit.getText().toString();

        // Fields stay disabled until handleAuthError or onInvokeSuccess enables them again; the
        // button text is cleared so only the spinner shows.
        setFieldsEnabled(false);
        UIHelper.show(passwordProgress);
        changePasswordButton.setText("");

        AppProfile.INSTANCE.changePassword(password, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                // The callback can arrive after the fragment is detached, when getString throws
                // IllegalStateException; any exception here is swallowed so the late callback has
                // no effect.
                try {
                    UIHelper.hide(passwordProgress);
                    changePasswordButton.setText(getString(R.string.change_password));
                    handleAuthError(errorCode);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInvokeSuccess() {
                setFieldsEnabled(true);
                UIHelper.hide(passwordProgress);
                UIHelper.showMessage(getActivity(), R.string.dlg_password_recovery_result, null);
                // The profile is reset before leaving, and the back press runs 500 ms later so the
                // message can appear first.
                AppProfile.reset();
                changePasswordButton.setText(getString(R.string.change_password));
                MainThreadHandler.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getSettingsActivity is called only when the delayed task runs, not when
                        // it is scheduled.
                        getSettingsActivity().onBackPressed();
                    }
                }, 500);
            }
        });

        // Runs straight after the call is queued, not when it finishes, so both fields stay
        // visible while the request is in progress.
        UIHelper.show(passwordInput);
        UIHelper.show(confirmPasswordInput);
    }

    private boolean passwordsMatch(String password, String confirmPassword) {
        // True only when both values pass isWeakPassword and are equal; for example two equal
        // non-weak values give true, while a single differing character gives false.
        return !SystemHelper.isWeakPassword(password) && !SystemHelper.isWeakPassword(confirmPassword) && password.equals(confirmPassword);
    }

    private void showDeleteConfirmation() {
        // The No button has an empty handler, so AlertDialog simply dismisses; only Yes goes on to
        // deleteAccount.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_profile_warning)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                })
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.redDark));
    }

    private void deleteAccount() {
        // Unlike submitPasswordChange, this leaves the password fields enabled and blanks only the
        // delete button's text behind its spinner.
        UIHelper.show(deleteProgress);
        deleteButton.setText("");

        AppProfile.INSTANCE.deleteAccount(new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                // Restores the delete button itself because handleAuthError hides only
                // passwordProgress, not deleteProgress.
                try {
                    UIHelper.hide(deleteProgress);
                    deleteButton.setText(getString(R.string.delete_account));
                    handleAuthError(errorCode);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInvokeSuccess() {
                setFieldsEnabled(true);
                UIHelper.hide(deleteProgress);
                UIHelper.showMessage(getActivity(), R.string.deleted_message, null);
                AppProfile.reset();
                deleteButton.setText(getString(R.string.delete_account));
                MainThreadHandler.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSettingsActivity().onBackPressed();
                    }
                }, 500);
            }
        });
    }

    private void updateSubmitState() {
        // The null check lets this run before onViewCreated has found both fields.
        if (passwordEdit != null && confirmPasswordEdit != null) {
            boolean matching = passwordsMatch(passwordEdit.getText().toString(), confirmPasswordEdit.getText().toString());
            setButtonEnabled(matching);
        }
    }

    /**
     * Uses clickable, not enabled, so a disabled button still looks like the same view but with a
     * grey tint and ignores taps.
     */
    private void setButtonEnabled(boolean enabled) {
        if (enabled) {
            changePasswordButton.getBackground().setColorFilter(null);
            changePasswordButton.setClickable(true);
        } else {
            int color = 0xFF888888;
            // MULTIPLY with an opaque mid-grey darkens the button background; clearing the filter
            // in the enabled branch restores its own colours.
            changePasswordButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            changePasswordButton.setClickable(false);
        }
    }

    private void setFieldsEnabled(boolean enabled) {
        passwordEdit.setEnabled(enabled);
        confirmPasswordEdit.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; any other view id falls through with no effect.
        switch (v.getId()) {
            case R.id.button_change_password: // Submit button
            {
                onSubmitClicked();
                break;
            }
            case R.id.button_delete: {
                onDeleteClicked();
                break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, whatever the screen state.
        return true;
    }

    private void onSubmitClicked() {
        // Switching on a null state would throw, so this relies on onResume having set MAIN before
        // the first click; DELETE_ACCOUNT has no case and does nothing.
        switch (state) {
            case CHANGE_PASSWORD: {
                submitPasswordChange();
                break;
            }
            case MAIN: {
                showChangePasswordForm();
                break;
            }
        }
    }

    private void showMainState() {
        // Hides the form, re-enables the button and tints the delete text redDark; the password
        // fields keep whatever was typed.
        state = ProfileSettingsState.MAIN;

        UIHelper.hide(passwordInput);
        UIHelper.hide(confirmPasswordInput);

        changePasswordButton.setText(R.string.change_password);
        setButtonEnabled(true);
        UIHelper.show(deleteButton);
        deleteButton.setText(R.string.delete_account);
        deleteButton.setTextColor(getResources().getColor(R.color.redDark));
    }

    private void onDeleteClicked() {
        switch (state) {
            case DELETE_ACCOUNT:
                break;
            case MAIN: {
                showDeleteConfirmation();
                break;
            }
        }
    }

    /**
     * Shared by both failure callbacks: it re-enables the password fields, hides the password
     * spinner, and then passes the error code to NetworkHelper.showAuthError for the current
     * activity.
     */
    void handleAuthError(AuthService.AuthErrorCode error) {
        setFieldsEnabled(true);
        UIHelper.hide(passwordProgress);

        NetworkHelper.showAuthError(getActivity(), error);
    }
}
