/*
 * Binds a list of Country to rows of item_country. onCreateViewHolder inflates a row and looks up
 * its two text views once per holder. onBindViewHolder then fills the name and "+code" for the
 * row's position, and getItemCount is the list size.
 */
package com.milerix.taxiparis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.objects.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the country picker: name and dial code. A null list shows no row.
 */
public class CountryRecyclerAdapter extends RecyclerView.Adapter<CountryRecyclerAdapter.ViewHolder> {

    private final List<Country> countries;

    public CountryRecyclerAdapter(ArrayList<Country> countries) {
        // Null becomes an empty list, so getItemCount and onBindViewHolder never meet null;
        // otherwise the given list itself is kept, not copied.
        this.countries = countries != null ? countries : new ArrayList<Country>();
    }

    /**
     * Returns the same list the adapter reads, so a row position maps straight to its Country.
     */
    public List<Country> getCountries() {
        return countries;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Country country = countries.get(position);
        holder.name.setText(country.getName());
        // A code of "33" shows as "+33"; an empty code shows as "+".
        holder.code.setText("+" + country.getCode());
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView code;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.text_item_country_name);
            code = view.findViewById(R.id.text_item_country_code);
        }
    }
}
