/*
 * Sends form-encoded POST requests through the Apache HTTP client and parses the reply as a JSON
 * object. performPOSTRequest builds a fresh client through getHttpClient on every call and shuts
 * down its connection manager afterwards, so no connection is reused between calls.
 */
package de.renvorio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpConnector {

    public HttpConnector() {}


    /**
     * Encodes every map entry as a form field and returns the parsed body. It returns null when
     * the status isn't 200, when the body is empty, or when anything throws, including invalid
     * JSON; such errors are only printed.
     */
    public JSONObject performPOSTRequest( String url, HashMap<String, String> myParams){

        HttpPost request = new HttpPost(url);

        HttpClient client = this.getHttpClient(new BasicHttpParams());
        JSONObject retVal = null;

        try {
            List <NameValuePair> urlParameters = new ArrayList <NameValuePair>(2);

            // add all parameters
            for(String key : myParams.keySet()){
                String value = myParams.get(key);
                urlParameters.add(new BasicNameValuePair(key, value));
            }

            // set up post data
            request.setEntity(new UrlEncodedFormEntity(urlParameters));

            // send request
            HttpResponse response = client.execute(request);

            if(response.getStatusLine().getStatusCode() == 200){
                // UTF-8 is used to decode the body when the response declares no charset.
                String retStr = EntityUtils.toString(response.getEntity(),"UTF-8");
                if(!"".equals(retStr)){
                    retVal = new JSONObject(retStr);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
            try{client.getConnectionManager().shutdown();}catch(Exception ex){}
        }

        return retVal;
    }

    /**
     * Sets HTTP/1.1 and a UTF-8 content charset on the given params, which changes the caller's
     * object, before building the client.
     */
    public HttpClient getHttpClient(HttpParams params) {

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        return new DefaultHttpClient( params );
    }
}
