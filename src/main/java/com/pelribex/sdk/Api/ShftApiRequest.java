/*
 * AsyncTask that runs one HTTP call. doInBackground takes the URL and method from execute, sets
 * the headers and writes a JSON body for POST, PATCH and PUT. It returns the reply body as text,
 * and any failure becomes the JSON text {"error", "type"}. onPostExecute then parses that text on
 * the main thread and hands the JSONObject to the callback.
 */
package com.pelribex.sdk.Api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Request
 */
public class ShftApiRequest extends AsyncTask<String, String, String> {
	
	private static final String TAG = ShftApiRequest.class.getSimpleName();
	
	private HashMap<String, Object> _postHashMap;
	private HashMap<String, String> _headersHashMap;
	private ShftApiRequestCallback _callback;
	
	public ShftApiRequest(HashMap<String, Object> postHashMap, HashMap<String, String> headersHashMap, ShftApiRequestCallback callback) {
		
		_postHashMap = postHashMap;
		_headersHashMap = headersHashMap;
		_callback = callback;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		// execute must pass the URL first and the method second. These lines sit outside the try,
		// so a missing parameter throws instead of turning into error JSON.
		String url = params[0].trim();
		String method = params[1].trim();

		Gson gson = new Gson();
		
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			
			// set the headers
			for (Map.Entry<String, String> entry : _headersHashMap.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			
			// we need to write
			if (method.equals("POST") || method.equals("PATCH") || method.equals("PUT")) {
				conn.setDoOutput(true);
				
				JSONObject postJson = new JSONObject(_postHashMap);
				String postData = postJson.toString();
				
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(conn.getOutputStream(), "UTF-8")
				);
				writer.write(postData);
				writer.flush();
				writer.close();
			}
			
			// HttpURLConnection throws IOException here for an error status such as 404. The
			// server's error body is then not read, and the caller gets the error JSON instead.
			InputStream input = conn.getInputStream();
			if (null == input)
				return null;
			
			StringBuffer buffer = new StringBuffer();
			// Lines are joined with no separators. That keeps JSON valid but removes the line
			// breaks from any text body.
			reader  = new BufferedReader(new InputStreamReader(input));

			String line;
			while (( line = reader.readLine()) != null) {
				buffer.append(line);
			}
			// An empty body returns null, and onPostExecute then hands on an empty object.
			if (buffer.length() == 0)
				return null;
			
			return buffer.toString();
		}
		
		catch (MalformedURLException error) {
			// This catch comes before IOException because MalformedURLException is a subclass of
			// it. All three branches return the same JSON shape, so onPostExecute parses it like a
			// server reply.
			error.printStackTrace();
			HashMap<String, String> errorHash = new HashMap<String, String>();
			errorHash.put("error", error.getMessage());
			errorHash.put("type", error.getClass().getName());
			return gson.toJson(errorHash);
		}
		catch (IOException error) {
			error.printStackTrace();
			HashMap<String, String> errorHash = new HashMap<String, String>();
			errorHash.put("error", error.getMessage());
			errorHash.put("type", error.getClass().getName());
			return gson.toJson(errorHash);
		}
		catch (Exception error) {
			error.printStackTrace();
			HashMap<String, String> errorHash = new HashMap<String, String>();
			errorHash.put("error", error.getMessage());
			errorHash.put("type", error.getClass().getName());
			return gson.toJson(errorHash);
		}
		finally {
			// Runs after the return value has been computed: first the connection is disconnected,
			// then the reader is closed.
			if (conn != null) {
				conn.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error closing stream", e);
				}
			}
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		try {

			// Runs on the main thread. A body that is not a JSON object reaches the callback as
			// {"error", "type"}.
			if ( _callback != null ) {
				// A null result, from an empty body or no stream, becomes "{}", so the callback
				// gets an empty object.
				_callback.onComplete(new JSONObject( result != null ? result : "{}" ));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			HashMap<String, String> errorHash = new HashMap<String, String>();
			errorHash.put("error", e.getMessage());
			errorHash.put("type", e.getClass().getName());
			// _callback is known to be non-null here, because only the call inside the null check
			// can throw.
			_callback.onComplete(new JSONObject(errorHash));
		}
	}


}
