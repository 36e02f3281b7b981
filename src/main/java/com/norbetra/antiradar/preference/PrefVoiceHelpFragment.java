/*
 * Shows a help page bundled in the app assets in a web container inside the padded preference
 * layout, sending any activity launch the container requests through this fragment's
 * startActivity.
 */
package com.norbetra.antiradar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.widget.delegate.DelegateWebContainer;

public class PrefVoiceHelpFragment extends PrefPaddedFragment implements BackPressListener {

  private DelegateWebContainer webContainer;

  @Override
  public boolean onBackPressed() {
    // Returns true on every back press, whatever the web content's state.
    return true;
  }

  @Override
  protected int getLayoutRes() {
    return 2131492928;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = super.onCreateView(inflater, container, savedInstanceState);

    webContainer = new DelegateWebContainer(view, "file:///android_asset/google_tts_help.html") {
      @Override
      protected void doStartActivity(Intent intent) {
        PrefVoiceHelpFragment.this.startActivity(intent);
      }
    };

    return view;
  }
}
