/*
 * Hosts the main screen: a toolbar and a navigation drawer over fragments switched through the
 * inherited goToFragment. The toolbar's left button either opens the drawer or pops back,
 * depending on the current fragment. onCreate builds the views, loads fonts, asks the server which
 * filters to show, opens Home and may launch ConnexionActivity. onResume reloads the menu texts,
 * may show the tutorial, checks location providers and permission, and pops the back stack once if
 * another activity has closed. onFragmentChanged keeps the header logo, title, drawer check mark
 * and search item in step with whichever fragment is shown.
 */
package com.milerix.taxiparis.activities;

import static com.milerix.taxiparis.utils.APDevTextManager.stringForKey;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.text.APTextManager;
import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.LocationActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.fragments.ListeTaxiFragment;
import com.milerix.taxiparis.fragments.MesCoursesFragment;
import com.milerix.taxiparis.fragments.NotationFragment;
import com.milerix.taxiparis.fragments.ParametresFragment;
import com.milerix.taxiparis.fragments.feedback.FeedbackFragment;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.maps.location.LocationUtils;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Filters;
import com.milerix.taxiparis.objects.Filters.FiltreType;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.CustomTypefaceStyleSpan;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LocationActivity implements NavigationView.OnNavigationItemSelectedListener, BaseFragment.CallbackFragment {
	
	/**
	 * Filters offered as bubbles. The list starts with these five and is replaced by
	 * initEnabledFilters once the server's list maps to at least one known filter; being static,
	 * the current list outlives this activity.
	 */
	public static ArrayList<FiltreType>		arrayFiltresBulle = new ArrayList<Filters.FiltreType>(Arrays.asList(FiltreType.CREDIT_CARD_ACCEPTED, FiltreType.HYBRID, FiltreType.SPECIAL_NEED_VEHICLE, FiltreType.WIFI, FiltreType.PET_ACCEPTED));
	
	private NavigationView		navigationView;
	private ActionBarDrawerToggle	toggle;
	private TextView		textTitre, mentions;
	private ImageView		imageLogo;
	private Handler			handler = new Handler();
	/**
	 * Set by onOtherActivityClosed and consumed in onResume, so the pop happens once this screen
	 * is visible again.
	 */
	private boolean			toPopBack = false;
	
	// App font
	public static	Typeface  typeBold, typeSemibold, typeRegular, typeItalic, typeDeliciousBold, typeDeliciousRoman;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window starts with the keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    main = true;
	    
	    // Init Image loader
	    ApplicationProject.getInstance().initImageLoader(this);
	    
	 // Start location management
	    APLocationManager.start(1);

	    // Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		
		slidingMenu = findViewById(R.id.drawer_layout);
		
		navigationView = findViewById(R.id.nav_view);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false); // display custom title instead
		
		toggle = new ActionBarDrawerToggle( this, slidingMenu,  toolbar,  R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		toggle.setHomeAsUpIndicator(R.drawable.btn_menu);
		// With the drawer indicator off, the toolbar shows the btn_menu icon and its taps go to
		// the listener below instead of toggling the drawer.
		toggle.setDrawerIndicatorEnabled(false);

		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Menu-level fragments open the drawer. ListeTaxiFragment and NotationFragment
				// show a back arrow (see onFragmentChanged), so a tap pops back instead; any other
				// fragment, or none, ignores the tap.
				if(fragment != null){
					if(fragment instanceof HomeFragment || fragment instanceof ParametresFragment 
							|| fragment instanceof MesCoursesFragment 
							|| fragment instanceof FeedbackFragment){
						slidingMenu.openDrawer(Gravity.START);
					}
					else if(fragment instanceof ListeTaxiFragment || fragment instanceof NotationFragment){
						popback();
					}
				}
				}
		});
		
		 slidingMenu.setDrawerListener(toggle);
		 
		 toggle.syncState();
		
		
		
		navigationView.setNavigationItemSelectedListener(this);
		// Home is checked first because Home is the fragment opened below; majMenu moves the check
		// later.
		navigationView.getMenu().getItem(0).setChecked(true);
		
		// Mentions
		mentions = findViewById(R.id.text_mentions_legales);
		mentions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MentionsLegalesActivity.class);
				startActivity(intent);
			}
		});

		// Fonts must be loaded before onResume runs initText, whose menu spans use typeSemibold.
		initTypeface();
	    initMenu();

		// Asynchronous: the filters arrive after the screen is already shown.
		initEnabledFilters();
		
	    // Load Home fragment
	    goToFragment(HomeFragment.TAG);
		
	    // Home is opened before this check, so it already sits under ConnexionActivity when that
	    // screen appears.
	    if(!ApplicationProject.getInstance().getPrefManager().readBoolean(C.PREFS_KEY_USER_CONNECTED, false))
	    	startActivity(new Intent(this, ConnexionActivity.class));

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Re-run on every resume so the drawer and mentions texts follow the current device
		// language.
		initText();
		
		if(navigationView != null)
			majMenu();
		
		// Show tuto if first time
	    if(!ApplicationProject.getInstance().getPrefManager().readBoolean(C.PREFS_KEY_TUTO, false)){
	    	Intent intent = new Intent(this, TutorielActivity.class);
	    	intent.putExtra(C.EXTRA_type, false);
	    	startActivity(intent);
	    }
	    
	 // !!!!!!!!!! NE PAS SUPPRIMER !!!!!!!!!!!!!!!!!!
	    warnIfLocationDisabled();
		// Runs on every resume, so returning from the settings screen or a permission dialog
		// re-evaluates the state.
		initLocationListener();
	    
		// Dépile le backstack si une autre activité vient d'être fermée
		if(toPopBack){
			// Cleared before popping so a single close pops only once. Home alone is left as it is.
			toPopBack = false;
			if (arrayFragment.size() > 1)
				popback();
		}
		
	}
	
	private void initText(){
		// Only French has its own texts; any other language code, such as de, falls back to en.
		String lang = Locale.getDefault().getLanguage();
		
		if(!lang.equals("fr"))
			lang = "en";
		
		APTextManager.setTextHashMap(lang,  new APTextManager.APTextManagerCallback() {
			
			@Override
			public void downloadFinished() {
				
				// Runs once the texts for the chosen language are available, then relabels the
				// views that use them.
				mentions.setText(stringForKey("menu_mentions"));
				
				for(int i = 0; i < navigationView.getMenu().size(); i++){
					
					MenuItem item  = navigationView.getMenu().getItem(i);
					
					// Menu item i takes the key menu_(i+1), so the first item uses menu_1. The
					// title is upper-cased, centred, set in the semibold font and scaled to 1.3
					// times.
					SpannableString title = new SpannableString(stringForKey("menu_"+ (i + 1)).toUpperCase());
					
					title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
					
					title.setSpan(new CustomTypefaceStyleSpan(MainActivity.this, 0, typeSemibold), 0, title.length(), 0);
					
					title.setSpan(new RelativeSizeSpan(1.3f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					item.setTitle(title);
					
				}
				
				// Home is looked up by its container id, not through the current fragment, so its
				// helper text refreshes even when another fragment is in front.
				Fragment fragmentHome = getSupportFragmentManager().findFragmentById(R.id.fragment_home);
				
				if(fragmentHome instanceof HomeFragment)
					((HomeFragment)fragmentHome).setTextHeler(false);
			}
			
			@Override
			public void downloadBegin() {
				
				
			}
		});
		
	}
	
	/**
	 * Adds the permission to the list only when it is not granted, then returns whether the system
	 * suggests showing a rationale. A granted permission returns true and adds nothing.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			return shouldShowRequestPermissionRationale(permission);
		}
		return true;
	}
	
	/**
	 * check if the location provider is turn off
	 */
	private void warnIfLocationDisabled() {

		// Each provider is read in its own try, so a failure on one leaves that provider counted
		// as off while the other is still read.
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;

		boolean network_enabled = false;

		if (locationManager != null) {

			try {

				gps_enabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

			} catch (Exception ex) {

				ex.printStackTrace();

			}

			try {

				network_enabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			} catch (Exception ex) {

				ex.printStackTrace();
			}

		}

		// The alert appears only when both the GPS and network providers are off; one enabled
		// provider is enough.
		if ((!gps_enabled) && (!network_enabled)) {

			// notify user

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			
			dialog.setTitle(APDevTextManager.stringForKey("popin_tilte"));
			
			dialog.setMessage(APDevTextManager.stringForKey("alert_activer_geoloc") );
			
			dialog.setPositiveButton(APDevTextManager.stringForKey("parametres_title"),
					new DialogInterface.OnClickListener(){
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						}});
			
			// Not cancelable, so the only way out is the settings button. The next resume shows
			// the alert again if both providers are still off.
			dialog.setCancelable(false);

			dialog.show();
		}

	}
	
	
	/* ###############   Gestion de(s) localisation(s)  ################# */
	
	private void initLocationListener(){
		
		Log.d("LOCATION", "FINE  " + (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				+ "COARSE " + (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED));
		
		// Check permission
		if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
	            && ContextCompat.checkSelfPermission(this,
	            		Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			
			// Reached only when neither fine nor coarse location is granted, so the first test
			// here is always true and the branch turns on the API level. On API 23 and up, fine
			// location is requested 400 ms later and the method returns; the answer comes back
			// through onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	
				List<String> permissionsList = new ArrayList<String>();
				List<String> permissionsNeeded = new ArrayList<String>();
				
				if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
					permissionsNeeded.add("GPS");
				
				// When this branch runs, addPermission has always added fine location, because it
				// was found not granted.
				if (permissionsList.size() > 0) {
					handler.postDelayed(new Runnable() {
						@TargetApi(Build.VERSION_CODES.M)
						@Override
						public void run() {
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
										C.CODE_PERMISSION);
							}
							
						}
					}, 400);
				}
				return;	
			} else {
				// Below API 23 there is no runtime request. The app-wide isAskPermission flag lets
				// askEnableProviders run once, until something sets the flag back to true.
				if (ApplicationProject.getInstance().isAskPermission()) {
					LocationUtils.askEnableProviders(MainActivity.this);
					ApplicationProject.getInstance().setAskPermission(false);	
				}
			}
		}
	}
	
	/* ###############    Fin localisation  ################# */
	
	
	private void initTypeface(){
		
		// Stored in static fields so other classes can reuse them. They are created again on each
		// onCreate.
		typeBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
		typeSemibold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
		typeRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		typeItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Italic.ttf");
		typeDeliciousBold = Typeface.createFromAsset(getAssets(), "fonts/Delicious-Bold.otf");
		typeDeliciousRoman = Typeface.createFromAsset(getAssets(), "fonts/Delicious-Roman.otf");

	}
	
	private void initMenu(){
		
		imageLogo = findViewById(R.id.image_header_logo);
		textTitre = findViewById(R.id.text_header_title);
	   
	}
	
	private void initEnabledFilters(){
		
		ApplicationProject.getInstance().getRequests().filtres(this, new Requests.SimpleResponseInterface(){
			
			@Override
			public void onResponse(Object... objects) {
				
				// A missing or empty response leaves arrayFiltresBulle at its current value.
				if(objects == null || objects.length == 0)
					return;
				
				try {
					
					ArrayList<Filters.FiltreType> arrayTmp = new ArrayList<Filters.FiltreType>();
					// objects[0] is read as a JSON array string whose objects each carry a name
					// field.
					JSONArray jsonArray = new JSONArray((String)objects[0]);
					
					for(int i=0; i<jsonArray.length(); i++){
						
						JSONObject json = jsonArray.optJSONObject(i);
						
						// Reverse lookup in Filters.hashFiltres: the first filter whose label
						// equals the object's name is taken, and names with no match are skipped.
						// For [{name: A}, {name: B}] where only A is the label of WIFI, the result
						// is [WIFI].
						Iterator<Entry<FiltreType, String>> it = Filters.hashFiltres.entrySet().iterator();
						
						while (it.hasNext()) {
							
							Map.Entry<FiltreType, String> entry = it.next();
							
							if(entry.getValue().equals(json.optString("name"))){
								arrayTmp.add(entry.getKey());
								break;
							}
						}
					}
					
					// When nothing matches, the previous list is kept rather than showing no
					// filters.
					if(arrayTmp.size() != 0)
						arrayFiltresBulle = arrayTmp;
					
				} catch (JSONException e) {
					
					// A malformed reply is only logged; the filter list stays as it was.
					APLog.d("INFO", "Error Reading JSON filters " + e.getMessage());
				}
			}
		});
		
	}
	
	@Override
	protected void onOtherActivityClosed(int position) {
		// The position argument is not used.
		toPopBack = true; // Depile le backstack au prochain onResume
	}
	
	@Override
	protected void onFragmentChanged(String fragmentTag){
		
		// Gère l'affiche du menu si changement de fragment
		invalidateOptionsMenu();
		
		majMenu();
		
		// Home shows the logo and every other handled tag shows the title. ListeTaxiFragment and
		// NotationFragment get the back arrow, matching the pop in the toolbar listener.
		// ListeTaxiFragment keeps whatever title is already set, such as one given through
		// setTitre; unknown tags change only the menus.
		if(fragmentTag.equals(HomeFragment.TAG)){
			majWhatIsVisible(true, false);
			toggleIcon(false);
		}
		else if(fragmentTag.equals(ListeTaxiFragment.TAG)){
			majWhatIsVisible(false, true);
			toggleIcon(true);
		}
		else if(fragmentTag.equals(ParametresFragment.TAG)){
			textTitre.setText(stringForKey("parametres_title"));
			majWhatIsVisible(false, true);
			toggleIcon(false);
		}
		else if(fragmentTag.equals(FeedbackFragment.TAG)){
			textTitre.setText(stringForKey("menu_5"));
			majWhatIsVisible(false, true);
			toggleIcon(false);
		}
		else if(fragmentTag.equals(MesCoursesFragment.TAG)){
			textTitre.setText(stringForKey("mescourses_title"));
			majWhatIsVisible(false, true);
			toggleIcon(false);
		}
		else if(fragmentTag.equals(NotationFragment.TAG)){
			textTitre.setText(stringForKey("notation_title"));
			majWhatIsVisible(false, true);
			toggleIcon(true);
		}

	}
	
	/**
	 * Menu item index 2 is never checked here. Other fragments, such as ListeTaxiFragment, leave
	 * the previous check in place.
	 */
	private void majMenu(){
		
		if(fragment != null){
			
			if(fragment instanceof HomeFragment)
				navigationView.getMenu().getItem(0).setChecked(true);
			else if(fragment instanceof ParametresFragment)
				navigationView.getMenu().getItem(3).setChecked(true);
			else if(fragment instanceof FeedbackFragment)
				navigationView.getMenu().getItem(4).setChecked(true);
			else if(fragment instanceof MesCoursesFragment)
				navigationView.getMenu().getItem(1).setChecked(true);
		}

	}
	
	private void toggleIcon(boolean showBack){
		
		// The drawer indicator stays off so the icon set below is shown and taps reach the toolbar
		// navigation listener from onCreate.
		this.toggle.setDrawerIndicatorEnabled(false);
		this.toggle.syncState();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
	    getSupportActionBar().setHomeAsUpIndicator(showBack ? R.drawable.abc_ic_ab_back_material : R.drawable.btn_menu);
	    
	}
	
	private void majWhatIsVisible(boolean logo, boolean titre){

		imageLogo.setVisibility(logo ? View.VISIBLE : View.GONE);

		textTitre.setVisibility(titre ? View.VISIBLE : View.GONE);
		
	}
	
	@Override
	public void onBackPressed(){
		
		// An open drawer takes the back press first; only a closed drawer lets the inherited
		// handling run.
		if (slidingMenu.isDrawerOpen(Gravity.START)) 
			slidingMenu.closeDrawer(Gravity.START);
		else
			super.onBackPressed();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.rechercher ){
			Intent myIntent = new Intent(this, FiltresActivity.class);
			startActivityForResult (myIntent, C.CODE_FILTRES);
		}
		
		// Runs for any options item, not only search, so any toolbar action clears the selected
		// taxi info on Home.
		Fragment fragmentHome = getSupportFragmentManager().findFragmentById(R.id.fragment_home);
		
		if(fragmentHome instanceof HomeFragment)
			((HomeFragment)fragmentHome).removeInfoTaxiSelected();
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (fragment instanceof HomeFragment) {
			menu.findItem(R.id.rechercher).setVisible(true);
		} else{
			menu.findItem(R.id.rechercher).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		if (id == R.id.nav_un) {
			goToFragment(HomeFragment.TAG);

		} else if (id == R.id.nav_deux) {
			goToFragment(MesCoursesFragment.TAG);
		} else if (id == R.id.nav_trois) {

			// The tutorial opens as a separate activity with EXTRA_type true. Returning before
			// closeDrawer leaves the drawer open, and majMenu in onResume re-checks the current
			// fragment's item when the tutorial closes.
			Intent i = new Intent(this, TutorielActivity.class);
			i.putExtra(C.EXTRA_type, true);
			startActivity(i);
	    	
	    	item.setChecked(true);
	    	
	    	return false;

		} else if (id == R.id.nav_quatre) {
			goToFragment(ParametresFragment.TAG);
		} else if (id == R.id.nav_cinq) {
			goToFragment(FeedbackFragment.TAG);
		}
		
		slidingMenu.closeDrawer(Gravity.START);
		
	    return true;
		
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// 5 comes back from the filter screen.
		if(requestCode == C.CODE_FILTRES && resultCode ==  RESULT_OK){
			
			// Only Home reacts to new filters; a result that arrives while another fragment is
			// shown is dropped.
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onFiltreChosen();
			}
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 6 answers the location permission request: once granted, the location setup runs again.
		if (requestCode == C.CODE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			init();
			initLocationListener();
		}
	}
    
    /**
     * Replaces the header title. A later onFragmentChanged to a fragment with its own title
     * overwrites it.
     */
    public void setTitre(String nomCourse){
    	textTitre.setText(nomCourse);
    }

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Only Home is told of updates, and a null location stops after the inherited handling.
		if(fragment != null && location != null){
			if(fragment instanceof HomeFragment){
				((HomeFragment)fragment).onLocationChanged();
			}
		}
	}
}
