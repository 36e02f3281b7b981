/*
 * Chooses one map object's limit. It reads the object index, folder id and current limit from the
 * intent and seeds CameraLimitAdapter with the limit. On a click, setLimit writes a changed value
 * to the engine. A non -1 return sets RESULT_OK and closes the screen; tapping the already-checked
 * value leaves it open.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbetra.antiradar.R;

public class PrefCameraLimitActivity extends Activity {
    private CameraLimitAdapter adapter;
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
        // Defaults to 0 when the extra is absent; then only a row with value 0 starts checked.
        int limit = intent.getIntExtra("currentLimit", 0);

        adapter = new CameraLimitAdapter(this);
        listView.setAdapter(adapter);

        adapter.setCurrentLimit(limit);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                listView.setSelection(index);
                // setLimit does the engine write itself; the activity only reacts to its return
                // value.
                int newLimit = adapter.setLimit(index, objectIndex, folderId);
                if (newLimit != -1) {
                    setResult(Activity.RESULT_OK);
                    PrefCameraLimitActivity.this.onBackPressed();
                }
            }
        });
    }
}
