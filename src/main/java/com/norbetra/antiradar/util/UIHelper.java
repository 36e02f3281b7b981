/*
 * Static helpers for the app's Android screens. They cover view visibility, the keyboard, screen
 * orientation, status and system bars, alert dialogs and toasts. They also turn numeric camera,
 * live-object and POI categories into resource names, drawable ids and display text. The only
 * state of its own is the scrim colour constant; other calls act on the views, windows and
 * contexts passed in or on the application obtained from NavApplication.get(). Category text takes
 * two steps: a switch maps a number to a resource name, then getStringResourceId resolves that
 * name through Resources.getIdentifier. Some calls come in pairs that share the window:
 * showStatusBarScrim adds a view that removeStatusBarScrim finds by id, and unlockOrientation
 * releases what lockOrientationToRotation set. The block of one-line aliases only forwards to the
 * main helpers, so behaviour changes belong in the methods they call.
 */
package com.norbetra.antiradar.util;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.ERecordType;

import java.util.HashMap;
import java.util.Map;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.xml.KonfettiView;
import unnamed.IconResourceSpec;

/**
 * Has only static members and is declared abstract, so it is used without ever being instantiated.
 */
public abstract class UIHelper {


    /**
     * ARGB colour with alpha 0x20 of 0xFF, which is black at roughly 13 percent opacity, painted
     * over content drawn beneath the status bar.
     */
    private static final int scrimColor = Color.parseColor("#20000000");

    /**
     * Hides keyboard.
     */
    public static void hideKeyboard(Activity activity, View windowToken) {
        // The view argument is used only for its window token, which tells the input method
        // service which window's keyboard to close.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 means no special hide behaviour is requested; the boolean result is ignored.
        inputMethodManager.hideSoftInputFromWindow(windowToken.getWindowToken(),
                0);
    }

