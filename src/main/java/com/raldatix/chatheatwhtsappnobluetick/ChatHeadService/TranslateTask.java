/*
 * Background task that posts a text to a translation endpoint and returns the result through
 * TranslationCallback on the UI thread. The constructor reads an optional endpoint from the
 * "settings" preferences. doInBackground builds a query with automatic source detection and the
 * target language, and keeps only the first response line. onPostExecute joins the "trans" field
 * of every sentence in that JSON, or reports "Failed to translate.." when the request or the parse
 * fails. The caller's messageId, direction, view, time and background are passed back unchanged so
 * the result can be placed in the right message view.
 */
package com.raldatix.chatheatwhtsappnobluetick.ChatHeadService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class TranslateTask extends AsyncTask<Void, Void, String> {
    /**
     * Receives the original text and the translation together with the values given to the
     * constructor.
     */
    public interface TranslationCallback {
        void onTranslated(boolean isIncoming, int messageId, Spannable message, Spannable translated, View view, Long time, byte[] background);
    }

    int messageId;
    boolean isIncoming;
    String targetLanguage;
    String sourceText;
    Long time;
    TranslationCallback callback;
    View view;
    byte[] background;
    String translateUrl;

    public TranslateTask(Context context, int messageId, boolean isIncoming, String targetLanguage, String sourceText, View view, Long time, byte[] background, TranslationCallback callback) {
        super();
        this.messageId = messageId;
        this.isIncoming = isIncoming;
        this.targetLanguage = targetLanguage;
        this.sourceText = sourceText;
        this.view = view;
        this.time = time;
        this.background = background;
        this.callback = callback;
        // Stays null when the preference is unset, and the built-in host pattern is used then.
        this.translateUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("translateurl", null);
    }

    @Override
    protected String doInBackground(Void... v) {
        if (isCancelled())
            return "cancel";
        //returns the HTTP response 
        String response = null;

        //instantiates httpclient to make request 
        DefaultHttpClient httpClient = new DefaultHttpClient();

        //url with the query data 
        String url;

        HttpParams params = httpClient.getParams();
        // Connect and read timeouts are 10 seconds each. Exceeding either throws an IOException,
        // which leaves response null and produces the failure message.
        params.setParameter("http.connection.timeout", 10000);
        params.setParameter("http.socket.timeout", 10000);
        params.setParameter("http.protocol.content-charset", "UTF-8");
        HttpProtocolParams.setUserAgent(params, "AndroidTranslate/2.5.3 2.5.3 (gzip)");
        try {

            // randomInt(1, 5) spreads requests over hosts clients1 to clients5.
            // The "translateurl" setting, when set, takes their place.
            url = (translateUrl != null ? translateUrl : "https://clients" + randomInt(1, 5) + ".google.com") + "/translate_a/t?client=dict-chrome-ex" +
                    "&sl=auto&tl=" + targetLanguage + "&oe=UTF-8&ie=UTF-8&q=";
            // The trimmed text is URL-encoded as the q parameter, so " hola mundo " becomes
            // "hola+mundo".
            url += URLEncoder.encode(sourceText.replaceAll("", "").trim(), "UTF-8");

            //instantiate the post request 
            HttpPost httpPost = new HttpPost(url);

            //execute HTTP post request
            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity resultEntity = httpResponse.getEntity();
            // Only the first line of the body is read, so the JSON must arrive on a single line.
            BufferedReader in = new BufferedReader(new InputStreamReader(resultEntity.getContent(), "utf-8"), 8);
            String line = in.readLine();

            // readLine returns null for an empty body, which onPostExecute reports as a failed
            // translation.
            response = line;
        } catch (IOException e) {
            e.printStackTrace();
        }

        //returns the result 
        return response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A null result covers both an IOException and an empty reply.
        if (result == null) {
            SpannableString original = new SpannableString(TextUtils.concat(sourceText));
            SpannableString trans = new SpannableString(TextUtils.concat("Failed to translate.."));
            callback.onTranslated(isIncoming, messageId, original, trans, view, time, background);
        } else if (result.equals("cancel")) {
            return;
        } else {
            StringBuilder builder = new StringBuilder();
            JSONArray sentences;
            JSONObject mainObject;

            try {
                mainObject = new JSONObject(result);

                //Building the response Translation+Synonyms to be shown 
                sentences = mainObject.getJSONArray("sentences");
                // Each sentence adds its "trans" text and a space. For example,
                // [{"trans":"Hello"},{"trans":"world"}] gives "Hello world " with a trailing
                // space.
                for (int i = 0; i < sentences.length(); i++) {
                    JSONObject sentence = sentences.getJSONObject(i);
                    builder.append(sentence.getString("trans"));
                    builder.append(" ");
                }
            } catch (JSONException e) {
                // A reply without the expected sentences is reported like a failed request
                builder = new StringBuilder("Failed to translate..");
            }

            SpannableString original = new SpannableString(TextUtils.concat(sourceText));
            SpannableString trans = new SpannableString(TextUtils.concat(builder.toString()));
            callback.onTranslated(isIncoming, messageId, original, trans, view, time, background);
        }

    }

    /**
     * Both bounds are inclusive: randomInt(1, 5) computes nextInt(5) + 1, which ranges from 1 to
     * 5.
     */
    public int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

}
