/*
 * Feeds device positions from the Google Play services fused location provider into
 * LocationTracker. init checks Play services, connects a GoogleApiClient and schedules a
 * high-accuracy update request with this activity as listener; it runs in onCreate and again in
 * each onResume. onStop cancels a pending request and disconnects the client. The last known
 * location on connect and each later update both go through onLocationChanged, which stores only
 * non-null fixes.
 */
package com.milerix.taxiparis.baseactivities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.milerix.taxiparis.maps.location.LocationTracker;
import com.milerix.taxiparis.utils.APLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public abstract class LocationActivity extends BaseActivity implements LocationListener{

	/**
	 * connected becomes true once the client connects; isConnecting is true from client creation
	 * until a connect, suspend or failure callback.
	 */
	public boolean connected = false;
	public boolean isConnecting = false;

	private GoogleApiClient mGoogleApiClient;
	// Holds the pending update request, dropped at onStop; onResume asks again.
	private final Handler requestHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init(){
		if(checkPlayServices()){
			startFusedLocation();
			registerRequestUpdate(this); 
		}  
	}

	@Override
	protected void onResume() {
		// Running init before super.onResume reconnects the client and requests updates again
		// after onStop cancelled them.
		init();
		super.onResume();

	}

	@Override
	protected void onStop() {
		requestHandler.removeCallbacksAndMessages(null);
		stopFusedLocation();
		super.onStop();
	}

	/**
	 * Intervals in milliseconds: an update is requested about every 10 s and accepted at most once
	 * every 7 s.
	 */
	private static final int TIME_BETWEEN_UPDATE = 10000;
	private static final int MIN_TIME_BETWEEN_UPDATE = 7000;
	private LocationRequest mLocationRequest;

	/**
	 * Returns true only on SUCCESS; a user-recoverable error just returns false, while any other
	 * error also finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				APLog.d("LOCATION", "Location device supported");
			} else {
				APLog.d("LOCATION", "Location device not supported");
				finish();
			}
			return false;
		}
		return true;
	}

	public void startFusedLocation(){
		// The client is built once and reused; later calls only reconnect it.
		if (mGoogleApiClient == null) {
			isConnecting = true;
			mGoogleApiClient = new GoogleApiClient.Builder(this).
					addApi(LocationServices.API).
					addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

						@Override
						public void onConnectionSuspended(int cause) {
							APLog.d("LOCATION", "Location onConnectionSuspended "+cause);
							isConnecting = false;
						}

						@Override
						public void onConnected(Bundle connectionHint) {
							APLog.d("LOCATION", "Location onConnected ");
							isConnecting = false;
							connected = true;

							// The last location can only be read with a location permission
							if (
									ActivityCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
									ActivityCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								return;
							}

							// getLastLocation can return null, which onLocationChanged ignores.
							onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
						}
					}).
					addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

						@Override
						public void onConnectionFailed(ConnectionResult result) {
							isConnecting = false;
							APLog.d("LOCATION", "Location onConnectionFailed ");
						}
					}).build();
			mGoogleApiClient.connect();
		}
		else
		{
			mGoogleApiClient.connect();
		}

	}

	public void stopFusedLocation(){
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	public void registerRequestUpdate(final LocationListener listener) {
		// Each call builds a new request and overwrites mLocationRequest.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(TIME_BETWEEN_UPDATE);
		mLocationRequest.setFastestInterval(MIN_TIME_BETWEEN_UPDATE);
		// The client may not be connected yet, so the request is delayed and retried on failure
		requestHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, listener);
				} catch (SecurityException e){
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					if (!isGoogleApiClientConnected()){
						mGoogleApiClient.connect();
					}
					// Retries one second later until the request succeeds, throws
					// SecurityException or the activity stops.
					registerRequestUpdate(listener);
				}			
			}
		}, 1000);

	}

	/**
	 * False also when the client has not been built yet.
	 */
	public boolean isGoogleApiClientConnected() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are dropped without calling LocationTracker.
		if (location != null)
		{
			APLog.d("LOCATION", "Location onLocationChanged "+location.getLatitude()+" "+location.getLongitude());
			LocationTracker.setLocation(location);
		}
	}
}
