/*
 * Shows storage items in a recycler list through a lazily built adapter over the storage manager's
 * items, refreshing it when the storage list changes or a map move completes. onAttach registers
 * the storage manager with this fragment as listener and onDetach releases it. Each view lifetime
 * gets its own adapter: onViewCreated refreshes and restores it, and onDestroyView releases and
 * clears it so the next createAdapter call builds a new one. Back presses are handed to the
 * adapter.
 */
package com.norbetra.antiradar.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.common.MapMoveListener;
import com.norbetra.antiradar.common.FolderAdapterProvider;
import com.norbetra.antiradar.storage.StorageManager;
import com.norbetra.antiradar.storage.StorageItem;
import com.norbetra.antiradar.widget.PlaceholderView;
import com.norbetra.antiradar.widget.decoration.GridSpacingDecoration;

import java.util.List;

public class DownloaderFragment extends CommonNavRecyclerFragment implements FolderAdapterProvider, MapMoveListener
{
  /**
   * Kept in a field so the same instance added in onViewCreated can be removed again in onDestroy.
   */
  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
  {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
    }
  };
  private final StorageManager storage = new StorageManager();
  private int selectedIndex;
  @Nullable
  private DownloaderAdapter adapter;

  @Override
  protected void setupPlaceholder(@NonNull PlaceholderView placeholder)
  {
  }

  @Override
  protected int getLayoutRes()
  {
    // Downloader layout resource
    return 2131427380;
  }

  @Override
  protected RecyclerView.Adapter createAdapter()
  {
    // Built at most once per view lifetime; onDestroyView sets the field back to null, so a
    // recreated view gets an adapter over the current storage items.
    if (adapter == null)
    {
      adapter = new DownloaderAdapter(this, storage.getItems());
    }

    return adapter;
  }

  @Override
  @Nullable
  public DownloaderAdapter getFolderAdapter()
  {
    // Null before createAdapter runs and after onDestroyView.
    return adapter;
  }

  public StorageManager getStorageManager()
  {
    return storage;
  }

  void resetState()
  {
  }

  @Override
  public void movingCompleted(String newFilePath)
  {
    // A move can finish while no view exists; the adapter is then null and the refresh is skipped.
    if (adapter != null)
    {
      adapter.refresh();
    }
  }

  @Override
  public void movingFailed(int resultCode)
  {
    // Returns early when the fragment is not attached, because getActivity would then give null.
    if (!isAdded())
      return;

    String errorMessage = "Failed to move maps with internal error: " + resultCode;
    if (getActivity().isFinishing())
    {
    }
  }

  void update()
  {
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // Only an Activity context registers the storage listener; any other context leaves storage
    // unattached.
    if (!(context instanceof Activity))
      return;

    storage.attach((Activity) context, new StorageManager.OnStorageListChangedListener()
    {
      @Override
      public void onStorageListChanged(List<StorageItem> storages, int index)
      {
        // Storage changes arriving while no view exists are ignored here.
        if (adapter != null)
          adapter.refresh();
      }
    }, this);
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Undoes the attach made in onAttach.
    storage.detach();
  }

  @CallSuper
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public boolean onBackPressed()
  {
    // With no adapter this returns false, so the back press is not consumed.
    return adapter != null && adapter.handleBackPressed();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (getRecyclerView() != null)
      getRecyclerView().removeOnScrollListener(scrollListener);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    getRecyclerView().addOnScrollListener(scrollListener);

    if (adapter != null)
    {
      adapter.refresh();
      // Refresh runs first so the restored state is applied to the current item list.
      adapter.restoreState();
    }

    // Spacing resource for the item decoration
    getRecyclerView().addItemDecoration(new GridSpacingDecoration(getContext(), 2131231075, true));

    update();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    if (adapter != null)
      adapter.release();

    adapter = null;
    // The next view starts again from index 0.
    if (selectedIndex != 0)
      selectedIndex = 0;
  }
}
