/*
 * Shows a splash layout and moves to MainActivity after three seconds or on the first touch,
 * whichever comes first. Each onResume posts a fresh delayed STOPSPLASH message and onPause
 * removes it, so a splash sent to the background starts nothing and the three seconds start over
 * when it returns.
 */
package com.milerix.taxiparis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.OriginalActivity;

public class SplashScreenActivity extends OriginalActivity {

	private static final long SPLASHTIME = 3000L;
	private static final int STOPSPLASH = 0;

	private final transient Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			goToNext(msg);
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		
	}
	
	@Override
	protected void onResume() {
		final Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		super.onResume();
	}

	@Override
	public void onPause() {
		splashHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onOtherActivityClosed(int position) {
		
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Drops the pending timer message so it cannot fire after this direct move.
			splashHandler.removeCallbacksAndMessages(null);
			final Message msg = new Message();
			msg.what = STOPSPLASH;
			goToNext(msg);
		}
		return true;
	}
	
	public void goToNext(Message message){
		// Once the main screen is started the splash is done, so back from it leaves the app and a
		// second tap starts nothing.
		if (message.what == STOPSPLASH && !isFinishing()) {
			// Start MainActivity, forwarding the "id" query parameter of the launch URI
			Intent mainIntent = new Intent(this, MainActivity.class);

			// Without a launch URI, getData() returns null and the exception is caught, so
			// MainActivity still starts, only without the id extra.
			try {
				mainIntent.putExtra("id", getIntent().getData().getQueryParameter("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			startActivity(mainIntent);
			finish();
		}
	}

}
