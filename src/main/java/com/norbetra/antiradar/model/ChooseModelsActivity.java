/*
 * Lets the user pick one model on a screen that slides in from the bottom. onCreate reads the
 * current choice and the mobile/stationary flag from the intent. loadModels then requests
 * statistics for the map center and, on success, fills the list and the region totals. The adapter
 * reports each pick through chooseModelIdObserver into chooseModelId, and closing returns that id
 * with RESULT_OK.
 */
package com.norbetra.antiradar.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.UIHelper;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ModelStatistics;

public class ChooseModelsActivity extends BaseActivity {
    /**
     * Starts as the caller's id, or 0 if absent, and holds 0 after the user clears the choice.
     */
    private int chooseModelId;
    private boolean mobileObjects;
    ChooseModelIdObserver chooseModelIdObserver = new ChooseModelIdObserver() {
        @Override
        public void onChooseModelId(int modelId) {
            chooseModelId = modelId;
        }
    };
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView regionText;
    private TextView regionStationaryCount;
    private TextView regionMobileCount;

    /**
     * Always reports RESULT_OK, so the caller receives the current id even if it is unchanged or
     * 0.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("chooseModelId", chooseModelId);
        setResult(RESULT_OK, resultIntent);
        finish();
        // Called after finish so this exit animation replaces the default transition.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    private void onCloseClick(View view) {
        finishWithResult();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.act_choose_models;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);

        ((ImageView) findViewById(R.id.close)).setOnClickListener(this::onCloseClick);

        Bundle bundle = getIntent().getExtras();
        // With no extras both fields keep their defaults: id 0 and the stationary list.
        if (bundle != null) {
            chooseModelId = bundle.getInt("chooseModelId");
            mobileObjects = bundle.getBoolean("mobileObjects");
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = findViewById(R.id.load_progress);
        regionText = findViewById(R.id.region);
        regionStationaryCount = findViewById(R.id.region_stationary_count);
        regionMobileCount = findViewById(R.id.region_mobile_count);
        loadModels();
    }

    public void loadModels() {
            ModelStatistics stat = new ModelStatistics();
            // stat is handed to the request and read only in onInvokeSuccess.
            AppProfile.INSTANCE.requestModelStatistics(stat, NavigationEngine.nativeGetMapCenter(), new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorDescription) {
                    // On failure the list stays empty and the region texts keep their layout
                    // values.
                    UIHelper.hide(progressBar);
                }

                @Override
                public void onInvokeSuccess() {
                    UIHelper.hide(progressBar);

                    final ChooseModelsAdapter adapter = new ChooseModelsAdapter(chooseModelId, mobileObjects, stat, chooseModelIdObserver);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(ChooseModelsActivity.this));

                    regionText.setText(stat.getRegionName());

                    // AtomicInteger gives the lambda a counter it can update; e.g. entries with
                    // stationary/mobile counts 3/1 and 2/0 give totals 5 and 1.
                    AtomicInteger stationaryCount = new AtomicInteger();
                    AtomicInteger mobileCount = new AtomicInteger();
                    stat.getEntries().forEach(e -> {
                        stationaryCount.addAndGet(e.getStationaryCount());
                        mobileCount.addAndGet(e.getMobileCount());
                    });
                    regionStationaryCount.setText(String.format("%s: %s", getString(R.string.model_stationary_count), stationaryCount.get()));
                    regionMobileCount.setText(String.format("%s: %s", getString(R.string.model_mobile_count), mobileCount.get()));
                }
            });
    }

    /**
     * Callback the adapter uses to report a pick; 0 means no model is chosen.
     */
    public static interface ChooseModelIdObserver {
        void onChooseModelId(int modelId);
    }
}
