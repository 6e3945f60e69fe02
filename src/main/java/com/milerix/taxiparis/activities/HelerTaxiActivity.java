/*
 * Lets the user choose a pickup address and sends a hail request for it. Each resume runs a
 * background reverse geocode of the tracker's current position, which sets the chosen Address and
 * fills the autocomplete field. Each keystroke cancels the previous forward-geocode search and
 * starts a new one; when a search finishes, it replaces both the adapter's labels and the Address
 * list that a picked row indexes into. The hasChanged flag is set by typing and cleared by picking
 * a suggestion. Validation needs it cleared, then posts the order, saves the address parts to
 * preferences on success and opens CommandeActivity.
 */
package com.milerix.taxiparis.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.adapters.CustomArrayAdapter;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.maps.location.LocationUtils;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité de commande de la carte
 *
 */
public class HelerTaxiActivity extends OriginalActivity {
    public static String TAG = HelerTaxiActivity.class.getName();

    private TextView textDesc, textTitre, textValider;
    private ImageView imageClose;
    /**
     * Latest autocomplete search; the watcher cancels it before starting the next one.
     */
    private GeocodeAutoCompleteTask task;
    private EditText editAdresse;
    /**
     * Lets onResume prompt about location providers only once per activity instance, even across
     * several resumes.
     */
    private boolean askPermission = true;
    /**
     * Taxi identifier passed to postHeler; filled by initContent from the launching intent.
     */
    private String idTaxi = null;
    /**
     * Address objects in the same order as the adapter's labels, so a picked row's position
     * indexes straight into it. Each finished search replaces the whole list.
     */
    private List<Address> actualList = new ArrayList<>(5);
    private AutoCompleteTextView mAutoCompleteTextView;
    private ArrayAdapter<String> autoCompleteAdapter;
    /**
     * True once the user has typed since the last pick. Validation and the keyboard Done action
     * refuse to post while it is set, so the posted text always matches the Address it is sent
     * with.
     */
    private boolean hasChanged;

