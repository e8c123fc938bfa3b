/*
 * Looks up town names matching a text pattern and broadcasts them. The constructor builds a
 * URL-encoded geo query and starts LocationFetchTask. The task downloads the whole response on a
 * background thread, then on the main thread hands it to parseLocationResponse. That parser walks
 * the XML, pairs each locality1 text with the last country code seen, and sends the list in a
 * LOCATION.FOUND broadcast through finish_parse after ten towns or at the end of the document.
 * Nothing is returned to the caller; results arrive only by broadcast.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.renrenex.ClockSkinCoco.WatchApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LocationLookup {

    public LocationLookup(String initPattern) {

        // Construction starts the lookup at once; a null pattern does nothing.
        requestLocation(initPattern);
    }

    /** prepare yahoo rest query, then create worker task */
    private void requestLocation(String predictionPattern) {
        if (predictionPattern == null) {
            return;
        }
        // The pattern is percent-encoded, quotes, ampersands and percent signs included;
        // "New York" becomes "New%20York".
        String query = "select%20locality1%20%2C%20country%20from%20geo.places%20where%20text%3D%22" + Uri.encode(predictionPattern) + "%22%20and%20placeTypeName%3D%22Town%22&diagnostics=true";
        query = query.replace(" ", "%20");
        query = query.replace(",", "%2C");
        String urlString = YahooWeather.yqlUrl() + "?q=" + query;
        Log.d("Location request", urlString);
        // Execute task
        new LocationFetchTask().execute(urlString);

    }

    /*
     * AsyncTask and its callback
     * ---------------------------------------------------------------------
     */
    private static class LocationFetchTask extends AsyncTask<String, Void, String>
    {
        protected void deliverResult(String response) {
            // Called from onPostExecute, so parsing and the broadcast run on the main thread.
            LocationLookup.parseLocationResponse(response);
        }

        protected String downloadResponse(String... urls)
        {
            Log.i("WeatherRetrieveTask", "doInBackground");

            StringBuilder response = new StringBuilder();

            String myurl = urls[0];

            HttpRequestFactory client = new NetHttpTransport().createRequestFactory();

            try {
                // Build and execute request
                InputStream weatherInfoStream = client.buildGetRequest(new GenericUrl(myurl)).execute().getContent();

                // Read response into string
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(weatherInfoStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without their line breaks.
                        response.append(line);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("WeatherRetrieveTask", e.getMessage(), e);
            }

            return response.toString();
        }

        @Override
        protected String doInBackground(String... urls) {
            return downloadResponse(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            Log.i("WeatherRetrieveTask", "onPreExecute");
            super.onPreExecute();
        }
    }

  	/** Parse location result */
	private static void parseLocationResponse(String response) {
		Log.i("YahooLocation", "readResponse");
		// An empty response, e.g. after a failed download, ends here with no broadcast.
		if (response.equals("")) {
			return;
		}
		try {
			// Load document
			StringReader sr = new StringReader(response);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sr);

			int eventType = parser.getEventType();

			String countryCode = "";
            int townCount = 0;
            ArrayList<String> locationList = new ArrayList<String>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						switch (name) {
							case "country":
								// countryCode carries over between tags, so each later locality1
								// is paired with the last country seen; a town seen before any
								// country gets an empty code.
								countryCode = parser.getAttributeValue(null, "code");
								String countryName = parser.nextText();
								Log.d("Country", countryCode + " " + countryName);
								break;
							case "locality1":
								String woeid = parser.getAttributeValue(null, "woeid");
								String townName = parser.nextText();
								Log.d("Town", woeid + " " + townName);
                                // Entries look like "Springfield,US".
                                locationList.add(townName + "," + countryCode);
                                townCount++;
								// At most ten towns are collected; the broadcast is sent early and
								// parsing stops.
								if (townCount > 9) {
                                    finish_parse(locationList);
									return;
								}
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}

            finish_parse(locationList);
		} catch (Exception e) {
			// A parse error sends no broadcast, even if some towns were already collected.
			Log.e("YahooLocation", e.getMessage(), e);
			e.printStackTrace();
		}
	}

    private static void finish_parse(ArrayList<String> locationList) {
        // The list travels as a String[] under "location"; receivers get an empty array when no
        // towns matched.
        Intent intent = new Intent("com.renrenex.ClockSkinCoco.LOCATION.FOUND");
        Bundle bundle = new Bundle();
        String[] lst = new String[locationList.size()];
        bundle.putSerializable("location", locationList.toArray(lst));
        intent.putExtras(bundle);
        WatchApp.getInstance().sendBroadcast(intent);
    }


}
