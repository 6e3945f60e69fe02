/*
 * Shows the settings screen with the stored user phone number and a text that lets the user change
 * it. A tap on that text writes the connected flag as false and opens ConnexionActivity.
 * onCreateView inflates the layout once, then runs initView, initAPText, initContent and
 * gestionListener in that order. onResume runs initAPText again so the shown number matches the
 * preferences each time the screen comes back. onAttach requires the host context to implement
 * CallbackFragment, and onBack hands the back action to that callback.
 */
package com.milerix.taxiparis.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.ConnexionActivity;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

public class ParametresFragment extends BaseFragment {

    public static String TAG = "com.milerix.taxiparis.fragments.ParametresFragment";

    public interface ParametresListener extends CallbackFragment{

    }

    private TextView textDesc;
    private TextView textNum;
    private TextView textChange;


    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only textChange gets this listener, but the check keeps clicks from other views from
            // logging the user out.
            if (v.equals(textChange)){
                Utils.kpi("event_settings_phone");//KPI
                // The flag is written before the activity starts, so ConnexionActivity opens with
                // the user already marked as not connected.
                ApplicationProject.getInstance().getPrefManager().writeBoolean(C.PREFS_KEY_USER_CONNECTED, false);
                Intent intent = new Intent(getActivity(), ConnexionActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so the init steps run only on the first creation.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_parametres,container,false);
            Utils.kpi("view_settings");//KPI

            initView();
            initAPText();
            initContent();
            gestionListener();
        }else{
            // An Android view can have only one parent, so a reused view is detached from its old
            // container before being returned to the new one.
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }

        return view;
    }

    @Override
    protected void initView() {
        textDesc = view.findViewById(R.id.text_parametres_desc);
        textNum = view.findViewById(R.id.text_parametres_num);
        textChange = view.findViewById(R.id.text_parametres_changer_num);
    }

    @Override
    protected void initAPText() {

        // Only textDesc is checked, on the basis that initView finds all three views together.
        if(textDesc!=null){
            textDesc.setText(APDevTextManager.stringForKey("parametres_desc"));
            // When no number is stored, the empty default leaves this text blank.
            textNum.setText(ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_NUM, ""));
            textChange.setText(APDevTextManager.stringForKey("parametres_changer"));
        }
    }

    @Override
    protected void initContent() {
    }

    @Override
    protected void gestionListener() {
        // This must run after initView; before that, textChange is still null.
        textChange.setOnClickListener(myClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        initAPText();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBack() {
        // If the callback was never set, the back action is ignored.
        if(mCallBack!=null){
            mCallBack.popback();
        }
    }

    public void returnOnFragment(){
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try{
            // A failed cast is rethrown with a message naming the context, so a host that does not
            // implement CallbackFragment fails when it attaches.
            mCallBack = ((CallbackFragment)context);
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement CallbackFragment");
        }

    }

    @Override
    public void onScrollTop() {

    }

    @Override
    public void onShowKeyboard(boolean show) {

    }

}
