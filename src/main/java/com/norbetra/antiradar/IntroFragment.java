/*
 * Decides whether to show the intro screen and supplies its content: showOn checks stored
 * preferences and the activity's state, creates the fragment, then records that the intro was
 * shown.
 */
package com.norbetra.antiradar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.norbetra.antiradar.common.CommonIntroFragment;
import com.norbetra.antiradar.util.AppPreferences;

public class IntroFragment extends CommonIntroFragment {

    public static boolean showOn(@NonNull FragmentActivity activity, @Nullable IntroDialogListener listener) {    // returns true if started

        // While the flag set by markIntroShown below stays stored, later calls stop here.
        if (AppPreferences.isIntroShown()) {
            return false;
        }

        // A saved state means the activity is past onSaveInstanceState, so nothing is created and
        // the flags stay unset for a later attempt.
        if (activity.getSupportFragmentManager().isStateSaved()) {
            return false;
        }

        // Integer division drops the last two digits: a stored version code of 2105 gives 21 and
        // requires recreate to succeed, while 2099 gives 20 and skips it.
        if (AppPreferences.getVersionCode() / 100 >= 21 && !recreate(activity, IntroFragment.class)) {
            return false;
        }

        create(activity, IntroFragment.class, listener);

        // Flags are written only after create, so each early return above leaves them unchanged.
        AppPreferences.markIntroShown();
        AppPreferences.setFirstRun(false);

        return true;
    }

    @Override
    public CommonIntroFragment.Adapter createAdapter() {
        return new Adapter();
    }

    @Override
    protected void onDoneClick() {
        super.onDoneClick();
    }

    /**
     * Each getter returns an array resource ID, not the array itself, for the base class to use.
     */
    public class Adapter extends CommonIntroFragment.Adapter {

        @Override
        public int getActions() {
            return R.array.intro_actions;
        }

        @Override
        public int getImages() {
            return R.array.intro_images;
        }

        @Override
        public int getSwitchSubtitles() {
            return R.array.intro_switch_subtitle_on;
        }

        @Override
        public int getSwitchTitles() {
            return R.array.intro_switch_title;
        }

        @Override
        public int getSubtitles1() {
            return R.array.intro_subtitle1;
        }

        @Override
        public int getSubtitles2() {
            return R.array.intro_subtitle2;
        }

        @Override
        public int getTitles() {
            return R.array.intro_title;
        }
    }
}
