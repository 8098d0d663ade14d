/*
 * Sends single blocking HTTP requests with OkHttp and packs each outcome into a JSONModels holding
 * the status code and body text. Every method builds a new OkHttpClient and branches on whether
 * token is empty. In the non-empty branch it adds the token as the authorization header, and the
 * _Coin variants also add a coinToken header. Any HTTP status, error codes included, is returned
 * as received; only a thrown exception becomes statusCode 0 with an empty body. Nothing is shared
 * between calls and nothing is retried, so callers read statusCode to decide what happened.
 */
package th.co.melvidor.TwBoxManager.API;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HTTPRequest {

    /**
     * Sends one GET and fills a new JSONModels; the only choice made is whether an Authorization
     * header is attached.
     */
    public JSONModels Get(String url, String token) {

        JSONModels jsonModel = new JSONModels();
        Log.d("HTTPS", "url=" + url);
        // token must not be null: this log line accepts null through "".equals, but token.equals
        // on the next line would throw NullPointerException before any request is built.
        Log.d("getHttpsGet", "token=" + ("".equals(token) ? "" : "***"));
        Log.d("getHttpsGet", "url=" + url);
        // A non-empty token is sent verbatim as the header value, so the caller supplies any
        // scheme prefix such as Bearer.
        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", token)
                    .build();
            Response response;
            try {
                // execute() blocks the calling thread until the response arrives; a 4xx or 5xx
                // reply is not an exception here and is stored as received.
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                // string() reads the whole body into memory; if it throws, the catch overwrites
                // the status code already stored with 0.
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                // 0 lies outside the HTTP status range, so callers can tell a failed exchange from
                // any server reply; the body becomes "" rather than staying null.
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        } else {
            // With an empty token the request goes out with no Authorization header at all.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        }

        return jsonModel;
    }

    /**
     * Works like Get but adds a coinToken header; both headers are attached only when token is
     * non-empty.
     */
    public JSONModels Get_Coin(String url, String token, String coinToken) {

        JSONModels jsonModel = new JSONModels();
        Log.d("Get_Coin", "url=" + url);
        Log.d("Get_Coin", "CoinToken=" + ("".equals(coinToken) ? "" : "***"));
        Log.d("Get_Coin", "token=" + ("".equals(token) ? "" : "***"));
        Log.d("Get_Coin", "url=" + url);
        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("coinToken", coinToken)
                    .addHeader("Authorization", token)
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        } else {
            // coinToken is ignored on this path, whatever its value, because the branch depends on
            // token alone.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        }

        return jsonModel;
    }

    /**
     * Posts jsonObject as an application/json body and fills a new JSONModels the same way Get
     * does.
     */
    public JSONModels Post(String url, JSONObject jsonObject, String token) {

        JSONModels jsonModel = new JSONModels();
        Log.d("HTTPS", "url=" + url);
        Log.d("getHttpsPost", "token=" + ("".equals(token) ? "" : "***"));
        Log.d("getHttpsPost", "url=" + url);
        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            // String.valueOf sends the JSONObject's toString text, and turns a null jsonObject
            // into the four-character body null instead of throwing.
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            // HTTP header names are case-insensitive, so the lowercase authorization header here
            // has the same meaning as Get's Authorization.
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("authorization", token)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        } else {
            // Without a token the same JSON body is posted with only the content-type and
            // cache-control headers.
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        }

        return jsonModel;
    }

    /**
     * Combines Post and Get_Coin: a JSON POST that carries both coinToken and authorization, but
     * only when token is non-empty.
     */
    public JSONModels Post_Coin(String url, JSONObject jsonObject, String token, String coinToken) {

        JSONModels jsonModel = new JSONModels();
        Log.d("HTTPS", "url=" + url);
        Log.d("Post_Coin", "CoinToken=" + ("".equals(coinToken) ? "" : "***"));
        Log.d("Post_Coin", "token=" + ("".equals(token) ? "" : "***"));
        Log.d("Post_Coin", "url=" + url);
        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            // coinToken is added ahead of authorization; an empty coinToken is still sent as an
            // empty header value when token is set.
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("coinToken", coinToken)
                    .addHeader("authorization", token)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        } else {
            // With an empty token both coinToken and authorization are left off, even if coinToken
            // holds a value.
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();
            Response response;
            try {
                response = client.newCall(request).execute();
                jsonModel.statusCode = response.code();
                jsonModel.responseBody = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                jsonModel.statusCode = 0;
                jsonModel.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
            }
        }

        return jsonModel;
    }
}
