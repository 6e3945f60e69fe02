/*
 * Shows an incoming push message as a non-cancelable alert in an activity without a title bar,
 * with the app name as title and the intent's "message" extra as body. If the shared texts are not
 * loaded yet, which shows when the close label lookup returns its own key, it downloads them in
 * French or English first and adds the buttons inside the download callback. Otherwise it adds
 * them at once. The positive button opens the "url" extra, the negative one finishes the activity,
 * and Back brings MainActivity to the front.
 */
package com.milerix.taxiparis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.milerix.manager.text.APTextManager;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;

import java.util.Locale;

public class APPushDialog extends OriginalActivity
{

	private Class openPushClass;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		prepareAndShowNotif();
	}

	@Override
	protected void onOtherActivityClosed(int position) {
		
	}

	private void prepareAndShowNotif()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AlertDialog);
		builder.setCancelable(false);
		builder.setTitle(getApplicationName(this));
		builder.setMessage(getIntent().getStringExtra("message"));
		// Texts not loaded yet: download them before showing the dialog
		if(APDevTextManager.stringForKey("FrameworkClose").equals("FrameworkClose"))
		{
			String currentDeviceLanguage = Locale.getDefault().getLanguage();
			// Any device language other than French falls back to English, e.g. "de" gives "en".
			String lg = (currentDeviceLanguage.equals("fr")) ? currentDeviceLanguage : "en";
			APTextManager.APTextManagerCallback callbackManager = new APTextManager.APTextManagerCallback() {

				@Override
				public void downloadFinished() 
				{
					builder.setPositiveButton(APDevTextManager.stringForKey("FrameworkOpenLink"), new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							openLink();
						}

					});

					builder.setNegativeButton(APDevTextManager.stringForKey("FrameworkClose"), new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							APPushDialog.this.finish();
						}

					});
					// The dialog appears only once the download callback fires, so the buttons
					// carry the downloaded labels.
					builder.create().show();
				}

				@Override
				public void downloadBegin() {

				}
			};
			APTextManager.setTextHashMap(lg,callbackManager);
		}
		else
		{
			builder.setPositiveButton(APDevTextManager.stringForKey("FrameworkOpenLink"), new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					openLink();
				}

			});

			builder.setNegativeButton(APDevTextManager.stringForKey("FrameworkClose"), new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					APPushDialog.this.finish();
				}

			});
			builder.create().show();
		}
	}

	@Override
	public void onBackPressed() 
	{
		handleClose();
	}

	private void handleClose()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of creating a
		// new one; this activity is not finished here.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);			
	}

	/** Opens the push's link (extra "url") when it has one, and closes the dialog. */
	private void openLink()
	{
		String url = getIntent().getStringExtra("url");
		if (url != null && url.length() > 0)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}

	public static String getApplicationName(Context context) 
	{
		// Reads the label resource from the application info, so the title follows the app's
		// localized name.
		return context.getString(context.getApplicationInfo().labelRes);
	}

}
