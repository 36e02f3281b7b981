/*
 * Settings screen with four chooser rows, one for each warning profile index from 0 to 3. The rows
 * are built once in onCreatePreferences, each with a click handler that activates its profile. On
 * every resume and after a switch, refreshRows fills each row with its index, an active mark and
 * the bound device name. It also gives each row an arrow action that opens that profile's
 * settings. While the native core is not initialized, refreshRows leaves the rows unfilled.
 */
package unnamed;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.preference.rd.PrefWarningProfileFragment;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.PreferenceWarningProfileChoose;

/**
 * Chooser of the warning profile: one row for each of the four profiles (default, car, truck,
 * moto) with its bound Bluetooth device. Tapping a row makes that profile active; its arrow opens
 * the profile's own settings.
 */
public class WarningProfileFragment extends BaseSettingsFragment implements BackPressListener {

    private static final int PROFILE_COUNT = 4;

    /**
     * Kept so refreshRows can update the rows built in onCreatePreferences; a row's index equals
     * its profile type.
     */
    private final PreferenceWarningProfileChoose[] rows = new PreferenceWarningProfileChoose[PROFILE_COUNT];

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        for (int type = 0; type < PROFILE_COUNT; type++) {
            // Copied into a final local because the lambda cannot capture the loop variable, which
            // keeps changing.
            final int profileType = type;
            PreferenceWarningProfileChoose row = new PreferenceWarningProfileChoose(getContext());
            row.setIconSpaceReserved(false);
            row.setOnPreferenceClickListener(preference -> {
                activateProfile(profileType);
                return true;
            });
            screen.addPreference(row);
            rows[type] = row;
        }
        setPreferenceScreen(screen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bound devices may have changed in a profile's own settings.
        refreshRows();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private void refreshRows() {
        // Without the core the rows keep their previous contents until the next resume or switch.
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }
        int active = RadarDetectorEngine.nativeGetWarningProfile();
        for (int type = 0; type < PROFILE_COUNT; type++) {
            final int profileType = type;
            // Example: with active profile 1, only row 1 gets the active mark, and it shows the
            // device stored as SecondProfileDevice.
            rows[type].setProfile(type, type == active, getDeviceName(type), view -> openProfile(profileType));
        }
    }

    private void activateProfile(int profileType) {
        // Tapping the row that is already active does nothing, which skips the engine call, the
        // reload and the notice.
        if (profileType == RadarDetectorEngine.nativeGetWarningProfile()) {
            return;
        }
        // The engine switches first, then the app profile reloads and the activity is notified;
        // the rows are redrawn last to show the new active mark.
        RadarDetectorEngine.nativeSetWarningProfile(profileType, true);
        AppProfile.INSTANCE.reloadWarningProfile();
        UIHelper.notifyWarningProfileChanged(getActivity());
        refreshRows();
    }

    private void openProfile(int profileType) {
        Bundle args = new Bundle();
        // The profile settings screen receives the type under the key warningProfileType.
        args.putInt("warningProfileType", profileType);
        getSettingsActivity().showFragment(PrefWarningProfileFragment.class, getString(R.string.op_warning_profile), args);
    }

    private static String getDeviceName(int profileType) {
        switch (profileType) {
            case 0:
                return UserSession.getFirstProfileDevice();
            case 1:
                return UserSession.getSecondProfileDevice();
            case 2:
                return UserSession.getThirdProfileDevice();
            case 3:
                return UserSession.getFourthProfileDevice();
            default:
                // The four rows only pass 0 to 3; any other type gets an empty name.
                return "";
        }
    }
}
