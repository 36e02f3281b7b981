/*
 * Edits one map object's flag mask. It reads the object index, folder id and current flags from
 * the launching intent and seeds CameraFlagsAdapter. On each row click it lets the adapter toggle
 * and write the flag, then returns RESULT_OK and closes when the returned value is not -1.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbetra.antiradar.R;

public class PrefCameraFlagsActivity extends Activity {
    private CameraFlagsAdapter adapter;
    private ListView listView;
    private int objectIndex;
    private int folderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_activity);
        listView = (ListView) this.findViewById(R.id.listView);
        listView.setBackgroundColor(this.getResources().getColor(R.color.bg_background));

        Intent intent = getIntent();
        objectIndex = intent.getIntExtra("objectIndex", 0);
        folderId = intent.getIntExtra("folderId", 0);
        // A missing extra falls back to 0, which for flags means every row starts unchecked.
        int flags = intent.getIntExtra("currentFlags", 0);

        adapter = new CameraFlagsAdapter(this);
        listView.setAdapter(adapter);

        // setFlags replaces the adapter's -1 starting mask, which would otherwise check every row.
        adapter.setFlags(flags);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                listView.setSelection(index);
                // toggleFlag has already written the mask to the engine when it returns, so the
                // result only decides whether to close.
                int newFlags = adapter.toggleFlag(index, objectIndex, folderId);
                if (newFlags != -1) {
                    setResult(Activity.RESULT_OK);
                    PrefCameraFlagsActivity.this.onBackPressed();
                }
            }
        });
    }
}
