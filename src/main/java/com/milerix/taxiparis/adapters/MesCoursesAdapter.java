/*
 * Binds the user's orders (Commande) into item_mes_courses rows, reusing views through a
 * ViewHolder kept in the tag. Each row shows a date title from DateUtils, with a status label
 * appended unless the status is "taxi_arrived". It also shows the order's taxi (operator name,
 * logo, stars, options) the same way ListeTaxiAdapter does. Then comes either the existing rating
 * or a rate label; clicking either one opens NotationFragment with the order in a bundle. The
 * activity must be a BaseActivity, since both click handlers cast it to one to switch fragments.
 */
package com.milerix.taxiparis.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.fragments.NotationFragment;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.DateUtils;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

public class MesCoursesAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference; setRows replaces it and refreshes the list.
     */
    private ArrayList<Commande> rows;


    public MesCoursesAdapter(Activity activity, ArrayList<Commande> rows) {
        this.activity = activity;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rows=rows;
    }

    public void setRows(ArrayList<Commande> rows) {
        this.rows = rows;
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
            vi= inflater.inflate(R.layout.item_mes_courses,parent, false);

            // On récupére les sous Vues
            holder.textCoursesTitre = vi.findViewById(R.id.text_item_mes_courses_titre);

            // The row reuses the item_taxi child ids, so the taxi part is bound exactly as in
            // ListeTaxiAdapter.
            holder.textTitre = vi.findViewById(R.id.text_item_taxi_titre);
            holder.textDesc = vi.findViewById(R.id.text_item_taxi_desc);
            holder.textHeler = vi.findViewById(R.id.text_item_taxi_heler);
            holder.textNoter = vi.findViewById(R.id.text_item_mes_courses_noter);
            holder.layoutStar = vi.findViewById(R.id.layout_item_taxi_star);
            holder.layoutOptions = vi.findViewById(R.id.layout_item_taxi_option);

            holder.imageStar1 = vi.findViewById(R.id.image_item_taxi_star_1);
            holder.imageStar2 = vi.findViewById(R.id.image_item_taxi_star_2);
            holder.imageStar3 = vi.findViewById(R.id.image_item_taxi_star_3);
            holder.imageStar4 = vi.findViewById(R.id.image_item_taxi_star_4);
            holder.imageStar5 = vi.findViewById(R.id.image_item_taxi_star_5);

            holder.imageTaxi = vi.findViewById(R.id.image_item_taxi);

            holder.layoutNote = vi.findViewById(R.id.layout_item_mes_courses_note);
            holder.textNote = vi.findViewById(R.id.text_item_mes_courses_note);

            holder.textStatus = vi.findViewById(R.id.text_item_mes_courses_status);

            // On stock cette vue dans le tag
            vi.setTag(holder);

        } else {
            // On récupére le holder (les wrapper) dans la vue
            holder = (ViewHolder) vi.getTag();
        }

        // On récupére l'objet
        final Commande commande = rows.get(position);
        // The taxi must be non-null: its fields are read below without a check.
        Taxi taxi = commande.getTaxi();

        // The title is reset from the date on every bind, so the status suffix added further down
        // never piles up on a recycled row.
        holder.textCoursesTitre.setText(DateUtils.getDateMesCourses(activity, commande));

        holder.textTitre.setText(taxi.getOperator() != null ? taxi.getOperator().getName().toUpperCase() : "");
        holder.textDesc.setText(taxi.getDesc());
        // INVISIBLE rather than GONE keeps the hail label's space, so the row lays out like a taxi
        // row without offering to hail.
        holder.textHeler.setVisibility(View.INVISIBLE);

        if (taxi.getOperator() != null && taxi.getOperator().getImage() != null) {
            ApplicationProject.getInstance().getImageLoader().displayImage(taxi.getOperator().getImage(), holder.imageTaxi);
        } else {
            holder.imageTaxi.setImageResource(R.drawable.placeholder);
        }

        Utils.setNoteVisible(holder.layoutStar, holder.imageStar1, holder.imageStar2, holder.imageStar3, holder.imageStar4, holder.imageStar5, taxi);

        Utils.setOptionsVisible(activity, holder.layoutOptions, taxi, 1);

        // Whether a rating exists decides which control shows: with a rating, layoutNote is
        // visible with the rating text and the rate label is gone; with none, layoutNote is gone
        // and the rate label is visible.
        holder.layoutNote.setVisibility(commande.getRating() != null ? View.VISIBLE : View.GONE);
        holder.textNote.setText(commande.getRating() != null ? commande.getRating() : "");

        holder.textNoter.setVisibility(commande.getRating() != null ? View.GONE : View.VISIBLE);

        holder.textNoter.setText(APDevTextManager.stringForKey("mescourses_noter"));
        // Both listeners put the same commande under C.EXTRA_object and open NotationFragment.TAG;
        // only the rating-layout click also logs "event_journeys_rate". The cast fails at click
        // time if the activity is not a BaseActivity.
        holder.textNoter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putSerializable( C.EXTRA_object, commande );
                ((BaseActivity)activity).goToFragmentWithBundle(NotationFragment.TAG, b );
            }
        });
        holder.layoutNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.kpi("event_journeys_rate");

                Bundle b = new Bundle();
                b.putSerializable( C.EXTRA_object, commande );
                ((BaseActivity)activity).goToFragmentWithBundle(NotationFragment.TAG, b );
            }
        });

        // The status must be non-null. For any status other than "taxi_arrived", the text for key
        // "status_" + status is appended: a status "s" on a date title "D" gives "D - " followed
        // by the text for "status_s".
        if(!commande.getStatus().equals("taxi_arrived")) {
            holder.textCoursesTitre.setText(holder.textCoursesTitre.getText().toString() + " - " + APDevTextManager.stringForKey("status_" + commande.getStatus()));
        }

        return vi;
    }

    public static class ViewHolder {
        public TextView textCoursesTitre;
        public TextView textTitre;
        public TextView textDesc;
        public TextView textHeler;
        public TextView textNoter;

        public LinearLayout layoutStar;
        public LinearLayout layoutOptions;

        public ImageView imageStar1;
        public ImageView imageStar2;
        public ImageView imageStar3;
        public ImageView imageStar4;
        public ImageView imageStar5;

        public ImageView imageTaxi;

        public LinearLayout layoutNote;
        public TextView textNote;

        public TextView textStatus;
    }

    /**
     * One view type, so every recycled view is an item_mes_courses row carrying this ViewHolder.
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
        // The id is the position, so it does not stay with an order when setRows changes the list.
        return position;
    }

}
