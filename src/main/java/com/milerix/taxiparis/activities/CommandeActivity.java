package com.milerix.taxiparis.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.fragments.commande.RechercheTaxiFragment;
import com.milerix.taxiparis.fragments.commande.TaxiEnRouteFragment;
import com.milerix.taxiparis.fragments.commande.TaxiPretFragment;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Follows a hail once sent: asks the server for it every few seconds while in front and shows
 * the screen of its status: searching a taxi, a taxi ready to come (to be accepted within the
 * countdown), the taxi on its way. A hail the taxi side ends is closed with its message.
 */
public class CommandeActivity extends BaseActivity implements BaseFragment.CallbackFragment {

    private static final long POLL_DELAY = 3000;
    private static final List<String> SEARCHING = Arrays.asList("emitted", "received", "sent_to_operator",
            "received_by_operator", "received_by_taxi");
    private static final List<String> ENDED_BY_TAXI = Arrays.asList("declined_by_taxi", "timeout_taxi",
            "incident_taxi", "failure");

    private Commande commande;
    private RechercheTaxiFragment rechercheFragment;
    private TaxiPretFragment pretFragment;
    private TaxiEnRouteFragment enRouteFragment;
    private Fragment shown;
    private final Handler handler = new Handler();
    private boolean stopped;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            ApplicationProject.getInstance().getRequests().getHeler(CommandeActivity.this, commande.getId_hail(),
                    new Requests.SimpleResponseInterface() {
                        @Override
                        public void onResponse(Object... response) {
                            if (!stopped && !isFinishing()) {
                                updateHailStatus((JSONObject) response[0], true);
                            }
                        }
                    });
            handler.postDelayed(this, POLL_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commande);
        commande = (Commande) getIntent().getSerializableExtra(C.EXTRA_object);
        rechercheFragment = RechercheTaxiFragment.newInstance(0);
        pretFragment = TaxiPretFragment.newInstance(1);
        enRouteFragment = TaxiEnRouteFragment.newInstance(2);
        rechercheFragment.update(commande);
        Object address = getIntent().getParcelableExtra(C.EXTRA_position);
        if (address instanceof Address) {
            rechercheFragment.setAddress((Address) address);
        }
        show(rechercheFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!stopped) {
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void show(Fragment fragment) {
        if (shown != fragment) {
            shown = fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_home, fragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * Shows the hail's state. save stores it as the last known state (PREFS_KEY_OBJ_HAIL); the
     * stored state is shown again, unsaved, when a status change fails.
     */
    public void updateHailStatus(JSONObject hail, boolean save) {
        if (save) {
            ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_OBJ_HAIL, hail.toString());
        }
        String status = hail.optString("status");
        commande.setStatus(status);
        if (hail.optJSONObject("taxi") != null) {
            commande.setTaxi(Utils.fromJSON(new TypeReference<Taxi>() {
            }, hail.optJSONObject("taxi").toString()));
        }
        if (SEARCHING.contains(status)) {
            show(rechercheFragment);
            rechercheFragment.update(commande);
        } else if ("accepted_by_taxi".equals(status)) {
            if (shown != pretFragment) {
                show(pretFragment);
                pretFragment.update(commande);
            } else {
                pretFragment.majWithCommande();
            }
        } else if ("accepted_by_customer".equals(status)) {
            show(enRouteFragment);
            enRouteFragment.update(commande);
        } else if (ENDED_BY_TAXI.contains(status)) {
            finishWithMessage("status_" + status);
        }
    }

    /** Stops following the hail. */
    public void cancelHandler() {
        stopped = true;
        handler.removeCallbacks(poll);
    }

    /** Stops following the hail and closes the screen once the message (a text key) is read. */
    public void finishWithMessage(String textKey) {
        cancelHandler();
        popUpSimpleOkDismissListener(APDevTextManager.stringForKey(textKey), null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Home is the main screen's: going there ends the order, and this screen closes with the ones
     * above the main screen, as on arrival.
     */
    @Override
    public void goToFragment(String mFragment) {
        if (HomeFragment.TAG.equals(mFragment)) {
            sendBroadcast(new Intent(FINISH_ALL_OTHER_ACTIVITIES_ACTION));
        } else {
            super.goToFragment(mFragment);
        }
    }

    /** Back is not a way out of a ride in progress (its screens have their own cancel). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && arrayFragment.isEmpty()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFragmentChanged(String fragmentTag) {
        shown = null;
    }

    @Override
    protected void onOtherActivityClosed(int position) {
    }

    @Override
    protected void onDestroy() {
        cancelHandler();
        super.onDestroy();
    }
}
