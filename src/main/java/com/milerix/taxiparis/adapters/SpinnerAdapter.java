/*
 * Adapts a list of strings for a spinner, where the closed view and the dropdown rows both use
 * item_spinner. The first entry is painted light grey and every other entry dark grey, so position
 * 0 stands apart from the real choices. The same list is handed to the superclass and read
 * directly here for text and count.
 */
package com.milerix.taxiparis.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milerix.taxiparis.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {
    private Activity mContext ;
    private ArrayList<String> listeString ;
    private int grisClair;
    private int grisFonce;

    private LayoutInflater inflater;

    public SpinnerAdapter(Activity context, int resource,
                             ArrayList<String> objects) {
        super(context, resource, objects);
        mContext = context;
        listeString = objects ;
        inflater = context.getLayoutInflater();
        // Both colours are resolved once here instead of on every bind.
        grisClair = context.getResources().getColor(R.color.gris);
        grisFonce = context.getResources().getColor(R.color.gris_fonce);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated and its holder created only when there is no recycled view;
        // otherwise the holder comes from the tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_spinner, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.text_spinner);
            convertView.setTag(holder);
        }

        // the getTag returns the viewHolder object set as a tag to the view
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // With entries ["Choose", "A", "B"], position 0 gets gris while positions 1 and 2 get
        // gris_fonce; the colour is set on every bind so a recycled view never keeps the wrong
        // one.
        holder.name.setTextColor(position == 0 ? grisClair : grisFonce);
        holder.name.setText(listeString.get(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Uses the same layout and holder as getView, so the dropdown rows look like the
            // closed view, with the same grey rule.
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_spinner, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.text_spinner);
            convertView.setTag(holder);
        }

        // the getTag returns the viewHolder object set as a tag to the view
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.name.setTextColor(position == 0 ? grisClair : grisFonce);
        holder.name.setText(listeString.get(position));

        return convertView;
    }

    @Override
    public int getCount(){
        // The count comes from listeString, the same list passed to the superclass, so adding to
        // it and notifying changes both.
        return listeString.size();
    }

    static class ViewHolder {
        TextView name;
    }


}
