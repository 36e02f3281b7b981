/*
 * A Material bottom-sheet dialog that lists option rows for a menu id. After its view is created,
 * it looks for the host: first the parent fragment, then the activity, with the header-capable
 * interface checked before the plain one. It asks the host for items, and optionally a header
 * fragment, keyed by the "id" argument. It then shows an optional title, fills a RecyclerView
 * through OptionAdapter, adds the header as a child fragment, and dismisses itself if there is
 * nothing to show. onStart opens the sheet fully expanded.
 */
package com.norbetra.antiradar.util.sheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;

public class OptionSheetFragment extends BottomSheetDialogFragment {

    private ArrayList items;
    private Fragment headerFragment;

    /**
     * A parent fragment that implements either interface takes precedence over the activity. Items
     * and header are fetched only for a non-null, non-empty "id" argument. If no host implements
     * an interface, both stay null.
     */
    private void resolveCallbacks() {

        Fragment parentFragment = getParentFragment();

        OptionSheetInterface parent = null;
        OptionSheetInterfaceWithHeader parentWithHeader = null;

        if (parentFragment instanceof OptionSheetInterfaceWithHeader) {
            parentWithHeader = (OptionSheetInterfaceWithHeader) parentFragment;
        } else if (parentFragment instanceof OptionSheetInterface) {
            parent = (OptionSheetInterface) parentFragment;
        } else {
            FragmentActivity activity = requireActivity();
            if (activity instanceof OptionSheetInterfaceWithHeader) {
                parentWithHeader = (OptionSheetInterfaceWithHeader) activity;
            } else if (activity instanceof OptionSheetInterface) {
                parent = (OptionSheetInterface) activity;
            }
        }

        if (parent != null) {
            if (getArguments() != null) {
                String menuId = getArguments().getString("id");
                if (menuId != null && menuId.length() > 0) {
                    items = parent.getOptionSheetItems(menuId);
                }
            }
        } else if (parentWithHeader != null) {
            if (getArguments() != null) {
                String menuId = getArguments().getString("id");
                if (menuId != null && menuId.length() > 0) {
                    items = parentWithHeader.getOptionSheetItems(menuId);
                    headerFragment = parentWithHeader.getOptionSheetFragment(menuId);
                }
            }
        }
    }


    /**
     * Stores only "id" in the arguments. The title shows only if a caller adds a "title" string to
     * the arguments separately.
     */
    public static OptionSheetFragment newInstance(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        OptionSheetFragment optionSheetFragment = new OptionSheetFragment();
        optionSheetFragment.setArguments(bundle);
        return optionSheetFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_option_sheet, container);
    }

    /**
     * Expands the sheet, and skipping the collapsed state makes a downward drag hide it entirely
     * instead of stopping half-way.
     */
    @Override
    public void onStart() {
        super.onStart();
        View v = requireView();
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) v.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setSkipCollapsed(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resolveCallbacks();

        TextView titleTextView = view.findViewById(R.id.option_sheet_title);
        RecyclerView itemsRecyclerView = view.findViewById(R.id.option_sheet_container);

        if (getArguments() != null) {
            String title = getArguments().getString("title");
            if (title != null && title.length() > 0) {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(title);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (items != null) {
            // dismiss is passed as the sheet-level listener, so any row tap closes the sheet
            // before the item's own action runs.
            itemsRecyclerView.setAdapter(new OptionAdapter(items, this::dismiss));
            itemsRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        }

        // The header is added only on first creation. After recreation the child fragment manager
        // restores it, and adding it again would duplicate it.
        if (headerFragment != null && savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.option_sheet_header, headerFragment).commit();
        }

        // Nothing to show: no title, no items and no header
        if (!UIHelper.isVisible(titleTextView) && items == null && headerFragment == null) {
            dismiss();
        }
    }

    /**
     * Host contract for a sheet with a header. Both methods receive the menu id passed to
     * newInstance.
     */
    public interface OptionSheetInterfaceWithHeader {
        @Nullable
        ArrayList<OptionSheetItem> getOptionSheetItems(String id);
        @Nullable
        Fragment getOptionSheetFragment(String id);
    }

    public interface OptionSheetInterface {
        @Nullable
        ArrayList<OptionSheetItem> getOptionSheetItems(String id);
    }
}
