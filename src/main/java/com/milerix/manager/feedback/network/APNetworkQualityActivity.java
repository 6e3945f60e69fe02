/*
 * Shows network figures held by the shared APAPIData singleton: average download speed, total,
 * successful and failed API calls, the shortest, average and longest API response times, and a bar
 * chart set up by APGraphBar. onCreate binds the views and fills them once. onResume starts a
 * refresh on handlerSpeed that repeats every 5000 ms, and onPause stops it. The back button
 * returns to APPopUpWindowActivity with no transition animation.
 */
package com.milerix.manager.feedback.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milerix.R;
import com.milerix.manager.feedback.APFeedbackView;
import com.milerix.manager.feedback.home.APAPIData;
import com.milerix.manager.feedback.home.APGraphBar;
import com.milerix.manager.feedback.home.APPopUpWindowActivity;
import com.github.mikephil.charting.charts.BarChart;

public class APNetworkQualityActivity extends APFeedbackView {

    private TextView textDebitMoyen;
    private TextView textAppelApi;
    private TextView textAppelApiEchec;
    private TextView textAppelApiReussi;
    private TextView textTimeMinAPI;
    private TextView textTimeAverageAPI;
    private TextView textTimeMaxAPI;
    private Button btnArrowBack;
    private BarChart barChart;
    /**
     * Created without a Looper, so it is bound to the thread that builds the activity (the main
     * thread); its runnables may therefore touch views. onResume schedules work on it and onPause
     * clears it.
     */
    private final Handler handlerSpeed = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_quality);

        setWindow();

        textDebitMoyen = findViewById(R.id.debitMoyenText);
        textAppelApi = findViewById(R.id.appelApiText);
        textAppelApiEchec = findViewById(R.id.appelApiEchecText);
        textAppelApiReussi = findViewById(R.id.appelApiReussiText);
        textTimeMinAPI = findViewById(R.id.timeMinApi);
        textTimeAverageAPI = findViewById(R.id.timeAverageApi);
        textTimeMaxAPI = findViewById(R.id.timeMaxApi);
        btnArrowBack = findViewById(R.id.buttonBack);
        barChart = findViewById(R.id.chart);

        String debitMoyen =  "DEBIT MOYEN : " + APAPIData.getInstance().getAverageDownloadSpeed() + " KBPS.";

        textDebitMoyen.setText(debitMoyen);
        textAppelApi.setText(String.valueOf(APAPIData.getInstance().getApiCall()));
        textAppelApiReussi.setText(String.valueOf(APAPIData.getInstance().getSuccesApiCall()));
        textAppelApiEchec.setText(String.valueOf(APAPIData.getInstance().getFailApiCall()));
        textTimeMinAPI.setText(String.valueOf(APAPIData.getInstance().getShortestTimeApiResponse()));
        textTimeAverageAPI.setText(String.valueOf(APAPIData.getInstance().getAverageTimeApiResponse()));
        textTimeMaxAPI.setText(String.valueOf(APAPIData.getInstance().getLongestTimeApiResponse()));

        // The chart is set up only here; each later refresh tick only notifies and redraws it,
        // without rebuilding it.
        new APGraphBar().initGraph(barChart);

        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-animation flag on the new activity and overridePendingTransition(0, 0)
                // after finish() together remove both the enter and the exit animation.
                Intent intent = new Intent(APNetworkQualityActivity.this, APPopUpWindowActivity.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0, 0);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // post() runs the first refresh at once; the runnable then reschedules itself with
        // postDelayed(this, 5000), giving a refresh every 5 s until onPause removes it.
        handlerSpeed.post(new Runnable(){
            public void run() {

                // notifyDataSetChanged makes the chart recompute from its current data, and
                // invalidate then forces the redraw.
                barChart.notifyDataSetChanged();
                barChart.invalidate();

                String debitMoyen =  "DEBIT MOYEN : " + APAPIData.getInstance().getAverageDownloadSpeed() + " KBPS.";

                textDebitMoyen.setText(debitMoyen);
                textAppelApi.setText(String.valueOf(APAPIData.getInstance().getApiCall()));
                textAppelApiReussi.setText(String.valueOf(APAPIData.getInstance().getSuccesApiCall()));
                textAppelApiEchec.setText(String.valueOf(APAPIData.getInstance().getFailApiCall()));
                textTimeMinAPI.setText(String.valueOf(APAPIData.getInstance().getShortestTimeApiResponse()));
                textTimeAverageAPI.setText(String.valueOf(APAPIData.getInstance().getAverageTimeApiResponse()));
                textTimeMaxAPI.setText(String.valueOf(APAPIData.getInstance().getLongestTimeApiResponse()));
                handlerSpeed.postDelayed(this, 5000);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending runnable and message on this handler. Without it the
        // self-rescheduling runnable would keep running in the background, and each onResume would
        // start another loop beside it.
        handlerSpeed.removeCallbacksAndMessages(null);
    }
}
