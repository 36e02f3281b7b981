/*
 * A bottom action sheet drawn straight into the activity's decor view. The fragment itself mostly
 * handles lifecycle and back-stack bookkeeping. Builder packs the cancel title, the other titles
 * and the outside-touch flag into the fragment arguments, then calls show(). show() posts an
 * add-to-back-stack transaction. onCreateView then reads themed Attributes, builds a dim layer
 * with a button column, adds it to the decor view and animates it in. Button clicks go through
 * onClick to dismiss(), which pops and removes the fragment. onDestroyView animates the layer out,
 * detaches it and reports to the listener whether the sheet was cancelled.
 */
package com.norbetra.antiradar.util.sheet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norbetra.antiradar.R;

import java.lang.reflect.Method;
import java.util.List;

public class ActionSheet extends Fragment implements View.OnClickListener {

    /**
     * Callbacks for the owner. onDismiss fires from onDestroyView. onOtherButtonClick fires from
     * onClick with a zero-based index into the titles given to the Builder.
     */
    public interface ActionSheetListener {

        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Collects options and builds the sheet. Only the cancel title, the other titles and the
     * outside-touch flag go into the fragment arguments. The listener and tag are handed over
     * directly when show() runs.
     */
    public static class Builder {

        private FragmentManager mFragmentManager;
        private Context mContext;
        /**
         * Fragment tag used for the transaction unless setTag replaces it.
         */
        private String mTag = "actionSheet";
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private ActionSheetListener mListener;
        /**
         * Defaults to false, so a tap on the dim area does nothing unless this is enabled.
         */
        private boolean mCancelableOnTouchOutside;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        /**
         * Creates the fragment through Fragment.instantiate with the prepared arguments, so the
         * button titles survive fragment recreation. The listener lives only in a field of this
         * instance.
         */
        public ActionSheet show() {
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), prepareArguments());
            actionSheet.setListener2(mListener);
            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }

