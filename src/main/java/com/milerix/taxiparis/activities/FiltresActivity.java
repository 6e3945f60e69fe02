/*
 * Lets the user pick search filters: a passenger count on a seek bar and option rows built from a
 * filter list fetched from the server. onCreate binds the views, texts and listeners, then
 * requests the filter list, and the response callback rebuilds the rows: switches for "bool"
 * filters, spinners for "list" filters, and a fixed good_rate switch placed last. onResume reads
 * the saved filter JSON from preferences to restore the seat count, and inflateFilters uses the
 * same parsed object (jsonPrefs) to preset the switches. Tapping the search text gathers switch
 * states, spinner choices and the seat count into one JSON object, saves it under the filters
 * preference key, returns RESULT_OK and closes the screen.
 */
package com.milerix.taxiparis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.adapters.SpinnerFilterAdapter;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ecran de sélection des filtres de recherche
 */
public class FiltresActivity extends OriginalActivity
{

    public static String TAG = "com.milerix.taxiparis.activities.FiltresActivity";

    /**
     * Factor applied to the computed label offset both in onResume and in the seek bar listener,
     * so both places place the label the same way.
     */
    private static final float ADJUST = .8712f;
    private RelativeLayout layoutNbPassagers;
    private LinearLayout layoutOptions;
    private SeekBar seekBarPassagers;

    private ImageView imageClose;
    private TextView textSeekbar, textTitre, textNbPassagers, textOptions, textRechercher;

    /**
     * Last seat count shown, as text; the seek bar listener rewrites it on every change.
     */
    private String text = "0";
    // Empty until the filter list arrives, so a search before it keeps only the seat count.
    private ArrayList<SwitchCompat> arrayCompat = new ArrayList<SwitchCompat>();
    /**
     * Kept parallel with arrayAdapter: both are appended together in inflateFilters, so index i
     * names the same list filter in each, and the search loop relies on that.
     */
    private ArrayList<Spinner> arraySpinner = new ArrayList<Spinner>();
    private ArrayList<SpinnerFilterAdapter> arrayAdapter = new ArrayList<SpinnerFilterAdapter>();
    private JSONArray arrayFiltres;
    /**
     * Saved filters parsed in onResume; it stays null while nothing valid has been saved, and the
     * switches then start unchecked.
     */
    private JSONObject jsonPrefs;

    /**
     * Handles the close image and the search text; any other view does nothing.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View view)
        {
            if (view.equals(imageClose))
            {
                finish();
            } else if (view.equals(textRechercher))
            {
                // The event is logged before the JSON is built, so it is sent even if building
                // fails.
                Utils.kpi("event_search_launch");

                JSONObject filtres = new JSONObject();
                try
                {
                    // Each switch tag holds its filter name, so the saved object gets one boolean
                    // per shown switch, good_rate included.
                    for(int i=0;i<arrayCompat.size();i++)
                   {
                       filtres.put(arrayCompat.get(i).getTag().toString(), arrayCompat.get(i).isChecked());
                   }

                    for(int i=0;i<arraySpinner.size();i++)
                    {
                        // Position 0 is the filter title added before the values, so it means no
                        // choice and the key is left out. Position p maps to values[p-1]: position
                        // 2 saves the second value, in lower case.
                        if(arraySpinner.get(i).getSelectedItemPosition() != 0)
                        {
                            JSONArray array = (JSONArray) arraySpinner.get(i).getTag();
                            filtres.put(arrayAdapter.get(i).getKey(), array.optString(arraySpinner.get(i).getSelectedItemPosition()-1).toLowerCase());
                        }
                    }

                    // Progress 0..7 is stored as 1..8 seats.
                    filtres.put("nb_seats", seekBarPassagers.getProgress()+1);
                    // Replaces the whole saved object; onResume and inflateFilters read it back on
                    // the next visit.
                    ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_FILTRES, filtres.toString());

                    Intent resultIntent = new Intent();
                    // The result intent is empty: the caller has to read the chosen filters from
                    // preferences.
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Premiere méthode appellée au lancement de l'activité
     * Cette méthode instancie les layouts XML et appelle toutes les méthodes d'initialisation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtres);

        Utils.kpi("view_search");

        // initView must run first, because the other init methods use the fields it fills.
        initView();
        initAPText();
        gestionListener();
        initContent();
    }

    @Override
    protected void onResume () {
        super.onResume();

        // The default "[]" is not a JSON object, so parsing it throws and jsonPrefs keeps its
        // previous value, null on first use.
        String prefFiltres = ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_FILTRES, "[]");


        try {
            jsonPrefs = new JSONObject(prefFiltres);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Falls back to 1 seat; kept when nothing is saved or the saved object has no nb_seats,
        // since getInt then throws.
        seekBarPassagers.setProgress(0);

        if(!ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_FILTRES, "[]").equals("[]"))
        {
            try
            {
                seekBarPassagers.setProgress(jsonPrefs.getInt("nb_seats") - 1);
                textSeekbar.setText(""+ (seekBarPassagers.getProgress()+1));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        // Estimated bar width is the screen width minus two margins. The division is integer: with
        // 1048 px and max 7, each step is 149 px, so progress 3 gives 447, times ADJUST about 389
        // px.
        int width = Utils.getScreenWidth(this) - (getResources().getDimensionPixelSize(R.dimen.margin_16) * 2);
        float progress = ( width / seekBarPassagers.getMax()) * (seekBarPassagers.getProgress());
        textSeekbar.setTranslationX( progress * ADJUST);

        textSeekbar.setText(""+ (seekBarPassagers.getProgress()+1));

    }
    @Override
    protected void onPause ()
    {
        // Sets the slide-down exit animation whenever the screen goes to the background or closes.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bot);
        super.onPause();
    }

    /**
     * Cette méthode récupère toutes les vues present dans le layout XML
     */
    private void initView ()
    {
        textTitre = findViewById(R.id.text_filtres_titre);
        textSeekbar = findViewById(R.id.text_filtres_seekbar);
        textNbPassagers = findViewById(R.id.text_filtres_nb_passager);
        textOptions = findViewById(R.id.text_filtres_options);
        textRechercher = findViewById(R.id.text_filtres_rechercher);

        layoutNbPassagers = findViewById(R.id.layout_filtres_nb_passager);
        layoutOptions = findViewById(R.id.layout_filtres_conteneur_options);

        seekBarPassagers = findViewById(R.id.seekbar_filtres_nb_passager);
        // Max 7 gives eight positions, shown as 1 to 8 seats.
        seekBarPassagers.setMax(7);

        imageClose = findViewById(R.id.image_filtres_fermer);
    }

