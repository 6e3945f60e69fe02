/*
 * Phone-number login screen: it loads the country list in the background, lets the user pick a
 * dialing code from a searchable dialog, and on validation joins that code with the typed number
 * and sends it to the login request. The dialog writes the chosen code into the indicator text and
 * sets hasSelectedIndic, which the validate handler requires along with a non-empty number. The
 * login answer is stored in preferences and in the local configuration, then the hosting
 * ConnexionActivity slides to its next step. onCreateView fires the countries request, then binds
 * views, sets texts and attaches listeners in that order, since each later step reads fields set
 * by an earlier one.
 */
package com.milerix.taxiparis.fragments.connexion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milerix.MileRixManager;
import com.milerix.manager.text.APTextManager;
import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.ConnexionActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.adapters.CountryRecyclerAdapter;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Country;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.PrefsManager;
import com.milerix.taxiparis.utils.RecyclerItemClickListener;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnexionTelephoneFragment extends BaseFragment {

    /**
     * Fully qualified class name used as the tag string for this fragment.
     */
    public static final String TAG = "com.milerix.taxiparis.fragments.connexion.ConnexionTelephoneFragment";

    /**
     * Retourne une nouvelle instance de la class Connexion sous forme de fragment
     *
     * @param index index
     * @return ConnexionTelephoneFragment
     */
    public static final ConnexionTelephoneFragment newInstance(int index) {
        return new ConnexionTelephoneFragment();
    }

    private TextView textNum;
    private TextView textDesc;
    private TextView textValider;
    private TextView textIndicateur;
    private RelativeLayout btnIndicateur;
    private EditText editNum;
    private PrefsManager prefs;

    // Empty until the countries request answers, so the picker can open before it.
    private ArrayList<Country> mCountries = new ArrayList<>();

    /**
     * Set only by a row tap in the country dialog and never reset in this class; validation
     * refuses to send while it is false, so the user has to pick a country at least once.
     */
    private boolean hasSelectedIndic = false;

    /**
     * Single handler shared by the validate text and the indicator text; it tells them apart by
     * comparing the clicked view, so any other view given this listener does nothing.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(textValider)) {
                // Both conditions are required: an empty number or no chosen dialing code leads to
                // the fill-in alert in the else branch, and nothing is sent.
                if (editNum.getText().length() != 0 && hasSelectedIndic) {


                    Utils.kpi("event_login_phone");

                    String phone = editNum.getText().toString();

                    // On retire le 0 en trop si le numéro se compose de 10 chiffres
                    if (phone.startsWith("0") && phone.length() == 10) {
                        // Example: "0612345678" has ten characters and a leading zero, so it
                        // becomes "612345678"; a nine-digit "612345678" or an eleven-character
                        // entry is kept as typed.
                        phone = phone.substring(1, phone.length());
                    }

                    // The indicator text already starts with "+" as set by the dialog, so with
                    // "+33" the example above gives "+33612345678".
                    String numero = textIndicateur.getText() + phone;


                    // The step change in this callback checks getActivity() for null and for
                    // finishing before the cast, so a response that comes after the fragment has
                    // lost its activity changes no screen.
                    ApplicationProject.getInstance().getRequests().connexion(getActivity(), numero, new Requests.SimpleResponseInterface() {
                        @Override
                        public void onResponse(Object... objects) {
                            // The first response element is read as the JSON body string; an empty
                            // response skips storage but still reaches the step change below.
                            if (objects.length != 0) {
                                try {
                                    JSONObject object = new JSONObject((String) objects[0]);

                                    // optString returns an empty string for a missing key, so an
                                    // absent field overwrites the stored value with an empty
                                    // string instead of throwing.
                                    prefs.writeString(C.PREFS_KEY_USER_TOKEN, object.optString("token"));
                                    prefs.writeString(C.PREFS_KEY_USER_ID, object.optString("id"));
                                    prefs.writeString(C.PREFS_KEY_CODE_SMS, object.optString("code"));
                                    prefs.writeString(C.PREFS_KEY_USER_NUM, object.optString("phone"));

                                    // Besides the preference copy, the token is handed to
                                    // MileRixManager's local configuration.
                                    MileRixManager.getInstance().getLocalConfiguration().setUserToken(object.optString("token"));

                                } catch (JSONException e) {
                                    // Only the JSONObject constructor can throw here, so a
                                    // malformed body writes nothing; the error is just logged and
                                    // the step change below still runs.
                                    APLog.d("INFO", "Error JSON Connexion " + e.getMessage());
                                }
                            }

                            // Passage etape suivante
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((ConnexionActivity) getActivity()).slideTo(1);
                            }
                        }
                    });


                } else {
                    ((OriginalActivity) getActivity()).popUpSimpleOk(APDevTextManager.stringForKey("alert_connexion_fill_telephone"));
                }
            } else if (v.equals(textIndicateur)) {
                showPopinCountry();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_connexion_telephone, container, false);

        Utils.kpi("view_loginphone");

        prefs = ApplicationProject.getInstance().getPrefManager();

        // Récupération des pays
        ApplicationProject.getInstance().getRequests().countries(getActivity(), new Requests.SimpleResponseInterface() {
            @Override
            public void onResponse(Object... objects) {
                JSONArray array = null;
                try {
                    array = new JSONArray((String) objects[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The field is reassigned, not filled: a dialog already open keeps its first
                // adapter's list, but its search handlers read this field again on each change and
                // so pick up the loaded countries.
                mCountries = (ArrayList<Country>) Country.getCountriesFromJsonArray(array);
            }
        });

        // Order matters: initView binds the fields that initAPText and gestionListener use, so
        // calling either before it would dereference null views.
        initView();
        initAPText();
        initContent();
        gestionListener();

        return view;
    }

    @Override
    protected void initView() {

        textDesc = view.findViewById(R.id.text_connexion_telephone_desc);
        textNum = view.findViewById(R.id.text_connexion_telephone_num);
        textValider = view.findViewById(R.id.text_connexion_telephone_valider);

        editNum = view.findViewById(R.id.edit_connexion_telephone_num);
        editNum.setTypeface(MainActivity.typeRegular);

        btnIndicateur = view.findViewById(R.id.btn_indicateur);
        textIndicateur = view.findViewById(R.id.text_connexion_telephone_indicateur);

    }

    @Override
    protected void initAPText() {

        textDesc.setText(APDevTextManager.stringForKey("connexion_desc_v2"));
        textNum.setText(APDevTextManager.stringForKey("connexion_exemple_numero_v2"));

        textValider.setText(APDevTextManager.stringForKey("connexion_valider"));

        editNum.setHint(APDevTextManager.stringForKey("connexion_numero"));
        editNum.setTypeface(MainActivity.typeRegular);

    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void gestionListener() {

        // Only these two views get the shared listener, and its onClick tells them apart by
        // identity.
        textValider.setOnClickListener(myClickListener);
        textIndicateur.setOnClickListener(myClickListener);

    }

    @Override
    public void onBack() {

    }

    @Override
    public void onShowKeyboard(boolean isShowed) {

    }

    /**
     * Méthode qui permet d'afficher une popin à l'utilisateur pour lui permettre de choisir son
     * indicatif téléphonique.
     */
    public void showPopinCountry() {


        // A new dialog is built on every call, so the adapter and search field start fresh from
        // the current country list each time it opens.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView((R.layout.dialog_country));

        // One-element array so the anonymous listeners below can swap the adapter while the
        // variable stays final; the row click reads adapter[0], so a position always indexes the
        // list currently shown, filtered or not.
        final CountryRecyclerAdapter[] adapter = {new CountryRecyclerAdapter(mCountries)};

        RecyclerView recycler = dialog.findViewById(R.id.dialog_country_recycler_country);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recycler.setAdapter(adapter[0]);

        recycler.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int pos) {
                hasSelectedIndic = true;
                // Example: tapping a row whose code is 33 sets the indicator to "+33", which the
                // validate handler then puts before the number.
                textIndicateur.setText("+" + adapter[0].getCountries().get(pos).getCode());
                dialog.cancel();
            }
        }));

        final EditText editSearch = dialog.findViewById(R.id.dialog_country_edit);
        editSearch.setHint(APTextManager.stringForKey("filtres_rechercher"));
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filtering starts at two characters: typing "fr" keeps only names containing "fr"
                // in any case, going back to one character keeps the last filtered list, and
                // clearing the field restores the full list.
                if (editSearch.length() > 1) {
                    adapter[0] = new CountryRecyclerAdapter(findByName(editSearch.getText().toString(), mCountries));
                    recycler.setAdapter(adapter[0]);
                } else if (editSearch.length() == 0) {
                    adapter[0] = new CountryRecyclerAdapter(mCountries);
                    recycler.setAdapter(adapter[0]);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editSearch.setSelected(false);

        final Button button = dialog.findViewById(R.id.dialog_country_cancel);
        button.setText(APTextManager.stringForKey("cancel"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    @Override
    public void onScrollTop() {
    }

    private ArrayList<Country> findByName(String text, ArrayList<Country> mCountries) {
        ArrayList<Country> result = new ArrayList<>();

        for (Country c : mCountries) {
            // Case-insensitive substring test on the name, so "FRA" matches any name containing
            // "fra" anywhere; an empty text would match every country.
            if (c.getName().toLowerCase().contains(text.toLowerCase())) {
                result.add(c);
            }
        }

        return result;
    }


}
