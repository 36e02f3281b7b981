package com.norbetra.antiradar.common;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AppPreferences;

/**
 * Full-screen introduction shown page by page. The pages come from the string arrays named by the
 * adapter: one entry per page in each array (images is an array of drawables). The action button
 * moves to the next page; on the last page it calls onDoneClick, which closes the intro and tells
 * the listener. A page's switch shows and sets the work in the background.
 */
public abstract class CommonIntroFragment extends BaseDialogFragment {

    public interface IntroDialogListener {
        void onIntroDone();
    }

    /**
     * Names the arrays the pages are built from.
     */
    public static abstract class Adapter {
        @ArrayRes public abstract int getActions();
        @ArrayRes public abstract int getImages();
        @ArrayRes public abstract int getSwitchSubtitles();
        @ArrayRes public abstract int getSwitchTitles();
        @ArrayRes public abstract int getSubtitles1();
        @ArrayRes public abstract int getSubtitles2();
        @ArrayRes public abstract int getTitles();
    }

    private static final String STATE_PAGE = "intro_page";

    @Nullable
    private IntroDialogListener listener;
    private Adapter adapter;
    private int page;
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitle1View;
    private TextView subtitle2View;
    private CompoundButton switchView;
    private TextView switchSubtitleView;
    private Button actionButton;

    public abstract Adapter createAdapter();

    /**
     * Shows a new intro of the given class, tagged with its class name.
     */
    public static void create(@NonNull FragmentActivity activity, @NonNull Class<? extends CommonIntroFragment> fragmentClass, @Nullable IntroDialogListener listener) {
        final FragmentManager manager = activity.getSupportFragmentManager();
        final CommonIntroFragment fragment = (CommonIntroFragment) manager.getFragmentFactory()
                .instantiate(activity.getClassLoader(), fragmentClass.getName());
        fragment.listener = listener;
        fragment.show(manager, fragmentClass.getName());
    }

    /**
     * Removes an intro of the given class left from an earlier run, so a fresh one can be shown.
     * Returns false when the fragment manager can no longer change.
     */
    public static boolean recreate(@NonNull FragmentActivity activity, @NonNull Class<? extends CommonIntroFragment> fragmentClass) {
        final FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved() || manager.isDestroyed()) {
            return false;
        }
        final Fragment old = manager.findFragmentByTag(fragmentClass.getName());
        if (old != null) {
            manager.beginTransaction().remove(old).commitNow();
        }
        return true;
    }

    @Override
    protected int getCustomTheme() {
        return R.style.AppTheme_Intro;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_intro, container, false);
        imageView = root.findViewById(R.id.intro_image);
        titleView = root.findViewById(R.id.intro_title);
        subtitle1View = root.findViewById(R.id.intro_subtitle1);
        subtitle2View = root.findViewById(R.id.intro_subtitle2);
        switchView = root.findViewById(R.id.intro_switch);
        switchSubtitleView = root.findViewById(R.id.intro_switch_subtitle);
        actionButton = root.findViewById(R.id.intro_action);

        switchView.setChecked(AppPreferences.isWorkInBackground());
        switchView.setOnCheckedChangeListener((button, checked) -> AppPreferences.setWorkBackground(checked));

        adapter = createAdapter();
        page = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE) : 0;
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page + 1 < getPageCount()) {
                    page++;
                    showPage();
                } else {
                    onDoneClick();
                }
            }
        });
        showPage();
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    protected void onDoneClick() {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onIntroDone();
        }
    }

    private int getPageCount() {
        return getResources().getStringArray(adapter.getTitles()).length;
    }

    private void showPage() {
        final Resources res = getResources();
        titleView.setText(itemAt(adapter.getTitles()));
        subtitle1View.setText(itemAt(adapter.getSubtitles1()));
        subtitle2View.setText(itemAt(adapter.getSubtitles2()));
        actionButton.setText(itemAt(adapter.getActions()));

        final String switchTitle = itemAt(adapter.getSwitchTitles());
        final boolean hasSwitch = switchTitle.length() > 0;
        switchView.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);
        switchView.setText(switchTitle);
        switchSubtitleView.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);
        switchSubtitleView.setText(itemAt(adapter.getSwitchSubtitles()));

        final TypedArray images = res.obtainTypedArray(adapter.getImages());
        if (page < images.length()) {
            imageView.setImageDrawable(images.getDrawable(page));
        }
        images.recycle();
    }

    /**
     * The page's entry of the array, or "" when the array is shorter.
     */
    @NonNull
    private String itemAt(@ArrayRes int arrayId) {
        final String[] items = getResources().getStringArray(arrayId);
        return page < items.length && items[page] != null ? items[page] : "";
    }
}
