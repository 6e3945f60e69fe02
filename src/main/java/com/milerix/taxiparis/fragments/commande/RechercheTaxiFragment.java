/*
 * Shows the waiting screen while a taxi request is being searched: the waiting texts, the pickup
 * address and a cancel action. The address comes from setAddress or, when none has been given,
 * from four address entries in preferences. majAddress draws it on every setAddress and every
 * onResume. update stores the Commande, and the cancel action reacts only once one is set.
 * Confirming the cancel hides the progress bar and calls cancelHandler on the host
 * CommandeActivity. It then sends the status "not_processed_by_customer" for the order's id_hail
 * and finishes the activity when the response arrives.
 */
package com.milerix.taxiparis.fragments.commande;

import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.PrefsManager;
import com.milerix.taxiparis.utils.Utils;

public class RechercheTaxiFragment extends BaseFragment {

    public static String TAG = "com.milerix.taxiparis.fragments.commande.RechercheTaxiFragment";

    private TextView textTitre;
    private TextView textDesc;
    private TextView textAdresseTitre;
    private TextView textAdresseDesc;
    private TextView textAnnuler;

    private ProgressBar progressBar;

    private Commande commande;
    private Address address;

    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel needs the order's id_hail, so taps before update has supplied a Commande
            // do nothing.
            if(v.equals(textAnnuler) && commande != null){
                Utils.kpi("event_search_cancel");//KPI

                ((OriginalActivity)getActivity()).popUpSimpleChoix( APDevTextManager.stringForKey("demande_cancel"),
                        APDevTextManager.stringForKey("FrameworkYes"),
                        APDevTextManager.stringForKey("FrameworkNo"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner is hidden as soon as the user confirms, before the
                                // server has answered.
                                if(progressBar!=null){
                                    progressBar.setVisibility(View.INVISIBLE);
                                }

                                // The dialog callback can arrive while the host is finishing. The
                                // cast requires the host to be a CommandeActivity.
                                if(getActivity()!=null && !getActivity().isFinishing()){
                                    ((CommandeActivity)getActivity()).cancelHandler();
                                }

                                // The request is sent whether or not the activity check above
                                // passed. The screen closes only in the response callback, so it
                                // stays up until the server replies.
                                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), commande.getId_hail(), "not_processed_by_customer", new Requests.SimpleResponseInterface() {
                                    @Override
                                    public void onResponse(Object... response) {

                                        // The response can arrive after the fragment has left its
                                        // activity, when getActivity returns null.
                                        if(getActivity()!=null && !getActivity().isFinishing()){
                                            getActivity().finish();
                                        }
                                    }
                                });


                            }
                        },
                        null);

            }
        }
    };

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public RechercheTaxiFragment() {
    }

    /**
     * The position goes into the arguments Bundle rather than a field, so it survives when the
     * framework recreates the fragment.
     */
    public static RechercheTaxiFragment newInstance(int position) {
        RechercheTaxiFragment fragment = new RechercheTaxiFragment();
        Bundle args = new Bundle();
        args.putInt(C.EXTRA_position,position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse as in other fragments: the layout is inflated once, and a reused view is
        // detached from its previous parent.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_recherche_taxi, container, false);
            Utils.kpi("view_taxisearch");

            initView();
            initAPText();
            initContent();
            gestionListener();
        }else{
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }

        return view;
    }

    @Override
    protected void initView() {

        textTitre = view.findViewById(R.id.text_commande_recherche_titre);
        textDesc = view.findViewById(R.id.text_commande_recherche_desc);
        textAdresseTitre = view.findViewById(R.id.text_commande_recherche_adresse_titre);
        textAdresseDesc = view.findViewById(R.id.text_commande_recherche_adresse_desc);
        textAnnuler = view.findViewById(R.id.text_commande_recherche_annuler);

        progressBar = view.findViewById(R.id.progress_commande_recherche);
    }

    @Override
    protected void initAPText() {

        // textAdresseDesc is not set here; majAddress fills it.
        textTitre.setText(APDevTextManager.stringForKey("demande_attente"));
        textDesc.setText(APDevTextManager.stringForKey("demande_patienter"));
        textAdresseTitre.setText(APDevTextManager.stringForKey("demande_adresse"));
        textAnnuler.setText(APDevTextManager.stringForKey("demande_annuler"));
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void gestionListener() {
        textAnnuler.setOnClickListener(myClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setAddress may have been called before the views existed, and majAddress then skipped
        // the text. Redrawing here shows that address.
        majAddress();
    }

    /**
     * Stores the order only; nothing on screen changes.
     */
    public void update(Commande commande){
        this.commande = commande;
    }

    public void setAddress(Address address){
        this.address = address;

        // If the view is not built yet, only the field is kept, and onResume draws it later.
        majAddress();
    }

    /**
     * Builds "number street", a line break, then " postcode locality". For example, 12, Rue Cler,
     * 75007 and Paris give "12 Rue Cler\n 75007 Paris". A missing part is skipped, but the spaces
     * before the others stay.
     */
    private void majAddress(){
        String texte = "";
        // An Address whose parts are all null produces empty text, which clears the field.
        if(address != null){
            if(address.getSubThoroughfare() != null){
                texte += address.getSubThoroughfare();
            }
            if(address.getThoroughfare() != null){
                texte += " "+address.getThoroughfare()+"\n";
            }
            if(address.getPostalCode() != null){
                texte += " "+address.getPostalCode();
            }
            if(address.getLocality() != null){
                texte += " "+address.getLocality();
            }

            if(textAdresseDesc!=null){
                textAdresseDesc.setText(texte);
            }
        }else{
            //initialisation par prefs

            PrefsManager prefs = ApplicationProject.getInstance().getPrefManager();

            // Missing keys read as the "" default and are skipped just like empty values. The
            // parts join in the same format as the Address branch.
            if(!prefs.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE,"").equals("") && prefs.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE,"") != null){
                texte += prefs.readString(C.PREFS_KEY_ADDRESS_SUBTHOROUGHFARE,"");
            }
            if(!prefs.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE,"").equals("") && prefs.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE,"") != null){
                texte += " "+prefs.readString(C.PREFS_KEY_ADDRESS_THOROUGHFARE,"")+"\n";
            }
            if(!prefs.readString(C.PREFS_KEY_ADDRESS_POSTALCODE,"").equals("") && prefs.readString(C.PREFS_KEY_ADDRESS_POSTALCODE,"") != null){
                texte += " "+prefs.readString(C.PREFS_KEY_ADDRESS_POSTALCODE,"");
            }
            if(!prefs.readString(C.PREFS_KEY_ADDRESS_LOCALITY,"").equals("") && prefs.readString(C.PREFS_KEY_ADDRESS_LOCALITY,"") != null){
                texte += " "+prefs.readString(C.PREFS_KEY_ADDRESS_LOCALITY,"");
            }

            // Before initView has run, the text is built but not shown.
            if(textAdresseDesc!=null){
                textAdresseDesc.setText(texte);
            }

        }
    }

    /**
     * Left empty, so onBack has no effect on this screen.
     */
    @Override
    public void onBack() {

    }

    @Override
    public void onScrollTop() {

    }

    @Override
    public void onShowKeyboard(boolean show) {

    }
}
