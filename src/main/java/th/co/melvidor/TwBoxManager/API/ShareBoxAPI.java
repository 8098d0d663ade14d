/*
 * Calls the share box and customer endpoints with a bearer token and refreshes the token once when
 * a call is rejected with 401. The call methods match the URL against fixed path fragments:
 * customer paths are refreshed through Token_navyjone into global.Token, and all other paths
 * through Token_Pwa into global.TokenShareBox. After a refresh that returns 200, the request is
 * repeated once with the new token and that result is returned. Any other outcome returns the
 * first result. The token methods sign the same kind of payload as ReadJSON and share the
 * compactJws field.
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

import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.global;

public class ShareBoxAPI {
    /**
     * Rewritten by each token method before its request. If signing throws, the value from the
     * previous call, or null on a new instance, is sent instead.
     */
    String compactJws;

    /**
     * Same as ReadJSON.Token_navyjone, but the "Bearer "-prefixed token goes into global.Token,
     * and only on status 200.
     */
    int Token_navyjone() {

        int code_Status = 0;
        OkHttpClient client = new OkHttpClient();

        MediaType mediaType = MediaType.parse("application/json");
        String data = "{\"project\": \"twister\",\n" +
                "         \"dev\": \"navyjone\",\n" +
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

            // Only a 200 replaces the stored token, so an error body never becomes the token.
            if (response.code() == 200) {
                global.Token = "Bearer " + answer;
                global.Token = global.Token.replace("\"", "");
            }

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
     * Gets a token from /Token under global.Base_url_TwisterSharebox_API. Only on status 200 does
     * it write the token to global.Token, stripped of JSON punctuation and without a Bearer
     * prefix. It returns the status, or 0 if no response arrived.
     */
    int Token_Pwa_x() {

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

        String url = global.Base_url_TwisterSharebox_API + "/Token";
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

            Log.d("Token_Pwa", "response.code:" + response.code());
            if (response.code() == 200) {
                // The body is read only on 200, so a non-200 answer never overwrites the stored
                // token.
                answer = response.body().string();
                global.Token = answer;
                global.Token = global.Token.replace("\"", "").replace("{", "").replace("}", "").replace("token", "").replace(":", "");
            }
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
     * Same request as Token_Pwa_x, but on 200 the token is stored in global.TokenShareBox with a
     * Bearer prefix. The call methods below refresh the share box token through this method.
     */
    int Token_Pwa() {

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

        String url = global.Base_url_TwisterSharebox_API + "/Token";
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

            Log.d("Token_Pwa", "response.code:" + response.code());
            if (response.code() == 200) {
                answer = response.body().string();
                global.TokenShareBox = "Bearer " + answer;
                // For example, "Bearer " plus {"token":"abc"} becomes Bearer abc. The prefix
                // survives the chain because it contains none of the removed characters and not
                // the word token.
                global.TokenShareBox = global.TokenShareBox.replace("\"", "").replace("{", "").replace("}", "").replace("token", "").replace(":", "");
            }
            code_Status = response.code();

        } catch (IOException e) {
            e.printStackTrace();
            if (response != null) {
                code_Status = response.code();
            }
        }
        return code_Status;

    }

    //HTTP GET Read JSON
    public JSONModels CallHttpsGet(String url) {

        // Sends its requests through ReadJSON.getHttpsGet. Both first-try branches send "Bearer "
        // plus global.Token; the branch only decides which token is refreshed and used for the
        // retry after a 401.
        ReadJSON readJSON = new ReadJSON();
        JSONModels models = new JSONModels();

        boolean navyjone = false;
        int code = 0;
        // The single | evaluates both contains checks but gives the same result as ||. Matching is
        // by substring anywhere in the URL, query string included.
        if (url.contains("/CustomerUser/GetByTelephone?telephone") | url.contains("/CustomerUser/CreateOrUpdate")) {
            navyjone = true;

            try {
                models = readJSON.getHttpsGet(url, "Bearer " + global.Token);
                Log.d("GetCondoRegTel", "code1=" + models.statusCode + " responseBody1:" + models.responseBody);
            } catch (Exception e) {
            }

        } else {
            navyjone = false;

            try {
                models = readJSON.getHttpsGet(url, "Bearer " + global.Token);
                Log.d("GetCondoRegTel", "code2=" + models.statusCode + " responseBody2:" + models.responseBody);
            } catch (Exception e) {
            }

        }

        // Only a 401 starts a refresh. Otherwise code stays 0 and no retry happens.
        if (models.statusCode == 401 && navyjone == true) {
            code = Token_navyjone();
        } else if (models.statusCode == 401 && navyjone == false) {
            code = Token_Pwa();
        }


        // There is a single retry, with the token just refreshed (both are stored with their
        // Bearer prefix). Its result is returned as it is, even another 401.
        if (code == 200) {
            try {
                models = readJSON.getHttpsGet(url, navyjone ? global.Token : global.TokenShareBox);
                Log.d("GetCondoRegTel", "code3=" + models.statusCode + " responseBody3:" + models.responseBody);
                return models;
            } catch (Exception e) {
            }
        }
        // Reached when no refresh ran, the refresh returned anything but 200, or the retry threw;
        // models then still holds the first response.
        Log.d("GetCondoRegTel", "code4=" + models.statusCode + " responseBody4:" + models.responseBody);
        return models;


    }

    //HTTP GET Read JSON
    public JSONModels Call_Https_Get(String url) {

        // Works like CallHttpsGet but sends through HTTPRequest.Get and passes the stored token
        // with no added prefix. URLs outside the customer and coin balance paths are sent with
        // global.TokenShareBox from the first try.
        HTTPRequest httpRequest = new HTTPRequest();
        JSONModels models = new JSONModels();

        boolean navyjone = false;
        int code = 0;
        // The coin balance path is matched here but not in CallHttpsGet or Call_Https_Post, so
        // only this method sends it with global.Token and refreshes it through Token_navyjone.
        if (url.contains("/CustomerUser/GetByTelephone?telephone") | url.contains("/CustomerUser/CreateOrUpdate") | url.contains("/coin/checkbalance")) {
            navyjone = true;

            try {
                models = httpRequest.Get(url, global.Token);
                Log.d("GetCondoRegTel", "code1=" + models.statusCode + " responseBody1:" + models.responseBody);
            } catch (Exception e) {
            }

        } else {
            navyjone = false;

            try {
                models = httpRequest.Get(url, global.TokenShareBox);
                Log.d("GetCondoRegTel", "code2=" + models.statusCode + " responseBody2:" + models.responseBody);
            } catch (Exception e) {
            }

        }

        String token = "null";


        if (models.statusCode == 401 && navyjone == true) {
            code = Token_navyjone();
            // The token is read after the refresh, so the retry carries the new value. The "null"
            // placeholder is never sent, because a retry needs code == 200, and only these
            // branches set it.
            token = global.Token;
        } else if (models.statusCode == 401 && navyjone == false) {
            code = Token_Pwa();
            token = global.TokenShareBox;
        }


        // For example, a share box URL that first returns 401 runs Token_Pwa. If that returns 200,
        // the GET is repeated with the new global.TokenShareBox. If it returns 500, the original
        // 401 response is returned.
        if (code == 200) {
            try {
                models = httpRequest.Get(url, token);
                Log.d("GetCondoRegTel", "code3=" + models.statusCode + " responseBody3:" + models.responseBody);
                return models;
            } catch (Exception e) {
            }
        }
        Log.d("GetCondoRegTel", "code4=" + models.statusCode + " responseBody4:" + models.responseBody);
        return models;


    }

    //HTTP Post Read JSON
    public JSONModels Call_Https_Post(String url, JSONObject jsonObject) {

        // Posts jsonObject through HTTPRequest.Post with the same routing, single refresh and
        // single retry as Call_Https_Get. The coin balance path is not matched here, so it goes
        // with global.TokenShareBox.
        HTTPRequest httpRequest = new HTTPRequest();
        JSONModels models = new JSONModels();

        boolean navyjone = false;
        int code = 0;

        if (url.contains("/CustomerUser/GetByTelephone?telephone") | url.contains("/CustomerUser/CreateOrUpdate")) {
            navyjone = true;
            try {
                models = httpRequest.Post(url, jsonObject, global.Token);
                Log.d("PostCondoRegTel", "code1=" + models.statusCode + " responseBody1:" + models.responseBody);
            } catch (Exception e) {
            }

        } else {
            navyjone = false;
            try {
                models = httpRequest.Post(url, jsonObject, global.TokenShareBox);
                Log.d("PostCondoRegTel", "code2=" + models.statusCode + " responseBody2:" + models.responseBody);
            } catch (Exception e) {
            }
        }

        String token = "null";

        if (models.statusCode == 401 && navyjone == true) {
            code = Token_navyjone();
            // The token is read after the refresh so the retry sends the value just stored. When
            // the refresh fails, it reads the old value, but that value goes unused because code
            // is not 200.
            token = global.Token;
            Log.d("PostCondoRegTel", "Token_navyjone=" + code);
        } else if (models.statusCode == 401 && navyjone == false) {
            code = Token_Pwa();
            token = global.TokenShareBox;
            Log.d("PostCondoRegTel", "Token_Pwa=" + code);
        }

        // The same jsonObject is posted again on retry. A second 401 or any other status is
        // returned as it is, with no further refresh.
        if (code == 200) {
            try {
                models = httpRequest.Post(url, jsonObject, token);
                Log.d("PostCondoRegTel", "code3=" + models.statusCode + " responseBody3:" + models.responseBody);
                return models;
            } catch (Exception e) {
            }
        }
        // The log shows the first response whenever no successful retry returned earlier.
        Log.d("PostCondoRegTel", "code4=" + models.statusCode + " responseBody4:" + models.responseBody);
        return models;
    }
}
