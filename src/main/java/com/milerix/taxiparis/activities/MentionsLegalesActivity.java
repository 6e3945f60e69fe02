/*
 * Shows the legal notices screen: a title from the text key menu_mentions, a close button that
 * finishes the activity, and a WebView filled with HTML fetched from the server. initContent asks
 * Requests for the MENTIONS_LEGALES info, reads the value field of the JSON reply and loads it
 * with the app's asset folder as base, so relative references in the markup resolve to bundled
 * assets.
 */
package com.milerix.taxiparis.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MentionsLegalesActivity extends OriginalActivity {
	
	public static String TAG = "com.milerix.taxiparis.activities.MentionsLegalesActivity";
	
	private 	TextView textTitre;
	private 	ImageView imageClose;
	private     WebView webView;

	@Override
	protected void onOtherActivityClosed(int position) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mentions);
		
		Utils.kpi("view_termes");
		
		initView();
        initAPText();
		initContent();

		gestionListener();
	}
	
	@Override
	protected void onPause(){
		// Set on every pause, so the slide-out animation also plays when this screen is left in
		// other ways than finish.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bot);
		super.onPause();
	}
	
	private void initView(){
		textTitre = findViewById(R.id.text_mentions_titre);
		imageClose = findViewById(R.id.image_mentions_fermer);
        webView = findViewById(R.id.webview_mentions);
	}

	private void initAPText(){
		textTitre.setText(APDevTextManager.stringForKey("menu_mentions"));
	}

    private void initContent(){
        ApplicationProject.getInstance().getRequests().getInfo(this, "MENTIONS_LEGALES", new Requests.SimpleResponseInterface() {

            @Override
            public void onResponse(Object... args) {
                try{
                    // A reply that is not valid JSON is only logged, and the WebView is left as it
                    // was.
                    String response = (String) args[0];
                    JSONObject json = new JSONObject(response);

                    webView.loadDataWithBaseURL("file:///android_asset/",  json.optString("value"), "text/html", "UTF-8", null);

                } catch(JSONException e){
                    APLog.d("INFO", "Error Json " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });


    }
	
	private void gestionListener(){
		imageClose.setOnClickListener(myClickListener);
	}
	/**
	 * A field initializer, so the listener exists before onCreate calls gestionListener. initView
	 * must run first so that imageClose is set when the click is compared.
	 */
	private View.OnClickListener myClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.equals(imageClose))
				finish();
		    
		}
	}; 

    /**
     * The argument is loaded as HTML markup against the asset base.
     */
    public void loadHtml(String html){
        webView.loadDataWithBaseURL("file:///android_asset/",  html, "text/html", "UTF-8", null);
    }
}
