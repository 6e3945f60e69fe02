/*
 * Lets the user rate a finished ride with one to five stars, a reason picked from a spinner and a
 * free comment. onCreateView inflates once and runs initView first, which builds the two reason
 * lists and their adapters. Then initAPText runs, followed by initContent, which loads the
 * Commande from the arguments and either presets four stars or shows an existing rating read-only.
 * gestionListener runs last. Dragging across the touch layout sets the stars, and
 * setEtoileSelected swaps the spinner between the bad and good reasons at the three-star mark. The
 * send text asks for confirmation, posts the rating and pops the fragment once the success dialog
 * is dismissed.
 */
package com.milerix.taxiparis.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.adapters.SpinnerAdapter;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.DateUtils;
import com.milerix.taxiparis.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@link BaseFragment} subclass.
 */
public class NotationFragment extends BaseFragment {
	
	public static String TAG = "com.milerix.taxiparis.fragments.NotationFragment";
	
	private TextView textVueTitre, textVeuillez, textPourquoi, textEnvoyer;
	
	private Spinner spinner;
	
	private ArrayList<String> arrayStringBad, arrayStringGood;
	private SpinnerAdapter adapterBad, adapterGood;
	
	private LinearLayout layoutTouch;
	
	private RelativeLayout layoutPourquoi;
	
	private Commande commande;
	
	// Layout de l'item Taxi
	public TextView textTitre, textDesc;
	public LinearLayout layoutStar, layoutOptions;
	public ImageView imageStar1, imageStar2, imageStar3, imageStar4, imageStar5;
	public ImageView imageTaxi;
	
	//Layout de la notation
	private ImageView image1, image2, image3, image4, image5;
	
	private RatingBar rating;

	public TextView textOpinion;

