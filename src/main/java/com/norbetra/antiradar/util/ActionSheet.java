/*
 * Shows a bottom-anchored panel of buttons over the whole current activity. The Builder packs the
 * titles and the outside-touch flag into fragment arguments, creates the fragment, attaches the
 * listener and calls show, which adds the fragment in a transaction posted to the next looper
 * turn. In onCreateView the sheet hides the soft keyboard, reads theme styling, builds a dimmed
 * full-screen layer with a vertical button panel, and adds that layer straight to the window's
 * decor view. A click goes to onClick, which calls dismiss and reports the button index. dismiss
 * pops and removes the fragment, and onDestroyView animates the layer out, removes it 300 ms later
 * and tells the listener whether the sheet was cancelled. The dismissed flag guards both show and
 * dismiss and is kept across state saving.
 */
package com.norbetra.antiradar.util;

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

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norbetra.antiradar.R;

import java.lang.reflect.Method;
import java.util.List;

public class ActionSheet extends Fragment implements View.OnClickListener {
    /**
     * Set only through setListener2 and not stored in the arguments, so a fragment recreated by
     * the system has no listener, and the null checks skip its callbacks.
     */
    private ActionSheetListener listener;

    /**
     * Built in createContainerLayout and filled by addButtons; onDestroyView animates it, so it
     * must exist before the view is torn down.
     */
    private LinearLayout buttonContainer;


    /**
     * Starts true so the first show passes its guard. show sets it to false and dismiss sets it
     * back to true; it is saved under "extra_dismissed" and restored in onCreate.
     */
    private boolean dismissed = true;

    /**
     * Styling values with built-in defaults, all sizes in pixels; loadAttributes replaces each one
     * the theme supplies.
     */
    private static class Attributes {
        Drawable background;

        int cancelButtonTextColor;
        int otherButtonTextColor;
        int cancelButtonColor;
        int otherButtonColor;

        int otherButtonSpacing;
        int cancelButtonMarginTop;
        int padding;
        /**
         * Only createContainerLayout reads this, as the fallback when the theme gives no width;
         * loadAttributes leaves it alone.
         */
        float actionSheetWidth;
        float actionSheetTextSize;

        private Context mContext;

        public Attributes(Context context) {
            mContext = context;
            background = new ColorDrawable(Color.TRANSPARENT);

            cancelButtonColor = Color.WHITE;
            otherButtonColor = Color.BLACK;

            cancelButtonTextColor = Color.WHITE;
            otherButtonTextColor = Color.BLACK;

            // Defaults are given in dp and turned into pixels here, so the sheet keeps the same
            // physical size at any screen density.
            padding = dp2px(10);
            otherButtonSpacing = dp2px(2);
            cancelButtonMarginTop = dp2px(10);

            // Stored in pixels and later applied with COMPLEX_UNIT_PX, so the text is 16 dp and
            // does not follow the user's font scale.
            actionSheetTextSize = dp2px(16);
            actionSheetWidth = dp2px(300);
        }

