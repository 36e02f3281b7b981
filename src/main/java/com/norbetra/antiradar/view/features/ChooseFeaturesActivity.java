/*
 * Lets the user toggle a set of features stored as bits of one int mask and hands that mask back
 * to the caller. The starting mask comes from the "chooseFeatures" extra. ChooseFeaturesAdapter
 * toggles bits and reports each new mask through the observer, and the close button returns the
 * latest mask with RESULT_OK.
 */
package com.norbetra.antiradar.view.features;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;

public class ChooseFeaturesActivity extends BaseActivity {
    /**
     * Keeps the activity's copy of the mask in step with the adapter, which owns the mask while
     * the list is open.
     */
    ChooseFeaturesObserver observer = new ChooseFeaturesObserver() {
        @Override
        public void onChooseFeatures(int chooseFeatures) {
            selectedFeatures = chooseFeatures;
        }
    };
    private int selectedFeatures;

    /**
     * Returns RESULT_OK even when nothing changed, so closing this way always hands a mask back to
     * the caller.
     */
    private void returnResult() {

        Intent result = new Intent();
        result.putExtra("chooseFeatures", selectedFeatures);
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    private void onCloseClicked(View view) {
        returnResult();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.act_choose_features;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);

        final ImageView close = (ImageView) this.findViewById(R.id.close);
        close.setOnClickListener(view -> onCloseClicked(view));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Must run before the adapter is built, because the adapter copies this int at
            // construction. A missing key reads as 0, meaning nothing is selected.
            selectedFeatures = bundle.getInt("chooseFeatures");
        }
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new ChooseFeaturesAdapter(selectedFeatures, observer));

        recycler.setLayoutManager(new LinearLayoutManager(this));
    }

    public interface ChooseFeaturesObserver {
        void onChooseFeatures(int chooseFeatures);
    }
}
