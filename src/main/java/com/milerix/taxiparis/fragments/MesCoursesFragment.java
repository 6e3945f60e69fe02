/*
 * Lists the user's past rides. The view is inflated once and initialised in the fixed initView,
 * initAPText, initContent, gestionListener order, which leaves an adapter over an empty list.
 * Every onResume asks the server for the ride history again. The reply is parsed into Commande
 * rows 300 ms later on the fragment's handler, and an empty-state text is shown when no rows
 * result.
 */
package com.milerix.taxiparis.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.adapters.MesCoursesAdapter;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.parsers.CommandeParser;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * {@link BaseFragment} subclass.
 */
public class MesCoursesFragment extends BaseFragment {
	
	public static String TAG = "com.milerix.taxiparis.fragments.MesCoursesFragment";
	
	
	private ListView listView;
	private MesCoursesAdapter adapter;
	
	private ArrayList<Commande> arrayCommande;
	
	private TextView textNoCourses;
	
	/**
	 * Created with the fragment; it runs the delayed row update that follows each history reply.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null) {
			view = inflater.inflate(R.layout.fragment_mes_courses, container, false);
			
			Utils.kpi("view_journeys");
			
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

		// Récupération des courses de l'utilisateur
		ApplicationProject.getInstance().getRequests().historique(getActivity(), new Requests.SimpleResponseInterface() {

			@Override
			public void onResponse(final Object ... object) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// object[0] must be the JSONArray of rides. A missing or different value
						// throws, and the exception is only logged, so the previous rows and the
						// empty-state text stay as they were.
						try {
							adapter.setRows(CommandeParser.parseCommande((JSONArray) object[0]));

							// Visibility follows the adapter count: an empty reply shows the "no
							// course" text, and any row hides it.
							textNoCourses.setVisibility(adapter.getCount() == 0 ? View.VISIBLE  : View.GONE);
						} catch (Exception e) {
							APLog.d("INFO", "Error getHisto "+e.getMessage());
						}
					}
				}, 300);
			}
		});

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
	    try {
	        // The host must implement CallbackFragment, because onBack calls popback through it.
	        mCallBack = (CallbackFragment) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement CallbackFragment");
	    }
	}

	@Override
	protected void initView() {
		listView = view.findViewById(R.id.listview_mes_courses);
		
		textNoCourses = view.findViewById(R.id.text_mes_courses_no_course);
	}

	@Override
	protected void initAPText() {
		textNoCourses.setText(APDevTextManager.stringForKey("mescourses_no_course"));
	}

	@Override
	protected void initContent() {
		
		// The list stays empty until the first history reply fills the adapter in onResume.
		arrayCommande = new ArrayList<Commande>();
		
		adapter = new MesCoursesAdapter(getActivity(), arrayCommande);
		listView.setAdapter(adapter);
		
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
	
	public interface MesCoursesListener extends CallbackFragment {
		
	}
	
	public void returnOnFragment() {
		
	}
}
