/*
 * Sends blocking HTTP calls with OkHttp and fetches bearer tokens into fields of global. The four
 * request methods each build a new OkHttpClient, run the call synchronously on the calling thread,
 * and put the outcome into a JSONModels that holds the status code and the whole body as a string.
 * If the call fails with an exception the method catches, the result is status 0 with an empty
 * body. The two token methods sign a small hand-built JSON payload with HS256 and post it with the
 * signature as the authorization header. They then write the cleaned response body into
 * global.Token_Navyjone or global.Token_Pwa and return the HTTP status.
 */
package th.co.melvidor.TwBoxManager.API;

import android.util.Log;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.global;

public class ReadJSON {

    /**
     * Holds the last signed header value, "Bearer " followed by the compact JWS. Each token method
     * overwrites it just before its request. If signing throws, the value from an earlier call is
     * sent instead, or null on a new instance.
     */
    String compactJws;

    /**
     * Sends a GET and returns the status code and the whole body. The token goes into the
     * Authorization header exactly as given, and an empty token sends no header. A null token
     * throws at token.equals before any request is made.
     */
    public JSONModels getHttpsGet_JSONArray(String url, JSONArray jsonArray, String token) {

        // A fresh JSONModels is filled on every path, so the caller always gets a non-null result
        // unless token.equals throws first.
        JSONModels models = new JSONModels();
        Log.d("HTTPS", "url=" + url);
        Log.d("GetHttpsGet", "token set=" + !token.equals(""));
        Log.d("GetHttpsGet", "url=" + url);

        if (!token.equals("")) {

            // A new client per call means no connection pool, cache or settings are shared between
            // requests.
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");

            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", token)
                    .build();
            try {
                // execute() blocks until a response arrives or an I/O error occurs. Any HTTP
                // status, including 4xx and 5xx, comes back as a normal Response and is stored as
                // is rather than treated as a failure.
                Response response = client.newCall(request).execute();
                Integer code = response.code();
                Log.d("GetHttpsGet", "statusCode=" + code);
                models.statusCode = code;
                // string() reads the entire body into memory and closes it, so the response is
                // released once the text is taken.
                models.responseBody = response.body().string();
                return models;

            } catch (Exception e) {
                e.printStackTrace();
                // Status 0 lets callers tell a call that produced no usable response apart from
                // any real HTTP status.
                models.statusCode = 0;
                models.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
                return models;
            }
        } else {
            // Without a token the request is otherwise identical, only lacking the Authorization
            // header.
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                Integer code = response.code();
                Log.d("GetHttpsGet", "statusCode=" + code);
                models.statusCode = code;
                models.responseBody = response.body().string();
                return models;

            } catch (Exception e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
                return models;
            }
        }
    }

    /**
     * Performs the same GET as getHttpsGet_JSONArray with the same token rules. The token goes
     * verbatim into Authorization unless it is empty, a null token throws at token.equals before
     * any request, and any caught exception yields status 0 with an empty body.
     */
    public JSONModels getHttpsGet(String url, String token) {

        JSONModels models = new JSONModels();
        Log.d("HTTPS", "url=" + url);
        Log.d("getHttpsGet", "token set=" + !token.equals(""));
        Log.d("getHttpsGet", "url=" + url);

        if (!token.equals("")) {

            OkHttpClient client = new OkHttpClient();

            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", token)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                Integer code = response.code();
                Log.d("getHttpsGet", "statusCode=" + code);
                models.statusCode = code;
                models.responseBody = response.body().string();
                return models;

            } catch (Exception e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
                return models;
            }
        } else {
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                Integer code = response.code();
                Log.d("getHttpsGet", "statusCode=" + code);
                models.statusCode = code;
                models.responseBody = response.body().string();
                return models;

            } catch (Exception e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                Log.d("HTTPS", "ex1=" + e.getMessage());
                return models;
            }

        }
    }

    /**
     * Posts the array as JSON text. String.valueOf turns a null array into the text null instead
     * of throwing. Only IOException is caught here, unlike the GET methods, so a runtime exception
     * from building or running the call reaches the caller.
     */
    public JSONModels getHttpsPost_JSONArray(String url, JSONArray jsonArray, String token) {

        JSONModels models = new JSONModels();
        Log.d("GetHttpsPost", "token set=" + !token.equals(""));
        Log.d("GetHttpsPost", "url=" + url);

        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            // Creating the body with a media type that has no charset makes OkHttp encode the text
            // as UTF-8 and send application/json; charset=utf-8 as its type.
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonArray));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", token)
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                Integer statusCode = response.code();
                Log.d("GetHttpsPost", "statusCode=" + statusCode);
                models.statusCode = statusCode;
                models.responseBody = response.body().string();
                return models;
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O failure the result matches the GET methods: status 0 and an empty
                // body.
                models.statusCode = 0;
                models.responseBody = "";
                return models;
            }
        } else {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonArray));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                Integer statusCode = response.code();
                Log.d("GetHttpsPost", "statusCode=" + statusCode);
                models.statusCode = statusCode;
                models.responseBody = response.body().string();
                return models;
            } catch (IOException e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                return models;
            }
        }
    }

    /**
     * Posts the object as JSON text with the same token, status and failure rules as
     * getHttpsPost_JSONArray. A null object is sent as the text null.
     */
    public JSONModels getHttpsPost_JSONObject(String url, JSONObject jsonObject, String token) {

        JSONModels models = new JSONModels();
        Log.d("GetHttpsPost", "token set=" + !token.equals(""));
        Log.d("GetHttpsPost", "url=" + url);

        if (!token.equals("")) {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", token)
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                Integer statusCode = response.code();
                Log.d("GetHttpsPost", "statusCode=" + statusCode);
                models.statusCode = statusCode;
                models.responseBody = response.body().string();
                return models;
            } catch (IOException e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                return models;
            }
        } else {
            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType, String.valueOf(jsonObject));
            // Only the untokened branch adds a content-type header by hand; the body's media type
            // already declares application/json.
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                Integer statusCode = response.code();
                Log.d("GetHttpsPost", "statusCode=" + statusCode);
                models.statusCode = statusCode;
                models.responseBody = response.body().string();
                return models;
            } catch (IOException e) {
                e.printStackTrace();
                models.statusCode = 0;
                models.responseBody = "";
                return models;
            }
        }
    }

    /**
     * Fetches a token from the /hello endpoint under global.Base_url_Navyjone and returns the HTTP
     * status, or 0 when no response arrived. The body is stored whatever the status. For example,
     * a body of "abc" in quotes becomes Bearer abc in global.Token_Navyjone.
     */
    public int Token_navyjone() {

        int code_Status = 0;
        OkHttpClient client = new OkHttpClient();

        MediaType mediaType = MediaType.parse("application/json");
        // The payload is JSON text built by hand. The date is whole seconds since the epoch,
        // because integer division of the millisecond clock by 1000 drops the remainder (1999 ms
        // gives 1).
        String data = "{\"project\": \"twister\",\n" +
                "         \"dev\": \"navyjone\",\n" +
                "         \"hello\": \"hello\",\n" +
                "         \"date\": \"" + (System.currentTimeMillis() / 1000) + "\"," +
                "         \"version\":\"" + global.version + "\"}";

        try {
            // Signs the raw payload text with HS256 using the UTF-8 bytes of a fixed key and adds
            // a header entry named type. Java requires every platform to support UTF-8, so
            // getBytes does not throw here in practice.
            compactJws = "Bearer " + Jwts.builder()
                    .setPayload(data)
                    .setHeaderParam("type", "JWT")
                    .signWith(SignatureAlgorithm.HS256, "JWT_SECRET_PLACEHOLDER".getBytes("UTF-8"))
                    .compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The request body is an empty JSON object; the signed payload travels only in the
        // authorization header.
        RequestBody body = RequestBody.create(mediaType, "{\n}");

        String url = global.Base_url_Navyjone + "/hello";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("authorization", compactJws)
                .addHeader("cache-control", "no-cache")
                .build();
        String answer = null;
        Response response = null;
        try {
            response = client.newCall(request).execute();
            answer = response.body().string();

            // The prefix is added before quotes are stripped. A JSON string body such as "abc"
            // therefore loses both quote marks and ends up as Bearer abc.
            global.Token_Navyjone = "Bearer " + answer;
            global.Token_Navyjone = global.Token_Navyjone.replace("\"", "");

            code_Status = response.code();
        } catch (IOException e) {
            e.printStackTrace();
            if (response != null) {
                code_Status = response.code();
            }
        }

        return code_Status;

    }

    /**
     * Same flow as Token_navyjone, but with dev set to Locker and posted to /Token under
     * global.Base_url_Twister_API. The cleaned body is stored in global.Token_Pwa without a Bearer
     * prefix, whatever the status.
     */
    public int Token_Pwa() {

        int code_Status = 0;
        OkHttpClient client = new OkHttpClient();

        MediaType mediaType = MediaType.parse("application/json");
        String data = "{\"project\": \"twister\",\n" +
                "         \"dev\": \"Locker\",\n" +
                "         \"hello\": \"hello\",\n" +
                "         \"date\": \"" + (System.currentTimeMillis() / 1000) + "\"," +
                "         \"version\":\"" + global.version + "\"}";

        try {
            compactJws = "Bearer " + Jwts.builder()
                    .setPayload(data)
                    .setHeaderParam("type", "JWT")
                    .signWith(SignatureAlgorithm.HS256, "JWT_SECRET_PLACEHOLDER".getBytes("UTF-8"))
                    .compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(mediaType, "{\n}");

        String url = global.Base_url_Twister_API + "/Token";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("authorization", compactJws)
                .addHeader("cache-control", "no-cache")
                .build();
        String answer = null;
        Response response = null;
        try {
            response = client.newCall(request).execute();
            answer = response.body().string();
            global.Token_Pwa = answer;
            // Strips the JSON wrapper by removing characters and text. For example,
            // {"token":"abc"} becomes {token:abc} without quotes, token:abc without braces, :abc
            // without the word token, and abc without the colon.
            global.Token_Pwa = global.Token_Pwa.replace("\"", "").replace("{", "").replace("}", "").replace("token", "").replace(":", "");
            code_Status = response.code();
        } catch (IOException e) {
            e.printStackTrace();
            if (response != null) {
                code_Status = response.code();
            }
        }
        return code_Status;

    }
}