    /**
     * Cette méthode initialise les textes utilisés dans cette page en les récuperant dans le texttankto
     */
    private void initAPText()
    {
        textTitre.setText(APDevTextManager.stringForKey("filtres_title"));
        textNbPassagers.setText(APDevTextManager.stringForKey("filtres_nb_passagers"));
        textOptions.setText(APDevTextManager.stringForKey("filtres_options"));
        textRechercher.setText(APDevTextManager.stringForKey("filtres_rechercher"));
    }

    /**
     * Cette méthode récupère la liste des filtres disponible
     */
    private void initContent()
    {
        // A null or empty response is ignored; otherwise its first element must be a JSON array
        // string, and a parse error is only logged, leaving the rows as they were.
        ApplicationProject.getInstance().getRequests().filtres(this, new Requests.SimpleResponseInterface() {
            @Override
            public void onResponse(Object... objects) {
                if(objects == null || objects.length == 0) return;
                try
                {
                    JSONArray array = new JSONArray(((String) objects[0]));
                    inflateFilters(array);
                }
                catch (JSONException e)
                {
                    APLog.d("INFO", "Error Reading JSON filters " + e.getMessage());
                }
            }
        });
    }

    /**
     * Cette méthode test le type de filtre à afficher et le gonfle
     *
     * @param array liste des filtres provennant du REST
     */
    private void inflateFilters(JSONArray array)
    {
        // The lists are replaced and the container emptied, so a repeated response rebuilds the
        // rows without duplicates.
        arrayFiltres = array;
        arrayCompat = new ArrayList<SwitchCompat>();
        arrayAdapter = new ArrayList<SpinnerFilterAdapter>();
        arraySpinner = new ArrayList<Spinner>();

        layoutOptions.removeAllViews();
        for(int i=0;i<array.length();i++)
        {
            JSONObject filter = array.optJSONObject(i);
            // Filters whose type is neither "bool" nor "list" get no row.
            if(filter.optString("type").equalsIgnoreCase("bool"))
            {
                // good_rate is skipped here because a dedicated row is added after the loop.
                if(!filter.optString("name").equals("good_rate"))
                {
                    View itemview = LayoutInflater.from(this).inflate(R.layout.item_recherche_option, null);

                    ImageView image = itemview.findViewById(R.id.image_filtres_carte);
                    TextView text = itemview.findViewById(R.id.text_filtres_option);
                    SwitchCompat switchCompat = itemview.findViewById(R.id.switch_filtres_option);

                    // A bool row is shown only if a drawable named after the filter plus "_hd"
                    // exists; otherwise the filter is not added to arrayCompat and is never saved.
                    int id = getResources().getIdentifier(filter.optString("name") + "_hd", "drawable", getPackageName());

                    if(id != 0)
                    {
                        image.setImageResource(id);
                        text.setText(APDevTextManager.stringForKey("recherche_" + filter.optString("name")));

                        if(jsonPrefs != null)
                        {
                            try
                            {
                                // A saved object without this key makes getBoolean throw, and the
                                // switch starts unchecked.
                                switchCompat.setChecked(jsonPrefs.getBoolean(filter.optString("name")));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                switchCompat.setChecked(false);
                            }
                        }
                        else
                            switchCompat.setChecked(false);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_16));
                        itemview.setLayoutParams(params);

                        switchCompat.setTag(filter.optString("name"));
                        arrayCompat.add(switchCompat);

                        layoutOptions.addView(itemview);
                    }
                }
            }
            else if(filter.optString("type").equalsIgnoreCase("list"))
            {
                View itemview = LayoutInflater.from(this).inflate(R.layout.item_recherche_option_choice, null);

                ImageView image = itemview.findViewById(R.id.image_filtres_carte);
                Spinner spinner = itemview.findViewById(R.id.spinner_filtres_option);
                ArrayList<String> list = new ArrayList<String>();
                // Title entry at position 0; the value labels follow at positions 1 and up.
                list.add(APDevTextManager.stringForKey("recherche_" + filter.optString("name")));

                // values is read without a null check; the same array becomes the spinner tag that
                // the search maps positions through.
                JSONArray values = filter.optJSONArray("values");

                int id = getResources().getIdentifier(filter.optString("name") + "_hd", "drawable", getPackageName());

                // Unlike bool rows, list rows are shown even without an icon.
                if(id != 0)
                    image.setImageResource(id);

                for(int y=0;y<values.length();y++)
                {
                    list.add(APDevTextManager.stringForKey("recherche_values_" + values.optString(y)));
                }

                SpinnerFilterAdapter adapter = new SpinnerFilterAdapter(this, R.layout.item_spinner_filter, list, filter.optString("name"));
                spinner.setAdapter(adapter);

                spinner.setTag(values);
                for(int y=0;y<values.length();y++)
                {
                    // The first value found in the saved string is selected, compared in lower case
                    // as the search saves it. With nothing saved and "default" true, the fallback
                    // string is "[<value>]", so the first value matches. Otherwise the fallback is
                    // "[]" and no value is preselected.
                    if(ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_FILTRES, "[" + (filter.optBoolean("default") ? values.optString(y) : "") + "]").toLowerCase().contains(values.optString(y).toLowerCase()))
                    {
                        // The selection is found by the value's label; with duplicate labels
                        // indexOf picks the first.
                        spinner.setSelection(list.indexOf(APDevTextManager.stringForKey("recherche_values_" + values.optString(y))));
                        break;
                    }
                }

