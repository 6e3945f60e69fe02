package com.milerix.taxiparis.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's screens. The subclasses shown cast their host to CallbackFragment in onAttach
 * and send onBack to popback.
 */
public abstract class BaseFragment extends Fragment {
	
	protected CallbackFragment mCallBack;
	
	protected abstract void initView();
	
	protected abstract void initAPText();
	
	protected abstract void initContent();

	protected abstract void gestionListener();
	
	public abstract void onShowKeyboard(boolean show);
	
	public abstract void onScrollTop();
	
	public abstract void onBack();
	
	protected View view;
	
	
	public interface CallbackFragment {

        /**
         * Permet de relier le bouton back à cette méthode pour chaque fragment.
         * Ca permet ainsi de close tous les fragments principaux
         */
		public void popback();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

}
