/*
 * Shows a screen, sliding in from the bottom, where the user picks one speed limit from a list and
 * hands it back to the caller as an activity result under the LIMIT key. The starting value comes
 * from the launching intent's extras. The adapter reports each tap through the observer, which
 * only updates chooseLimit. The close button returns whatever that field holds at that moment.
 */
package com.norbetra.antiradar.view.limit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;

public class ChooseLimitActivity extends BaseActivity {

    public static final String LIMIT = "chooseLimit";

    private int chooseLimit;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.act_choose_limits;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);

        ((ImageView) findViewById(R.id.close)).setOnClickListener(this::onCloseClick);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 when the key is absent, and chooseLimit also stays 0 when there are
            // no extras; 0 matches no row, so nothing starts marked.
            chooseLimit = bundle.getInt(LIMIT);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ChooseLimitAdapter adapter = new ChooseLimitAdapter(chooseLimit, chooseLimitObserver);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Initialized along with the instance, before onCreate runs, so it is already non-null when it
     * is handed to the adapter.
     */
    ChooseLimitObserver chooseLimitObserver = new ChooseLimitObserver() {
        @Override
        public void onChooseLimit(int limit) {
            chooseLimit = limit;
        }
    };

    private void onCloseClick(View view) {
        returnChosenLimit();
    }

    private void returnChosenLimit() {
        Intent intent = new Intent();
        intent.putExtra(LIMIT, chooseLimit);
        setResult(Activity.RESULT_OK, intent);
        finish();
        // Called after finish so that this exit animation replaces the default one for the closing
        // screen.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    public interface ChooseLimitObserver {
        void onChooseLimit(int limit);
    }
}
