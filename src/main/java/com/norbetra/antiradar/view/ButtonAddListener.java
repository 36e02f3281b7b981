package com.norbetra.antiradar.view;

import android.view.View;

/**
 * One click listener shared by several add buttons: each ButtonAdd hands itself in through
 * setButton just before it forwards the click to getListener().
 */
public abstract class ButtonAddListener {

    public abstract View.OnClickListener getListener();

    public abstract void setButton(ButtonAdd button);
}
