package br.com.fenvilix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the API server.
 */
public final class FenvilixHttpUtils {

    /**
     * When non-null, this replaces HOST as the URL prefix. Paths are appended with no separator,
     * so it must end with "/" as HOST does.
     */
    public static String                   PROXY_HOST                  = null;
    public static final String             HOST                        = "https://api.push-service.example/";


    /**
     * Number of times a certain operation will retry a request.
     */
    private static final int               MAX_ATTEMPTS                = 5;

    /**
     * Initial timeout. Subsequent attempts will double the timeout.
     * ms
     */
    private static final int               BACKOFF_MILLI_SECONDS       = 2000;
    
    /**
     * Builds the full URL for a path, using the proxy host when one is set
     * 
     * @param path - the path related to the URL
     * 
     * @return the full URL
     */
    private static String genURL(final String path) {
        // Every full URL is written to the debug log before it is requested.
        final String r;
        if (PROXY_HOST != null) {
            r = PROXY_HOST + path;
        } else {
            r = HOST + path;
        }
        Log.d(FenvilixUtils.TAG, r);
        return r;
    }

    /**
     * Sends a GET request, retrying with backoff on failure
     * 
     * @param url
     *            the url related to the host
     * @return response
     */
    public static String GET(final String url) {
        // This stays empty when every attempt fails or the retries are interrupted, so callers
        // cannot tell a failure from an empty body.
        String result = "";

        // The first wait is 2000 ms plus 0 to 999 ms of jitter, doubled after each failed attempt.
        // Starting from 2500 ms, the four possible sleeps are 2500, 5000, 10000 and 20000 ms, 37.5
        // s in all. The total always lies between 30 s and about 45 s.
        long backoff = BACKOFF_MILLI_SECONDS
                + new Random(System.currentTimeMillis()).nextInt(1000);
        for (int oneBasedAttempt = 1; oneBasedAttempt <= MAX_ATTEMPTS; oneBasedAttempt++) {
            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpResponse response = httpclient.execute(
                        new HttpGet(genURL(url)));

                // Any response counts as success whatever its HTTP status; only an exception leads
                // to a retry.
                result = EntityUtils.toString(response.getEntity());

                break;

            } catch (final Exception e) {
                Log.e(FenvilixUtils.TAG, e.getMessage(), e);
                // There is no sleep after the last attempt; the method returns at once.
                if (oneBasedAttempt == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(FenvilixUtils.TAG, "Sleeping for " + backoff
                            + " ms before retry");
                    Thread.sleep(backoff);
                } catch (final InterruptedException ie) {
                    Log.d(FenvilixUtils.TAG,
                            "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return result;
    }

    /**
     * Hit POST
     * 
     * @param url
     *            the path and not the URL
     * @param params
     *            the HASH to be sent to host
     * @throws UnsupportedEncodingException 
     */
    public static String POST(final String url,
            final HashMap<String, String> params) throws UnsupportedEncodingException {
    	
    	// Stays empty when all attempts fail or an interrupt stops the retries.
    	String result ="";
    	
        long backoff = BACKOFF_MILLI_SECONDS
                + new Random(System.currentTimeMillis()).nextInt(1000);
        
        int attempt = 1;
        
        while(attempt <= MAX_ATTEMPTS){
        	 // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(genURL(url));
            
            try {
                // Add your data
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
                
                // Form fields follow HashMap iteration order, not insertion order. A null params
                // map throws inside the try and is retried like a network failure.
                final Iterator<String> i = params.keySet().iterator();
                while(i.hasNext()){
                	final String key = i.next();
                	nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
                }
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                
                // As in GET, the body is returned for any HTTP status.
                result = EntityUtils.toString(response.getEntity());
                
                break;
                
            } catch (final Exception e) {
                Log.e(FenvilixUtils.TAG, e.getMessage(), e);
                if (attempt == MAX_ATTEMPTS) {
                    break;
                } else {
                    try {
                        Log.d(FenvilixUtils.TAG, "Sleeping for " + backoff
                                + " ms before retry");
                        Thread.sleep(backoff);
                    } catch (final InterruptedException ie) {
                        Log.d(FenvilixUtils.TAG,
                                "Thread interrupted: abort remaining retries!");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // increase backoff exponentially
                backoff *= 2;
                attempt++;
            }
        }
        
        return result;
    }
    
    
    /**
     * Check the connection status
     * 
     * @return either the device is connected or not
     */
    public static boolean isConnected(Context context){
    	
        ConnectivityManager connMgr = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as disconnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
    	
            return true;
        } else {
            return false;
        }
    }
}