    /**
     * Adds or removes the fullscreen flag of the given window.
     */
    public static void setFullscreenFlag(Window window, boolean fullscreen) {
        // Adding and clearing the same flag makes the call idempotent, so repeated calls with the
        // same value leave the window unchanged.
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Receives the measured width and height in pixels once the view has been through its first
     * layout pass, as delivered by whenViewMeasured.
     */
    public interface OnViewMeasuredListener {
        void onViewMeasured(int width, int height);
    }

    /**
     * Returns true for 42 to 49 and 52 to 59, so 45 gives true while 50, 51 and every value below
     * 42 give false. getCameraCategoryDescription uses this test to decide whether to add its
     * extra sentence.
     */
    public static boolean isBackshotCategory(int type) {
        switch (type) {
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59: return true;
            default: return false;
        }
    }

    /**
     * Reads a boolean resource from the application's resources, so its value follows the resource
     * qualifiers of the current configuration rather than any activity.
     */
    public static boolean isTablet() {
        return NavApplication.get().getResources().getBoolean(2131034117);
    }

    /**
     * Checks visibility.
     */
    public static boolean isVisible(View view) {
        // Only VISIBLE counts; both INVISIBLE and GONE return false.
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Locks screen orientation to the current display rotation.
     */
    public static void lockOrientationToRotation(Activity activity) {
        // A null window service leaves the requested orientation untouched.
        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager == null) {
            return;
        }
        // The rotation is the display's rotation from its natural orientation. Each of the four
        // values is mapped to the fixed orientation that keeps the screen as it is now.
        int rotation = mWindowManager.getDefaultDisplay().getRotation();

        int orientation;
        // Example: a display turned clockwise reports ROTATION_90 and is locked to
        // SCREEN_ORIENTATION_LANDSCAPE; ROTATION_270 gives the reverse landscape.
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            // Any value outside the four rotation constants falls back to portrait.
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        // The lock holds until unlockOrientation resets the request to UNSPECIFIED.
        activity.setRequestedOrientation(orientation);
    }

    /**
     * {@link View#getMeasuredWidth()} returns non-zero value only after complete View's layout, so
     * we need add LayoutListener to retrieve its width if we want to know view's width immediately after
     * creation.
     */
    public static void whenViewMeasured(final View frame, final OnViewMeasuredListener listener) {
        // The listener fires once, after the next global layout, when the measured size is set;
        // reading the size before that would give zero.
        addLayoutListenerOnce(frame, new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The view's context is treated as an Activity, so the view must belong to an
                // activity's window.
                final Activity context = (Activity) frame.getContext();
                // A finishing activity gets no callback, so the listener never touches a screen
                // that is being torn down.
                if (context != null && !context.isFinishing()) {
                    listener.onViewMeasured(frame.getMeasuredWidth(), frame.getMeasuredHeight());
                }
            }
        });
    }

    /**
     * Text is set before visibility, so a hidden view still holds the latest value. A null or
     * empty value sets the view to GONE, and any other value shows it.
     */
    public static void setTextOrHide(TextView textView, CharSequence textOrNull) {
        textView.setText(textOrNull);
        setVisibleOrGone(!TextUtils.isEmpty(textOrNull), textView);
    }

    /**
     * Sets text and shows view if already hidden.
     */
    public static void setTextAndShow(TextView textView, CharSequence text) {
        textView.setText(text);
        // Visibility is forced to VISIBLE even when the new text is empty.
        UIHelper.show2(textView);
    }

    /**
     * Changes status bar color
     *
     * @param activity Activity on which status bar is changed to given color
     * @param colorRes ID of resource containing a color for status bar
     */
    public static void setStatusBarColorRes(Activity activity, int colorRes) {

        Window window = activity.getWindow();

        // The window draws its own status bar background only with this flag set, and
        // setStatusBarColor has no visible effect without it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The colour resource is resolved through the activity, so day and night variants follow
        // the activity's configuration.
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }


    /**
     * Lets content draw under the status bar and covers that strip with a translucent view. The
     * view is tagged with id 9999, which removeStatusBarScrim uses to find it; each call adds one
     * more view.
     */
    public static void showStatusBarScrim(Activity activity) {
        Window window = activity.getWindow();
        // setSystemUiVisibility replaces the whole flag set with LAYOUT_FULLSCREEN, clearing any
        // other system UI flags set earlier.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The decor view is cast to ViewGroup so the scrim can be added as a child on top of the
        // existing content.
        final ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
        View statusBarScrim = new View(activity);
        // The scrim's height is the platform status bar height from getStatusBarHeight; if that
        // resource is missing the height is 0 and the scrim is not visible.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        // Top gravity pins the strip under the status bar inside the decor view's frame layout.
        params.gravity = Gravity.TOP;
        statusBarScrim.setId(9999);
        statusBarScrim.setLayoutParams(params);
        statusBarScrim.setBackgroundColor(scrimColor);
        statusBarScrim.setVisibility(View.VISIBLE);
        decorViewGroup.addView(statusBarScrim);
    }

    /**
     * Sets the view to VISIBLE unconditionally; show and showView forward here.
     */
    public static void show2(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Applies VISIBLE to each view in order; an empty argument list does nothing.
     */
    public static void showAll(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The live-objects setting is passed straight to the native engine: the positive button
     * enables it and the negative button disables it. Dismissing by back press or an outside tap
     * calls neither, so the engine keeps its current setting.
     */
    public static void showLiveObjectsDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131887644);
        builder.setMessage(2131887643);
        builder.setPositiveButton(2131886699, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                RadarDetectorEngine.nativeEnableLiveObjects(true);
            }
        });
        builder.setNegativeButton(2131886668, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                RadarDetectorEngine.nativeEnableLiveObjects(false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null activity returns silently without showing anything. Only the positive click reaches
     * okListener; the negative button just closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131887203);
        builder.setMessage(2131887048);
        builder.setPositiveButton(2131886621, okListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same shape and null handling as showConfirmDialog, but with its own title and message
     * resources.
     */
    public static void showConfirmDialogAlt(Activity activity, DialogInterface.OnClickListener okListener) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131887047);
        builder.setMessage(2131887046);
        builder.setPositiveButton(2131886621, okListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null activity is ignored. Otherwise the dialog from buildResourceMessageDialog is shown,
     * with the message string used in place of the resource when it is non-empty.
     */
    public static void showResourceMessageDialog(Activity activity, int messageResId,
                                                 String message) {
        if (activity == null) {
            return;
        }
        AlertDialog dialog = buildResourceMessageDialog(activity, messageResId, message);
        dialog.show();
    }

    /**
     * A null activity is ignored. An empty or null message makes buildStringMessageDialog show the
     * title as the body.
     */
    public static void showStringMessageDialog(Activity activity, String title, String message) {
        if (activity == null) {
            return;
        }
        AlertDialog dialog = UIHelper.buildStringMessageDialog(activity, title, message);
        dialog.show();
    }

    /**
     * Sets the theme's home-as-up indicator as the toolbar navigation icon.
     */
    public static void setHomeAsUpIcon(Toolbar toolbar) {
        // The attribute is resolved against the toolbar's own context, so the theme applied to the
        // toolbar decides the icon.
        toolbar.setNavigationIcon(
                ThemeManager.resolveThemeResourceId(toolbar.getContext(), R.attr.homeAsUpIndicator));
    }

    /**
     * Shows a title-only confirmation with no message body. Unlike showConfirmDialog there is no
     * null check: activity must be non-null, because getString is called on it first.
     */
    public static void showTitledConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        String message = activity.getString(2131886590);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131886590);
        builder.setPositiveButton(2131886642, okListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same layout as showTitledConfirmDialog with a different title resource; okListener receives
     * only the positive click.
     */
    public static void showSecondTitledConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        String message = activity.getString(2131886591);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131886591);
        builder.setPositiveButton(2131886642, okListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same layout again; the dialog title comes from its own resource.
     */
    public static void showThirdTitledConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        String message = activity.getString(2131886591);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131886592);
        builder.setPositiveButton(2131886642, okListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * GONE removes the view from layout, unlike setVisibleOrInvisible, which keeps its space.
     */
    public static void setVisibleOrGone(boolean val, View view) {
        view.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses showAll or hideAll once for the whole set, so every view ends in the same state.
     */
    public static void setAllVisibleOrGone(boolean val, View... views) {
        if (val) {
            showAll(views);
        } else {
            hideAll(views);
        }
    }

    /**
     * Sets the platform home-as-up indicator as the toolbar navigation icon.
     */
    public static void setDefaultHomeAsUpIcon(Toolbar toolbar) {
        // Uses the platform attribute rather than the app's attribute, so the icon comes from the
        // framework theme values.
        toolbar.setNavigationIcon(
                ThemeManager.resolveThemeResourceId(toolbar.getContext(), android.R.attr.homeAsUpIndicator));
    }

    /**
     * The list holds a single entry, so the listener passed as cancelListener is called with which
     * equal to 0 when that entry is tapped. Tapping an item closes the dialog; the negative button
     * only dismisses it.
     */
    public static void showItemsDialog(Activity activity, DialogInterface.OnClickListener cancelListener) {
        CharSequence[] itemsList = new CharSequence[]{activity.getString(2131886962)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(2131886949);
        builder.setItems(itemsList, cancelListener);
        builder.setNegativeButton(2131886632, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds without showing. The dialog is not cancelable, so only its single button closes it.
     */
    public static AlertDialog buildResourceMessageDialog(Activity activity,
                                                         int messageResId,
                                                         String message) {
        AlertDialog.Builder builder;
        // Example: a null or empty message displays the text of messageResId, while "Timeout"
        // displays "Timeout" and ignores the resource.
        if (message == null || message.length() == 0) {
            builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(messageResId)
                    .setPositiveButton(2131886671, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(2131886671, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        // The caller decides when to show the dialog and can change it before that.
        return builder.create();

    }

    /**
     * Uses the long duration; showShortToast is the short counterpart.
     */
    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Title and message swap roles by case. An empty message puts the title text in the body with
     * no title bar; otherwise both are shown. The dialog is not cancelable and has one dismiss
     * button.
     */
    public static AlertDialog buildStringMessageDialog(Activity activity,
                                                       String title,
                                                       String message) {
        AlertDialog.Builder builder;
        // A null message counts as empty, so ("Saved", null) gives a body reading "Saved" and no
        // title.
        if (message == null || message.length() == 0) {
            builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(title)
                    .setPositiveButton(2131886671, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(2131886671, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        return builder.create();

    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }





    /**
     * Takes the message as a SpannableStringBuilder so its spans, such as styling or links, reach
     * the dialog body. Despite the parameter name, the title is taken as a literal String.
     */
    public static AlertDialog buildSpannableDialog(Activity activity, SpannableStringBuilder ssb, String titleTextId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(titleTextId)
                .setMessage(ssb)
                .setPositiveButton(2131886671, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Not cancelable: the single button is the only way to close the dialog.
        return builder.create();
    }



    /**
     * UNSPECIFIED lets the system pick the orientation again, releasing the lock set by
     * lockOrientationToRotation.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Shows a single-line text prompt right away and returns its EditText. The caller's okListener
     * can then read the entered text, because the listener runs after this method has returned.
     */
    public static EditText showTextInputDialog(
            Context context,
            String title,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);

        final EditText input = new EditText(context);
        // TYPE_CLASS_TEXT gives plain text input without multi-line or password variations.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(2131886647, okListener);
        alert.setNegativeButton(2131886632, cancelListener);
        // Builder.show() creates and displays the dialog, so it is already on screen when the
        // input is returned.
        alert.show();

        return input;
    }


    /**
     * Sets visibility of a view or leaves it invisible.
     */
    public static void setVisibleOrInvisible(boolean val, View view) {
        // INVISIBLE keeps the view's layout space, so nearby views do not shift when it is hidden.
        view.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Finds the scrim by the id 9999 given in showStatusBarScrim. If several were added, only the
     * first one found is removed per call.
     */
    public static void removeStatusBarScrim(Activity activity) {
        final ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();
        View statusBarScrim = decorViewGroup.findViewById(9999);
        // When there is no scrim the call does nothing, so calling it without a prior
        // showStatusBarScrim is harmless.
        if (statusBarScrim != null) {
            try {
                // An IllegalStateException from removeView is swallowed, so this call never fails
                // because of the view hierarchy's state.
                decorViewGroup.removeView(statusBarScrim);
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    /**
     * Adds a global layout listener that removes itself after the first callback.
     */
    public static void addLayoutListenerOnce(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Wraps the listener so it is detached on its first call; later layout passes do not call
        // it.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The wrapper detaches itself before calling the listener. Layouts that the
                // listener triggers therefore do not re-enter it, and the observer does not keep a
                // reference to it afterwards.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onGlobalLayout();
            }
        });
    }

    /**
     * Resolves the dimension through the application context, not an activity, so
     * activity-specific overrides do not apply.
     */
    public static int getAppDimensionPixelSize(int resId) {
        return getDimensionPixelSize2(NavApplication.get(), resId);
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels, with a non-zero size never
     * rounded down to 0.
     */
    public static int getDimensionPixelSize2(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * The layout params must be MarginLayoutParams. All four margins are rebuilt from the start
     * margin, and the top one also gets the status bar height.
     */
    public static void addStatusBarTopMargin(View fragmentContent) {
        final int statusBarHeight = getStatusBarHeight(fragmentContent.getContext());
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContent.getLayoutParams();
        final int marginStart = params.getMarginStart();
        // Example: a start margin of 16 and a status bar of 24 give margins 16, 40, 16, 16. The
        // top is recomputed from the start margin, so repeated calls do not stack.
        params.setMargins(marginStart, marginStart + statusBarHeight, marginStart, marginStart);
        fragmentContent.setLayoutParams(params);
    }

    /**
     * Adds to the existing top padding instead of replacing it, so each call grows it again.
     */
    private static void addTopPadding(View view, int topPadding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topPadding,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Grows a header by the status bar height and pads its top by the same amount, so its content
     * keeps its size below the bar. The height must be a fixed pixel value, and each call adds the
     * height again.
     */
    public static void increaseHeightByStatusBar(View header) {
        final int statusBarHeight = getStatusBarHeight(header.getContext());
        final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        // Example: a 56 px header with a 24 px status bar becomes 80 px tall with 24 px more top
        // padding.
        layoutParams.height += statusBarHeight;
        header.setLayoutParams(layoutParams);
        addTopPadding(header, statusBarHeight);
    }

    public static int getDrawableIdByName(Context context, String iconName) {
        // getIdentifier returns 0 when no drawable of that name exists in the app's package.
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Looks up the type name through getCameraTypeKey, then for backshot categories adds a second
     * sentence from a string resource. The key must exist as a string resource, because getString
     * throws when the id is 0.
     */
    public static String getCameraCategoryDescription(Context context, int camera, boolean appendDot) {
        final String type = context.getString(UIHelper.getStringResourceId(context, getCameraTypeKey(camera)));
        String description;
        // Example: camera 45 with appendDot gives "<type>. <extra>.", and camera 5 with appendDot
        // gives "<type>.".
        if (isBackshotCategory(camera)) {
            description = type + ". " + context.getString(2131886629);
            if (appendDot) {
                description += ".";
            }
        } else {
            description = appendDot ? type + "." : type;
        }
        return description;
    }

    /**
     * Maps the category to a key with getLiveCategoryKey and resolves it as a string resource, so
     * every category, including unknown ones, produces some text.
     */
    public static String getLiveCategoryDescription(Context context, int category, boolean appendDot) {
        final String resource = getLiveCategoryKey(category);
        final String description = context.getString(UIHelper.getStringResourceId(context, resource));
        return appendDot ? description + "." : description;
    }

    /**
     * Only 231, 232, 233 and 235 have their own keys. 234 and every other value fall through to
     * the default key.
     */
    public static String getLiveCategoryKey(int category) {
        switch (category) {
            case 231:
                return "hz_cat_live_road_information";
            case 232:
                return "hz_cat_live_speed_camera";
            case 233:
                return "hz_cat_live_traffic_post";
            case 235:
                return "hz_cat_live_road_works";
            default:
                return "hz_cat_live_road_accident";
        }
    }

    /**
     * Treats the argument as epoch seconds and converts to milliseconds, truncating the fraction:
     * 1.5 becomes 1500.
     */
    public static String formatSecondsRelative(double time) {
        long relativeTime = (long) (time * 1000);
        return formatRelativeTime(relativeTime);
    }

    public static String formatRelativeTime(long time) {
        // Compares against the current clock with second resolution and abbreviated units. Past
        // times read as "ago" and future times as "in ...".
        return String.valueOf(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    /**
     * Builds a new map on every call and returns null for an unknown category. Callers must check
     * for null before unboxing the Integer. Each category has a matching "_day" variant key.
     */
    public static Integer getPoiIconResId(String category) {
        Map<String, Integer> map = new HashMap<>();
        map.put("hz_atm", 2131231140);
        map.put("hz_atm_day", 2131231141);
        map.put("hz_bank", 2131231142);
        map.put("hz_bank_day", 2131231143);
        map.put("hz_cafe", 2131231144);
        map.put("hz_cafe_day", 2131231145);
        map.put("hz_car_parts", 2131231146);
        map.put("hz_car_parts_day", 2131231147);
        map.put("hz_car_repair", 2131231148);
        map.put("hz_car_repair_day", 2131231149);
        map.put("hz_car_shop", 2131231150);
        map.put("hz_car_shop_day", 2131231151);
        map.put("hz_car_wash", 2131231152);
        map.put("hz_car_wash_day", 2131231153);
        map.put("hz_convenience", 2131231193);
        map.put("hz_convenience_day", 2131231194);
        map.put("hz_fastfood", 2131231195);
        map.put("hz_fastfood_day", 2131231196);
        map.put("hz_fuel_gas", 2131231208);
        map.put("hz_fuel_gas_day", 2131231209);
        map.put("hz_fuel_petrol", 2131231210);
        map.put("hz_fuel_petrol_day", 2131231211);
        map.put("hz_fuel_petrol_gas", 2131231212);
        map.put("hz_fuel_petrol_gas_day", 2131231213);
        map.put("hz_hostel", 2131231214);
        map.put("hz_hostel_day", 2131231215);
        map.put("hz_hotel", 2131231216);
        map.put("hz_hotel_day", 2131231217);
        map.put("hz_mall", 2131231218);
        map.put("hz_mall_day", 2131231219);
        map.put("hz_motel", 2131231220);
        map.put("hz_motel_day", 2131231221);
        map.put("hz_parking", 2131231222);
        map.put("hz_parking_day", 2131231223);
        map.put("hz_parking_entrance", 2131231224);
        map.put("hz_parking_entrance_day", 2131231225);
        map.put("hz_parking_space", 2131231226);
        map.put("hz_parking_space_day", 2131231227);
        map.put("hz_pharmacy", 2131231228);
        map.put("hz_pharmacy_day", 2131231229);
        map.put("hz_restaurant", 2131231230);
        map.put("hz_restaurant_day", 2131231231);
        map.put("hz_supermarket", 2131231232);
        map.put("hz_supermarket_day", 2131231233);

        // A lookup with a null key also returns null, since HashMap accepts null keys.
        return map.get(category);
    }

    /**
     * Builds a label from the filter bitmask. Each set bit among 0x1, 0x2, 0x8, 0x10, 0x40, 0x80,
     * 0x100 and 0x200 adds its string in that order, separated by ", ". Bits 0x4, 0x20 and
     * anything above 0x200 are not read.
     */
    public static String buildTypeFilterLabel(Activity activity, int filter) {
        String typeFilterLabel = null;

        if ((filter & 0x1) != 0)
            typeFilterLabel = activity.getString(2131886777);
        if ((filter & 0x2) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886775) : typeFilterLabel + ", " + activity.getString(2131886775);
        if ((filter & 0x8) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886776) : typeFilterLabel + ", " + activity.getString(2131886776);
        if ((filter & 0x10) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886780) : typeFilterLabel + ", " + activity.getString(2131886780);
        if ((filter & 0x40) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886786) : typeFilterLabel + ", " + activity.getString(2131886786);
        if ((filter & 0x80) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886778) : typeFilterLabel + ", " + activity.getString(2131886778);
        if ((filter & 0x100) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886779) : typeFilterLabel + ", " + activity.getString(2131886779);
        if ((filter & 0x200) != 0)
            typeFilterLabel = typeFilterLabel == null ? activity.getString(2131886787) : typeFilterLabel + ", " + activity.getString(2131886787);

        // When no recognised bit is set, for example filter 0 or 0x4, a single fallback string
        // stands in.
        if (typeFilterLabel == null)
            typeFilterLabel = activity.getString(2131886669);
        // Example: filter 0x3 gives "<prefix>: <bit 0x1 text>, <bit 0x2 text>".
        typeFilterLabel = activity.getString(2131886521) + ": " + typeFilterLabel;
        return typeFilterLabel;
    }

    /**
     * Returns the icon or category key for a camera category. 0 and 1 share a key, as do 7 and 10,
     * 41 and 42, and 48 and 51, while 50 gets a key without the backshot suffix. Values with no
     * case, such as 19 to 40 or anything above 59, use the default key.
     */
    public static String getCameraCategoryKey(int category) {
        switch (category) {
            case 0:
            case 1:
                return "hz_cat_stationary_camera";
            case 2:
                return "hz_cat_builtin_camera";
            case 3:
                return "hz_cat_pair_camera";
            case 4:
                return "hz_cat_pair_end_camera";
            case 5:
                return "hz_cat_mobile_camera";
            case 6:
                return "hz_cat_fake_camera";
            case 7:
                return "hz_cat_red_light_control_camera";
            case 8:
                return "hz_cat_control_camera";
            case 9:
                return "hz_cat_video_control_camera";
            case 10:
                return "hz_cat_red_light_control_camera";
            case 11:
                return "hz_cat_variety_camera";
            case 12:
                return "hz_cat_truck_control_camera";
            case 13:
                return "hz_cat_mobile_post";
            case 14:
                return "hz_cat_parking_control";
            case 15:
                return "hz_cat_antivandal_box";
            case 16:
                return "hz_cat_cruising_control";
            case 17:
                return "hz_cat_quadrocopter";
            case 18:
                return "hz_cat_truck_mobile_camera";
            case 42:
                return "hz_cat_stationary_camera_backshot";
            case 41:
                return "hz_cat_stationary_camera_backshot";
            case 43:
                return "hz_cat_builtin_camera_backshot";
            case 44:
                return "hz_cat_pair_camera_backshot";
            case 45:
                return "hz_cat_pair_end_camera_backshot";
            case 46:
                return "hz_cat_mobile_camera_backshot";
            case 47:
                return "hz_cat_fake_camera_backshot";
            case 48:
                return "hz_cat_red_light_control_camera_backshot";
            case 49:
                return "hz_cat_control_camera_backshot";
            case 50:
                return "hz_cat_video_control_camera";
            case 51:
                return "hz_cat_red_light_control_camera_backshot";
            case 52:
                return "hz_cat_variety_camera_backshot";
            case 53:
                return "hz_cat_truck_control_camera_backshot";
            case 54:
                return "hz_cat_mobile_post_backshot";
            case 55:
                return "hz_cat_parking_control_backshot";
            case 56:
                return "hz_cat_antivandal_box_backshot";
            case 57:
                return "hz_cat_cruising_control_backshot";
            case 58:
                return "hz_cat_quadrocopter_backshot";
            case 59:
                return "hz_cat_truck_mobile_camera_backshot";
            default:
                return "hz_cat_parking_control_backshot";

        }
    }

    /**
     * Returns the type-name key. Cases 42 to 59 repeat cases 1 to 18 shifted by 41, so 45 gives
     * the same key as 4. Values with no case, including 0, 10, 11, 51 and 52, get the default key.
     */
    public static String getCameraTypeKey(int type) {
        switch (type) {
            case 1:
                return "hz_cat_stationary_camera";
            case 2:
                return "hz_speed_camera_builtin";
            case 3:
                return "hz_speed_camera_pair_begin";
            case 4:
                return "hz_speed_camera_pair_end";
            case 5:
                return "hz_speed_camera_mobile";
            case 6:
                return "hz_speed_camera_fake";
            case 7:
                return "hz_red_light_camera_control";
            case 8:
                return "hz_speed_camera_control";
            case 9:
                return "hz_video_control_camera";
            case 12:
                return "hz_truck_control_camera";
            case 13:
                return "hz_mobile_post";
            case 14:
                return "hz_parking_control";
            case 15:
                return "hz_antivandal_box";
            case 16:
                return "hz_cruising_control";
            case 17:
                return "hz_quadrocopter";
            case 18:
                return "hz_truck_mobile_camera";
            case 42:
                return "hz_cat_stationary_camera";
            case 43:
                return "hz_speed_camera_builtin";
            case 44:
                return "hz_speed_camera_pair_begin";
            case 45:
                return "hz_speed_camera_pair_end";
            case 46:
                return "hz_speed_camera_mobile";
            case 47:
                return "hz_speed_camera_fake";
            case 48:
                return "hz_red_light_camera_control";
            case 49:
                return "hz_speed_camera_control";
            case 50:
                return "hz_video_control_camera";
            case 53:
                return "hz_truck_control_camera";
            case 54:
                return "hz_mobile_post";
            case 55:
                return "hz_parking_control";
            case 56:
                return "hz_antivandal_box";
            case 57:
                return "hz_cruising_control";
            case 58:
                return "hz_quadrocopter";
            case 59:
                return "hz_truck_mobile_camera";
            default:
                return "hz_variety_speed_camera";
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Asks the framework's own resources for the dimension by name; no bar height is
        // hard-coded.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // A missing resource yields id 0 and the method returns 0, so layouts that add this height
        // are then left unchanged.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the localized string when a resource named key exists, else the key itself. Example:
     * "hz_cat_live_road_works" gives its text if defined, while an unknown "foo" comes back as
     * "foo".
     */
    public static String getStringOrKey(Context context, String key) {
        int rstring = 0;
        try {
            // The NullPointerException that a null context throws here is caught, so rstring stays
            // 0 and the key is returned without touching the context.
            rstring = getStringResourceId(context, key);
        } catch (NullPointerException e) {
            //do nothing
        }
        if (rstring == 0) {
            return key;
        } else {
            return context.getString(rstring);
        }
    }

    public static int getStringResourceId(Context context, String key) {
        // Lookups by name go through getIdentifier at run time. The name must match a string
        // resource in this package, else the result is 0.
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    /**
     * Returns the value, a space and a unit string. The native engine decides which of two unit
     * strings is used. A null context or speed returns "" rather than failing.
     */
    public static String appendSpeedUnit(Context context, CharSequence speed) {
        String speedUnit = "";
        if (context != null && speed != null) {
            if (NavigationEngine.nativeIsISUnits()) {
                speedUnit = speed + " " + context.getString(2131887620);
            } else {
                speedUnit = speed + " " + context.getString(2131887621);
            }
        }
        return speedUnit;
    }

    /**
     * Uses GONE, so the view also gives up its layout space; hideView forwards here.
     */
    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Applies GONE to each view; an empty argument list does nothing.
     */
    public static void hideAll(View... views) {
        for (View view : views) view.setVisibility(View.GONE);
    }


    // ---- the same helpers under the names the callers use ----

    public static void show(View view) {
        // Alias that forwards to show2, so both names always behave the same.
        show2(view);
    }

    public static void showView(View view) {
        show2(view);
    }

    public static void hideView(View view) {
        hide(view);
    }

    public static void hideViews(View... views) {
        hideAll(views);
    }

    public static void setVisible(boolean val, View view) {
        setVisibleOrGone(val, view);
    }

    public static void setViewVisible(boolean val, View view) {
        setVisibleOrGone(val, view);
    }

    public static void showIf(boolean val, View view) {
        setVisibleOrGone(val, view);
    }

    public static void showToast(Context context, String message) {
        // Alias for the short-duration toast.
        showShortToast(context, message);
    }

    public static void showMessage(Context context, String message) {
        // The Context overload shows a long toast, while the overload taking an Activity, an int
        // and a String shows a dialog.
        showLongToast(context, message);
    }

    public static void showMessage(Activity activity, int messageResId, String message) {
        // All three names, showMessage, showAlert and showMessageDialog, lead to the same
        // non-cancelable resource message dialog.
        showResourceMessageDialog(activity, messageResId, message);
    }

    public static void showAlert(Activity activity, int messageResId, String message) {
        showResourceMessageDialog(activity, messageResId, message);
    }

    public static void showMessageDialog(Activity activity, int messageResId, String message) {
        showResourceMessageDialog(activity, messageResId, message);
    }

    public static Integer getDrawableId(String category) {
        // May return null for an unknown category, like getPoiIconResId.
        return getPoiIconResId(category);
    }

    public static int getDrawableId(Context context, String iconName) {
        return getDrawableIdByName(context, iconName);
    }

    public static int getStringResId(Context context, String key) {
        return getStringResourceId(context, key);
    }

    public static String getLocalizedString(Context context, String key) {
        return getStringOrKey(context, key);
    }

    public static boolean isBackshot(int type) {
        return isBackshotCategory(type);
    }

    public static boolean isBackshootType(int type) {
        // Forwards to isBackshotCategory, as isBackshot does.
        return isBackshotCategory(type);
    }

    public static String getCameraTypeName(Activity activity, int camera, boolean appendDot) {
        // Alias for getCameraCategoryDescription with the activity as context.
        return getCameraCategoryDescription(activity, camera, appendDot);
    }

    public static String getLiveObjectTypeName(Activity activity, int category, boolean appendDot) {
        return getLiveCategoryDescription(activity, category, appendDot);
    }

    public static String formatTime(double time) {
        // The argument is seconds; see formatSecondsRelative.
        return formatSecondsRelative(time);
    }

    public static int getDimen(int resId) {
        return getAppDimensionPixelSize(resId);
    }

    public static int getDimension(int resId) {
        return getAppDimensionPixelSize(resId);
    }

    public static int getDimension(Context context, int resId) {
        return getDimensionPixelSize2(context, resId);
    }

    // ---- dialogs ----

    public static void showInfoDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        // The positive button passes its click to okListener; there is no negative button, so back
        // press or an outside tap simply closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_info_title)
                .setMessage(R.string.dialog_info_message)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    public static void showConfirmClearDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        if (activity == null) {
            return;
        }
        // The cancel button has no listener; as an AlertDialog button it only closes the dialog,
        // so okListener hears just the confirming click.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_clear_title)
                .setMessage(R.string.dialog_clear_message)
                .setPositiveButton(R.string.dialog_clear_button, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Tells that the option needs the premium version; the listener hears the buy button. */
    public static void showPurchaseDialog(Activity activity, DialogInterface.OnClickListener buyListener) {
        // A null activity shows nothing and calls no listener.
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_premium_title)
                .setMessage(R.string.dialog_premium_message)
                .setPositiveButton(R.string.dialog_premium_buy, buyListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Does nothing for a null activity; otherwise shows a short toast with the profile-changed
     * warning.
     */
    public static void notifyWarningProfileChanged(Activity activity) {
        if (activity != null) {
            showShortToast(activity, activity.getString(R.string.warning_profile_changed));
        }
    }

    // ---- windows and bars ----

    /** Mirrors the screen top to bottom, for reading its reflection in the windscreen. */
    public static void enableHudMode(Activity activity) {
        // A scale of -1 about the view's pivot, its centre by default, flips the whole window
        // upside down without changing the layout.
        activity.getWindow().getDecorView().setScaleY(-1f);
    }

    /**
     * Resets only the vertical scale; other transforms on the decor view stay as they are.
     */
    public static void disableHudMode(Activity activity) {
        activity.getWindow().getDecorView().setScaleY(1f);
    }

    /** In HUD mode the screen stays on at full brightness. */
    public static void setHudWindow(Window window, boolean hud) {
        // The attributes object is edited and then written back, since changes only take effect
        // through setAttributes.
        WindowManager.LayoutParams params = window.getAttributes();
        // FULL forces maximum brightness for this window, and NONE hands brightness back to the
        // system setting.
        params.screenBrightness = hud ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
        if (hud) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Hides both status and navigation bars. A swipe shows them briefly as an overlay, after which
     * they hide again on their own.
     */
    public static void hideSystemBars(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // The null check guards against a missing controller; when there is none the bars stay as
        // they are.
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Shows the bars again, undoing hideSystemBars; the swipe behaviour set there is not reset.
     */
    public static void showSystemBars(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the framework dimension by name and returns 0 when it is absent, the same way as
        // getStatusBarHeight.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getSystemBarHeight(Activity activity) {
        // Returns only the status bar height; the navigation bar is not included.
        return getStatusBarHeight(activity);
    }

    /** Density-independent pixels to pixels, with the application's display. */
    public static int toPixels(int dp) {
        // Example: 10 dp at density 2.75 gives 27.5, which Math.round makes 28 pixels.
        return Math.round(dp * NavApplication.get().getResources().getDisplayMetrics().density);
    }

    /**
     * Masks out the size bits of screenLayout. Since the size constants rise with size, the check
     * is true for both LARGE and XLARGE.
     */
    public static boolean isLargeScreen() {
        int size = NavApplication.get().getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Gives a secondary screen the app's status bar colour. */
    public static void setupActivity(Activity activity) {
        // Uses the same colour-setting path as setStatusBarColorRes, including its window flag.
        setStatusBarColorRes(activity, R.color.appPrimaryDark);
    }

    /** Lets the activity rebuild its menu after a setting changed what it shows. */
    public static void refreshActivity(Activity activity) {
        if (activity != null) {
            // invalidateOptionsMenu makes the activity rebuild its options menu; a null activity
            // is skipped.
            activity.invalidateOptionsMenu();
        }
    }

    // ---- views ----

    /** Makes the text inputs of an input block single-line with a Done key that closes the keyboard. */
    public static void prepareBlock(View block) {
        // An EditText is handled before the ViewGroup branch, so a matching view is configured and
        // never walked further.
        if (block instanceof EditText) {
            EditText input = (EditText) block;
            input.setSingleLine(true);
            input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        } else if (block instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) block;
            // Recurses depth-first through the whole subtree; views that are neither inputs nor
            // groups are left as they are.
            for (int i = 0; i < group.getChildCount(); i++) {
                prepareBlock(group.getChildAt(i));
            }
        }
    }

    /**
     * Alias that runs prepareBlock over the whole panel.
     */
    public static void setupPanel(View panel) {
        prepareBlock(panel);
    }

    /** A view in its starting state: shown; its owner hides it where it doesn't apply. */
    public static void initView(View view) {
        // Shows the view through show and show2.
        show(view);
    }

    /**
     * Sets every given view to GONE, the same as hideAll.
     */
    public static void initViews(View... views) {
        hideAll(views);
    }

    /** Shows as many of the three marks at full strength as the veracity (0-3) counts. */
    public static void setVeracity(ImageView one, ImageView two, ImageView three, int veracity) {
        // The marks are checked in order. Example: veracity 2 makes one and two fully opaque and
        // three 30 percent opaque. 0 or less dims all three, 3 or more shows all at full, and null
        // marks are skipped.
        ImageView[] marks = {one, two, three};
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null) {
                marks[i].setAlpha(i < veracity ? 1f : 0.3f);
            }
        }
    }

    /**
     * Starts the party only when both the view and the party are non-null; otherwise the call does
     * nothing.
     */
    public static void setupKonfetti(Context context, KonfettiView konfettiView, Party party) {
        if (konfettiView != null && party != null) {
            konfettiView.start(party);
        }
    }

    // ---- record types, icons and texts ----

    public static String getRecordTypeName(Activity activity, int recordType, boolean appendDot) {
        // Values 231 to 235 are live objects, so 234 also goes through the live path and gets its
        // default key. Every other value is treated as a camera category.
        if (recordType >= 231 && recordType <= 235) {
            return getLiveCategoryDescription(activity, recordType, appendDot);
        }
        return getCameraCategoryDescription(activity, recordType, appendDot);
    }

    /**
     * Uses the same split as getRecordTypeName but returns the key itself rather than resolved
     * text.
     */
    public static String getRecordTypeIconName(int recordType) {
        if (recordType >= 231 && recordType <= 235) {
            return getLiveCategoryKey(recordType);
        }
        return getCameraCategoryKey(recordType);
    }

    public static String getRecordSubTypeImageName(int recordSubType) {
        // Subtypes are mapped with getCameraTypeKey, so its shift by 41 and its default key apply
        // here as well.
        return getCameraTypeKey(recordSubType);
    }

    public static boolean isCameraType(ERecordType type) {
        // Only RTSpeedCamera counts; every other record type returns false.
        return type == ERecordType.RTSpeedCamera;
    }

    /** The icon of the feature bit when the flags hold it, else 0. */
    public static int getFeatureIcon(int flags, int flagIndex) {
        // Example: flags 0b101 with index 2 finds the bit set and looks up "ic_feature_2", while
        // index 1 returns 0. Java masks shift distances to five bits, so index 32 tests the same
        // bit as index 0.
        if ((flags & (1 << flagIndex)) == 0) {
            return 0;
        }
        // Also returns 0 when the bit is set but no drawable of that name exists.
        return getDrawableIdByName(NavApplication.get(), "ic_feature_" + flagIndex);
    }

    /**
     * A limit of 0 means no limit and shows the resource text; any other value, negative ones
     * included, is printed as a number.
     */
    public static String getSpeedLimitItem(Context context, int limit) {
        return limit == 0 ? context.getString(R.string.speed_limit_none) : String.valueOf(limit);
    }

    /** 0: no excess, 1: above the limit, 2: also at or above the maximum speed. */
    public static int getWarningLevel(int signType, double speed, double limit, double maxSpeed, double distance) {
        // Only sign type 0 with a positive limit can warn, and a speed equal to the limit gives 0.
        if (signType != 0 || limit <= 0 || speed <= limit) {
            return 0;
        }
        // Example: limit 60, speed 75 and maxSpeed 70 give 2; with maxSpeed 0 the second level is
        // disabled and the result is 1.
        return maxSpeed > 0 && speed >= maxSpeed ? 2 : 1;
    }

    /** The sign's background for the excess over the limit: normal, alert or danger. */
    public static int getSignImage(int signType, double speed, double limit, double marginAlert, double marginDanger) {
        // Only sign type 0 with a positive limit is graded; any other sign gets the normal
        // background.
        if (signType == 0 && limit > 0) {
            // The danger margin is checked first, and both tests are strict. With limit 60, alert
            // 5 and danger 15: speed 66 gives alert, 76 gives danger, and 65 stays normal.
            if (speed > limit + marginDanger) {
                return R.drawable.sign_level_danger;
            }
            if (speed > limit + marginAlert) {
                return R.drawable.sign_level_alert;
            }
        }
        return R.drawable.sign_level_normal;
    }

    /** Drawables of the hazard categories by name, filled as they are asked for. */
    public static Map<String, Integer> createIconMap() {
        // Returns a new, empty, mutable HashMap that loadIconDrawable fills with resource ids as
        // names are resolved.
        return new HashMap<>();
    }

    /**
     * Returns a fresh empty icon map on each call; icons are added to it on demand by
     * loadIconDrawable.
     */
    public static Map<String, Integer> loadCameraIcons(Activity activity, int dayMode, int nightMode) {
        return createIconMap();
    }

    /**
     * Same as loadCameraIcons: a fresh empty map that fills as icons are looked up.
     */
    public static Map<String, Integer> loadLargeIcons(Activity activity, int dayMode, int nightMode) {
        return createIconMap();
    }

    /** The drawable of the name: from the map, else found by name and kept there. */
    @SuppressWarnings("unchecked")
    public static Drawable loadIconDrawable(Context context, String key, Map icons) {
        // The raw Map may hold IconResourceSpec or Integer values. A null map is allowed and
        // simply turns off caching.
        Object value = icons != null ? icons.get(key) : null;
        if (value instanceof IconResourceSpec) {
            // an icon spec: its drawable tinted with its colour
            IconResourceSpec spec = (IconResourceSpec) value;
            Drawable drawable = ContextCompat.getDrawable(context, spec.getDrawableResId());
            if (drawable != null) {
                // mutate gives this drawable its own state, so the tint does not reach other
                // drawables loaded from the same resource.
                drawable = drawable.mutate();
                drawable.setTint(spec.getColor());
            }
            // Spec entries are resolved and tinted again on every call; the result is not stored
            // back in the map.
            return drawable;
        }
        // A missing entry, a non-Integer value or a stored 0 all lead to a lookup by name.
        int resId = value instanceof Integer ? (Integer) value : 0;
        if (resId == 0) {
            resId = getDrawableIdByName(context, key);
            // Only ids that were found are cached, so a name with no drawable is looked up again
            // each time and yields null.
            if (resId != 0 && icons != null) {
                icons.put(key, resId);
            }
        }
        return resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
    }

    public static Drawable getIconDrawable(Context context, int resId) {
        // Returns null for id 0, the value getIdentifier gives for a missing name.
        return resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
    }

    /**
     * When no drawable is found the ImageView keeps its current image instead of being cleared.
     */
    public static void setIconByName(ImageView imageView, String name, Map icons) {
        Drawable drawable = loadIconDrawable(imageView.getContext(), name, icons);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public static void setImageFromResources(ImageView imageView, String name, Map icons) {
        // Alias for setIconByName with the same cache map semantics.
        setIconByName(imageView, name, icons);
    }

    public static String formatDateTime(long timeMillis) {
        // Formats with the application context, showing a numeric date and the time of day in the
        // device's locale and 12/24-hour setting.
        return DateUtils.formatDateTime(NavApplication.get(), timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /** Engine times are seconds. */
    public static String formatDateTime(double timeSeconds) {
        // Multiplying by 1000 and casting truncates: 12.9999 seconds becomes 12999 ms.
        return formatDateTime((long) (timeSeconds * 1000));
    }

    /** A title as a sentence: it ends with a full stop. */
    public static String formatText(Context context, String text) {
        // Null and empty text both return "", so callers always get a non-null string.
        if (text == null || text.isEmpty()) {
            return "";
        }
        char last = text.charAt(text.length() - 1);
        // Example: "Speed camera" becomes "Speed camera.", while "Slow down!" and "Ready?" are
        // returned unchanged.
        return last == '.' || last == '!' || last == '?' ? text : text + ".";
    }

    public static String emphasize(Context context, String text) {
        // The text is passed as the format argument of a string resource, so the resource controls
        // how the value is framed.
        return context.getString(R.string.emphasized_value, text);
    }

    public static String formatValueText(Context context, CharSequence text) {
        // Same resource as emphasize but takes any CharSequence, which the string formatting
        // converts to text.
        return context.getString(R.string.emphasized_value, text);
    }

    /**
     * Empty implementations of all four Animator callbacks, so a subclass overrides only the ones
     * it needs.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

    }

    /**
     * No-op versions of the three view Animation callbacks, for overriding selectively in an
     * anonymous subclass.
     */
    public static class SimpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }
}
