/*
 * Drives in-app navigation between a fixed set of fragments shown in the R.id.fragment_home
 * container. It keeps its own stack of fragment tags in arrayFragment alongside the
 * FragmentManager back stack. Callers use goToFragment or goToFragmentWithBundle, which set
 * mFragment, resolve it to a class with Class.forName in setupFragments, pick or build the
 * fragment, then commit it in showFragment. popback and the back key unwind the tag stack. Tags
 * must therefore be class names, each change of the visible tag is reported to subclasses through
 * onFragmentChanged, and transactions requested while paused wait for onResume.
 */
package com.milerix.taxiparis.baseactivities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.fragments.ListeTaxiFragment;
import com.milerix.taxiparis.fragments.MesCoursesFragment;
import com.milerix.taxiparis.fragments.NotationFragment;
import com.milerix.taxiparis.fragments.ParametresFragment;
import com.milerix.taxiparis.fragments.feedback.FeedbackFragment;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends OriginalActivity {

	/**
	 * The fragment chosen for display; a transaction deferred while paused is replayed in onResume
	 * with this field, not with the argument passed to showFragment.
	 */
	public Fragment fragment;
	/**
	 * mFragment is the tag being navigated to, used both as the class name for Class.forName and
	 * as the FragmentManager tag of the committed fragment.
	 */
	public String mFragment = "", mSavedFragment = "";
	
	/**
	 * Stack of tags in display order, the last entry being the visible one; showFragment pushes,
	 * popback removes, and the back-key reset and popbackHome set it to the home tag alone.
	 */
	protected ArrayList<String> arrayFragment;
	
	protected DrawerLayout slidingMenu;
	
	public boolean stopAnimation = false;
	
	protected FragmentTransaction ft;
	
	/**
	 * goToPossible is false between onPause and onResume; while false, showFragment only raises
	 * showNewFragment, so no transaction is committed on a paused activity.
	 */
	private boolean goToPossible = true;
	private boolean showNewFragment = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arrayFragment = new ArrayList<>();
		initListeClass();
	}
	
	@Override
	protected void onPause() {
		goToPossible = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		goToPossible = true;
		if (showNewFragment)
		{
			showNewFragment = false;
			showFragment(fragment);
		}
		super.onResume();
	}
	
	/**
	 * Maps each navigable fragment class to whether setupFragments must always build a new
	 * instance; all six are registered false, so an existing instance without arguments is reused.
	 */
	private HashMap<Class<? extends Fragment>, Boolean > listeClass;
	
	private void initListeClass()
	{
		if (listeClass == null)
		{
			listeClass = new HashMap<Class<? extends Fragment>, Boolean>();
			listeClass.put(HomeFragment.class, false);
			listeClass.put(ListeTaxiFragment.class, false);
			listeClass.put(ParametresFragment.class, false);
			listeClass.put(FeedbackFragment.class, false);
			listeClass.put(MesCoursesFragment.class, false);
			listeClass.put(NotationFragment.class, false);
		}
	}

	public void setupFragments()
	{
		Fragment frag = getSupportFragmentManager().findFragmentByTag(mFragment);
		
		try {
			// A class mapped to true skips the lookup and is always rebuilt; a name Class.forName
			// cannot resolve lands in the catch and leaves fragment unchanged.
			if (listeClass.get(Class.forName(mFragment)) == true)
			{
				APLog.d("FRAGMENT", "Force "+mFragment);
				initiateFragment(Class.forName(mFragment));
			}
			else 
			{
				fragment = frag;
				APLog.d("FRAGMENT", "Recup "+mFragment+" "+(fragment == null)+" "+(frag == null));
				// An existing fragment without arguments is reused, otherwise a new one is created
				if (frag != null && frag.getArguments() == null)
				{
					APLog.d("FRAGMENT", "Maj Menu "+mFragment );
					// fragment already points at the found instance, so only the subclass is told
					// about the tag.
					onFragmentChanged(mFragment);
				}
				else
				{
					initiateFragment(Class.forName(mFragment));	
				}
			}
		} catch (ClassNotFoundException e) {
			APLog.d("INFO", "BaseActivity Class Not found "+e.getMessage());
		}
	}
	
	/**
	 * Builds a fresh instance of the matching class; a class outside the six listed leaves
	 * fragment as it was.
	 */
	private void initiateFragment(Object classFragment)
	{
		if (classFragment.equals(HomeFragment.class))
		{
			fragment = new HomeFragment();
		}
		else if (classFragment.equals(ListeTaxiFragment.class))
		{
			fragment = new ListeTaxiFragment();
		}
		else if (classFragment.equals(ParametresFragment.class))
		{
			fragment = new ParametresFragment();
		}
		else if (classFragment.equals(FeedbackFragment.class))
		{
			fragment = new FeedbackFragment();
		}
		else if (classFragment.equals(MesCoursesFragment.class))
		{
			fragment = new MesCoursesFragment();
		}
		else if (classFragment.equals(NotationFragment.class))
		{
			fragment = new NotationFragment();
		}
	}
	
	public void showFragment(Fragment f) 
	{
		if (goToPossible == false)
		{
			showNewFragment = true;
		}
		else if (f == null) return;
		else
		{
			ft = getSupportFragmentManager().beginTransaction();
		    // Home gets no slide animation; every other tag slides in from the right and reverses
		    // on back.
		    if (!mFragment.equals(HomeFragment.TAG))
		    {
		    	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		    }
		    if (arrayFragment == null) arrayFragment = new ArrayList<>();
		    // The tag is pushed in the same call that adds the back stack entry below, so both
		    // stacks grow together.
		    arrayFragment.add(mFragment);
		    
		    APLog.d("FRAGMENT", "Replace "+f.getClass().getName()+" "+mFragment);
		    onFragmentChanged(mFragment);
			
			// Using mFragment as the tag lets setupFragments later find this instance with
			// findFragmentByTag.
			ft.replace(R.id.fragment_home, f, mFragment);
			ft.addToBackStack(null);
	        ft.commit();
	
	        closeMenu();
	        onFragmentChanged(mFragment);
		}
	}
	
	/**
	 * Called with the newly visible tag whenever navigation changes it, so subclasses can react.
	 */
	protected abstract void onFragmentChanged(String fragmentTag);
	
	/**
	 * Does nothing but close the drawer when the tag is already on top of the stack; the tag
	 * "rien" is stored but shows nothing. Example: with stack [Home],
	 * goToFragment(HomeFragment.TAG) only closes the menu, while the ListeTaxiFragment tag is
	 * resolved, shown and pushed.
	 */
	public void goToFragment(String mFragment){
		if (arrayFragment.size() > 0)
		{
			if (!mFragment.equals(arrayFragment.get(arrayFragment.size()- 1)))
			{
	    		this.mFragment = mFragment;
	    		if (mFragment.equals("rien")) return;
	    		else
	    		{
	    			setupFragments();
	    			showFragment(fragment);
	    		}
			}
	        else {
	        	if (fragment instanceof HomeFragment)
	        	{
	        	}
	        	
	        	closeMenu();
	        }
		}
		else
		{
			this.mFragment = mFragment;
			if (mFragment.equals("rien")) return;
			else
			{
				setupFragments();
				showFragment(fragment);
			}
		}
	}
	
	public void goToFragmentWithBundle(String mFragment, Bundle args){
		APLog.d("FRAGMENT", "BaseActivity Go to Fragment With Bundle "+mFragment);
		if (arrayFragment.size() > 0)
		{
			if (!mFragment.equals(arrayFragment.get(arrayFragment.size()- 1)))
			{
	    		this.mFragment = mFragment;
	    		if (mFragment.equals("rien")) return;
	    		else
	    		{
	    			setupFragments();
	    			// Arguments are attached only when the chosen fragment has none, so an
	    			// instance that already carries arguments keeps its own.
	    			if (fragment.getArguments() == null) fragment.setArguments(args);
	    			showFragment(fragment);
	    		}
			}
	        else {
	        	closeMenu();
	        }
		}
		else
		{
			this.mFragment = mFragment;
			if (mFragment.equals("rien")) return;
			else
			{
				setupFragments();
				// With an empty tag stack the arguments are always set.
				fragment.setArguments(args);
				showFragment(fragment);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer first; otherwise the top tag decides: home on top with a
		// HomeFragment shown asks to quit, a BaseFragment handles its own back, anything else is
		// replaced by a fresh HomeFragment.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (slidingMenu != null && slidingMenu.isDrawerOpen(Gravity.START))
			{
				slidingMenu.closeDrawer(Gravity.START);
			}
			else
			{	
				APLog.d("FRAGMENT", "getSupportFragmentManager().getFragments().size() "+getSupportFragmentManager().getFragments().size());
				Class classToBack = null;
				try {
					classToBack = Class.forName(arrayFragment.get(arrayFragment.size()-1));
				} catch (ClassNotFoundException e) {
					APLog.d("INFO", "ERRRROOOOOOR "+e.getMessage());
				}

				
				APLog.d("FRAGMENT", "BaseActivity Back from "+classToBack.toString()+" "+(fragment != null ? fragment.getClass().getName() : "fragment null" ));
				
				if (classToBack.equals(HomeFragment.class) && fragment != null && fragment.getClass().getName().equals(HomeFragment.TAG))
				{
					// d'ou on part
					if (arrayFragment.size() == 1)
					{
						showDialogQuitter();
					}
					else showDialogQuitter();
				}
				else {
					if (fragment instanceof BaseFragment)
					{
						((BaseFragment) fragment).onBack();
					}
					else
					{
						FragmentManager fragmentManager = getSupportFragmentManager();
				        // This reset adds no back stack entry and gives the fragment no tag,
				        // unlike showFragment.
				        fragment = new HomeFragment();
				        ft = fragmentManager.beginTransaction();
				        arrayFragment = new ArrayList<>();
					    arrayFragment.add(HomeFragment.TAG);

				        ft.replace(R.id.fragment_home, fragment);
				        ft.commit();
				        
				        onFragmentChanged(arrayFragment.get(arrayFragment.size()-1));
					}
				}
			}
			// Returning true consumes the back key, so the default back handling does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Undoes one navigation step: drops the top tag, pops the FragmentManager back stack and
	 * points fragment at the instance matching the new top tag; with a single tag left it asks to
	 * quit instead.
	 */
	public void popback()
	{
	    APLog.d("FRAGMENT", "Before Back "+fragment.getClass().getName()+" "+ arrayFragment.get(arrayFragment.size()-1));
	    if (arrayFragment != null)
	    {
			if (arrayFragment.size() > 1)
		    {
		    	arrayFragment.remove((arrayFragment.size()-1));
		    	getSupportFragmentManager().popBackStack();
		    	boolean findFragment = false;
		    	// Scans newest first for a fragment whose class name equals the new top tag, then
		    	// falls back to a tag lookup; if neither matches, fragment keeps its previous
		    	// instance.
		    	for (int i = getSupportFragmentManager().getFragments().size()-1; i >=0; i--) {
		    		if (getSupportFragmentManager().getFragments().get(i) != null && getSupportFragmentManager().getFragments().get(i).getClass().getName().equals(arrayFragment.get(arrayFragment.size()-1))){
		    			findFragment = true;
		    			fragment = getSupportFragmentManager().getFragments().get(i) ;
		    			break;
		    		}
		    	}
		    	if (!findFragment)
		    	{
		    		if (getSupportFragmentManager().findFragmentByTag(arrayFragment.get(arrayFragment.size()-1)) != null)
		    			fragment = getSupportFragmentManager().findFragmentByTag(arrayFragment.get(arrayFragment.size()-1));
		    	}
		    	APLog.d("FRAGMENT", "After Back "+fragment.getClass().getName()+" "+ arrayFragment.get(arrayFragment.size()-1));
		    }
		    else
		    {
		    	showDialogQuitter();
		    }
		    

		    if (arrayFragment.size()-1 < 0 || arrayFragment.size() == 0) return;
		    onFragmentChanged(arrayFragment.get(arrayFragment.size()-1));
	    }
	}
	
	/**
	 * Example with stack [Home, ListeTaxi]: the first call pushes Home, giving [Home, ListeTaxi,
	 * Home]; the stack is then reset to [Home], so the second call finds Home on top and only
	 * closes the menu.
	 */
	public void popbackHome()
	{
		goToFragment(HomeFragment.TAG);
		arrayFragment = new ArrayList<>();
		arrayFragment.add(HomeFragment.TAG);
		goToFragment(HomeFragment.TAG);
	}
	
	private void closeMenu(){
		if(slidingMenu != null && slidingMenu.isDrawerOpen(Gravity.START)) slidingMenu.closeDrawer(Gravity.START);
	}

	/**
	 * Offers feedback after a problem: the positive button opens FeedbackFragment, the negative
	 * one goes home, both through goToFragment so the top-of-stack check still applies.
	 */
	public void showDialogProblemHappen() {
		new AlertDialog.Builder(this)
			    .setTitle(APDevTextManager.stringForKey("problem_happen_title"))
			    .setMessage(APDevTextManager.stringForKey("problem_happen_desc"))
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	goToFragment(FeedbackFragment.TAG);
			        }})
			    .setNegativeButton(APDevTextManager.stringForKey("no_thanks"), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	goToFragment(HomeFragment.TAG);
			        }})
			    .create().show();
	}
}
