package unnamed;

import android.view.View;

/**
 * Click listener of a plain text label (the about screen's credit line). Setting it makes the label
 * clickable; the label itself has no action, so a click changes nothing.
 */
public class LabelClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
    }
}
