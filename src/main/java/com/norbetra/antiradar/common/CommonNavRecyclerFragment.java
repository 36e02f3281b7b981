package com.norbetra.antiradar.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.widget.OverlayFrameLayout;

/**
 * A settings fragment showing one list. The layout from getLayoutRes holds the list under the id
 * "recycler" and, optionally, an OverlayFrameLayout placeholder under the id "placeholder".
 */
public abstract class CommonNavRecyclerFragment extends BaseFragment {

    @Nullable
    private RecyclerView recyclerView;

    protected abstract int getLayoutRes();

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Sets up the placeholder shown over an empty list.
     */
    protected void setupPlaceholder(OverlayFrameLayout placeholder) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            recyclerView.setAdapter(createAdapter());
        }
        View placeholder = view.findViewById(R.id.placeholder);
        if (placeholder instanceof OverlayFrameLayout) {
            setupPlaceholder((OverlayFrameLayout) placeholder);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    /**
     * Null before the view is created and after it is destroyed.
     */
    @Nullable
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
