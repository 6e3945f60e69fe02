/*
 * Shows the taxis of one station in a list. onCreateView inflates the layout once and runs
 * initView, initAPText, initContent and gestionListener in that order. initContent reads the
 * station and the taxi list from the arguments and attaches an adapter that starts empty and
 * receives this fragment as its HelerInterface. Each onResume then sets the activity title from
 * the station and hands the taxi list to the adapter after a short delay, and heler opens the hail
 * screen for a chosen taxi.
 */
package com.milerix.taxiparis.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.HelerTaxiActivity;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.adapters.ListeTaxiAdapter;
import com.milerix.taxiparis.maps.HelerInterface;
import com.milerix.taxiparis.objects.Station;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

/**
 * {@link BaseFragment} subclass.
 */
public class ListeTaxiFragment extends BaseFragment implements HelerInterface {

	public static String TAG = "com.milerix.taxiparis.fragments.ListeTaxiFragment";

	private ListView listView;
	private ArrayList<Taxi> arrayTaxi;
	private Station station;
	
	private ListeTaxiAdapter adapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in the base field so that a return to this fragment reuses it;
		// it is first removed from its old parent, because a view can have only one parent.
		if(view == null) {
			view = inflater.inflate(R.layout.fragment_liste_taxi, container, false);
			
			Utils.kpi("view_stationlist");
			
			initView();
			initAPText();
			initContent();
			gestionListener();
		} else {
			if(view.getParent() != null)
				((ViewGroup)view.getParent()).removeView(view);
		}
		return view;

		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTitle();
		
		if (arrayTaxi != null) {
			// The rows are filled 210 ms later rather than at once. arrayTaxi is non-null only
			// when initContent found arguments, which is also the only case in which adapter
			// exists.
			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.setRows(arrayTaxi);
				}
			}, 210);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Fonction du cycle de vie Attach du Fragment
	 * Utile pour charger l'interface Callback du fragment
	 * @param context
	 */
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    // The host activity must implement CallbackFragment, because onBack pops the fragment
	    // through it.
	    try {
	        mCallBack = (CallbackFragment) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement CallbackFragment");
	    }
	}

	@Override
	protected void initView() {
		listView = view.findViewById(R.id.listview_liste_taxi);
	}

	@Override
	protected void initAPText() {
		
	}

	@Override
	protected void initContent() {
		
		
		Bundle b = getArguments();
		if (b != null) {
			// Without arguments, station, arrayTaxi and adapter all stay null and the list gets no
			// adapter.
			station = (Station) b.getSerializable(C.EXTRA_object);
			arrayTaxi = (ArrayList<Taxi>) b.getSerializable(C.EXTRA_list_object);
			
			// The adapter starts with an empty list; the real taxis arrive through setRows in
			// onResume.
			adapter = new ListeTaxiAdapter(getActivity(), new ArrayList<Taxi>(), this);
			listView.setAdapter(adapter);
		}
		
	}

	@Override
	protected void gestionListener() {
		
	}

	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};
	
	
	@Override
	public void onScrollTop() {
		
	}

	@Override
	public void onBack() {
		if (mCallBack != null) 
			mCallBack.popback();
	}

	@Override
	public void onShowKeyboard(boolean show) {
		
	}
	
	public interface ListeTaxiListener extends CallbackFragment {
		
	}
	
	public void returnOnFragment() {
		
	}
	
	private void setTitle() {
		// The title is the translated station label followed by the station id, and the host must
		// be a MainActivity for the cast to succeed.
		if (station != null) {
			((MainActivity)getActivity()).setTitre(APDevTextManager.stringForKey("popinstation_station") + station.getId());
		}
	}

	@Override
	public void heler(Taxi taxi) {
		Intent intent = new Intent(getActivity(), HelerTaxiActivity.class);
		// NO_HISTORY keeps the hail screen out of the back stack once the user leaves it. With a
		// null taxi the activity still starts, but without the id extra and without the kpi event.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		if (taxi != null) {
			intent.putExtra(C.EXTRA_id, taxi.getIdTaxi());
			
			Utils.kpi("event_stationlist_hail_"+taxi.getIdTaxi());
		}
		getActivity().startActivity(intent);
	}
	
	
}
