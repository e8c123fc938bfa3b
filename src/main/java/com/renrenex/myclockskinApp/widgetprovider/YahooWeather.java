/*
 * Fetches weather for a place name from a YQL endpoint and keeps the result in a static table that
 * every instance shares. Slot 0 holds current conditions and slots from 1 up hold daily forecasts.
 * A caller builds an instance with a location and calls refreshWeather, which decides whether to
 * request again and, when a network is up, starts a background download. The downloaded XML is
 * parsed on the main thread into the table. On success a Toast is shown and a broadcast tells
 * listeners to read getForecast or getCurrentTemperature.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.renrenex.ClockSkinCoco.WatchApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class YahooWeather {

    /**
     * Shared by all instances and by the static download task. Index 0 is current conditions; 1
     * and up are forecasts in reply order. It stays null until the first constructor runs.
     */
    private static WeatherInfo[] forecasts = null;
    /**
     * Hour on the 12-hour clock (0 to 11) at the last successful parse. refreshWeather compares it
     * with the current hour so that it requests at most once per hour; it is reset to 0 whenever a
     * request starts.
     */
    private static int lastHour;
    /**
     * Set by parseWeather once a condition tag is read. It decides whether slot 0 is restored,
     * whether the Toast is shown and whether the broadcast is sent.
     */
    private static boolean weatherUpdated;
    /**
     * Returns null before any instance exists; otherwise returns the slot itself, which is null
     * until filled. i must be 0 to 23 or the array access throws.
     */
    public WeatherInfo getForecast(int i) {
        return forecasts == null ? null : forecasts[i];
    }

    /**
     * One row of the table. Temperatures are in Celsius because the query asks for u=c, and
     * sunrise and sunset are 24-hour HH:mm strings. code is an icon index from
     * mapConditionCodeToIcon, not the service's raw code. The private constructor means only this
     * class creates rows.
     */
    public static class WeatherInfo {

        public int code;
        /**
         * Package-private, so code outside the package reads it through getCurrentTemperature.
         * Only slot 0 sets it; forecast rows carry high and low instead.
         */
        float temperature;
        public float low;
        public float high;
        public float windSpeed;
        public float windDirection;
        public float humidity;
        public float pressure;
        public String sunrise;
        public String sunset;
        public String text;

        private WeatherInfo() {}
    }
    /**
     * Per instance, unlike the table; refreshWeather compares against it to spot a new place.
     */
    private String location;
    public YahooWeather(String location) {
        // Replaces the shared table with 24 empty slots and discards anything an earlier instance
        // fetched, so getCurrentTemperature returns 0 until the next successful parse.
        weatherUpdated = false;
        forecasts=new WeatherInfo[24];
        this.location = location;
    }

    /** The YQL address both classes send to: default SharedPreferences key yql_url. */
    static String yqlUrl() {
        // Read on every request, so a changed preference applies to the next refresh; an unset key
        // yields the built-in public address.
        return PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
                .getString("yql_url", "https://query.yahooapis.com/v1/public/yql");
    }

    private void requestWeather(){
        String query = "";
        // With a null location or no network the method returns without doing anything, and no
        // broadcast follows.
        if(location != null) {
            if(isNetworkAvailable()) {
                // Location is percent-encoded, so reserved characters such as & and # stay inside
                // the query text. The units are fixed to Celsius.
                query = "select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places(1)%20where%20text%3D%22" + Uri.encode(location) + "%22)%20and%20u%3D%22c%22&";
                query = query.replace(" ", "%20");
                query=query.replace(",","%2C");
                query = yqlUrl() + "?q=" + query +
                        "&format=xml&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
                Log.d("weather request", query);
                // doInBackground runs off the main thread, while onPostExecute, and with it
                // parsing and the broadcast, runs back on the main thread.
                new WeatherDownloadTask().execute(query);
            }
        }
    }

    /**
     * Static, so it holds no reference to the YahooWeather that started it and works only on the
     * static table.
     */
    private static class WeatherDownloadTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Lines are joined with no separator, so the whole body ends up on one line.
            StringBuilder response = new StringBuilder();
            String query = strings[0];
            NetHttpTransport httpTransport = new NetHttpTransport();
            HttpRequestFactory httpClient = httpTransport.createRequestFactory();
            try {
                GenericUrl url = new GenericUrl(query);
                // The HTTP library throws an IOException subclass for non-success status codes,
                // and GenericUrl throws IllegalArgumentException for a malformed address; both
                // land in the catch below.
                InputStream inputStream = httpClient.buildGetRequest(url).execute().getContent();
                // try-with-resources closes the reader, and so the response stream, even if a read
                // fails midway.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
            } catch(IOException | IllegalArgumentException e) {
                Log.d("WeatherRetrieveTask", e.getMessage());
            }
            // On failure this is empty or holds only the part read before the error. parseWeather
            // returns false for empty text, and its own catch handles a truncated document.
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            onWeatherParsed(result);
        }

        /**
         * Runs on the main thread via onPostExecute. A parse that never reaches a condition tag
         * sends nothing, so listeners keep showing the previous values.
         */
        protected void onWeatherParsed(String result) {
            // parse the XML string into the forecasts
            if (parseWeather(result)) {
                // let listeners know new weather data was retrieved
                Intent intent = new Intent("com.renrenex.ClockSkinCoco.WEATHER.FOUND");
                WatchApp.getInstance().sendBroadcast(intent);
            }
        }
    }


    /**
     * Counts a network that is still connecting as available, so a request may start before the
     * link is ready. With no app instance, no connectivity service or no active network it reports
     * false.
     */
    private static boolean isNetworkAvailable() {
        boolean isAvailable = false;
        Context context = WatchApp.getInstance();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && manager.getActiveNetworkInfo() != null) {
                isAvailable = manager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        }
        return isAvailable;
    }

    @SuppressLint("SimpleDateFormat")
    private static boolean parseWeather(String stringXml) {
        weatherUpdated = false;
        XmlPullParser xpp;
        // Saved before anything changes so slot 0 can be put back; an empty reply returns before
        // slot 0 is touched.
        WeatherInfo previous = forecasts[0];
        if (stringXml.equals("")) return false;
        try {
            StringReader reader = new StringReader(stringXml);
            xpp = Xml.newPullParser();
            xpp.setInput(reader);
            // Slot 0 is replaced on every parse, so current-condition fields from an earlier parse
            // never leak into the new one; a parse that never reaches the condition tag puts the
            // previous slot 0 back below. Slots from 1 up are only overwritten as forecast tags
            // arrive; a shorter reply leaves older forecasts in the higher slots.
            forecasts[0] = new WeatherInfo();
            int index = 0;
            int eventType = xpp.getEventType();
            WeatherInfo currentForecast = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        // A fresh row is made for every tag once the condition has been seen, so
                        // each forecast tag stores its own object. Forecast tags before the
                        // condition leave currentForecast null and are skipped below.
                        if (index > 0)  currentForecast = new WeatherInfo();
                        switch (xpp.getName()) {
                            case "astronomy":
                                String sunrise = xpp.getAttributeValue(null, "sunrise");
                                String sunset = xpp.getAttributeValue(null, "sunset");
                                // Parses the 12-hour text with US am/pm markers and rewrites it as
                                // 24-hour time: "7:05 pm" becomes "19:05" and "6:45 am" becomes
                                // "06:45". A ParseException on sunset still keeps a sunrise
                                // already stored.
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
                                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
                                try {
                                    Date date = sdf.parse(sunrise);
                                    String localTimeString = hourFormat.format(date);
                                    forecasts[0].sunrise = localTimeString;
                                    date = sdf.parse(sunset);
                                    localTimeString = hourFormat.format(date);
                                    forecasts[0].sunset = localTimeString;
                                    Log.d("Time sunset:", localTimeString);
                                } catch (ParseException ignored) {
                                }
                                break;
                            case "atmosphere":
                                String sHumidity = xpp.getAttributeValue(null, "humidity");
                                String sPressure = xpp.getAttributeValue(null, "pressure");
                                // A missing attribute or non-numeric text throws, and the outer
                                // catch stops the parse. Before the condition tag this means slot
                                // 0 is restored; after it, the rows read so far are kept.
                                forecasts[0].humidity = Float.parseFloat(sHumidity);
                                forecasts[0].pressure = Float.parseFloat(sPressure);
                                for (int u = 0; u < xpp.getAttributeCount(); u++) {
                                    Log.d("Read ", xpp.getAttributeName(u) + "=" + xpp.getAttributeValue(u));
                                }
                                break;

                            case "wind":
                                String sWindDirection = xpp.getAttributeValue(null, "direction");
                                String sWindSpeed = xpp.getAttributeValue(null, "speed");

                                // Written into slot 0 whether this tag comes before or after the
                                // condition tag, since slot 0 is the same new row for the whole
                                // parse.
                                forecasts[0].windDirection = Float.parseFloat(sWindDirection);
                                forecasts[0].windSpeed = Float.parseFloat(sWindSpeed);
                                for (int u = 0; u < xpp.getAttributeCount(); u++) {
                                    Log.d("Read ", xpp.getAttributeName(u) + "=" + xpp.getAttributeValue(u));
                                }
                                break;
                            case "condition":
                                String sCode = xpp.getAttributeValue(null, "code");
                                String sTemp = xpp.getAttributeValue(null, "temp");
                                forecasts[0].temperature = Float.parseFloat(sTemp);
                                // Worked example: code 26 with temp 18.5 stores icon 11 and
                                // temperature 18.5, then index moves to 1 so the first forecast
                                // lands in slot 1.
                                forecasts[0].code = mapConditionCodeToIcon(Integer.parseInt(sCode));
                                index++;
                                weatherUpdated = true;
                                // Calendar.HOUR is the 12-hour field, 0 to 11, so at 3 pm this
                                // stores 3.
                                lastHour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR);
                                for (int u = 0; u < xpp.getAttributeCount(); u++) {
                                    Log.d("Read ", xpp.getAttributeName(u) + "=" + xpp.getAttributeValue(u));
                                }
                                break;
                            case "forecast":
                                String sForecastCode = xpp.getAttributeValue(null, "code");
                                String sHigh = xpp.getAttributeValue(null, "high");
                                String sLow = xpp.getAttributeValue(null, "low");
                                if (currentForecast != null) {
                                    currentForecast.low = Float.parseFloat(sLow);
                                    currentForecast.high = Float.parseFloat(sHigh);
                                    currentForecast.text = xpp.getAttributeValue(null, "text");
                                    currentForecast.code = mapConditionCodeToIcon(Integer.parseInt(sForecastCode));
                                    // Slots run from 1 to 23. A 24th forecast tag would index past
                                    // the array, and the outer catch then ends the parse with the
                                    // earlier rows kept and weatherUpdated still true.
                                    forecasts[index] = currentForecast;
                                    index++;
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Any parse or number-format error ends the loop here, and whatever was written before
            // it stays.
            Log.e("YahooWeather", e.getMessage(), e);
            e.printStackTrace();
        }
        // The saved row may itself be null if no earlier parse succeeded.
        if (!weatherUpdated) forecasts[0] = previous;
        if(weatherUpdated)
            Toast.makeText(WatchApp.getInstance(), "Weather Updated", Toast.LENGTH_SHORT).show();
        return weatherUpdated;
    }

    // Maps a Yahoo weather condition code to the app's icon index.
    private static int mapConditionCodeToIcon(int code) {
        // Codes listed without an assignment (3 to 7 and 13 to 16) keep this fallback of 77, while
        // codes outside 0 to 47 get 0 from the default branch. Several codes share one icon.
        // Worked examples: 26 maps to 11, 5 to 77 and 3200 to 0.
        int intCode = 77;
        switch(code) {
            case 0 :
                intCode = 75;
                break;
            case 1 :
                intCode = 75;
                break;
            case 2 :
                intCode = 75;
                break;
            case 3 :
                break;
            case 4 :
                break;
            case 5 :
                break;
            case 6 :
                break;
            case 7 :
                break;
            case 8 :
                intCode = 118;
                break;
            case 9 :
                intCode = 118;
                break;
            case 10 :
                intCode = 118;
                break;
            case 11 :
                intCode = 54;
                break;
            case 12 :
                intCode = 54;
                break;
            case 13 :
                break;
            case 14 :
                break;
            case 15 :
                break;
            case 16 :
                break;
            case 17 :
                intCode = 97;
                break;
            case 18 :
                intCode = 97;
                break;
            case 19 :
                intCode = 38;
                break;
            case 20 :
                intCode = 38;
                break;
            case 21 :
                intCode = 38;
                break;
            case 22 :
                intCode = 38;
                break;
            case 23 :
                intCode = 38;
                break;
            case 24 :
                intCode = 120;
                break;
            case 25 :
                intCode = 118;
                break;
            case 26 :
                intCode = 11;
                break;
            case 27 :
                intCode = 13;
                break;
            case 28 :
                intCode = 13;
                break;
            case 29 :
                intCode = 12;
                break;
            case 30 :
                intCode = 12;
                break;
            case 31 :
                intCode = 130;
                break;
            case 32 :
                intCode = 0;
                break;
            case 33 :
                intCode = 141;
                break;
            case 34 :
                intCode = 11;
                break;
            case 35 :
                intCode = 97;
                break;
            case 36 :
                intCode = 100;
                break;
            case 37 :
                intCode = 66;
                break;
            case 38 :
                intCode = 66;
                break;
            case 39 :
                intCode = 66;
                break;
            case 40 :
                intCode = 54;
                break;
            case 41 :
                intCode = 87;
                break;
            case 42 :
                intCode = 87;
                break;
            case 43 :
                intCode = 87;
                break;
            case 44 :
                intCode = 11;
                break;
            case 45 :
                intCode = 66;
                break;
            case 46 :
                intCode = 87;
                break;
            case 47 :
                intCode = 66;
                break;
            default :
                intCode = 0;
                break;
        }
        return intCode;
    }

    /**
     * Returns true when a request was started, even if requestWeather then skipped it for a null
     * location or no network. change forces a request, and Objects.equals treats two null
     * locations as equal.
     */
    public boolean refreshWeather(String location,boolean change){
        boolean requestUpdate = false;
        if(change || !Objects.equals(this.location, location) ||
           lastHour != Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR)) {
            requestUpdate=true;
            this.location = location;
            // Cleared so that, if this request fails, the next call in any hour other than 0 tries
            // again; a successful parse overwrites it with the real hour.
            lastHour = 0;
            requestWeather();
        }
        return requestUpdate;
    }

    public int getCurrentTemperature() {
        // The cast truncates toward zero, so 21.8 gives 21 and -3.6 gives -3; a null slot 0 gives
        // 0.
        return (int) (forecasts[0] != null ? forecasts[0].temperature : 0);
    }
}
