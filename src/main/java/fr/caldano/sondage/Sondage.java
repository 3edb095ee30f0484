/*
 * One poll, holding an id, the question text and a map from answer id to answer text, built either
 * from a JSON object or from given values. It is Serializable, and the setters let callers replace
 * any field.
 */
package fr.caldano.sondage;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays") public class Sondage implements Serializable {
	private static final long serialVersionUID = 1579185396101980165L;

	private int id_sondage;
	private String question;
	private Map<Integer, String> mapRep;

	/**
	 * Reads "id_sondage" as text parsed to int, "data" as the question and "answers" as JSON array
	 * text of objects with "id" and "value". A JSONException or NumberFormatException stops
	 * parsing and is only printed, so the poll keeps whatever was read: id 0, a null question or a
	 * partial map.
	 */
	public Sondage(JSONObject jsonObject) {
		mapRep = new HashMap<Integer, String>();
		try {
			this.id_sondage = Integer.parseInt(jsonObject.getString("id_sondage"));
			this.question = jsonObject.getString("data");
			
			// Parsing des reponses
			JSONArray listeMap = new JSONArray(jsonObject.getString("answers"));

			for(int i = 0; i < listeMap.length(); i++) {
					JSONObject tempJSONObject = (JSONObject) listeMap.get(i);
					// A repeated answer id overwrites the earlier text, so the map holds one entry
					// per distinct id.
					mapRep.put(Integer.valueOf(tempJSONObject.getString("id")), tempJSONObject.getString("value"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}



	public Sondage(int id_sondage, String question, Map<Integer, String> mapRep) {

		this.id_sondage = id_sondage;
		this.question = question;
		// The given map is stored as the same object, so later changes by the caller show in this
		// poll.
		this.mapRep = mapRep;
	}

	public int getId_sondage() {
		return id_sondage;
	}

	public void setId_sondage(int id_sondage) {
		this.id_sondage = id_sondage;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public Map<Integer, String> getMapRep() {
		return mapRep;
	}

	public void setMapRep(Map<Integer, String> mapRep) {
		this.mapRep = mapRep;
	}

}