                // Adapter and spinner are added together to keep the two lists aligned.
                arrayAdapter.add(adapter);
                arraySpinner.add(spinner);

                layoutOptions.addView(itemview);
            }
        }

        // Fixed good_rate row, always appended after the server rows when the star_hd drawable
        // exists.
        View itemview = LayoutInflater.from(this).inflate(R.layout.item_recherche_option, null);

        ImageView image = itemview.findViewById(R.id.image_filtres_carte);
        TextView text = itemview.findViewById(R.id.text_filtres_option);
        SwitchCompat switchCompat = itemview.findViewById(R.id.switch_filtres_option);

        int id = getResources().getIdentifier("star_hd", "drawable", getPackageName());

        if(id != 0)
        {
            image.setImageResource(id);
            text.setText(APDevTextManager.stringForKey("recherche_good_rate"));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_16));
            itemview.setLayoutParams(params);

            switchCompat.setTag("good_rate");

            if(jsonPrefs != null)
            {
                try {
                    switchCompat.setChecked(jsonPrefs.getBoolean("good_rate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    switchCompat.setChecked(false);
                }
            }
            else
                switchCompat.setChecked(false);

            arrayCompat.add(switchCompat);
            layoutOptions.addView(itemview);
        }

    }

    /**
     * Cette méthode attribut les listener pour capturer les evenement sur les layouts et vues
     */
    private void gestionListener()
    {
        imageClose.setOnClickListener(myClickListener);
        textRechercher.setOnClickListener(myClickListener);

        seekBarPassagers.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The label shows progress plus one, matching the nb_seats value saved on search.
                text = Integer.toString(progress+1);
                textSeekbar.setText(text);

                // Uses the bar's own width, not the screen estimate from onResume; the integer
                // division happens before conversion to float.
                float width = seekBar.getWidth() / seekBar.getMax();
                float progressFloat = width * seekBar.getProgress();
                textSeekbar.setTranslationX(progressFloat * ADJUST);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Only delegates, so keys keep their default handling.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty: this screen takes no action when another activity closes.
     */
    @Override
    protected void onOtherActivityClosed (int position)
    {

    }

    /**
     * Results from other activities are ignored; this screen reports its own choice through
     * preferences.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    }
}
