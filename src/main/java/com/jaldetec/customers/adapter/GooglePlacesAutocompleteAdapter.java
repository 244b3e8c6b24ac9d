/*
 * Gets place suggestions for the text being typed. The Filter's performFiltering runs autocomplete
 * on the filter's worker thread, and publishResults swaps in the results on the UI thread.
 * autocomplete makes a blocking HTTP GET to the place-autocomplete service and turns each
 * prediction into a Place; any failure yields an empty list, which clears the suggestions.
 */
package com.jaldetec.customers.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.jaldetec.customers.R;
import com.jaldetec.customers.model.Place;
import com.jaldetec.customers.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place suggestions for the typed text, asked from the place-autocomplete service off the main
 * thread; each row shows a Place's description.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<Place> implements Filterable {

	public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the filter's worker thread, so the request may block here.
				ArrayList<Place> places = new ArrayList<Place>();
				// A null or empty constraint sends no request and publishes an empty list, so the
				// suggestions are cleared.
				if (constraint != null && constraint.length() > 0) {
					places = autocomplete(constraint.toString());
				}
				FilterResults results = new FilterResults();
				results.values = places;
				results.count = places.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the previous suggestions rather than adding to them.
				clear();
				addAll((ArrayList<Place>) results.values);
				notifyDataSetChanged();
			}
		};
	}

	private ArrayList<Place> autocomplete(String input) {
		ArrayList<Place> places = new ArrayList<Place>();
		HttpURLConnection conn = null;
		try {
			// The typed text is URL-encoded, so "Jl Sudirman" is sent as "Jl+Sudirman".
			URL url = new URL(Constants.googlePlaceApiUrl + "autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8")
					+ "&key=" + getContext().getString(R.string.server_key_other));
			conn = (HttpURLConnection) url.openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1, so the whole body is collected
			// before parsing.
			for (int read; (read = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, read);
			}
			JSONArray predictions = new JSONObject(body.toString("UTF-8")).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject prediction = predictions.getJSONObject(i);
				// A prediction without "description" or "place_id" throws, which is handled by the
				// catch below.
				places.add(new Place(prediction.getString("description"), prediction.getString("place_id")));
			}
		} catch (Exception e) {
			Log.e("jaldetec", "place autocomplete failed", e);
			// Drops any places already added, so one bad prediction yields an empty list rather
			// than a partial one.
			places.clear();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return places;
	}
}
