/*
 * Shows the taxi that took the customer's hail and gives the customer 15 seconds to confirm or
 * decline it. update stores the order and restarts a countdown that drives the progress wheel, the
 * seconds counter and the green/red colours. It also fills in the operator name, description,
 * image, stars and options. Confirming cancels the countdown and posts "accepted_by_customer",
 * then passes the server reply to CommandeActivity. Declining asks first, then posts
 * "declined_by_customer" and closes the activity; letting the time run out posts
 * "timeout_customer". Both buttons and the timeout read the hail id of the order last given to
 * update.
 */
package com.milerix.taxiparis.fragments.commande;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;
import com.milerix.taxiparis.widgets.other.ProgressWheel;

import org.json.JSONObject;

public class TaxiPretFragment extends BaseFragment {

    public static String TAG = "com.milerix.taxiparis.fragments.commande.TaxiPretFragment";

    /**
     * Countdown length in milliseconds (15 s); it is also the divisor for the wheel angle and for
     * the colour threshold.
     */
    private static final int TIME = 15000;

    private TextView textNum;
    private TextView textTitre;
    private TextView textDesc;
    private TextView textTime;
    private TextView textSecondes;
    private TextView textConfirmation;
    private TextView textConfirmer;
    private TextView textAnnuler;

    private ImageView imageStar1;
    private ImageView imageStar2;
    private ImageView imageStar3;
    private ImageView imageStar4;
    private ImageView imageStar5;
    private ImageView imageTaxi;

    private LinearLayout layoutStars;
    private LinearLayout layoutOptions;

    /**
     * Read from resources in initContent and applied on each tick: the "Clair" variants colour the
     * wheel rim, the plain ones the bar and the texts.
     */
    private int vert;
    private int vertClair;
    private int rouge;
    private int rougeClair;

    private ProgressWheel wheel;

    /**
     * Order last passed to update; its hail id goes with every status change sent from this
     * screen.
     */
    private Commande commande;

    /**
     * Running countdown, or null before the first update; cancelled on confirm, on decline, on
     * replacement and in onDestroy.
     */
    private CountDownTimer timer;

