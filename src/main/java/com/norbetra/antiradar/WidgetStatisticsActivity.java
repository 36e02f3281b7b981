/*
 * Activity with no UI of its own: on creation it asks to pin the statistics widget, then finishes
 * at once.
 */
package com.norbetra.antiradar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetra.antiradar.widget.app.AppWidgetStatistics;

public class WidgetStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppWidgetStatistics.requestPinWidget(this);
        finish();
    }
}
