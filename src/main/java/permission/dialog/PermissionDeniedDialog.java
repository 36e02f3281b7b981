/*
 * Shows the location-permission-denied dialog by filling the resource hooks of
 * BasePermissionDialog, with the title and message chosen by SystemHelper.isFeatureAvailable().
 * When the user cancels the dialog, it finishes the host activity. findDialog looks the fragment
 * up with this class's name as the tag, and returns null when the fragment manager is destroyed or
 * no such fragment is attached.
 */
package permission.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;

public class PermissionDeniedDialog extends BasePermissionDialog
{

	/** Получить сохраненный объект диалога **/
	public static DialogFragment findDialog(FragmentActivity activity)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager.isDestroyed())
		{
			return null;
		}
		else
		{
			return (DialogFragment) fragmentManager.findFragmentByTag(PermissionDeniedDialog.class.getName());
		}
	}


	/** Создать объект диалога **/
	public static DialogFragment show(FragmentActivity activity, int request_code)
	{
		return createDialog(activity, request_code, PermissionDeniedDialog.class);
	}
	
	

	/** Возвращает идентификатор кнопки **/
	@Override
	protected int getActionButtonId()
	{
		return R.id.button_allow_permission;
	}

	/** Возвращает идентификатор иконки **/
	@Override
	protected int getIconRes()
	{
		return R.drawable.ic_ab_location;
	}

	/** Возвращает идентификатор заголовка **/
	@Override
	protected int getTitleRes()
	{
		// The title and the message test the same flag, so they always change together.
		if(SystemHelper.isFeatureAvailable())
		{
			return R.string.permission_denied_dialog_title_7;
		}
		else
		{
			return R.string.permission_denied_dialog_title_location;
		}
	}

	/** Возвращает идентификатор подзаголовка **/
	@Override
	protected int getSubtitleRes() {
		// Returns 0, which Android never assigns as a resource ID, so no subtitle resource is
		// named.
		return 0;
	}

	// Описание проблемы
	@Override
	protected int getMessageRes()
	{
		if(SystemHelper.isFeatureAvailable())
		{
			return R.string.permission_denied_dialog_message_7;
		}
		else
		{
			return R.string.permission_denied_dialog_message_location;
		}

	}

	/** Возвращает идентификатор layout **/
	@Override
	protected int getLayoutRes()
	{
		return R.layout.dialog_permission_denied;
	}

	@Override
	protected void onContentReady()
	{
	}



	// Закрываем активити при отмене диалога
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling by back press or by an outside touch ends the whole activity, not just the
		// dialog.
		super.onCancel(dialog);
		getActivity().finish();
	}


	@Override
	public void dismiss()
	{
		super.dismiss();
	}

}
