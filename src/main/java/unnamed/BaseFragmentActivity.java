/*
 * On a fresh start, onCreate sets up the status bar and then places getFragmentClass() in the
 * container, passing the intent's extras as its arguments. replaceFragment builds any fragment
 * from its class name, tags it with that name and swaps it into the container.
 */
package unnamed;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;

/**
 * An activity that shows one fragment, getFragmentClass(), in its fragment container; other
 * fragments replace it there.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Class getFragmentClass();

    protected int getFragmentContentResId() {
        return R.id.fragment_container;
    }

    protected boolean useColorStatusBar() {
        return false;
    }

    protected boolean useTransparentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent status bar wins; the colour is applied only when transparency is off.
        if (useTransparentStatusBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (useColorStatusBar()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar));
        }
        // After recreation the fragment manager restores the fragment already shown, so adding it
        // again would put a second copy over it.
        if (savedInstanceState == null) {
            replaceFragment(getFragmentClass(), getIntent().getExtras(), null);
        }
    }

    @Override
    public void replaceFragment(@NonNull Class fragmentClass, @Nullable Bundle args, @Nullable Runnable animOnCreateCallback) {
        String tag = fragmentClass.getName();
        // The fragment factory builds the fragment from its class name, so the class needs a
        // public no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), tag);
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(getFragmentContentResId(), fragment, tag)
                .commitAllowingStateLoss();
        // The commit is asynchronous, so the callback runs before the new fragment has been
        // created.
        if (animOnCreateCallback != null) {
            animOnCreateCallback.run();
        }
    }
}
