/*
 * Chooses one map object's camera type. It reads the object index, folder id, current type and a
 * backshot marker from the intent, then seeds CameraTypeAdapter. On a click, setType writes the
 * code to the engine, with the offset when backshot is set. The screen then sets RESULT_OK and
 * closes unless -1 came back.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbetra.antiradar.R;

public class PrefCameraTypeActivity extends Activity {
    private CameraTypeAdapter adapter;
    private ListView listView;
    /**
     * Holds the "backshot" extra, not a type; only the value 1 turns on backshot in setType.
     */
    private int type;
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
        int extType = intent.getIntExtra("currentType", 0);
        // An absent extra gives 0, so the write uses the plain code.
        type = intent.getIntExtra("backshot", 0);

        adapter = new CameraTypeAdapter(this);
        listView.setAdapter(adapter);

        adapter.setCurrentType(extType);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                listView.setSelection(index);
                int newType = adapter.setType(index, objectIndex, folderId, type == 1);
                if (newType != -1) {
                    setResult(Activity.RESULT_OK);
                    PrefCameraTypeActivity.this.onBackPressed();
                }
            }
        });
    }
}
