/*
 * A spinner adapter whose closed view uses item_spinner_filter with white text for every entry,
 * while its dropdown uses item_spinner with the first entry in light grey and the rest in dark
 * grey. It also carries a key string, set in the constructor or through setKey and read back with
 * getKey; the rendering code never reads it.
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

public class SpinnerFilterAdapter extends ArrayAdapter<String> {
    private Activity mContext ;
    private ArrayList<String> listeString ;
    private int grisClair;
    private int grisFonce;
    /**
     * White is used only for the closed view; the two greys only for the dropdown.
     */
    private int white;

    private LayoutInflater inflater;

    /**
     * Stored only for callers to tag the adapter; getView and getDropDownView do not use it.
     */
    private String key;

    public SpinnerFilterAdapter(Activity context, int resource,
                          ArrayList<String> objects, String key) {
        super(context, resource, objects);
        mContext = context;
        listeString = objects ;
        inflater = context.getLayoutInflater();
        white = context.getResources().getColor(R.color.white);
        grisClair = context.getResources().getColor(R.color.gris);
        grisFonce = context.getResources().getColor(R.color.gris_fonce);
        this.key = key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The closed view uses item_spinner_filter, a different layout from the dropdown; both
            // need a text_spinner id because each looks it up into the same ViewHolder type.
            convertView = inflater.inflate(R.layout.item_spinner_filter, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.text_spinner);
            convertView.setTag(holder);
        }

        // the getTag returns the viewHolder object set as a tag to the view
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // Every position is white here, including position 0, unlike the dropdown rows.
        holder.name.setTextColor(white);
        holder.name.setText(listeString.get(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Dropdown rows are inflated from item_spinner, the same layout SpinnerAdapter uses.
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_spinner, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.text_spinner);
            convertView.setTag(holder);
        }

        // the getTag returns the viewHolder object set as a tag to the view
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // Position 0 gets the light grey and every other position the dark grey, reset on each
        // bind so recycled rows carry the right colour.
        holder.name.setTextColor(position == 0 ? grisClair : grisFonce);
        holder.name.setText(listeString.get(position));

        return convertView;
    }

    @Override
    public int getCount(){
        // The count comes from the same list handed to the superclass, so the closed view and the
        // dropdown always agree on the entries.
        return listeString.size();
    }

    static class ViewHolder {
        TextView name;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
