/*
 * Moves one map object to another folder. It reads the object index and current folder id from the
 * intent and loads the engine's folder list into UserDataFolderAdapter with the current id
 * checked. On a click, setFolder moves the object. A non -1 result is written back into the
 * launching intent and returned with RESULT_OK before closing.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbetra.antiradar.R;

public class PrefUserDataFolderActivity extends Activity {
    private UserDataFolderAdapter adapter;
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

        adapter = new UserDataFolderAdapter(this);
        listView.setAdapter(adapter);

        // The list is filled once here; folders created later in the engine are not shown until
        // the screen is opened again.
        adapter.loadFolders(folderId);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                listView.setSelection(index);
                int newFolderId = adapter.setFolder(index, objectIndex);
                if (newFolderId != -1) {
                    Intent intent = PrefUserDataFolderActivity.this.getIntent();
                    // The new id goes back as a String extra under the same "folderId" key that
                    // was read as an int. A caller reading it with getIntExtra gets the default
                    // instead.
                    intent.putExtra("folderId", String.valueOf(newFolderId));
                    setResult(Activity.RESULT_OK, intent);
                    PrefUserDataFolderActivity.this.onBackPressed();
                }
            }
        });
    }
}