    private TextWatcher autoCompleteWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For a task cancelled before it ends, AsyncTask skips onPostExecute, so a slower,
            // older search cannot overwrite the suggestions of a newer one.
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
            }

            // The search uses the field's full current text, not just the changed part.
            task = new GeocodeAutoCompleteTask(HelerTaxiActivity.this, mAutoCompleteTextView.getText().toString());
            task.execute();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            mAutoCompleteTextView.showDropDown();
            // Any user edit marks the chosen address as stale until a suggestion is picked again.
            hasChanged = true;
        }
    };

    /**
     * Address sent on validation. It is set in the background by GeocodeLookupTask or by picking a
     * suggestion, and it stays null if neither has produced one.
     */
    private Address address;

    @Override
    protected void onOtherActivityClosed(int position) {

    }

    // COYCLE DE VIE
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heler);

        Utils.kpi("view_address");

        // initView must run first, because the text, listener and content steps use the view
        // fields it assigns.
        initView();

        initAPText();

        initContent();

        gestionListener();

    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bot);

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from CommandeActivity, so the field and address
        // are reset to the current position's address whenever a lookup succeeds.
        GeocodeLookupTask geoTask = new GeocodeLookupTask(this);
        geoTask.execute();

        // If location is not available yet, the providers prompt is shown once and the flag is
        // cleared so later resumes skip it.
        if (!LocationTracker.isLocationOK() && askPermission)
        {
            LocationUtils.askEnableProviders(this);

            askPermission = false;
        }

    }


    // INIT
    private void initView() {
        textTitre = findViewById(R.id.text_heler_titre);
        textDesc = findViewById(R.id.text_heler_rdv);
        textValider = findViewById(R.id.text_heler_valider);
        imageClose = findViewById(R.id.image_heler_close);
        editAdresse = findViewById(R.id.edit_heler_addresse);

        // The hidden field still receives the reverse-geocoded label; only the autocomplete field
        // is shown.
        editAdresse.setVisibility(View.GONE);

        mAutoCompleteTextView = initializeAutoCompleteTextView();
        setupAutoCompleteTextView(mAutoCompleteTextView);
    }

    private AutoCompleteTextView initializeAutoCompleteTextView(){
        return findViewById(R.id.autocomplete_heler_addresse);
    }

    /**
     * Wires the field to its adapter and watcher. A threshold of 1 opens suggestions from the
     * first typed character.
     */
    public void setupAutoCompleteTextView(AutoCompleteTextView view){
        autoCompleteAdapter = new CustomArrayAdapter(this,
            android.R.layout.simple_list_item_1);
        view.setThreshold(1);
        view.setAdapter(autoCompleteAdapter);
        view.addTextChangedListener(autoCompleteWatcher);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The flag is cleared before setTextFromAdress, which detaches the watcher, so
                // setting the label does not mark the text as changed again.
                hasChanged = false;
                // Relies on actualList and the adapter being refreshed together in
                // GeocodeAutoCompleteTask.onPostExecute.
                address = actualList.get(position);
                setTextFromAdress(address);
            }
        });
    }

    private void initAPText() {
        textTitre.setText(APDevTextManager.stringForKey("commande_popin_title"));
        textDesc.setText(APDevTextManager.stringForKey("commande_popin_rendezvous"));
        textValider.setText(APDevTextManager.stringForKey("commande_popin_valider"));
    }

    private void initContent() {
        if (getIntent() != null) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Without this extra, idTaxi stays null and no taxi is asked for.
                if (b.getString(C.EXTRA_id) != null) {
                    idTaxi = b.getString(C.EXTRA_id);
                }
            }
        }
    }

    private void gestionListener() {
        imageClose.setOnClickListener(myClickListener);
        textValider.setOnClickListener(myClickListener);
        mAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done acts as the validate button when the text matches a chosen address, and
                // shows the choose-an-address alert otherwise. Returning true consumes the action;
                // any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!hasChanged) {
                        textValider.performClick();
                    } else {
                        popUpSimpleOk(APDevTextManager.stringForKey("alert_chose_adress"));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /* -------------------------------------------------------------------------------
     * METHODES
     */
    public void showDialog(String text) {
        // Shows a message with one Ok button whose listener does nothing; pressing it only
        // dismisses the dialog. Used for the server's error message.
        AlertDialog.Builder builder = new AlertDialog.Builder(HelerTaxiActivity.this, R.style.Theme_AlertDialog);
        AlertDialog alertdialog = builder.create();

        alertdialog.setMessage(text);

        alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertdialog.show();
    }

    /*
     * FIN METHODES
     * -------------------------------------------------------------------------------
     */

    /* -------------------------------------------------------------------------------
     * LISTENER
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Close only finishes the screen. Validate does nothing when no address is known yet.
            if (v.equals(imageClose)) {
                finish();
            } else {
                if (v.equals(textValider)) {
                    if (hasChanged) {
                        popUpSimpleOk(APDevTextManager.stringForKey("alert_chose_adress"));
                    } else {
                        if (address != null) {
                            Utils.kpi("event_address_confirm");

                            final Commande commande = new Commande();
                            // Coordinates are sent as decimal strings, e.g. latitude 48.8566
                            // becomes "48.8566".
                            commande.setLat(address.getLatitude() + "");
                            commande.setLng(address.getLongitude() + "");
                            // The posted text is the field's label; because hasChanged is false
                            // here, it was set from this same address.
                            commande.setAdresse(mAutoCompleteTextView.getText().toString());

                            Requests requests = ApplicationProject.getInstance().getRequests();
                            requests.postHeler(HelerTaxiActivity.this, commande, idTaxi, new Requests.SimpleResponseInterface() {
                                @Override
                                public void onResponse(Object... response) {
                                    // The first response element is treated as the JSON body. An
                                    // "error" object yields its "message"; if "error" is not an
                                    // object or has no message, the JSONException keeps the
                                    // default French text.
                                    JSONObject data = (JSONObject) response[0];

                                    if (data.has("error")) {
                                        String message = "Une erreur s'est produite";
                                        try {
                                            JSONObject error = data.getJSONObject("error");
                                            message = error.getString("message");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        showDialog(message);
                                    } else {
                                        // On success, the four address parts are stored as they
                                        // are, including any that the geocoder left null, and the
                                        // order receives the returned identifiers, which optString
                                        // turns into "" when absent.
                                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE, address.getSubThoroughfare());
                                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_ADDRESS_THOROUGHFARE, address.getThoroughfare());
                                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_ADDRESS_POSTALCODE, address.getPostalCode());
                                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_ADDRESS_LOCALITY, address.getLocality());

                                        commande.setId_hail(data.optString("id_hail"));
                                        commande.setOd_id(data.optString("od_id"));
                                        commande.setStatus(data.optString("status"));

                                        Intent i = new Intent(HelerTaxiActivity.this, CommandeActivity.class);
                                        i.putExtra(C.EXTRA_object, commande);
                                        // Address is Parcelable, so the whole geocoded object can
                                        // travel as an extra.
                                        i.putExtra(C.EXTRA_position, address);
                                        startActivity(i);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    };
    /*
     * FIN LISTENER
     * -------------------------------------------------------------------------------
     */

    /* -------------------------------------------------------------------------------
     * TASKS
     */

    /**
     * Tâche exécuté pour géocoder les positions
     */
    public class GeocodeLookupTask extends AsyncTask<Void, Void, Void>{
        /**
         * Reverse-geocodes the tracker position into the activity's address field, showing the
         * loading indicator from start to end.
         */
        private Activity activity;
        private LatLng point;

        public GeocodeLookupTask(Activity act){
            activity = act;
            // The position is read when the task is built on the UI thread, so the lookup uses the
            // location as of this resume.
            point = new LatLng(LocationTracker.getLocation().getLatitude(), LocationTracker.getLocation().getLongitude());
        }

        @Override
        protected void onPreExecute() {
            ApplicationProject.getInstance().getRequests().showChargement(activity);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Builds a label from the parts present, e.g. "12", "Rue X", "75001", "Paris" gives
            // "12 Rue X, 75001 Paris". Without a street number it starts with a space.
            if (address != null){
                    String addressLabel = "";

                    if (address.getSubThoroughfare() != null) {
                        addressLabel += address.getSubThoroughfare();
                    }

                    if (address.getThoroughfare() != null) {
                        addressLabel += " " + address.getThoroughfare() + ",";
                    }

                    if (address.getPostalCode() != null) {
                        addressLabel +=  " " + address.getPostalCode();
                    }

                    if (address.getLocality() != null) {
                        addressLabel += " " + address.getLocality();
                    }

                    editAdresse.setText(addressLabel);
                    // The watcher is detached while the text is set, so filling the field starts
                    // no search and leaves hasChanged untouched.
                    mAutoCompleteTextView.removeTextChangedListener(autoCompleteWatcher);
                    mAutoCompleteTextView.setText(addressLabel);
                    mAutoCompleteTextView.addTextChangedListener(autoCompleteWatcher);

            }

            ApplicationProject.getInstance().getRequests().hideChargement();

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Geocoder geocoder = new Geocoder(HelerTaxiActivity.this, Locale.getDefault());
            try {
                // At most one result is requested. If nothing is found or an IOException occurs,
                // address keeps its previous value and onPostExecute reuses it.
                List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);

                if (addresses.size() > 0) {
                    address = addresses.get(0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Tâche exécuté pour autoCompléter une position à partir d'une string
     */
    public class GeocodeAutoCompleteTask extends AsyncTask<Void, Void, List<String>> {

    private Activity activity;
    private String search;
    // Each search fills its own lists, handed to the screen on the UI thread once it ends, so a
    // running search never changes what a pick reads, and a failed one shows no older results.
    private ArrayList addressList = new ArrayList();
    private List<Address> actualList = new ArrayList<>(5);

    /**
     * Holds the typed text; the search itself runs off the UI thread in doInBackground.
     */
    public GeocodeAutoCompleteTask(Activity act, String search){
        activity = act;
        this.search = search;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // The qualified name assigns the activity's list, which this task's field of the same name
        // hides.
        HelerTaxiActivity.this.actualList = actualList;
        autoCompleteAdapter.clear();
        // After an IOException the result is the empty list, so the adapter is cleared and no
        // suggestion is shown.
        for (int i = 0;i < result.size(); i++) {
            autoCompleteAdapter.add(result.get(i));
        }
        super.onPostExecute(result);
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            // The country name is appended to narrow results, e.g. "10 rue" is searched as "10 rue
            // France"; up to 12 candidates are fetched.
            List<Address> addresses = geocoder.getFromLocationName(search + " France", 12);

            // i counts accepted addresses and is also the slot each one is written to, so labels
            // and Address objects stay index-aligned; the i < 5 test caps the list at five.
            int i = 0;
            for (Address add : addresses){

                // Vérification des restrictions
                if (i < 5) {

                    String addressLabel = "";

                    // Parts that are null or hold the literal text "null" are skipped.
                    if (add.getSubThoroughfare() != null && !add.getSubThoroughfare().trim().equals("null")) {
                        addressLabel += add.getSubThoroughfare();
                    }

                    // Seules les adresses avec rue, code postal et ville sont retenues
                    if (add.getThoroughfare() != null && !add.getThoroughfare().trim().equals("null")) {
                        addressLabel += " " + add.getThoroughfare() + ",";

                        if (add.getPostalCode() != null && !add.getPostalCode().trim().equals("null")) {
                            addressLabel += " " + add.getPostalCode();

                            if (add.getLocality() != null && !add.getLocality().trim().equals("null")) {
                                addressLabel += " " + add.getLocality();

                                Log.d("DEV", "address " + addressLabel);

                                // Vérification des restrictions
                                if (!addressLabel.equals("") && addressLabel.length() > 6) {
                                    // Remplacement du trie
                                    if (addressList.size() - 1 >= i) {
                                        if (addressList.get(i) != null) {
                                            addressList.remove(i);
                                        }
                                    }
                                    // Labels are stored trimmed, so a label without a street
                                    // number loses its leading space.
                                    addressList.add(i, addressLabel.trim());


                                    if (actualList.size() - 1 >= i) {
                                        if (actualList.get(i) != null) {
                                            actualList.remove(i);
                                        }
                                    }
                                    actualList.add(i, add);

                                    i++;
                                }
                            }
                        }
                    }

                }
            }

            // A search with fewer results than the previous one drops the older suggestions.
            while (addressList.size() > i) addressList.remove(i);
            while (actualList.size() > i) actualList.remove(i);

            Log.d("DEV","ArrayList "+actualList.size());

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Labels are returned in the same order as actualList, so adapter row n matches Address n.
        return addressList;
    }
}
    /*
     * FIN TASKS
     * -------------------------------------------------------------------------------
     */


    /* -------------------------------------------------------------------------------
     * SETTERS
     */

    private void setTextFromAdress(Address add) {
        // Builds the label with the same part rules as the search but without requiring every
        // part, then sets it with the watcher detached so no new search starts.
        String addressLabel = "";
        if (add.getSubThoroughfare() != null && !add.getSubThoroughfare().trim().equals("null")){
            addressLabel += add.getSubThoroughfare();
        }
        if (add.getThoroughfare() != null && !add.getThoroughfare().trim().equals("null")){
            addressLabel += " " + add.getThoroughfare() + ",";
        }
        if (add.getPostalCode() != null && !add.getPostalCode().trim().equals("null")){
            addressLabel += " " + add.getPostalCode();
        }
        if (add.getLocality() != null && !add.getLocality().trim().equals("null")){
            addressLabel += " " + add.getLocality();
        }
        mAutoCompleteTextView.removeTextChangedListener(autoCompleteWatcher);
        mAutoCompleteTextView.setText(addressLabel);
        mAutoCompleteTextView.addTextChangedListener(autoCompleteWatcher);
    }

    /*
     * FIN SETTERS
     * -------------------------------------------------------------------------------
     */

    /* -------------------------------------------------------------------------------
     * OVERRIDES
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /*
     * FIN OVERRIDES
     * -------------------------------------------------------------------------------
     */
}
