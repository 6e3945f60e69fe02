/*
 * Binds a list of Taxi objects into item_taxi rows, reusing row views through a ViewHolder kept in
 * each view's tag. Each row shows the operator name in upper case, the description, and the
 * operator logo via the app image loader or a placeholder. Stars and options come from Utils
 * helpers, and a hail label passes that row's taxi to the HelerInterface when clicked. setRows
 * swaps in a new list and refreshes the view.
 */
package com.milerix.taxiparis.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.maps.HelerInterface;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

public class ListeTaxiAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; changes a caller makes to this list show only after a notify,
     * and setRows replaces it outright.
     */
    private ArrayList<Taxi> rows;

    /**
     * May be null; hail clicks then do nothing.
     */
    private HelerInterface helerInterface;

    public ListeTaxiAdapter(Activity activity, ArrayList<Taxi> rows, HelerInterface helerInterface) {
        this.activity = activity;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rows=rows;
        this.helerInterface = helerInterface;
    }

    public void setRows(ArrayList<Taxi> rows) {
        this.rows = rows;
        // Notifying makes the list view query getCount and getView again for the new rows.
        notifyDataSetChanged();
    }

    public int getCount() {
        return rows.size();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // Si on a pas encore créé la vue
        if (convertView == null) {
            // On l'inflate
            holder =new ViewHolder();
            // The parent is passed so the row gets correct layout params, with attachToRoot false
            // because the list view attaches rows itself.
            vi= inflater.inflate(R.layout.item_taxi,parent, false);

            // On récupére les sous Vues
            holder.textTitre = vi.findViewById(R.id.text_item_taxi_titre);
            holder.textDesc = vi.findViewById(R.id.text_item_taxi_desc);
            holder.textHeler = vi.findViewById(R.id.text_item_taxi_heler);
            holder.layoutStar = vi.findViewById(R.id.layout_item_taxi_star);
            holder.layoutOptions = vi.findViewById(R.id.layout_item_taxi_option);

            holder.imageStar1 = vi.findViewById(R.id.image_item_taxi_star_1);
            holder.imageStar2 = vi.findViewById(R.id.image_item_taxi_star_2);
            holder.imageStar3 = vi.findViewById(R.id.image_item_taxi_star_3);
            holder.imageStar4 = vi.findViewById(R.id.image_item_taxi_star_4);
            holder.imageStar5 = vi.findViewById(R.id.image_item_taxi_star_5);

            holder.imageTaxi = vi.findViewById(R.id.image_item_taxi);

            // On stock cette vue dans le tag
            vi.setTag(holder);

        } else {
            // On récupére le holder (les wrapper) dans la vue
            holder = (ViewHolder) vi.getTag();
        }

        // On récupére l'objet
        final Taxi taxi = rows.get(position);

        // A taxi with no operator gets an empty title; with an operator, its name must be non-null
        // because it is upper-cased directly.
        holder.textTitre.setText(taxi.getOperator() != null ? taxi.getOperator().getName().toUpperCase() : "");
        holder.textDesc.setText(taxi.getDesc());
        holder.textHeler.setText(APDevTextManager.stringForKey("map_heler"));
        // A new listener is set on each bind so a recycled row hails the taxi now at this
        // position, not the one it showed before; taxi is final so the listener captures it.
        holder.textHeler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(helerInterface != null) {
                    helerInterface.heler(taxi);
                }
            }
        });

        // Both branches set the image, so a recycled row with no operator logo shows the
        // placeholder instead of the previous row's logo.
        if (taxi.getOperator() != null && taxi.getOperator().getImage() != null) {
            ApplicationProject.getInstance().getImageLoader().displayImage(taxi.getOperator().getImage(), holder.imageTaxi);
        } else {
            holder.imageTaxi.setImageResource(R.drawable.placeholder);
        }

        Utils.setNoteVisible(holder.layoutStar, holder.imageStar1, holder.imageStar2, holder.imageStar3, holder.imageStar4, holder.imageStar5, taxi);

        Utils.setOptionsVisible(activity, holder.layoutOptions, taxi, 1);

        return vi;
    }

    public static class ViewHolder {
        TextView textTitre;
        TextView textDesc;
        TextView textHeler;

        LinearLayout layoutStar;
        LinearLayout layoutOptions;

        ImageView imageStar1;
        ImageView imageStar2;
        ImageView imageStar3;
        ImageView imageStar4;
        ImageView imageStar5;

        ImageView imageTaxi;
    }

    /**
     * One view type means all rows share a single recycling pool, which the shared ViewHolder
     * layout relies on.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return  0;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a taxi after setRows reorders the
        // list.
        return position;
    }

}
