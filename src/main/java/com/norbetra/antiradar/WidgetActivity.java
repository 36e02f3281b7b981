package com.norbetra.antiradar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetra.antiradar.widget.app.AppWidget;

/**
 * Target of the widget shortcut: asks the launcher to pin the app widget, then finishes.
 */
public class WidgetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppWidget.requestPinWidget(this);
        finish();
    }
}
