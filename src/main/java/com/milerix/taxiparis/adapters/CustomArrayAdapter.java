/*
 * An ArrayAdapter of strings that keeps its items in its own list instead of the superclass
 * storage; add, clear, getCount and getItem all go through that list, and every change notifies
 * observers. Its filter never narrows anything: for any non-null constraint it reports the whole
 * list, and a null constraint yields an empty result.
 */
package com.milerix.taxiparis.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * The overridden add, clear, getCount and getItem all work on this list, so items reach the
     * view only through these overrides.
     */
    private List<String> list = new ArrayList<String>();
    private CustomFilter customFilter;
    public CustomArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void add(String object) {
        list.add(object);
        this.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        list.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public String getItem(int index) {
        return this.list.get(index);
    }

    @Override
    public CustomFilter getFilter() {
        // Created lazily on the first call and then reused, so every caller gets the same filter
        // instance.
        if (customFilter == null) {
            customFilter = new CustomFilter();
        }
        return customFilter;
    }

    /**
     * Precondition: getFilter() must have run first, because customFilter stays null until then.
     * This calls performFiltering directly on the calling thread, so publishResults is not
     * triggered by this path.
     */
    public void callFiltering(String constraint) {
        customFilter.performFiltering(constraint);
    }

    private class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves count at 0, which publishResults treats as an empty result.
            if (constraint != null) {
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A count above zero refreshes the bound views; an empty list or a null constraint
            // (count 0) invalidates the data set instead.
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