        public Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putString("cancel_button_title", mCancelButtonTitle);
            bundle.putStringArray("other_button_titles", mOtherButtonTitles);
            bundle.putBoolean("cancelable_ontouchoutside", mCancelableOnTouchOutside);
            return bundle;
        }

        /**
         * Resolves the string resource through the builder's context at call time.
         */
        public Builder setCancelButtonTitle(int strId) {
            return setCancelButtonTitle(mContext.getString(strId));
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean b) {
            mCancelableOnTouchOutside = b;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Copies the list into a fresh array of the same size. The list must not be null, since
         * size() is called on it.
         */
        public Builder setOtherButtonTitles(List<String> titles) {
            mOtherButtonTitles = new String[titles.size()];
            mOtherButtonTitles = titles.toArray(mOtherButtonTitles);
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }
    }

    /**
     * Activity window's decor view. rootLayout is added here in onCreateView and removed again
     * after the exit animation.
     */
    private ViewGroup decorView;

    private Attributes attributes;

    private LinearLayout menuContainer;
    private View dimView;
    private View rootLayout;
    private ActionSheetListener listener;
    /**
     * Starts true so the first show() call passes its guard. show() clears it and dismiss() sets
     * it again; together they stop repeated shows or dismisses. It is saved across recreation.
     */
    private boolean dismissed = true;
    /**
     * Stays true unless an other-button is clicked. Dim-area taps and the cancel button therefore
     * report isCancel = true to onDismiss.
     */
    private boolean cancelled = true;

    /**
     * Starts from the platform's config_showNavigationBar boolean, when that resource exists. It
     * then reads the qemu.hw.mainkeys system property through reflection: "1" forces false and "0"
     * forces true. Any reflection failure is printed and leaves the resource-based answer in
     * place.
     */
    private boolean hasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        if (id > 0) {
            hasNav = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNav;
    }

    private Animation createFadeInAnimation() {
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        return alphaAnimation;
    }

    /**
     * Fill-after keeps the dim view transparent once the animation ends. This covers the gap
     * before the delayed removal in onDestroyView.
     */
    private Animation createFadeOutAnimation() {
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Starts one full own-height below its resting place (Y delta 1 relative to self) and slides
     * up to 0.
     */
    private Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        return animation;
    }

    /**
     * Slides down by its own height. It is shorter than the 300 ms fade, and the layer is removed
     * only after 300 ms.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(200);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Builds a full-screen FrameLayout with two children. The first is a semi-transparent black
     * dim view with id 10, which onClick treats as the outside area. The second is a vertical
     * menuContainer pinned bottom-centre at the themed width, 300dp by default. Bottom padding
     * equal to the navigation-bar height keeps the menu above that bar.
     */
    private View createContentView() {
        Attributes attrs = new Attributes(getActivity());
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(null,
                R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        int actionSheetWidth = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetWidth, (int) attrs.actionSheetWidth);
        a.recycle();
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dimView = new View(getActivity());
        dimView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dimView.setBackgroundColor(Color.argb(0x82, 0, 0, 0));
        // Id 10 is the value onClick checks to recognise an outside tap.
        dimView.setId(10);
        dimView.setOnClickListener(this);

        menuContainer = new LinearLayout(getActivity());
        FrameLayout.LayoutParams dimLayoutParams = new FrameLayout.LayoutParams(actionSheetWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        dimLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        menuContainer.setLayoutParams(dimLayoutParams);
        menuContainer.setOrientation(LinearLayout.VERTICAL);

        // getNavigationBarHeight returns 0 when no bar is detected, so no space is reserved then.
        frameLayout.setPadding(0, 0, 0, getNavigationBarHeight(getActivity()));
        frameLayout.addView(dimView);
        frameLayout.addView(menuContainer);
        return frameLayout;
    }

    private String getCancelButtonTitle() {
        return getArguments().getString("cancel_button_title");
    }

    private boolean isCancelableOnTouchOutside() {
        return getArguments().getBoolean("cancelable_ontouchoutside");
    }

    private String[] getOtherButtonTitles() {
        return getArguments().getStringArray("other_button_titles");
    }

    /**
     * Adds one button per other title, with ids 101 + index. Example: the third title gets id 103,
     * and onClick reports it as index 2. The first of these buttons gets default layout params;
     * each later one gets a top margin of otherButtonSpacing. A cancel button with id 100 follows
     * only when its title is non-null and non-empty; it gets equal top and bottom margins.
     * Requires attributes and menuContainer to be set first, as onCreateView does.
     */
    private void setupButtons() {
        String[] otherButtons = getOtherButtonTitles();
        if (otherButtons != null) {
            for (int i = 0; i < otherButtons.length; i++) {
                AppCompatButton button = new AppCompatButton(getActivity());
                button.setId(i + 101);
                button.setOnClickListener(this);
                button.setText(otherButtons[i]);
                button.setTextColor(attributes.otherButtonTextColor);
                button.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.bg_action_sheet_button_other));
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.actionSheetTextSize);
                if (i > 0) {
                    LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
                    layoutParams.topMargin = attributes.otherButtonSpacing;
                    menuContainer.addView(button, layoutParams);
                } else {
                    menuContainer.addView(button);
                }
            }
        }
        String cancelTitle = getCancelButtonTitle();
        if (cancelTitle != null && !cancelTitle.isEmpty()) {
            AppCompatButton button = new AppCompatButton(getActivity());
            button.getPaint().setFakeBoldText(true);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.actionSheetTextSize);
            button.setId(100);
            button.setText(getCancelButtonTitle());
            button.setTextColor(attributes.cancelButtonTextColor);
            button.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.bg_action_sheet_button_cancel));
            button.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
            layoutParams.topMargin = layoutParams.bottomMargin = attributes.cancelButtonMarginTop;
            menuContainer.addView(button, layoutParams);
        }
        menuContainer.setBackgroundDrawable(attributes.background);
        menuContainer.setPadding(attributes.padding, attributes.padding, attributes.padding, attributes.padding);
    }

    /**
     * Starts from the Attributes defaults and overrides each value present in the theme style
     * referenced by actionSheetStyle. A missing background drawable keeps the transparent default.
     * Dimensions are read as floats and truncated to int, except text size, which uses the
     * pixel-size rounding.
     */
    private Attributes readAttributes() {
        Attributes attrs = new Attributes(getActivity());
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(null,
                R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        Drawable background = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        if (background != null) {
            attrs.background = background;
        }
        attrs.cancelButtonTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, attrs.cancelButtonTextColor);
        attrs.otherButtonTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, attrs.otherButtonTextColor);
        attrs.cancelButtonColor = a.getColor(R.styleable.ActionSheet_cancelButtonColor, attrs.cancelButtonColor);
        attrs.otherButtonColor = a.getColor(R.styleable.ActionSheet_otherButtonColor, attrs.otherButtonColor);
        attrs.padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, attrs.padding);
        attrs.otherButtonSpacing = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, attrs.otherButtonSpacing);
        attrs.cancelButtonMarginTop = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, attrs.cancelButtonMarginTop);
        attrs.actionSheetTextSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, (int) attrs.actionSheetTextSize);
        a.recycle();
        return attrs;
    }

    /**
     * Removal is posted to a Handler, so it runs after the current click handling finishes.
     * onClick relies on this to set cancelled before onDestroyView reads it. Popping the back
     * stack undoes the entry added in show(); the explicit remove covers the case where that pop
     * does not remove this fragment.
     */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    getFragmentManager().popBackStack();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(ActionSheet.this);
                    ft.commitAllowingStateLoss();
                } catch (NullPointerException e) {
                    // The fragment manager may be null here.
                }
            }
        });
    }

    /**
     * Ids: 10 is the dim view, 100 is cancel, and 101 and up are other buttons. A dim tap is
     * ignored unless cancelable-on-touch-outside is set. Cancel and dim taps only dismiss. Other
     * buttons also report index id - 101 and clear cancelled.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != 10 || isCancelableOnTouchOutside()) {
            dismiss();
            if (v.getId() != 100 && v.getId() != 10) {
                if (listener != null) {
                    listener.onOtherButtonClick(ActionSheet.this, v.getId() - 101);
                }
                cancelled = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the dismissed flag so show() and dismiss() guards keep their state after
        // recreation.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("extra_dismissed");
        }
    }

    /**
     * First hides the soft keyboard if a focused view holds it. Attributes must be read before
     * setupButtons, because the buttons use them. The sheet is drawn into the decor view, not into
     * the view this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        attributes = readAttributes();
        rootLayout = createContentView();
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        setupButtons();
        decorView.addView(rootLayout);
        dimView.startAnimation(createFadeInAnimation());
        menuContainer.startAnimation(createSlideInAnimation());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Starts both exit animations, then removes rootLayout after 300 ms, the longer of the two
     * durations. An IllegalStateException during removal is swallowed. The listener is told about
     * the dismissal right away, before the removal runs.
     */
    @Override
    public void onDestroyView() {
        menuContainer.startAnimation(createSlideOutAnimation());
        dimView.startAnimation(createFadeOutAnimation());
        rootLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    decorView.removeView(rootLayout);
                } catch (IllegalStateException e) {
                }
            }
        }, 300);
        if (listener != null) {
            listener.onDismiss(ActionSheet.this, cancelled);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("extra_dismissed", dismissed);
    }

    /**
     * Returns 0 unless both the platform's navigation_bar_height dimension exists and
     * hasNavigationBar reports a bar.
     */
    public int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar(context)) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets the callback used by onClick and onDestroyView. It may be null, in which case no
     * callbacks are made.
     */
    public void setListener2(ActionSheetListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if the sheet is already showing or the manager is destroyed. The add is posted
     * to a Handler and placed on the back stack, so a back press pops the sheet.
     * commitAllowingStateLoss lets it run even after state has been saved.
     */
    public void show(final FragmentManager manager, final String tag) {
        if (!dismissed || manager.isDestroyed()) {
            return;
        }
        dismissed = false;
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(ActionSheet.this, tag);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Styling values with built-in defaults. Colours are ARGB ints, and sizes are converted from
     * dp for the given context's display.
     */
    private static class Attributes {

        private Context mContext;

        public Attributes(Context context) {
            mContext = context;
            background = new ColorDrawable(0x00000000);
            cancelButtonColor = 0xffffffff;
            otherButtonColor = 0xff000000;
            cancelButtonTextColor = 0xffffffff;
            otherButtonTextColor = 0xff000000;
            padding = dp2px(10);
            otherButtonSpacing = dp2px(2);
            cancelButtonMarginTop = dp2px(10);
            actionSheetTextSize = dp2px(16);
            actionSheetWidth = dp2px(300);
        }

        int cancelButtonTextColor;
        int otherButtonTextColor;
        int cancelButtonColor;
        int otherButtonColor;
        int padding;
        int otherButtonSpacing;
        int cancelButtonMarginTop;
        Drawable background;
        float actionSheetTextSize;
        float actionSheetWidth;

        /**
         * Converts dp to pixels with the display density and truncates. Example: at density 2.0,
         * 16dp becomes 32px.
         */
        private int dp2px(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
        }
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }
}
