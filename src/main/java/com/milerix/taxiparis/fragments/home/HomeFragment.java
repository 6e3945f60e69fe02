/*
 * Builds the map screen: it inflates the layout, creates a MapHomeManager bound to the map view
 * with this fragment as its callback target, and a HomePresenter that fetches stations and taxis
 * and pushes them into that manager. onCreateView must run before anything else, because every
 * other method dereferences the views, presenter or manager it creates. Each resume resets the
 * hail label, resumes the map, shows stations and reloads the osmdroid configuration. Location and
 * filter callbacks from the activity trigger taxi reloads through the presenter, and tapping the
 * hail panel opens HelerTaxiActivity with the selected taxi's id when one is selected.
 */
package com.milerix.taxiparis.fragments.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.HelerTaxiActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import org.osmdroid.config.Configuration;
import org.osmdroid.views.MapView;

/**
 * Fragment that displays the open street map with embedded infos on top.
 */
public class HomeFragment extends BaseFragment implements HomeView, MapHomeView {

    public static String TAG = "com.milerix.taxiparis.fragments.home.HomeFragment";

    /**
     * View references filled by initView and the shake animation loaded by initContent; all four
     * stay null until onCreateView has run.
     */
    private ImageView imageRecentrer;
    private RelativeLayout layoutHeler;
    private TextView textHeler;
    private Animation animation;

    private HomePresenter presenter;
    private MapHomeManager mapManager;

    /**
     * Stays true until onLocationChanged handles its first fix, so only that first fix centers the
     * map and later fixes just move the user position.
     */
    private boolean firstLocation=true;

    @Override
     public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inherited view field must be set first, since initView looks up the child views
        // through it.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        Utils.kpi("view_map");
        MapView mapView = view.findViewById(R.id.map);
        // The presenter is built from the manager it delivers results to, so the manager has to
        // exist before it.
        mapManager = new MapHomeManager(mapView, getContext(), this);
        presenter = new HomePresenter(getContext(), mapManager);
        // initView must precede gestionListener, which attaches the click listener to the views
        // found here; initContent loads the animation that updateViewHeler plays.
        initView();
        initAPText();
        initContent();
        gestionListener();
        // The map is initialised last, once views and listeners are wired; a granted permission
        // result runs the same call again.
        mapManager.initMap();
        return view;
    }

    public void removeInfoTaxiSelected() {
        mapManager.removeInfoTaxiSelected();
    }

    @Override
    public void updateViewHeler(boolean taxiSelected) {
        layoutHeler.setSelected(taxiSelected);
        setTextHeler(taxiSelected);
        if (taxiSelected) {
            layoutHeler.startAnimation(animation);
        }
    }

    @Override
    public void showUserNotInParis() {
        // The message comes from APDevTextManager, and OK only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage(APDevTextManager.stringForKey("user_not_in_paris"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Called with the result of a permission request
     *
     * @param requestCode  request code entered in {@link #requestPermissions(String[], int)}
     * @param permissions  permissions requested
     * @param grantResults permissions granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The requested permission's result is checked only for this request code, which must
        // match the one used when requesting. Only the first entry is read. On a grant the map is
        // set up again; on denial or an empty result nothing happens.
        if (requestCode == 42) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapManager.initMap();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the label to its unselected text, whatever taxi selection the map
        // still holds.
        setTextHeler(false);
        mapManager.onResume();
        // Reuses the cached station list when it is non-empty; otherwise a network request is
        // made.
        presenter.getStations();
        Configuration.getInstance().load(getActivity(),PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    @Override
    public void loadTaxis() {
        presenter.getTaxis();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The map manager is detached before the superclass tears the fragment down.
        mapManager.onDetach();
        super.onDestroy();
    }

    @Override
    protected void initAPText() {

    }

    @Override
    protected void initView() {
        imageRecentrer = view.findViewById(R.id.image_home_recentrer);
        layoutHeler = view.findViewById(R.id.layout_home_heler);
        textHeler = view.findViewById(R.id.text_home_heler);
    }

    @Override
    protected void initContent() {
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
    }

    @Override
    protected void gestionListener() {
        imageRecentrer.setOnClickListener(myClickListener);
        layoutHeler.setOnClickListener(myClickListener);
    }

    /**
     * Builds a two-line label: key map_heler on the first line, then map_cetaxi when a taxi is
     * selected or map_untaxi otherwise, each line with its own style and typeface.
     */
    public void setTextHeler(boolean isSelected) {
        //Title
        String title1 = APDevTextManager.stringForKey("map_heler");
        String title2 = APDevTextManager.stringForKey(isSelected ? "map_cetaxi" : "map_untaxi");

        Utils.setTextTwoStyle(textHeler, getActivity(), title1 + "\n", title2,
                R.style.TextWhiteBig, R.style.TextWhiteMedium,
                MainActivity.typeDeliciousBold, MainActivity.typeDeliciousRoman);

    }

    /**
     * One shared listener tells the two clickable views apart by comparing the clicked view.
     */
    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(imageRecentrer)) {
                mapManager.onClickGPSCenter();
            } else if (v.equals(layoutHeler)) {
                Utils.kpi("event_map_hail");
                Intent intent = new Intent(getActivity(), HelerTaxiActivity.class);
                // FLAG_ACTIVITY_NO_HISTORY keeps the hail activity off the back stack once the
                // user leaves it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                String idSelection = mapManager.getIdTaxiSelected();
                // With no taxi selected the activity still starts, just without the id extra.
                if (idSelection != null) {
                    intent.putExtra(C.EXTRA_id, idSelection);
                }
                startActivity(intent);
            }
        }
    };

    /*
     * Callbacks from activity
     */
    public void onFiltreChosen() {
        // Calls loadTaxis directly rather than getTaxis, so the cache is bypassed and the newly
        // stored filters are sent.
        presenter.loadTaxis();
    }

    public void onLocationChanged() {
        // Skips everything if the callback arrives before onCreateView has created the manager.
        if (mapManager != null) {
            presenter.loadTaxis();
            if (firstLocation) {
                mapManager.centerMapOnUser();
                firstLocation = false;
            } else {
                mapManager.updateUserPosition();
            }
        }
    }

    @Override
    public void onBack() {

    }

    @Override
    public void onScrollTop() {

    }

    @Override
    public void onShowKeyboard(boolean status) {

    }
}