        /**
         * Multiplies by the display density and truncates; at density 2.75, 10 dp is 27.5 and
         * becomes 27 px.
         */
        private int dp2px(int dip) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dip, mContext.getResources().getDisplayMetrics());
        }
    }

    /**
     * Loaded anew in each onCreateView and read by addButtons, so it must be set before the
     * buttons are built.
     */
    private Attributes attributes;

    /**
     * The window's root view. The sheet is added here so it draws above the activity's content,
     * and it is removed from here after the exit animation.
     */
    private ViewGroup decorView;
    /**
     * Dim full-screen layer with id 10; onClick treats a click on it as a touch outside the panel.
     */
    private View backgroundView;

    /**
     * Frame holding both the dim layer and the panel; it is the single view added to and removed
     * from the decor view.
     */
    private View sheetView;

    /**
     * Only the titles and the outside-touch flag go into the arguments; the listener is attached
     * to the instance, and the tag is used only for the transaction.
     */
    public static class Builder {
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        private FragmentManager mFragmentManager;
        private String mTag = "actionSheet";
        private Context mContext;

        public Builder(final Context context, final FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        /**
         * The keys must match the getters that read them back. Null titles are stored as null, and
         * addButtons skips them.
         */
        public Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putString("cancel_button_title", mCancelButtonTitle);
            bundle.putStringArray("other_button_titles", mOtherButtonTitles);
            bundle.putBoolean("cancelable_ontouchoutside", mCancelableOnTouchOutside);
            return bundle;
        }

        public Builder setCancelButtonTitle(int titleId) {
            // The resource is resolved at once through the builder's context, so the string stored
            // is in the current locale.
            return setCancelButtonTitle(mContext.getString(titleId));
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setOtherButtonTitles(List<String> lst) {
            mOtherButtonTitles = new String[lst.size()];
            // toArray fills the presized array and returns it, so the order of the list becomes
            // the button order and the index reported to the listener.
            mOtherButtonTitles = lst.toArray(mOtherButtonTitles);

            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /**
         * Fragment.instantiate uses the no-argument constructor and attaches the bundle. The
         * listener is set afterwards, and the returned instance lets the caller call dismiss
         * later.
         */
        public ActionSheet show() {
            ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(),
                    prepareArguments());
            actionSheet.setListener2(mListener);
            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }
    }

    /**
     * Reported to onDismiss. It stays true unless one of the other buttons was clicked, so the
     * back key, the cancel button and an outside touch all count as cancelled.
     */
    private boolean cancelled = true;

    /**
     * These getters need the arguments set by the Builder; getArguments returns null for a sheet
     * created any other way.
     */
    private String getCancelButtonTitle() {
        return getArguments().getString("cancel_button_title");
    }

    private String[] getOtherButtonTitles() {
        return getArguments().getStringArray("other_button_titles");
    }

    private boolean isCancelableOnTouchOutside() {
        return getArguments().getBoolean("cancelable_ontouchoutside");
    }

    /**
     * Builds the frame of dim layer and panel and assigns backgroundView and buttonContainer as
     * side effects, which addButtons and the animations rely on.
     */
    private View createContainerLayout() {
        Attributes attrs = new Attributes(getActivity());

        // the theme attribute of the action sheet style, and the sheet width from it
        TypedArray typedArray = getActivity().getTheme()
                .obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        // Uses the theme width if one is set, otherwise the 300 dp default from a fresh
        // Attributes.
        int width = typedArray.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetWidth, (int) attrs.actionSheetWidth);
        typedArray.recycle();

        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        backgroundView = new View(getActivity());
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Alpha 130 of 255 gives about 51 percent black over the activity.
        backgroundView.setBackgroundColor(Color.argb(130, 0, 0, 0));
        // Id 10 marks the dim layer in onClick; button ids start at 100, so the two ranges never
        // meet.
        backgroundView.setId(10);
        backgroundView.setOnClickListener(this);

        // button panel anchored to the bottom center
        buttonContainer = new LinearLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;
        buttonContainer.setLayoutParams(params);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        // Bottom padding equal to the navigation bar height keeps the panel above that bar; it is
        // 0 when getNavigationBarHeight finds no bar.
        layout.setPadding(0, 0, 0, getNavigationBarHeight(getActivity()));
        layout.addView(backgroundView);
        layout.addView(buttonContainer);

        return layout;
    }

    /**
     * Looks up the system dimension by name and returns 0 when the resource is missing (id 0) or
     * hasNavigationBar reports no bar.
     */
    public int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 && hasNavigationBar(context) ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Starts from the platform's config flag, then lets the system property override it: "1" means
     * no bar, "0" means a bar, and any other value keeps the config result. SystemProperties is
     * reached by reflection; if anything fails, the stack trace is printed and the config result
     * stands.
     */
    private boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources resources = context.getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The method is static, so the first argument to invoke is ignored.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNavigationBar;
    }

    /**
     * Each theme value falls back to the Attributes default when absent.
     */
    private Attributes loadAttributes() {
        // Starts from the code defaults, so each theme lookup below can fall back to the value
        // already in the object.
        Attributes attributes = new Attributes(getActivity());
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        Drawable background = typedArray.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        if (background != null)
            attributes.background = background;

        attributes.cancelButtonTextColor = typedArray.getColor(R.styleable.ActionSheet_cancelButtonTextColor, attributes.cancelButtonTextColor);
        attributes.otherButtonTextColor = typedArray.getColor(R.styleable.ActionSheet_otherButtonTextColor, attributes.otherButtonTextColor);

        attributes.cancelButtonColor = typedArray.getColor(R.styleable.ActionSheet_cancelButtonColor, attributes.cancelButtonColor);
        attributes.otherButtonColor = typedArray.getColor(R.styleable.ActionSheet_otherButtonColor, attributes.otherButtonColor);

        // getDimension returns float pixels, which are truncated here; getDimensionPixelSize below
        // rounds instead.
        attributes.padding = (int) typedArray.getDimension(R.styleable.ActionSheet_actionSheetPadding, attributes.padding);
        attributes.otherButtonSpacing = (int) typedArray.getDimension(R.styleable.ActionSheet_otherButtonSpacing, attributes.otherButtonSpacing);
        attributes.cancelButtonMarginTop = (int) typedArray.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, attributes.cancelButtonMarginTop);
        attributes.actionSheetTextSize = typedArray.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, (int) attributes.actionSheetTextSize);
        typedArray.recycle();
        return attributes;
    }

    /**
     * Calling it again has no effect because of the flag. The work is posted so it runs after the
     * current click handling. It pops the back-stack entry that show added and also removes the
     * fragment explicitly; commitAllowingStateLoss avoids an exception after the state has been
     * saved.
     */
    public void dismiss() {
        //if we have already dismissed our view, we are inactive.
        if (dismissed)
            return;
        //set to true
        dismissed = true;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    //remove this instance of fragment from parent transaction
                    //will call onDestroyView event
                    getFragmentManager().popBackStack();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove(ActionSheet.this);
                    transaction.commitAllowingStateLoss();
                } catch (NullPointerException e) {
                }
            }
        });
    }

    /**
     * Full panel width and own height; addButtons sets the top margins.
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public static Builder newBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Ids: 10 is the dim layer, 100 the cancel button, and 101 and up the other buttons. A touch
     * outside is ignored unless the flag allows it. dismiss only posts its work, so cancelled is
     * set to false before onDestroyView reads it. Id 103 gives 103 - 100 - 1 = 2, the third title.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == 10 && !isCancelableOnTouchOutside())
            return;

        dismiss();
        if (v.getId() != 100 && v.getId() != 10) {
            if (listener != null)
                listener.onOtherButtonClick(ActionSheet.this, v.getId() - 100 - 1);
            cancelled = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flag means a recreated sheet still blocks a second show and can still be
        // dismissed.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("extra_dismissed");
        }
    }

    /**
     * Order matters: attributes must be loaded and the container built before addButtons uses
     * them, and the layer must be in the decor view before its animations start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // close the soft keyboard if it is shown
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // isActive guards the keyboard call; a null focused view would have no window token to
        // pass.
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            View currentFocusedView = getActivity().getCurrentFocus();
            if (currentFocusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        currentFocusedView.getWindowToken(), 0);
            }
        }

        attributes = loadAttributes();
        sheetView = createContainerLayout();
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();

        addButtons();

        decorView.addView(sheetView);

        backgroundView.startAnimation(createFadeInAnimation());
        buttonContainer.startAnimation(createSlideInAnimation());

        // Returns the base result; the visible UI lives in the decor view, not in the fragment's
        // own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Both exit animations use fillAfter, so the views stay hidden until the delayed removal.
        buttonContainer.startAnimation(createSlideOutAnimation());
        backgroundView.startAnimation(createFadeOutAnimation());

        // 300 ms matches the longer fade, so the layer is removed only after both animations
        // finish; the listener below is notified straight away, before that.
        sheetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    decorView.removeView(sheetView);
                } catch (IllegalStateException e) {
                }
            }
        }, 300);

        if (listener != null)
            listener.onDismiss(this, cancelled);

        super.onDestroyView();
    }

    /**
     * Other buttons come first, in title order, and the cancel button comes last. The panel's
     * background and padding are applied after all the buttons are added.
     */
    private void addButtons() {
        final String[] otherButtonTitles = getOtherButtonTitles();

        if (otherButtonTitles != null) {
            for (int i = 0; i < otherButtonTitles.length; i++) {
                AppCompatButton bt = new AppCompatButton(getActivity());

                // Ids are 101 + i; onClick reverses this, so title i is reported as index i.
                bt.setId(100 + 1 + i);
                bt.setOnClickListener(this);
                bt.setText(otherButtonTitles[i]);
                bt.setTextColor(attributes.otherButtonTextColor);
                bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.actionSheetTextSize);

                // The first button uses the vertical LinearLayout's defaults (match width, wrap
                // height), and each later button gets the spacing as its top margin.
                if (i > 0) {
                    LinearLayout.LayoutParams params = createButtonLayoutParams();
                    params.topMargin = attributes.otherButtonSpacing;
                    buttonContainer.addView(bt, params);
                } else {
                    buttonContainer.addView(bt);
                }
            }
        }

        final String cancelButtonTitle = getCancelButtonTitle();

        // The cancel button is left out when its title is null or empty, so a sheet can have only
        // other buttons.
        if (cancelButtonTitle != null && !cancelButtonTitle.isEmpty()) {
            AppCompatButton bt = new AppCompatButton(getActivity());
            bt.getPaint().setFakeBoldText(true);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.actionSheetTextSize);
            bt.setId(100);
            bt.setText(getCancelButtonTitle());
            bt.setTextColor(attributes.cancelButtonTextColor);
            bt.setOnClickListener(this);

            LinearLayout.LayoutParams params = createButtonLayoutParams();
            params.topMargin = attributes.cancelButtonMarginTop;
            buttonContainer.addView(bt, params);
        }

        buttonContainer.setBackgroundDrawable(attributes.background);
        buttonContainer.setPadding(attributes.padding, attributes.padding, attributes.padding, attributes.padding);
    }

    /**
     * onOtherButtonClick receives the 0-based title index. onDismiss runs from onDestroyView with
     * isCancel true unless another button caused the dismissal.
     */
    public interface ActionSheetListener {
        void onOtherButtonClick(ActionSheet actionSheet, int index);

        void onDismiss(ActionSheet actionSheet, boolean isCancel);
    }

    /**
     * Only the flag is saved here; the titles live in the arguments, which the fragment framework
     * keeps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("extra_dismissed", dismissed);
    }

    public void setListener2(ActionSheetListener listener) {
        this.listener = listener;
    }

    /**
     * Starts one panel height below its place (a Y delta of 1 relative to itself) and rises to it
     * in 200 ms.
     */
    private Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        return animation;
    }

    /**
     * Moves down by its own height; fillAfter keeps it off screen until the layer is removed.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * The 300 ms fades set the delay used for removal in onDestroyView.
     */
    private Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        return animation;
    }

    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * The flag is cleared at once, so a second call made before the posted transaction runs is
     * rejected. The back-stack entry lets the back key pop the sheet, which still triggers
     * onDestroyView with cancelled left true.
     */
    public void show(final FragmentManager manager, final String tag) {
        //someone could shoot itself into the foot and show two instances
        if (!dismissed || manager.isDestroyed())
            return;

        dismissed = false;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(ActionSheet.this, tag);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });
    }

}
