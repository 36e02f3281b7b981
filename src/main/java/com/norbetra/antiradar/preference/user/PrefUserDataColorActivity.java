/*
 * Chooses the colour of one map object, or its subtype for special-type records. It reads the
 * object index, folder id, a string colour id and two ints from the intent, then hands them to
 * UserDataColorAdapter.setSource. On a click, applyColor writes the choice to the engine. A non -1
 * return sets RESULT_OK and closes the screen.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbetra.antiradar.R;

public class PrefUserDataColorActivity extends Activity {
    private UserDataColorAdapter adapter;
    private ListView listView;
    private int objectIndex;
    private int folderId;
    private String colorId;
    private int recordType;
    private int objectType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_activity);
        listView = (ListView) this.findViewById(R.id.listView);
        listView.setBackgroundColor(this.getResources().getColor(R.color.bg_background));

        Intent intent = getIntent();
        objectIndex = intent.getIntExtra("objectIndex", 0);
        folderId = intent.getIntExtra("folderId", 0);
        // Null if the extra is absent. It is passed on as currentColorId, and equals against null
        // is false, so no colour row starts checked.
        colorId = intent.getStringExtra("colorId");
        recordType = intent.getIntExtra("recordType", 0);
        objectType = intent.getIntExtra("objectType", 0);

        adapter = new UserDataColorAdapter(this);
        listView.setAdapter(adapter);

        // Argument order: the "recordType" extra lands in setSource's currentIndex parameter and
        // the "objectType" extra in its recordType parameter. So objectType 1 selects the colour
        // list; any other value selects the type list, with the recordType extra as the checked
        // index.
        adapter.setSource(colorId, recordType, objectType);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                listView.setSelection(index);
                int newColorId = adapter.applyColor(index, objectIndex, folderId);
                if (newColorId != -1) {
                    setResult(Activity.RESULT_OK);
                    PrefUserDataColorActivity.this.onBackPressed();
                }
            }
        });
    }
}
