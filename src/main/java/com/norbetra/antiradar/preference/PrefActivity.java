/*
 * Hosts the preference fragments in one container and keeps its own navigation state next to the
 * FragmentManager back stack. showFragment pushes the fragment class onto fragmentStack (seeded
 * with the root PrefMainFragment) and the previous toolbar title onto titleStack. onBackPressed
 * pops both, resets the up icon, and at the root exits the whole application instead of only
 * closing the screen. Launch extras or a deep link can open a user-data or premium screen
 * directly, and updateMapObject drives an options menu for suggesting corrections to a map object.
 */
package com.norbetra.antiradar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.CommonToolbarActivity;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.util.RequestHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.widget.menu.SuggestShareMapObjectActionProvider;
import unnamed.MainThreadHandler;
import permission.core.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the preference fragments.
 */
public class PrefActivity extends CommonToolbarActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback
{

    // This flag is responsible for quitting the app, or just closing the preference screen.
    private boolean canExitOnBack = true;
    /**
     * Holds the toolbar titles to restore on back. An entry is pushed for every fragment shown
     * while the toolbar exists, even when no new title was given.
     */
    private List titleStack = new ArrayList();
    /**
     * The first entry is the root, so a size of 1 means only the root screen is showing; it grows
     * in showFragment and shrinks in onBackPressed.
     */
    private ArrayList fragmentStack = createFragmentStack();

    private boolean menuVisible;
    private MapObject mapObject;
    private int mapObjectIndex;
    private int profileType;

    private RequestHelper requestHelper;

    private static ArrayList createFragmentStack()
    {
        ArrayList fragmentStack = new ArrayList();
        fragmentStack.add(PrefMainFragment.class);
        return fragmentStack;
    }

    public void showFragment(Class fragmentClass, String newTitle, Bundle args)
    {
        final int containerId = getFragmentContentResId();
        // Fails fast with an exception when the subclass has no usable container, rather than
        // committing a transaction that has nowhere to go.
        if (containerId <= 0 || findViewById(containerId) == null)
        {
            throw new IllegalStateException("Fragment can't be added, since getFragmentContentResId() isn't implemented or returns wrong resourceId.");
        }

        final String tag = fragmentClass.getName();
        final Fragment fragment = Fragment.instantiate(this, tag, args);

        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss();

        // Runs the replace immediately, so the new fragment is the current one in the container
        // before the toolbar is updated and before any later findFragmentById call.
        getSupportFragmentManager().executePendingTransactions();

        if (getToolbar() != null)
        {
            Toolbar toolbar = getToolbar();
            // The old title is pushed even when newTitle is null, keeping one entry per screen
            // shown while a toolbar exists. Example: the root titled "Settings" opens About titled
            // "About", giving titleStack ["Settings"] and fragmentStack [Main, About]; back then
            // restores "Settings" and leaves [Main].
            titleStack.add(toolbar.getTitle() != null ? toolbar.getTitle().toString() : null);
            if (newTitle != null)
            {
                toolbar.setTitle(newTitle);
            }
        }
        Toolbar toolbar = getToolbar();
        if (toolbar != null)
        {
            UIHelper.setHomeAsUpIcon(toolbar);
        }

        fragmentStack.add(fragmentClass);

    }

    public void sendRequest()
    {
        // Created lazily once and reused for later requests.
        if (requestHelper == null)
        {
            requestHelper = new RequestHelper(this);
        }
        requestHelper.openBatterySettings();
    }

    @Override
    protected int getContentLayoutResId()
    {
        return R.layout.activity_preferences;
    }

    @Override
    protected Class getFragmentClass()
    {
        return PrefMainFragment.class;
    }

    /**
     * The road profile (0 city, 1 highway) that the radar detector screen shows; it tells the
     * activity on every switch.
     */
    public void setProfileType(int profileType)
    {
        this.profileType = profileType;
    }

    public void setMapObject(MapObject _mapObject, int _mapObjectIndex)
    {
        // Unlike updateMapObject, this does not invalidate the options menu, so the menu shows the
        // new object only after the next invalidation.
        mapObject = _mapObject;
        mapObjectIndex = _mapObjectIndex;
    }

