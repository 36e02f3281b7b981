package com.norbetra.antiradar.downloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.MovingListener;
import com.norbetra.antiradar.storage.StorageInfo;
import com.norbetra.antiradar.storage.StorageManager;

import java.util.List;

/**
 * The maps or voices manager shown inside PrefActivity. The argument "webAssetType" names the
 * AssetType; maps also get the row that moves them to another storage.
 */
public class WebAssetFragment extends Fragment implements BackPressListener {

    private RecyclerView recyclerView;
    private WebAssetAdapter adapter;
    private final StorageManager storageController = new StorageManager();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter reads the layout manager in its constructor, so it is set first.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AssetType type = AssetType.assetMap;
        Bundle args = getArguments();
        if (args != null && args.getString("webAssetType") != null) {
            type = AssetType.valueOf(args.getString("webAssetType"));
        }
        adapter = new WebAssetAdapter(this, type, type == AssetType.assetMap);
        recyclerView.setAdapter(adapter);
        storageController.setListeners(requireActivity(), new StorageManager.OnStorageListChangedListener() {
            @Override
            public void onStorageListChanged(List<StorageInfo> storages, int currentStorageIndex) {
                if (adapter != null) {
                    adapter.reloadItems();
                }
            }
        }, new MovingListener() {
            @Override
            public void movingCompleted(String newLocation) {
                if (adapter != null) {
                    adapter.reloadItems();
                }
            }

            @Override
            public void movingFailed(int movingStatus) {
                if (adapter != null) {
                    adapter.reloadItems();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerCallback();
        adapter.reloadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        recyclerView = null;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    StorageManager getStorageController() {
        return storageController;
    }

    /**
     * Called when the list leaves its root level for the first time.
     */
    void onNavigationStarted() {
    }

    /**
     * Called after each drill-down or step back; the menu may depend on the level.
     */
    void onViewStateChanged() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * True at the root level, where the host handles the back key; otherwise the list steps back.
     */
    @Override
    public boolean onBackPressed() {
        return adapter == null || adapter.goBack();
    }
}
