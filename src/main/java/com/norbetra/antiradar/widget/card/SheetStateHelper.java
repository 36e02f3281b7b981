/*
 * Copies card texts to the system clipboard. copyText puts one text there as plain clip data and
 * shows a toast naming it. showCopyMenu lists several texts in a popup anchored to a view and
 * copies whichever the user picks.
 */
package com.norbetra.antiradar.widget.card;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.norbetra.antiradar.R;

import java.util.List;

/**
 * Copying texts of the card to the clipboard.
 */
public class SheetStateHelper {

    /**
     * Copies the text and says so.
     */
    public static void copyText(Context context, View view, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, context.getString(R.string.card_text_copied, text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the user pick which of the texts to copy.
     */
    public static void showCopyMenu(final Context context, final View anchor, final List<String> texts) {
        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < texts.size(); i++) {
            // Each item's id is its list index, which the click handler uses to find the text
            // again.
            menu.getMenu().add(0, i, i, texts.get(i));
        }
        menu.setOnMenuItemClickListener(item -> {
            copyText(context, anchor, texts.get(item.getItemId()));
            return true;
        });
        menu.show();
    }
}