    public static TaxiPretFragment newInstance(int position) {
        TaxiPretFragment f = new TaxiPretFragment();
        Bundle args = new Bundle();
        args.putInt(C.EXTRA_position, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the fragment's view is recreated. On later calls it is
        // only detached from its old parent so it can be returned again, since a view that still
        // has a parent cannot be added to a new container, and listeners are not bound twice.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_taxi_pret, container, false);

            initView();
            initAPText();
            initContent();
            gestionListener();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        Utils.kpi("view_taxiready");

        return view;
    }

    @Override
    public void onBack() {

    }

    @Override
    protected void initView() {
        textTitre = view.findViewById(R.id.text_commande_taxi_pret_titre);
        textNum = view.findViewById(R.id.text_commande_taxi_pret_num);
        textDesc = view.findViewById(R.id.text_commande_taxi_pret_desc);
        textTime = view.findViewById(R.id.text_commande_taxi_pret_time);
        textSecondes = view.findViewById(R.id.text_commande_taxi_pret_secondes);
        textConfirmation = view.findViewById(R.id.text_commande_taxi_pret_confirmation);
        textConfirmer = view.findViewById(R.id.text_commande_taxi_pret_confirmer);
        textAnnuler = view.findViewById(R.id.text_commande_taxi_pret_annuler);

        layoutStars = view.findViewById(R.id.layout_commande_taxi_pret_star);
        layoutOptions = view.findViewById(R.id.layout_commande_taxi_pret_options);

        imageTaxi = view.findViewById(R.id.image_commande_taxi_pret);
        imageStar1 = view.findViewById(R.id.image_commande_taxi_pret_star_1);
        imageStar2 = view.findViewById(R.id.image_commande_taxi_pret_star_2);
        imageStar3 = view.findViewById(R.id.image_commande_taxi_pret_star_3);
        imageStar4 = view.findViewById(R.id.image_commande_taxi_pret_star_4);
        imageStar5 = view.findViewById(R.id.image_commande_taxi_pret_star_5);

        wheel = view.findViewById(R.id.progress_commande_taxi_pret);
        // Starts with no rim shader, a white contour and a full 360-degree wheel, so the wheel
        // looks complete before the first tick.
        wheel.setRimShader(null);
        wheel.setContourColor(Color.WHITE);
        wheel.setProgress(360);
    }

    @Override
    protected void initContent() {
        vert = getResources().getColor(R.color.vert);
        vertClair = getResources().getColor(R.color.vertTransparent);
        rouge = getResources().getColor(R.color.rouge);
        rougeClair = getResources().getColor(R.color.rougeTransparent);
    }

    @Override
    protected void initAPText() {
        textTitre.setText(APDevTextManager.stringForKey("demande_taxi_pret"));
        textSecondes.setText(APDevTextManager.stringForKey("demande_secondes"));
        textConfirmation.setText(APDevTextManager.stringForKey("demande_confirmation"));
        textConfirmer.setText(APDevTextManager.stringForKey("demande_confirmer"));
        textAnnuler.setText(APDevTextManager.stringForKey("demande_annuler"));
    }

    @Override
    protected void gestionListener() {
        textAnnuler.setOnClickListener(myClickListener);
        textConfirmer.setOnClickListener(myClickListener);
    }

    private View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two checks are independent, but a clicked view can only match one of the two
            // buttons.
            if (v.equals(textAnnuler))
                cancelTheRide();

            if (v.equals(textConfirmer)) {

                Utils.kpi("event_taxiready_confirm");

                // Stopping the countdown first keeps it from later posting a timeout for a hail
                // the customer already accepted.
                if (timer != null)
                    timer.cancel();

                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), commande.getId_hail()
                        , "accepted_by_customer", new Requests.SimpleResponseInterface() {
                    @Override
                    public void onResponse(Object... args) {
                        // The reply can arrive after the screen was left, so it is dropped if the
                        // activity is gone or finishing.
                        if (getActivity() == null || getActivity().isFinishing())
                            return;

                        ((CommandeActivity) getActivity()).updateHailStatus((JSONObject) args[0], true);
                    }
                });
            }
        }
    };

    @Override
    public void onShowKeyboard(boolean shown) {

    }

    /**
     * Only the Yes listener acts: it stops the countdown, calls the activity's cancelHandler,
     * posts the decline, and finishes the activity once the server answers. No passes null, so the
     * countdown keeps running.
     */
    private void cancelTheRide() {

        Utils.kpi("event_taxiready_decline");

        ((OriginalActivity) getActivity()).popUpSimpleChoix(APDevTextManager.stringForKey("demande_cancel")
                , APDevTextManager.stringForKey("FrameworkYes"), APDevTextManager.stringForKey("FrameworkNo")
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (timer != null)
                    timer.cancel();
                if (getActivity() != null && !getActivity().isFinishing())
                    ((CommandeActivity) getActivity()).cancelHandler();
                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), commande.getId_hail()
                        , "declined_by_customer", new Requests.SimpleResponseInterface() {
                            @Override
                            public void onResponse(Object... args) {
                                if(getActivity() == null || getActivity().isFinishing())
                                    return;

                                getActivity().finish();
                            }
                        });
            }
        }, null);
    }

    public void update(final Commande commande) {
        this.commande = commande;

        // One countdown at a time: a new one replaces the previous.
        if (timer != null)
            timer.cancel();
        timer = new CountDownTimer(TIME, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The angle is proportional to the time left; for example, 7500 ms left gives
                // 7500*360/15000 = 180 degrees.
                wheel.setProgress((int) ((millisUntilFinished * 360.0) / TIME));

                // Vert tant qu'il reste au moins un tiers du temps, rouge ensuite
                if (((float)millisUntilFinished) / (float) TIME >= 0.33333334f) {
                    wheel.setRimColor(vertClair);
                    wheel.setBarColor(vert);
                    textTime.setTextColor(vert);
                    textSecondes.setTextColor(vert);
                } else {
                    // With TIME at 15000, red starts just below 5000 ms left; at 4950 ms the
                    // counter reads 5.
                    wheel.setRimColor(rougeClair);
                    wheel.setBarColor(rouge);
                    textTime.setTextColor(rouge);
                    textSecondes.setTextColor(rouge);
                }
                // The int cast applies to millisUntilFinished before the division, and the +1
                // rounds up so the counter never reads 0 while ticking. For example, 14950 ms
                // gives 15 and 999 ms gives 1; only onFinish writes 0.
                textTime.setText("" + ((int) millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                // Forces the empty state, because the last tick can fire up to 50 ms before the
                // end and leave a sliver of the wheel.
                wheel.setProgress(0);
                textTime.setText("0");

                // Qualified with the outer instance, so the hail id comes from the order set by
                // the latest update.
                ApplicationProject.getInstance().getRequests().changerStatus(getActivity(), TaxiPretFragment.this.commande.getId_hail()
                        , "timeout_customer", new Requests.SimpleResponseInterface() {
                    @Override
                    public void onResponse(Object... args) {
                        if(getActivity() == null || getActivity().isFinishing())
                            return;
                        ((CommandeActivity) getActivity()).finishWithMessage("demande_timeout_customer");
                    }
                });

                ((BaseActivity) getActivity()).showDialogProblemHappen();
            }
        };

        timer.start();

        // Fills the taxi details after the countdown has started, so the display matches the order
        // just stored.
        majWithCommande();
    }

    @Override
    public void onScrollTop() {

    }

    @Override
    public void onDestroy() {
        // The countdown ends with its screen.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    public void majWithCommande() {
        // Does nothing until update has stored an order. It returns early when the order has no
        // taxi, which leaves the texts and images as they were.
        if (commande != null) {

            Taxi taxi = commande.getTaxi();
            if (taxi == null) {
                APLog.d("INFO", "Taxi null");
                return;
            }

            // Titre
            if (taxi.getOperator() != null)
                textNum.setText(taxi.getOperator().getName().toUpperCase());

            // Description
            textDesc.setText(taxi.getDesc());

            // Image
            if(taxi.getOperator() != null && taxi.getOperator().getImage() != null)
                ApplicationProject.getInstance().getImageLoader().displayImage(taxi.getOperator().getImage(), imageTaxi);
            else
                imageTaxi.setImageResource(R.drawable.placeholder);

            // Stars
            Utils.setNoteVisible(layoutStars, imageStar1, imageStar2, imageStar3, imageStar4, imageStar5, taxi);

            // Options
            Utils.setOptionsVisible(getActivity(), layoutOptions, taxi, 1);
        }
    }
}
