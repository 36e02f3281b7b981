/*
 * Hosts the regional chat fragment in its own activity and slides it in on creation. On a back
 * press the fragment handles it first, and the activity acts only if the fragment does not.
 */
package com.norbetra.antiradar.chat;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

import unnamed.BaseFragmentActivity;
import com.norbetra.antiradar.common.BackPressListener;

public class RegionalChatActivity extends BaseFragmentActivity {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.act_regional_chat;
    }

    @Override
    protected Class getFragmentClass() {
        return RegionalChatFragment.class;
    }

    @Override
    public void onBackPressed() {
        // The fragment in the content container must implement BackPressListener. A null or
        // other fragment makes this line throw.
        BackPressListener f = (BackPressListener) getSupportFragmentManager().findFragmentById(getFragmentContentResId());
        // A true return means the fragment used the press. Only on false does the default back
        // handling run.
        if (!f.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called right after super.onCreate so this entry animation replaces the default window
        // transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.hold);
        UIHelper.setupActivity(this);
    }

    @Override
    public void replaceFragment(Class fragmentClass, @Nullable Bundle args, @Nullable Runnable returnExecutor) {
        super.replaceFragment(fragmentClass, args, returnExecutor);
    }

    @Override
    protected boolean useColorStatusBar() {
        return true;
    }

    @Override
    protected boolean useTransparentStatusBar() {
        return false;
    }

}
