/*
 * Hosts a recycler list whose adapter is created once and reused, so every button listener and the
 * swipe callback act on that same adapter instance. Three buttons switch the adapter between its
 * filtered views of the fines. The clear button resets the fines only after a confirmation dialog.
 * A left swipe removes the swiped row. Two package-private methods switch the screen between the
 * action buttons and the empty message, for code in this package such as the adapter, which is
 * given this fragment.
 */
package com.norbetra.antiradar.preference;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import decoration.DividerItemDecoration;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.OverlayFrameLayout;

/*
 * List of registered fines with filter buttons, a reset action and swipe-to-remove.
 */
public class PrefRegisteredFinesListFragment extends CommonNavRecyclerFragment implements
        BackPressListener {

    private PrefRegisteredFinesListAdapter adapter;

    private TextView emptyView;
    private Button selectButton, deleteButton, restoreButton, clearButton;

    public PrefRegisteredFinesListFragment() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_pref_registered_fines_list;
    }

    @Override
    protected void setupPlaceholder(OverlayFrameLayout overlayFrameLayout) {

    }



    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is built lazily on the first call; later calls return the same object, so
        // listeners set up in onViewCreated and the adapter the list shows stay the same instance.
        if (adapter == null) {
            adapter = new PrefRegisteredFinesListAdapter(this);
        }
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, whatever the list or filter state.
        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the window to keep the soft keyboard hidden when this screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recycler view may already be gone by this point, so removal is skipped when it is
        // null.
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (TextView) view.findViewById(R.id.empty);
        selectButton = (Button) view.findViewById(R.id.btn_select_error);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.showAllFines();
            }
        });

        deleteButton = (Button) view.findViewById(R.id.btn_select_remove);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.showMode1Fines();
            }
        });

        restoreButton = (Button) view.findViewById(R.id.btn_select_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.showMode2Fines();
            }
        });

        clearButton = (Button) view.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for confirmation before resetting all fines
                UIHelper.showThirdTitledConfirmDialog(getActivity(),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adapter.resetFines();
                    }
                });
            }
        });

        // Registered here and removed in onDestroy, which finds the same listener because it is a
        // final field created with the fragment.
        getRecyclerView().addOnScrollListener(scrollListener);

        // Fines are reloaded only when createAdapter has already produced the adapter.
        if (adapter != null) {
            getArguments();
            adapter.reloadFines();
        }

        getRecyclerView().addItemDecoration(new DividerItemDecoration(
                getContext(), R.drawable.bg_inset_divider, true));

        // Zero drag directions and LEFT as the only swipe direction, so rows can be swiped left
        // but never dragged.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // Keeps the default swipe threshold.
                return super.getSwipeThreshold(viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move, which matches the zero drag directions
                // above.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The row's current adapter position at swipe time selects which fine the adapter
                // removes.
                adapter.removeFineAt(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(getRecyclerView());
    }

    /**
     * Mirrors showEmptyState: the empty message is hidden and all four buttons are shown.
     */
    void showActionButtons() {
        UIHelper.hide(emptyView);

        UIHelper.show2(selectButton);
        UIHelper.show2(deleteButton);
        UIHelper.show2(restoreButton);
        UIHelper.show2(clearButton);
    }

    /**
     * All four buttons are hidden along with showing the empty message, so filter and reset cannot
     * be used on an empty list.
     */
    void showEmptyState() {
        UIHelper.show2(emptyView);
        UIHelper.hide(selectButton);
        UIHelper.hide(deleteButton);
        UIHelper.hide(restoreButton);
        UIHelper.hide(clearButton);
    }

    /**
     * Has no behaviour yet; it exists only to be added and later removed.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };
}
