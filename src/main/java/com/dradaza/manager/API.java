/*
 * Sends GET and form-encoded POST requests through one shared OkHttp client and returns each
 * response body as a string. getApiServer builds the full URL from a system-property base and the
 * script path. GET and POST each build the client on first use if none exists. POST adds the App
 * and User fields, and UserEmail for service calls, taken from App. Any exception becomes a fixed
 * error JSON string.
 */
package com.dradaza.manager;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class API {

    /**
     * Whichever of API, GET or POST runs first while this is null builds it, with a 10-second
     * connect and write timeout and a 300-second read timeout; later calls reuse it.
     */
    private static OkHttpClient objClient;
    public void API() {
        if(objClient == null) {
            OkHttpClient.Builder bClient = new OkHttpClient.Builder();
            bClient.connectTimeout(10, TimeUnit.SECONDS);
            bClient.writeTimeout(10, TimeUnit.SECONDS);
            bClient.readTimeout(300, TimeUnit.SECONDS);
            objClient = bClient.build();
        }
    }

    public static String getApiServer(String sScript,boolean bService) {
        // If the property is unset, the default base is used.
        String sApiServer = System.getProperty("api.server", "https://app.apparel-api.example/");
        if(bService) sApiServer = System.getProperty("api.support", "https://support.apparel-api.example/app/");
        // Every "quonda/" in the path is rewritten, so "quonda/list.php" is requested as base +
        // "quonda2/list.php".
        return sApiServer + sScript.replace("quonda/","quonda2/");
    }

    public static String getApiServer(String sScript) {
        return API.getApiServer(sScript,false);
    }

    public static String GET(String sScript) {
        if(objClient == null) {
            OkHttpClient.Builder bClient = new OkHttpClient.Builder();
            bClient.connectTimeout(10, TimeUnit.SECONDS);
            bClient.writeTimeout(10, TimeUnit.SECONDS);
            bClient.readTimeout(300, TimeUnit.SECONDS);
            objClient = bClient.build();
        }
        try {
            Request request = new Request.Builder().url(getApiServer(sScript)).build();
            // The status code is not checked, so an error page's body is returned like a success.
            Response response = objClient.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            // The fallback uses single quotes, so strict JSON parsers may reject it.
            return "{'Status':'ERROR','Message':'An ERROR occurred while processing your request'}";
        }
    }

    public static String POST(String sScript, ContentValues cParams) {
        return POST(sScript,cParams,false);
    }

    public static String POST(String sScript, ContentValues cParams, boolean bService) {
        if(objClient == null) {
            OkHttpClient.Builder bClient = new OkHttpClient.Builder();
            bClient.connectTimeout(10, TimeUnit.SECONDS);
            bClient.writeTimeout(10, TimeUnit.SECONDS);
            bClient.readTimeout(300, TimeUnit.SECONDS);
            objClient = bClient.build();
        }
        try {
            // A null map sends only the fields added below.
            if(cParams==null) cParams = new ContentValues();
            boolean bUser = false;
            FormBody.Builder bBody = new FormBody.Builder();
            for (Map.Entry<String,Object> item : cParams.valueSet()){
                String sKey = item.getKey();
                // Null values are sent as empty strings.
                bBody.add(sKey,item.getValue()==null?"":item.getValue().toString());
                // The key match ignores case, so "user" also suppresses the default User field.
                if(sKey.equalsIgnoreCase("User")) bUser = true;
            }
            bBody.add("App", "YOUR_APP_ID");
            // Only add the logged-in user when the caller didn't supply one
            if(!bUser) bBody.add("User", App.sUser);
            // UserEmail is added only when the request goes to the support base.
            if(bService) bBody.add("UserEmail", App.sEmail);
            Request request = new Request.Builder().url(getApiServer(sScript,bService)).post(bBody.build()).build();
            return objClient.newCall(request).execute().body().string();
        } catch (Exception e) {
            return "{'Status':'ERROR','Message':'An ERROR occurred while processing your request'}";
        }
    }
}
