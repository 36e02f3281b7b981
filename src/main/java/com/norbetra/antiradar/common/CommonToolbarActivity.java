/*
 * Sets up an activity with a toolbar and one fragment, built on BaseActivity. onCreate makes the
 * toolbar the support action bar when the layout has one, and can tint the status bar. On a fresh
 * start only, it creates the subclass's fragment with the fragment factory and commits it into the
 * content container. The toolbar and container lookups find nothing unless a layout is in place
 * when super.onCreate returns.
 */
package com.norbetra.antiradar.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.ThemeManager;

import permission.core.PermissionHelper;

/**
 * An activity with a toolbar (id "toolbar") above one fragment container (id "fragment_content").
 * On first creation the container gets the fragment named by getFragmentClass.
 */
public abstract class CommonToolbarActivity extends BaseActivity {

    /**
     * Request code sent with the Bluetooth permission request, so its result can be told apart
     * from other requests.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 14;

    /**
     * Returning null skips the initial fragment transaction in onCreate.
     */
    protected abstract Class getFragmentClass();

    /**
     * True colours the status bar with the theme's dark primary colour.
     */
    protected boolean useColorStatusBar() {
        return false;
    }

    @Override
    protected int getFragmentContentResId() {
        // The container id that onCreate checks for and replaces into.
        return R.id.fragment_content;
    }

    @Nullable
    protected Toolbar getToolbar() {
        // Null when the layout has no toolbar view, and then no action bar is set.
        return findViewById(R.id.toolbar);
    }

    public void requestBluetoothPermission() {
        PermissionHelper.requestBluetoothPermissions(this, REQUEST_BLUETOOTH_PERMISSION);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (useColorStatusBar()) {
            getWindow().setStatusBarColor(ThemeManager.resolveThemeColor(this, androidx.appcompat.R.attr.colorPrimaryDark));
        }

        // A null savedInstanceState means first creation. After recreation the fragment manager
        // restores the fragment it already had, so adding another would stack a duplicate. The
        // other checks skip subclasses that have no fragment class or no container.
        if (savedInstanceState == null && getFragmentClass() != null && findViewById(getFragmentContentResId()) != null) {
            // The class name is both the factory input and the fragment tag, so findFragmentByTag
            // with the same name finds this fragment later.
            final String tag = getFragmentClass().getName();
            final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), tag);
            // The launching intent's extras become the fragment's arguments; null extras leave the
            // arguments null.
            fragment.setArguments(getIntent().getExtras());
            // commitNow runs the transaction at once, so the fragment is attached before onCreate
            // returns.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(getFragmentContentResId(), fragment, tag)
                    .commitNow();
        }
    }
}
