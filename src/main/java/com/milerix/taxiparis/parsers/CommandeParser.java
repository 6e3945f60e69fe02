package com.milerix.taxiparis.parsers;

import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the web service's JSON array of hails into Commande objects, one per array element.
 */
public class CommandeParser {
	
	/**
	 * @param jsonArray : json array of hails
	 * @return listCommandes filled from data
	 */
	
	public static ArrayList<Commande> parseCommande(JSONArray jsonArray)
	{
	    ArrayList<Commande> listCommandes = new ArrayList<Commande>();
	    
	    APLog.d("JSON", "parseCommande begin");
		// A null array gives an empty list, never null.
		if(jsonArray != null)
		{
			// An element that is not a JSON object is logged and skipped, so the result can be
			// shorter than the input.
			for(int i=0 ; i<jsonArray.length(); i++)
			{
				try {
					parseJsonItem(listCommandes, jsonArray.getJSONObject(i));
					
				} catch (JSONException | RuntimeException e) {
					// A ride without its taxi cannot be shown: it is skipped like a malformed one.
					e.printStackTrace();
				}
			}
		}
		else
			APLog.d("INFO", "parseCommande error josn null");
		
		APLog.d("JSON", "parseCommande finished "+listCommandes.size());
		
	    	return listCommandes;
	}
	
	private static void parseJsonItem(ArrayList<Commande> listCommandes, JSONObject jsonObject) {
		
		Commande commande = new Commande();
		// optString turns a missing key into an empty string rather than throwing.
		commande.setId_hail(jsonObject.optString("id_hail"));
		commande.setOd_id(jsonObject.optString("od_id"));
		commande.setStatus(jsonObject.optString("status"));
		commande.setAdresse(jsonObject.optString("address"));
		commande.setDate(jsonObject.optString("date_create"));
		// A ride not rated yet has no rating (absent or JSON null): null, not "" or "null".
		commande.setRating(jsonObject.isNull("rating") ? null : jsonObject.optString("rating"));
		commande.setRating_reason(jsonObject.isNull("rating_reason") ? null : jsonObject.optString("rating_reason"));
		commande.setTaxi(Utils.fromJSON(new TypeReference<Taxi>(){}, jsonObject.optJSONObject("taxi").toString()));		
		listCommandes.add(commande);
	}
}
