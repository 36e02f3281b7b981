/*
 * Shows a dialog that sends the user to this app's system settings page, where a permission can be
 * granted by hand; cancelling it finishes the host activity. showDialog reuses a fragment already
 * attached under this class's name as the tag, so repeated calls of it do not stack copies, and it
 * returns null when the fragment manager is destroyed. findDialog does the same lookup without
 * creating a dialog. The content, icon and texts are fixed and are built in onCreateDialog.
 */
package permission.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.common.BaseDialogFragment;

public class PermissionSettingsDialog extends BaseDialogFragment implements View.OnClickListener {


  /*** Получить сохраненный объект диалога ***/
  public static DialogFragment findDialog(StartActivity activity) {

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    if (fragmentManager.isDestroyed()) {

      return null;
    } else {

      return (DialogFragment) fragmentManager.findFragmentByTag(PermissionSettingsDialog.class.getName());
    }
  }



  /** Создать объект диалога **/
  public static DialogFragment showDialog(FragmentActivity activity) {

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    if (fragmentManager.isDestroyed()) {

      return null;
    } else {

      // The dialog found here may be one the fragment manager restored after the activity was
      // recreated, rather than one this method created.
      DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(PermissionSettingsDialog.class.getName());
      if (dialog != null) {

        return dialog;
      } else {

        dialog = new PermissionSettingsDialog();
        dialog.show(fragmentManager, PermissionSettingsDialog.class.getName());

        return dialog;
      }
    }
  }



  @Override
  protected int getCustomTheme()
  {
    return R.style.AppTheme_Dialog;
  }




  // Закрываем активити при отмене диалога
  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    getActivity().finish();
  }


//region OnClickListener
  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    // Only the fix button is wired to this listener. Its intent opens the system app-details
    // screen for this package, addressed by a package: URI, and the dialog stays open behind that
    // screen.
    if (id == R.id.button_fix_permission)
    {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
      intent.setData(uri);

      startActivity(intent);
    }
  }
//endregion




//region форма
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // This must run before setContentView, because Android rejects window features requested after
    // content has been added.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   // без заголовка

    // Добавляем наш контент
    View root = View.inflate(getActivity(), R.layout.dialog_permission_settings, null);
    dialog.setContentView(root);



    // Устанавливаем слушателей
    View button_fix_permission = root.findViewById(R.id.button_fix_permission);
    button_fix_permission.setOnClickListener(this);



    // Устанавливаем параметры
    ImageView imageViewIcon = root.findViewById(R.id.dialog_icon);
    // The icon, title and message are fixed here, unlike the denied dialog, whose texts vary with
    // SystemHelper.isFeatureAvailable().
    imageViewIcon.setImageResource(R.drawable.ic_ab_location);

    TextView textViewTitle = root.findViewById(R.id.dialog_title);
    textViewTitle.setText(R.string.permission_settings_dialog_title_7);

    TextView textViewMsg = root.findViewById(R.id.dialog_message);
    textViewMsg.setText(R.string.permission_settings_dialog_message_7);

    return dialog;
  }
//endregion
}
