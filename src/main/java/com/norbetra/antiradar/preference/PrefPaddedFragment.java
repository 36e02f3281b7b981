/*
 * Base for settings screens built from a plain layout instead of a preference XML. The subclass
 * names the layout, which is inflated as the content view. The padding of that view's parent is
 * recorded once the activity is created and put back when the view is destroyed. Padding that a
 * screen changes on its parent is therefore undone when that screen's view goes away.
 */
package com.norbetra.antiradar.preference;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.norbetra.antiradar.common.BaseFragment;

public abstract class PrefPaddedFragment extends BaseFragment
{
    //--------------------------------------------------------------------------------------------------------------
    protected View contentView;
    /**
     * Parent padding captured by savePadding and read only by restorePadding.
     */
    private final Rect savedPadding = new Rect();

    //---------------------------------------------------------------
    protected abstract int getLayoutRes();

    // ---------------------------------------------------------------------------
    @Override
    protected PrefActivity getSettingsActivity()
    {
        return (PrefActivity)getActivity();
    }

    //---------------------------------------------------------------
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // remember original list padding
        savePadding();
    }

    // ---------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(getLayoutRes(), container, false);
        return contentView;
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // restore original list padding
        restorePadding();
    }

    //---------------------------------------------------------------
    private void savePadding()
    {
        // contentView must already have a parent at this point; with no parent, the padding
        // getters fail on null.
        View rv = (View)contentView.getParent();
        savedPadding.set(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(), rv.getPaddingBottom());
    }

    //---------------------------------------------------------------
    protected void restorePadding()
    {
        // Both guards make the restore a no-op when no view was created or when the view has
        // already left its parent.
        if (contentView == null)
            return;

        if ((View)contentView.getParent() == null)
            return;

        View rv = (View)contentView.getParent();
        rv.setPadding(savedPadding.left, savedPadding.top, savedPadding.right, savedPadding.bottom);
    }
}
