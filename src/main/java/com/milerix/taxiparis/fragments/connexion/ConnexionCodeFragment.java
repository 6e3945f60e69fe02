/*
 * Checks the code the user received by SMS against the one saved in preferences under
 * C.PREFS_KEY_CODE_SMS. A match sets the connected flag and finishes the host activity, while an
 * empty field or a wrong code only shows a popup. The "no code" link moves ConnexionActivity back
 * to position 0. Each onCreateView inflates the view anew and runs the same init sequence that
 * binds views, texts and listeners.
 */
package com.milerix.taxiparis.fragments.connexion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.ConnexionActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

public class ConnexionCodeFragment extends BaseFragment {

    public static final String TAG = "com.milerix.taxiparis.fragments.connexion.ConnexionCodeFragment";

    private TextView textDesc;
    private TextView textNum;
    private TextView textFail;
    private TextView textValider;
    private EditText editNum;

    public static final ConnexionCodeFragment newInstance(int position) {
        return new ConnexionCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated on every call, so the view fields always point at the current layout.
        view = inflater.inflate(R.layout.fragment_connexion_code, container, false);

        Utils.kpi("view_logincode");

        initView();
        initAPText();
        initContent();
        gestionListener();

        return view;
    }

    @Override
    public void onBack() {

    }

    @Override
    public void onScrollTop() {

    }

    @Override
    protected void initView() {
        textDesc = view.findViewById(R.id.text_connexion_code_desc);
        textNum = view.findViewById(R.id.text_connexion_code_num);
        textFail = view.findViewById(R.id.text_connexion_code_fail);
        textValider = view.findViewById(R.id.text_connexion_code_valider);
        editNum = view.findViewById(R.id.edit_connexion_code_num);
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void initAPText() {
        textDesc.setText(APDevTextManager.stringForKey("code_desc"));

        textFail.setText(APDevTextManager.stringForKey("code_no_code"));

        textValider.setText(APDevTextManager.stringForKey("connexion_valider"));

        editNum.setHint(APDevTextManager.stringForKey("code_recu_par_sms"));
        // The hint text is set here, and the typeface comes from a static field on MainActivity.
        editNum.setTypeface(MainActivity.typeRegular);
    }

    @Override
    protected void gestionListener() {
        textFail.setOnClickListener(myClickListener);
        textValider.setOnClickListener(myClickListener);
    }

    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(textFail)) {
                // Logged as a resend-code event, then the activity slides back to position 0.
                Utils.kpi("event_login_resendcode");
                ((ConnexionActivity) getActivity()).slideTo(0);
            } else if (v.equals(textValider)) {

                Utils.kpi("event_login_code");

                // An empty field is rejected here, so the comparison below only ever runs on text
                // the user typed.
                if (editNum.length() == 0) {
                    ((OriginalActivity) getActivity()).popUpSimpleOk(APDevTextManager.stringForKey("alert_connexion_fill_mdp"));
                } else {
                    // Exact string equality: any difference, including case or surrounding spaces,
                    // counts as a wrong code.
                    if (editNum.getText().toString().equals(ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_CODE_SMS, ""))) {
                        // Marks the user as connected in preferences before the login activity is
                        // closed.
                        ApplicationProject.getInstance().getPrefManager().writeBoolean(C.PREFS_KEY_USER_CONNECTED, true);
                        getActivity().finish();
                    } else {
                        ((OriginalActivity) getActivity()).popUpSimpleOk(APDevTextManager.stringForKey("alert_code_fail"));
                    }
                }
            }
        }
    };

    @Override
    public void onShowKeyboard(boolean shown) {

    }
}
