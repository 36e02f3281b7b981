package com.norbetra.antiradar.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.R;

/**
 * Base of the app's activities. onCreate sets the layout named by getContentLayoutResId (none
 * when it is 0) and then calls safeOnCreate; onDestroy calls safeOnDestroy. Fragments shown
 * beside the map go into the left pane container (getFragmentContentResId).
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutResId = getContentLayoutResId();
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }
        safeOnCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        safeOnDestroy();
        super.onDestroy();
    }

    /**
     * The layout set by onCreate, or 0 when the activity sets its own.
     */
    protected int getContentLayoutResId() {
        return 0;
    }

    protected void safeOnCreate(@Nullable Bundle savedInstanceState) {
    }

    protected void safeOnDestroy() {
    }

    /**
     * The container replaceFragment puts fragments into: the left pane beside the map.
     */
    protected int getFragmentContentResId() {
        return R.id.left_pane_fragment_container;
    }

    /**
     * Puts a new instance of the fragment into the fragment container, tagged with its class
     * name. The callback runs once the transaction is committed.
     */
    public void replaceFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args, @Nullable Runnable animOnCreateCallback) {
        final String tag = fragmentClass.getName();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), tag);
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getFragmentContentResId(), fragment, tag)
                .commitAllowingStateLoss();

        if (animOnCreateCallback != null) {
            animOnCreateCallback.run();
        }
    }
}