	public EditText editOpinion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null) {
			view = inflater.inflate(R.layout.fragment_notation, container, false);
			
			Utils.kpi("view_rating");
			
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
	        mCallBack = (CallbackFragment) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement CallbackFragment");
	    }
	}

	@Override
	protected void initView() {
		textVueTitre = view.findViewById(R.id.text_notation_titre);
		textVeuillez = view.findViewById(R.id.text_notation_veuillez);
		textPourquoi = view.findViewById(R.id.text_notation_pourquoi);
		textEnvoyer = view.findViewById(R.id.text_notation_envoyer);
		textOpinion = view.findViewById(R.id.text_opinion_notation);
		editOpinion = view.findViewById(R.id.edit_opinion_notation);
		spinner = view.findViewById(R.id.spinner_notation);
		
		//Remplissage du spinner selon la situation
		arrayStringBad = new ArrayList<String>();
		// There are six bad reasons, keyed rating_reason_0 to rating_reason_5. Entry 0 is also the
		// first good reason, and position 0 counts as no choice when sending.
		for(int i=0; i < 6; i++) {
			arrayStringBad.add(APDevTextManager.stringForKey("rating_reason_" + i));
		}

		arrayStringGood = new ArrayList<String>();
		// There are four good reasons. Index 0 reuses rating_reason_0, and indexes 1 to 3 use
		// rating_good_reason_1 to 3, so a spinner position maps back to its key with the same
		// prefix that is built on send.
		for(int i=0; i < 4; i++) {
			if (i == 0) {
				arrayStringGood.add(APDevTextManager.stringForKey("rating_reason_0"));
			} else {
				arrayStringGood.add(APDevTextManager.stringForKey("rating_good_reason_" + i));
			}
		}
		
		adapterBad = new SpinnerAdapter(getActivity(), R.layout.item_spinner, arrayStringBad);
		adapterGood = new SpinnerAdapter(getActivity(), R.layout.item_spinner, arrayStringGood);
		

		// The good reasons are shown first, which matches the four-star default that initContent
		// sets for an unrated ride.
		spinner.setAdapter(adapterGood);
		
		textTitre = view.findViewById(R.id.text_item_taxi_titre);
	    textDesc = view.findViewById(R.id.text_item_taxi_desc);
	    layoutStar = view.findViewById(R.id.layout_item_taxi_star);
	    layoutOptions = view.findViewById(R.id.layout_item_taxi_option);
	    imageStar1 = view.findViewById(R.id.image_item_taxi_star_1);
	    imageStar2 = view.findViewById(R.id.image_item_taxi_star_2);
	    imageStar3 = view.findViewById(R.id.image_item_taxi_star_3);
	    imageStar4 = view.findViewById(R.id.image_item_taxi_star_4);
	    imageStar5 = view.findViewById(R.id.image_item_taxi_star_5);
	    imageTaxi = view.findViewById(R.id.image_notation_taxi);
	    
	    image1 = view.findViewById(R.id.image_notation_1);
	    image2 = view.findViewById(R.id.image_notation_2);
	    image3 = view.findViewById(R.id.image_notation_3);
	    image4 = view.findViewById(R.id.image_notation_4);
	    image5 = view.findViewById(R.id.image_notation_5);
	    
	    layoutTouch = view.findViewById(R.id.layout_notation_touch);
	    layoutPourquoi = view.findViewById(R.id.layout_notation_pourquoi);
	    layoutPourquoi.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initAPText() {
		textVeuillez.setText(APDevTextManager.stringForKey("notation_veuillez"));
		textPourquoi.setText(APDevTextManager.stringForKey("notation_pourquoi"));
		textEnvoyer.setText(APDevTextManager.stringForKey("notation_valider_note"));
		
		textOpinion.setText(APDevTextManager.stringForKey("notation_opinion_title"));
		editOpinion.setHint(APDevTextManager.stringForKey("notation_opinion_hint"));
	}

	@Override
	protected void initContent() {
		Bundle b = getArguments();
		// Everything below needs a Commande in the arguments, and gestionListener, which runs
		// next, reads commande too.
		if (b != null && b.getSerializable(C.EXTRA_object) != null) {
			commande = (Commande) b.getSerializable(C.EXTRA_object);
			majVue();
			// A null or empty rating means the ride has not been rated yet, so the form starts
			// editable at four stars.
			if (commande.getRating() == null || commande.getRating().equals("")) {
				setEtoileSelected(4);
			} else {
				//Message
				((MainActivity)getActivity()).setTitre(APDevTextManager.stringForKey("notation_title_done"));
				textVeuillez.setText(APDevTextManager.stringForKey("notation_veuillez_done"));
				textPourquoi.setText(APDevTextManager.stringForKey("notation_pourquoi_done"));
				
				//Note
				setEtoileSelected(Integer.parseInt(commande.getRating()));
				
				//Pourquoi
				layoutPourquoi.setVisibility(View.VISIBLE);
				
				// The stars were already set from the stored rating, which must parse as an
				// integer. The stored reason is a key, and its translated text is searched in the
				// bad list and then in the good list, so a text present in both, such as reason 0,
				// ends with the good adapter selected.
				if (arrayStringBad != null) {
					for (int i = 0; i < arrayStringBad.size(); i++) {
						String s = arrayStringBad.get(i);
						if (s.equalsIgnoreCase(APDevTextManager.stringForKey(commande.getRating_reason()))) {
							spinner.setAdapter(adapterBad);
							spinner.setSelection(i);
							break;
						}
					}
				}
				
				if (arrayStringGood != null) {
					for (int i = 0; i < arrayStringGood.size(); i++) {
						String s = arrayStringGood.get(i);
						if (s.equalsIgnoreCase(APDevTextManager.stringForKey(commande.getRating_reason()))) {
							spinner.setAdapter(adapterGood);
							spinner.setSelection(i);
							break;
						}
					}
				}
				
				// For a rated ride the spinner is locked, the send text is hidden and
				// gestionListener installs no touch listener, so the screen only displays the
				// rating.
				spinner.setEnabled(false);
				
				// Envoyer
				textEnvoyer.setVisibility(View.GONE);
			}
			
			textVueTitre.setText(DateUtils.getDateMesCourses(getActivity(), commande));
		}

	}

	@Override
	protected void gestionListener() {
		// Star touching is enabled only for an unrated ride, using the same empty-rating test as
		// initContent.
		if (commande.getRating() == null || commande.getRating().equals("")) {
			layoutTouch.setOnTouchListener(myTouchListener);
		}
		textEnvoyer.setOnClickListener(myClickListener);
	}
	
	private View.OnTouchListener myTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			
			// The touch x is mapped across the layout width to a note. At width 500, x=250 gives
			// 0.5*5+1 = 3.5, truncated to 3; x=0 gives 1 and x=499 gives 5. Touches past the right
			// edge give 6 or more, which still selects five stars, and touches left of the layout
			// give 0 or less, which clears all stars. Returning true keeps move events coming
			// while the user drags.
			setEtoileSelected((int)((x/(float)layoutTouch.getWidth())*5f + 1f));
			return true;
		}
	};

	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(v.equals(textEnvoyer)) {
				// Position 0 is the shared first entry of both lists and counts as no reason
				// chosen.
				if (spinner.getSelectedItemPosition() == 0) {
					// Pop selectionner un choix
					((OriginalActivity)getActivity()).popUpSimpleOk(APDevTextManager.stringForKey("rating_reason_alert_select_one"));
				} else {
					Utils.kpi("event_rating_send");
					
					((OriginalActivity)getActivity()).popUpSimpleChoix(APDevTextManager.stringForKey("alert_rating_confirmation"), APDevTextManager.stringForKey("FrameworkYes"), APDevTextManager.stringForKey("FrameworkNo"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The current stars, comment and spinner position are read when Yes is
							// tapped, not when the dialog opened.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("rating_comment", editOpinion.getText().toString());
							params.put("rating", getNote()+"");
							// The prefix follows the same three-star threshold as
							// setEtoileSelected. For example, two stars with position 4 sends
							// rating_reason_4, and five stars with position 2 sends
							// rating_good_reason_2.
							if (getNote()<=3) {
								params.put("rating_reason", "rating_reason_" + spinner.getSelectedItemPosition());
							} else {
								params.put("rating_reason", "rating_good_reason_" + spinner.getSelectedItemPosition());
							}
							
							ApplicationProject.getInstance().getRequests().noter(getActivity(),commande.getId_hail(), params, new Requests.SimpleResponseInterface() {

										@Override
										public void onResponse(Object... result) {
											// The reply may arrive after the user has left the
											// screen; without a live activity there is nothing to
											// show the dialog on.
											if (getActivity() == null || getActivity().isFinishing())
												return;
											((OriginalActivity)getActivity()).popUpSimpleOkDismissListener(APDevTextManager.stringForKey("rating_alert_complete"), null, new DialogInterface.OnDismissListener() {
												
												@Override
												public void onDismiss(DialogInterface dialog) {
													// The fragment is popped only after the success
													// dialog closes.
													if (mCallBack != null) 
														mCallBack.popback();
												}
											});
										}
							});
							
						}
					}, null);
				}
			}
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
	
	public interface NotationListener extends CallbackFragment {

	}
	
	public void returnOnFragment() {
		
	}
	
	/**
	 * Counts the selected star images. Since setEtoileSelected selects exactly the first n images,
	 * the count equals the last note clamped to 0..5.
	 */
	private int getNote() {
		int note = 0;
		if(image1.isSelected())
			note++;
		if(image2.isSelected())
			note++;
		if(image3.isSelected())
			note++;
		if(image4.isSelected())
			note++;
		if(image5.isSelected())
			note++;
		
		return note;
	}
	
	public void setEtoileSelected(int note) {
		image1.setSelected(note >= 1);
		image2.setSelected(note >= 2);
		image3.setSelected(note >= 3);
		image4.setSelected(note >= 4);
		image5.setSelected(note >= 5);
		
		// Three stars or fewer pair with the bad reasons, and four or five with the good ones. The
		// adapter is replaced only when the range changes, because setting an adapter resets the
		// spinner to its first item and would drop a reason chosen while dragging within the same
		// range.
		if (note <= 3) {
			if (spinner.getAdapter() != adapterBad) {
				spinner.setAdapter(adapterBad);
			}
		} else {
			if (spinner.getAdapter() != adapterGood) {
				spinner.setAdapter(adapterGood);
			}
		}
	}
	
	private void majVue() {
		// Fills the taxi card from the ride's taxi: the operator name in upper case or an empty
		// text, and the operator image or the placeholder when there is no operator or image.
		Taxi taxi = commande.getTaxi();
		
		textTitre.setText(taxi.getOperator() != null ? taxi.getOperator().getName().toUpperCase() : "");
		textDesc.setText(taxi.getDesc());
		if(taxi.getOperator() != null && taxi.getOperator().getImage() != null)
			ApplicationProject.getInstance().getImageLoader().displayImage(taxi.getOperator().getImage(), imageTaxi);
		else
			imageTaxi.setImageResource(R.drawable.placeholder);
		Utils.setNoteVisible(layoutStar, imageStar1, imageStar2, imageStar3, imageStar4, imageStar5, taxi);
		Utils.setOptionsVisible(getActivity(), layoutOptions, taxi, 1);
	}
	
}
