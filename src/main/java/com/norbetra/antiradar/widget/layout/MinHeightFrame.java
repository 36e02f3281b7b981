/*
 * Keeps a frame's content within the height its parent offers by hiding views tagged with a given
 * text when they don't fit. After inflation, collectTaggedViews walks the tree once and stores
 * each tagged view. On each measure, the tagged views are passed to UIHelper.show2, and the frame
 * is measured with an unbounded height. If that height exceeds the size offered, the tagged views
 * go to UIHelper.hide, and the frame is measured again with the real spec. In edit mode it
 * measures as a plain FrameLayout.
 */
package com.norbetra.antiradar.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class MinHeightFrame extends FrameLayout {
    private String tagText;
    private final List<View> taggedViews = new ArrayList<>();

    public MinHeightFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depth-first walk. A view whose tag equals the text is collected and its subtree is not
     * searched, and a null tag never matches. The tag text is read from the resource only on the
     * first call.
     */
    private void collectTaggedViews(View root) {
        if (tagText == null) {
            tagText = NavApplication.get().getString(2131887628);
        }

        if (tagText.equals(root.getTag())) {
            taggedViews.add(root);
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTaggedViews(group.getChildAt(i));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            collectTaggedViews(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        for (View view : taggedViews) {
            UIHelper.show2(view);
        }

        // An UNSPECIFIED height gives the content's natural height with every tagged view shown.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Example: content measures 600 px and the offer is 500 px, so the tagged views are
        // hidden; at 400 px they stay shown.
        if (getMeasuredHeight() > MeasureSpec.getSize(heightMeasureSpec)) {
            for (View view : taggedViews) {
                UIHelper.hide(view);
            }
        }

        // The final pass uses the parent's own spec, so the measured size respects it whether or
        // not views were hidden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
