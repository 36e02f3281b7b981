package com.norbetra.antiradar.widget.spinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.lang.reflect.Method;

/**
 * Drop-down list that may have nothing chosen: with the selection -1 it shows its prompt in place
 * of an item. The adapter given to setAdapter is wrapped for that; passing back the adapter that
 * getAdapter returns sets the same items again.
 */
public class PromptSpinner extends AppCompatSpinner {

    public PromptSpinner(Context context) {
        super(context);
    }

    public PromptSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PromptSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A negative position chooses nothing: the prompt shows, and no item is reported as selected
     * until the user picks one.
     */
    @Override
    public void setSelection(int position, boolean animate) {
        if (position < 0) {
            clearSelection();
            return;
        }
        super.setSelection(position, animate);
    }

    @Override
    public void setSelection(int position) {
        if (position < 0) {
            clearSelection();
            return;
        }
        super.setSelection(position);
    }

    private void clearSelection() {
        // AdapterView keeps the selection in package-private fields that only these setters
        // change; the public setSelection ignores positions below 0.
        try {
            Method setNext = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setNext.setAccessible(true);
            setNext.invoke(this, INVALID_POSITION);
            Method setSelected = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelected.setAccessible(true);
            setSelected.invoke(this, INVALID_POSITION);
        } catch (ReflectiveOperationException e) {
            return;
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (adapter instanceof PromptAdapter) {
            adapter = ((PromptAdapter) adapter).items;
        }
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    /** Shows the prompt for position -1 and the wrapped adapter's items otherwise. */
    private class PromptAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        PromptAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < 0 ? null : items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position < 0 ? -1 : items.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return items.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return position < 0 ? IGNORE_ITEM_VIEW_TYPE : items.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                TextView prompt = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                prompt.setText(getPrompt());
                return prompt;
            }
            return items.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return items.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            items.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            items.unregisterDataSetObserver(observer);
        }
    }
}
