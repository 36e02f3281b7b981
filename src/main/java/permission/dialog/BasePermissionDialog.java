package permission.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseDialogFragment;

import permission.core.PermissionHelper;

/**
 * A dialog that explains a missing permission: icon, title, subtitle and message from the subclass,
 * and one button that asks for the permission again with the request code it was created with.
 */
public abstract class BasePermissionDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String ARG_REQUEST_CODE = "request_code";

    /**
     * Shows the dialog of the class under its class name, or returns the one already shown; null when
     * the activity's fragment manager is gone.
     */
    public static DialogFragment createDialog(FragmentActivity activity, int requestCode,
                                              Class<? extends BasePermissionDialog> dialogClass) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return null;
        }
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(dialogClass.getName());
        if (dialog != null) {
            return dialog;
        }
        try {
            dialog = dialogClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        dialog.show(fragmentManager, dialogClass.getName());
        return dialog;
    }

    protected abstract int getActionButtonId();

    protected abstract int getIconRes();

    protected abstract int getTitleRes();

    /** 0 for none. */
    protected abstract int getSubtitleRes();

    protected abstract int getMessageRes();

    protected abstract int getLayoutRes();

    /** Called once the content is set up. */
    protected abstract void onContentReady();

    protected int getRequestCode() {
        return getArguments() != null ? getArguments().getInt(ARG_REQUEST_CODE) : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = View.inflate(getActivity(), getLayoutRes(), null);
        dialog.setContentView(root);

        root.findViewById(getActionButtonId()).setOnClickListener(this);

        ImageView icon = root.findViewById(R.id.dialog_icon);
        if (icon != null && getIconRes() != 0) {
            icon.setImageResource(getIconRes());
        }
        setText(root.findViewById(R.id.dialog_title), getTitleRes());
        setText(root.findViewById(R.id.dialog_subtitle), getSubtitleRes());
        setText(root.findViewById(R.id.dialog_message), getMessageRes());

        onContentReady();
        return dialog;
    }

    private static void setText(TextView view, int textRes) {
        if (view == null) {
            return;
        }
        if (textRes == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(textRes);
        }
    }

    /** The action button asks for the permissions again; the activity hears the result. */
    @Override
    public void onClick(View v) {
        if (v.getId() == getActionButtonId()) {
            PermissionHelper.requestRequiredPermissions(requireActivity(), getRequestCode());
            dismiss();
        }
    }
}
