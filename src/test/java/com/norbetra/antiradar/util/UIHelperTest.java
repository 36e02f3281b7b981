package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The text input dialog (a folder's name in the user's data): the OK listener reads what was typed. */
@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    @Test
    public void textInputDialogHandsOnWhatWasTyped() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String[] typed = {null};
        EditText[] field = new EditText[1];                                    // kept as the folder list keeps it
        field[0] = UIHelper.showTextInputDialog(activity, "Folder", (d, w) -> typed[0] = field[0].getText().toString(), null);
        field[0].setText("Home");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", typed[0]);

    }
}
