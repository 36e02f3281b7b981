package com.norbetra.antiradar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.widget.delegate.DelegateWebContainer;

/**
 * Legal information opened from the about screen: the bundled copyrights page, shown like the
 * voice help page.
 */
public class PrefCopyrightsFragment extends PrefPaddedFragment implements BackPressListener {

  private DelegateWebContainer webContainer;

  @Override
  public boolean onBackPressed() {
    return true;
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.preference_voice_help_fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Links on the page are started through this fragment.
    webContainer = new DelegateWebContainer(view, "file:///android_asset/copyrights.html") {
      @Override
      protected void doStartActivity(Intent intent) {
        PrefCopyrightsFragment.this.startActivity(intent);
      }
    };

    return view;
  }
}
