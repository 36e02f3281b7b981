package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.common.CommonNavRecyclerFragment;

/**
 * The list screen base (CommonNavRecyclerFragment) under the name the newer screens use; here a
 * screen without a list may leave out its adapter.
 */
public abstract class PrefFragmentBase extends CommonNavRecyclerFragment
{
    /** The list's adapter; null leaves the list without one. */
    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        return null;
    }
}
