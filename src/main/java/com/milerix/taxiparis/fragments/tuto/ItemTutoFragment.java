/*
 * Shows one page of a tutorial. newInstance stores a page position in the fragment arguments.
 * onCreateView inflates the page layout, binds its title, description and image views, then reads
 * that position back and fills them with localized texts and a drawable for page 0, 1 or 2. majVue
 * repeats the read-and-fill step on a page already on screen. The views are fields set during
 * onCreateView, so filling them works only after that call.
 */
package com.milerix.taxiparis.fragments.tuto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;

public class ItemTutoFragment extends Fragment {

    public static String TAG = "com.milerix.taxiparis.fragments.tuto.ItemTutoFragment";

    private View view;

    //Composant
    private TextView textTitre;
    private TextView textDesc;
    private ImageView image;

    //Param
    private int pos;


    /**
     * Passing the position through the arguments Bundle rather than a constructor parameter lets
     * it survive when the system recreates the fragment, because fragments are rebuilt with their
     * saved arguments and the no-arg constructor.
     */
    public static final ItemTutoFragment newInstance(int pos) {
        ItemTutoFragment itemTutoFragment = new ItemTutoFragment();

        //Passage des paramètres du fragment
        final Bundle bundle = new Bundle();
        bundle.putInt(C.EXTRA_position, pos);
        itemTutoFragment.setArguments(bundle);

        return itemTutoFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_item_tuto, container, false);

        // initView must run before initContent, because the fill step writes into the views it
        // binds.
        initView();
        initAPText();

        initContent();

        gestionListener();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Init View
     */
    private void initView() {
        textTitre = view.findViewById(R.id.text_tuto_titre);
        textDesc = view.findViewById(R.id.text_tuto_desc);
        image = view.findViewById(R.id.image_tuto_circle);
    }

    private void initAPText() {

    }


    private void initContent() {
        //Recup des paramètres
        final Bundle bundle = getArguments();
        // Without arguments pos keeps its current value, which is 0 on a new instance, so the
        // first page is shown.
        if (bundle != null) {
            pos = bundle.getInt(C.EXTRA_position);
        }
        setVisibilityFromPos();
    }

    private void setVisibilityFromPos() {

        // Any position other than 0, 1 or 2 matches no case and leaves the texts and image as the
        // layout defines them.
        switch (pos) {
            case 0:
                textTitre.setText(APDevTextManager.stringForKey("tuto_title1"));
                textDesc.setText(APDevTextManager.stringForKey("tuto_desc1"));
                image.setImageResource(R.drawable.img_01);
                break;
            case 1:
                textTitre.setText(APDevTextManager.stringForKey("tuto_title2"));
                textDesc.setText(APDevTextManager.stringForKey("tuto_desc2"));
                image.setImageResource(R.drawable.img_02);
                break;
            case 2:
                textTitre.setText(APDevTextManager.stringForKey("tuto_title3"));
                textDesc.setText(APDevTextManager.stringForKey("tuto_desc3"));
                image.setImageResource(R.drawable.img_03);
                break;
        }



    }

    /**
     * Call this only after onCreateView, since the views it fills are null before then.
     */
    public void majVue(){
        initContent();
    }

    /**
     * Gestion des listener
     */
    private void gestionListener() {
    }

    /**
     * Listener global
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View view){
        }
    };
}
