/*
 * Shows a feedback popup with the app name, environment and SDK version, the user's pseudo, a live
 * average download speed and a bandwidth bar chart. onCreate fills the labels, loads the pseudo
 * from preferences or the /pseudo service, and attaches the chart through APGraphBar. In the
 * foreground, onResume runs a 5 second loop refreshing the kbps text. Unless one is already
 * running, it also starts a 5 second loop that adds a test bar; onPause cancels both loops. The
 * two buttons open the feedback or network quality screen and close this one.
 */
package com.milerix.manager.feedback.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milerix.MileRixManager;
import com.milerix.R;
import com.milerix.manager.feedback.APFeedbackView;
import com.milerix.manager.feedback.feedback.APFeedBackActivity;
import com.milerix.manager.feedback.network.APNetworkQualityActivity;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSObjectRequest;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APDeviceUtils;
import com.github.mikephil.charting.charts.BarChart;

import org.json.JSONException;
import org.json.JSONObject;

public class APPopUpWindowActivity extends APFeedbackView
{
    /**
     * Static handles to the latest popup and its chart, set in onCreate; handlerTestNetwork and
     * runnable are replaced each time onResume starts a test loop.
     */
    public static APPopUpWindowActivity myPopUp;
    /**
     * True from onResume until onPause or onDestroy.
     */
    public static boolean active = false;
    public static Handler handlerTestNetwork;
    public static Runnable runnable;
    public static BarChart barChart;

    private TextView tvAppName;
    private TextView tvAppNameField;
    private TextView tvVersion;
    private TextView tvAppVersion;
    private TextView tvEnv;
    private TextView tvEnvType;
    private TextView tvAverageFlow;
    private TextView tvKbps;
    private TextView tvPseudo;
    private TextView tvTitleNetwork;
    private TextView tvFeedbackTitle;
    private TextView tvFeedbackButton;
    private TextView tvKnowMore;
    private TextView btnFeedback;
    private Button btnNetworkChart;

    private int durationTestNetwork = 0;
    /**
     * Runs only the kbps text loop, so onPause can clear it completely without touching the test
     * loop.
     */
    private final Handler handler = new Handler();

    /**
     * A new graph per activity, but its bar data is static in APGraphBar, so bars from earlier
     * visits reappear.
     */
    public APGraphBar graphBar = new APGraphBar();
    private String strDefinePseudo;
    private String strUIDSaved;
    private String currentUID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_window);

        myPopUp = this;

        tvAppName = findViewById(R.id.appName);
        tvAppNameField = findViewById(R.id.appNameText);
        tvVersion = findViewById(R.id.version);
        tvAppVersion = findViewById(R.id.appVersionText);
        tvEnv = findViewById(R.id.env);
        tvEnvType = findViewById(R.id.envType);
        tvAverageFlow = findViewById(R.id.averageflow);
        tvKnowMore = findViewById(R.id.knowMore);
        tvTitleNetwork = findViewById(R.id.networkQuality);
        tvFeedbackTitle = findViewById(R.id.feedbackTitle);
        tvPseudo = findViewById(R.id.pseudoText);
        tvKbps = findViewById(R.id.kbpsText);
        btnFeedback = findViewById(R.id.feebackButton);
        btnNetworkChart = findViewById(R.id.btnChart);
        barChart = findViewById(R.id.chart);

        setWindow();

        // The part before the first hyphen is the app name and the next part is the environment:
        // SHOP-PREPROD shows SHOP and PREPROD, SHOP alone shows the production label, and further
        // parts are ignored.
        String[] appNameParts = MileRixManager.getInstance().getLocalConfiguration().getAppName().toUpperCase().split("-");
        String appName = appNameParts[0];

        tvAppNameField.setText(appName);
        tvAppVersion.setText("4.5.7");

        if(appNameParts.length > 1)
        {
            tvEnvType.setText(appNameParts[1]);
        }
        else
        {
            tvEnvType.setText(R.string.envTypeProd);
        }

        durationTestNetwork = MileRixManager.getInstance().getOnlineConfiguration().getComponents().getFeedback().getNetwork().getDuration();
        String networkTitle = "NETWORK QUALITY - LAST " + durationTestNetwork + " MINUTES";
        tvTitleNetwork.setText(networkTitle);

        getPseudo();
        graphBar.initGraph(barChart);

        // Pop up Feedback
        btnFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The no-animation flag suppresses the opening transition, and
                // overridePendingTransition(0, 0) after finish suppresses the closing one.
                startActivity(new Intent(APPopUpWindowActivity.this, APFeedBackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0, 0);
            }
        });

        btnNetworkChart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(APPopUpWindowActivity.this, APNetworkQualityActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    private void getPseudo()
    {
        strDefinePseudo = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("Pseudo", "");
        strUIDSaved = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("UID", "");
        currentUID = APDeviceUtils.getDeviceUID(); //get current UID to check if it has changed or not

        // The cached pseudo is used only when it and the saved UID are non-empty and the UID still
        // matches the device; after a UID change the pseudo is fetched again.
        if(!strDefinePseudo.isEmpty() && strUIDSaved.equals(currentUID) && !strUIDSaved.isEmpty())
        {
            tvPseudo.setText(strDefinePseudo.toUpperCase());
        }
        else
        {
            // The response handler shows the new pseudo and stores it with the current UID, so the
            // next open can use the cache.
            APWSRequest pseudoRequest = new APWSObjectRequest<>(APWSManager.HttpMethod.GET, "/pseudo", JSONObject.class);

            pseudoRequest.setOnAPWSCallListener(new OnAPWSCallListener<JSONObject>()
            {
                @Override
                public void onResponse(APWSRequest request, JSONObject response)
                {
                    String pseudo;

                    try
                    {
                        // If the key is missing, JSONException is caught: the label keeps its
                        // layout text and nothing is stored, so the next open asks again.
                        pseudo = (String) response.get("pseudo");
                        tvPseudo.setText(pseudo.toUpperCase());
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("Pseudo", pseudo).apply();
                        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("UID", currentUID).apply();
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            APWSManager.doRequest(pseudoRequest);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        active = true;

        // post runs the first refresh at once; each run then queues the next one 5000 ms later,
        // until onPause clears the handler.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                tvKbps.setText(APAPIData.getInstance().getAverageDownloadSpeed() + " kbps");
                handler.postDelayed(this, 5000); // set time here to refresh textView
            }
        });

        // The static flag keeps a second test loop from starting while one is already marked as
        // running.
        if(!APGraphBar.active)
        {
            APGraphBar.active = true;
            handlerTestNetwork = new Handler();

            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    graphBar.addEntry(barChart);
                    handlerTestNetwork.postDelayed(this, 5000);
                }
            };
            // The first test runs 5000 ms after resume and then every 5000 ms, each adding one
            // bar.
            handlerTestNetwork.postDelayed(runnable, 5000);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Out of the foreground: both loops stop, and the next resume starts them again.
        active = false;
        // A null token removes every pending callback and message, which ends the text loop.
        handler.removeCallbacksAndMessages(null);
        // The flag is reset only when a test loop was created, so the next onResume starts a fresh
        // one.
        if(handlerTestNetwork != null)
        {
            handlerTestNetwork.removeCallbacks(runnable);
            APGraphBar.active = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        active = false;
    }
}
