/*
 * Fetches the server's map list with one HTTP GET to the servlet's ListMaps path, sending the
 * stored session cookie, and returns the response body as text. It returns null for any status
 * other than 200 or when any exception is thrown.
 */
package net.evvonor.cloud;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.evvonor.App;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fetch the list of maps from the server.
 */
public class RetrieveMapList  {

    public static String get() {
        String result = null;

        // Instantiate a GET HTTP method
    	
        HttpParams httpParams = new BasicHttpParams();
        // Both the connect timeout and the socket read timeout use the same App.HTTP_TIMEOUT
        // value.
        HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
    	DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpGet httpget = new HttpGet(Cloud.getServletPath() + "ListMaps");
        httpget.setHeader("cookie", Cloud.cookie);
        
        try {
        	HttpResponse response;
        	response = httpclient.execute(httpget);
            
            // The whole body is read before the status is checked.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            try {
                while ((line = in.readLine()) != null) {
                	// Every line, including the last, gets the platform line separator appended,
                	// so a non-empty result always ends with one.
                	sb.append(line + NL);
                }
            } finally {
                in.close();
            }

            if (response.getStatusLine().getStatusCode() == 200) {
            	return sb.toString();
            }
            else {
            	return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The shutdown also runs after the returns inside the try block.
            httpclient.getConnectionManager().shutdown();
        }

        return result;

    }

    public void onComplete(String jsonString) {

    }

}