    public void updateMapObject(boolean _menuVisible, MapObject _mapObject, int _mapObjectIndex)
    {
        menuVisible = _menuVisible;
        mapObject = _mapObject;
        mapObjectIndex = _mapObjectIndex;
        // Makes the system call onCreateOptionsMenu again with the new visibility and object.
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {

        // Every fragment placed in the container must implement BackPressListener; a false return
        // means the fragment consumed the press and nothing else happens.
        BackPressListener listener = ((BackPressListener) getSupportFragmentManager().findFragmentById(getFragmentContentResId()));
        if (!listener.onBackPressed())
        {
            return;
        }

        // Exiting is only possible from the root fragment.
        boolean canExit = fragmentStack.size() == 1 && canExitOnBack;

        if (fragmentStack.size() > 1)
        {
            fragmentStack.remove(fragmentStack.size() - 1);
        }

        // The remaining count decides the icon: more than one screen keeps the up arrow, the root
        // gets the default icon.
        if (fragmentStack.size() > 1)
        {
            Toolbar toolbar = getToolbar();
            if (toolbar != null)
            {
                UIHelper.setHomeAsUpIcon(toolbar);
            }
        } else
        {
            Toolbar toolbar = getToolbar();
            if (toolbar != null)
            {
                UIHelper.setDefaultHomeAsUpIcon(toolbar);
            }
        }
        // At the root the stack is empty, so the title is left unchanged.
        if (titleStack.size() > 0)
        {
            final Toolbar toolbar = getToolbar();
            toolbar.setTitle((CharSequence) titleStack.get(titleStack.size() - 1));
            titleStack.remove(titleStack.size() - 1);
        }

        if (canExit)
        {

            // The background service is stopped only when background work is enabled, then the app
            // exits through ExitActivity instead of the normal back handling.
            if (AppPreferences.isWorkInBackground())
            {
                MainServiceTrigger.stopService();
            }

            NavApplication.backgroundTracker().onExit();
            ExitActivity.exitApplicationWithSystem(this);
            return;
        }

        // Lets the activity pop the FragmentManager back stack entry that showFragment added.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = getToolbar();
        if (toolbar != null)
        {
            UIHelper.setDefaultHomeAsUpIcon(toolbar);
        }

        // Extras are read only on a fresh start; after recreation the restored fragments already
        // reflect them, so pushing them again would duplicate screens.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : null;
        // Opens user data straight in folder mode with the requested folder and object index. The
        // purchase flag below is checked separately, so both extras together push two screens in
        // order.
        if (bundle != null && bundle.getBoolean("userDataModeAutoExpand"))
        {
            Bundle b = new Bundle();
            b.putBoolean("userDataModeAutoExpand", true);
            b.putInt("userDataModeFolderId", bundle.getInt("userDataModeFolderId"));
            b.putInt("userDataModeObjectIndex", bundle.getInt("userDataModeObjectIndex"));
            b.putInt("userDataMode", PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDERS.getValue());
            showFragment(PrefUserDataFragment.class, getString(R.string.pref_user_data_title), b);
        }
        if (bundle != null && bundle.getBoolean("SettingsShowPurchase"))
        {
            showFragment(PrefIABFragment.class,
                    getString(R.string.title_premium),
                    null);
        }

        // A deep link whose data starts with the app scheme opens the premium screen after a 2000
        // ms delay on the main thread.
        if (savedInstanceState == null && getIntent() != null && getIntent().getDataString() != null && getIntent().getDataString().startsWith("yourappscheme"))
        {
            MainThreadHandler.runDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showFragment(PrefIABFragment.class,
                            getString(R.string.title_premium),
                            null);
                }
            }, 2000L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with nothing inflated leaves the menu empty until updateMapObject sets a
        // visible menu and an object.
        if (!menuVisible)
            return true;

        if (mapObject == null)
            return true;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_actions, menu);

        MenuItem itemSuggestConfirm = menu.findItem(R.id.action_suggest_share_map_object);
        itemSuggestConfirm.setVisible(menuVisible);

        SuggestShareMapObjectActionProvider suggestShareMapObjectActionProvider =
                (SuggestShareMapObjectActionProvider) MenuItemCompat.getActionProvider(itemSuggestConfirm);

        // Type 3 gets a single upload entry; every other type gets the correction list. Example:
        // type 2 gets five entries, starting with the speed-limit one, while type 1 gets four.
        if (mapObject.getType() != 3)
        {
            suggestShareMapObjectActionProvider.setActivity(this);
            suggestShareMapObjectActionProvider.setMapObject(mapObject);
            suggestShareMapObjectActionProvider.setMapObjectIndex(mapObjectIndex);
            suggestShareMapObjectActionProvider.setListTitle(getString(R.string.suggest_action_title));

            List<String> topList = new ArrayList<String>();
            if (mapObject != null && mapObject.getType() == 2)
            {
                topList.add(getString(R.string.speed_rising_limit));
            }
            topList.add(getString(R.string.not_exists_title));
            topList.add(getString(R.string.other_side_title));
            topList.add(getString(R.string.moved_title));
            topList.add(getString(R.string.other_type_title));

            suggestShareMapObjectActionProvider.setTopList(topList);
        } else if (mapObject.getType() == 3)
        {
            suggestShareMapObjectActionProvider.setActivity(this);
            suggestShareMapObjectActionProvider.setMapObject(mapObject);
            suggestShareMapObjectActionProvider.setMapObjectIndex(mapObjectIndex);
            suggestShareMapObjectActionProvider.setListTitle(getString(R.string.suggest_action_title));

            List<String> topList = new ArrayList<>();
            topList.add(getString(R.string.upload_on_planner));

            suggestShareMapObjectActionProvider.setTopList(topList);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Determines if exiting the app or closing the preference screen on pressing the back button on the root fragment.
        canExitOnBack = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Calling super after we see which fragment is loaded.
                super.onKeyDown(keyCode, event);

                if (fragmentStack.size() == 1)
                {
                    canExitOnBack = false; // If the root is loaded, we don't want the back button to exit the app but only close the settings
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller, final Preference preference)
    {

        // An empty preference title becomes null, so showFragment keeps the current toolbar title
        // but still pushes it.
        String newTitle = TextUtils.isEmpty(preference.getTitle()) ? null : preference.getTitle().toString();
        try
        {
            // If the class named by the preference cannot be found, the trace is printed and no
            // screen opens, but true is still returned, so the library takes no further action.
            showFragment(Class.forName(preference.getFragment()), newTitle, preference.getExtras());
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref)
    {
        Bundle args = new Bundle();
        // Shows the same fragment class as the top of the stack again, rooted at the nested
        // screen's key, which pushes that class a second time.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        showFragment((Class) fragmentStack.get(fragmentStack.size() - 1), pref.getTitle().toString(), args);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(code, permissions, results);
        // Forwards results to the permission library after the framework has handled them.
        PermissionHelper.handlePermissionResult(code, permissions, results);
    }

    @Override
    protected boolean useColorStatusBar()
    {
        return true;
    }
}
