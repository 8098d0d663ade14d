/*
 * Calls the backend through OkHttp, using the shared global.Token as the authorization value, and
 * renews that token when a call gets a 401. Each public method sends its request and, on a 401,
 * calls Token_Pwa or Token_navyjone. The chosen method signs a JWT, posts it to a token endpoint
 * and overwrites global.Token on a 200; if it returns 200, the request is rebuilt with the new
 * token and sent once more. Get, Get_Model and PostBRegis choose the refresher from substrings of
 * the URL, while the others always use Token_Pwa. PostBody, Get and Delete return the body on 200,
 * the text "406" on 406 and "fail" otherwise; the other methods vary this as noted at each.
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

public class JsonBody {
    /**
     * Holds the most recently signed "Bearer " JWT; each refresher overwrites it just before
     * sending it.
     */
    String compactJws;

    /**
     * Posts the JSON body with the current global.Token and returns the body text on 200, "406" on
     * 406, and "fail" for anything else or on IOException.
     */
    public String PostBody(String URL, JSONObject Jsonbody) {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        // The same body object is reused if the request has to be retried after a token refresh.
        RequestBody body = RequestBody.create(mediaType, String.valueOf(Jsonbody));
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .addHeader("authorization", global.Token)
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        Response response;
        int code = 0;
        try {
            response = client.newCall(request).execute();
            // on 401, refresh the token and retry once
            if (response.code() == 401) {
                code = Token_Pwa();
            }
            // code stays 0 unless a 401 triggered a refresh, so the retry runs only when the
            // refresh itself returned 200; if the refresh failed, the original 401 response falls
            // through to "fail".
            if (code == 200) {
                // Rebuilt rather than resent because the first request captured the old
                // global.Token value when it was built.
                request = new Request.Builder()
                        .url(URL)
                        .post(body)
                        .addHeader("authorization", global.Token)
                        .addHeader("content-type", "application/json")
                        .addHeader("cache-control", "no-cache")
                        .build();
                response = client.newCall(request).execute();
            }
            // Example: a 406 returns the string "406", a 200 returns its body, and a 201 or a
            // second 401 both return "fail".
            if (response.code() == 406) {
                return "" + response.code();
            } else if (response.code() == 200) {
                return response.body().string();
            } else {
                return "fail";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when an IOException skipped the returns inside the try.
        return "fail";
    }

    /**
     * Posts like PostBody but reports only the status: "200" or "406" as text, otherwise "fail";
     * the response body is never read.
     */
    public String PostBRegis(String URL, JSONObject Jsonbody) {

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, String.valueOf(Jsonbody));
        Request request = null;
        int code = 0;
        boolean navyjone = false;
        // The navyjone flag is the only difference between the two branches and only picks the
        // refresher. Example: a URL containing api/CustomerUser/CreateOrUpdate sets it, so a 401
        // calls Token_navyjone. Neither branch adds a content-type header; the type comes from the
        // body's application/json media type.
        if (URL.contains("CustomerUser/GetByTelephone?telephone") || URL.contains("api/CustomerUser/CreateOrUpdate")) {
            navyjone = true;
            request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();

        } else {
            navyjone = false;
            request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();
        }
        Response response;
        try {
            Log.d("PostBRegis", "url= " + URL);
            Log.d("PostBRegis", "navyjone= " + navyjone);
            response = client.newCall(request).execute();
            Log.d("PostBRegis", "code1 = " + response.code());

            // Any status other than 401 leaves code at 0, so no refresh and no retry happen.
            if (response.code() == 401 && navyjone == true) {
                code = Token_navyjone();
            } else if (response.code() == 401 && navyjone == false) {
                code = Token_Pwa();
            }
            if (code == 200) {
                // A fresh RequestBody is built from Jsonbody's text for the retry, with the
                // renewed global.Token in the header.
                mediaType = MediaType.parse("application/json");
                body = RequestBody.create(mediaType, String.valueOf(Jsonbody));
                request = new Request.Builder()
                        .url(URL)
                        .post(body)
                        .addHeader("authorization", global.Token)
                        .addHeader("cache-control", "no-cache")
                        .build();
                response = client.newCall(request).execute();
                Log.d("PostBRegis", "code2 = " + response.code());
            }
            if (response.code() == 406) {
                return "" + response.code();
            } else if (response.code() == 200) {
                return "" + response.code();
            } else {
                return "fail";
            }
        } catch (Exception e) {
            // Catches every Exception, runtime ones included, so any failure during the exchange
            // ends as "fail" after logging.
            e.printStackTrace();
            Log.d("PostBRegis", "ex1 = " + e.getMessage());
            return "fail";
        }
    }

    /**
     * GETs URL and returns the body text on 200, "406" on 406, and "fail" otherwise or on
     * IOException.
     */
    public String Get(String URL) {
        OkHttpClient client = new OkHttpClient();

        Request request = null;
        boolean navyjone;
        int code = 0;

        // The match strings here include the leading slash. A URL containing
        // /CustomerUser/GetByTelephone?telephone=... sets navyjone, so a 401 refreshes through
        // Token_navyjone; every other URL uses Token_Pwa.
        if (URL.contains("/CustomerUser/GetByTelephone?telephone") || URL.contains("/CustomerUser/CreateOrUpdate")) {
            navyjone = true;
            request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();

        } else {
            navyjone = false;
            request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();
        }
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.code() == 401 && navyjone == true) {
                code = Token_navyjone();
            } else if (response.code() == 401 && navyjone == false) {
                code = Token_Pwa();
            }
            // A retry happens only after a 401 whose refresh returned 200, and at most once; a
            // second 401 is not refreshed again.
            if (code == 200) {
                if (code == 200) {
                    request = new Request.Builder()
                            .url(URL)
                            .get()
                            .addHeader("authorization", global.Token)
                            .addHeader("cache-control", "no-cache")
                            .build();
                    response = client.newCall(request).execute();
                }
            }
            if (response.code() == 406) {
                return "" + response.code();
            } else if (response.code() == 200) {
                return response.body().string();
            } else {
                return "fail";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    /**
     * Same request and refresh flow as Get, but returns the final status code and body text as
     * received, whatever the code.
     */
    public JSONModels Get_Model(String URL) {
        JSONModels jsonModel = new JSONModels();
        OkHttpClient client = new OkHttpClient();

        Request request = null;
        boolean navyjone;
        int code = 0;

        if (URL.contains("/CustomerUser/GetByTelephone?telephone") || URL.contains("/CustomerUser/CreateOrUpdate")) {
            navyjone = true;
            request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();

        } else {
            navyjone = false;
            request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader("authorization", global.Token)
                    .addHeader("cache-control", "no-cache")
                    .build();
        }
        Response response;
        try {
            response = client.newCall(request).execute();

            if (response.code() == 401 && navyjone == true) {
                code = Token_navyjone();
            } else if (response.code() == 401 && navyjone == false) {
                code = Token_Pwa();
            }
            if (code == 200) {
                if (code == 200) {
                    request = new Request.Builder()
                            .url(URL)
                            .get()
                            .addHeader("authorization", global.Token)
                            .addHeader("cache-control", "no-cache")
                            .build();
                    response = client.newCall(request).execute();

                }
            }
            // Recorded after any retry, so a successful refresh reports the second response; if
            // string() throws, statusCode is already set while responseBody stays null.
            jsonModel.statusCode = response.code();
            jsonModel.responseBody = response.body().string();
            if (response.code() == 406) {
                return jsonModel;
            } else if (response.code() == 200) {
                return jsonModel;
            } else {
                return jsonModel;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // If execute threw, the model keeps its defaults: statusCode 0 and responseBody null.
        return jsonModel;
    }

    /**
     * PUTs the JSON body and returns the body text on 200; unlike PostBody, a 406 also yields
     * "fail".
     */
    public String Put(String URL, JSONObject Jsonbody) {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, String.valueOf(Jsonbody));
        Request request = new Request.Builder()
                .url(URL)
                .put(body)
                .addHeader("authorization", global.Token)
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        Response response;
        int code = 0;
        try {
            response = client.newCall(request).execute();
            // Put and Delete, like PostBody, always refresh through Token_Pwa, whatever the URL.
            if (response.code() == 401) {
                code = Token_Pwa();
            }
            if (code == 200) {
                request = new Request.Builder()
                        .url(URL)
                        .put(body)
                        .addHeader("authorization", global.Token)
                        .addHeader("content-type", "application/json")
                        .addHeader("cache-control", "no-cache")
                        .build();
                response = client.newCall(request).execute();
            }
            if (response.code() == 200) {
                return response.body().string();
            } else {
                return "fail";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    /**
     * Sends a DELETE and returns the body on 200, "406" on 406, and "fail" otherwise or on
     * IOException.
     */
    public String Delete(String URL) {
        OkHttpClient client = new OkHttpClient();
        // delete(null) sends a DELETE with no request body; the authorization value is read from
        // global.Token when this builder runs.
        Request request = new Request.Builder()
                .url(URL)
                .addHeader("authorization", global.Token)
                .delete(null)
                .addHeader("cache-control", "no-cache")
                .build();

        Response response;
        int code = 0;
        try {
            response = client.newCall(request).execute();
            if (response.code() == 401) {
                code = Token_Pwa();
            }
            if (code == 200) {
                request = new Request.Builder()
                        .url(URL)
                        .addHeader("authorization", global.Token)
                        .delete(null)
                        .addHeader("cache-control", "no-cache")
                        .build();
                response = client.newCall(request).execute();

            }
            if (response.code() == 406) {
                return "" + response.code();
            } else if (response.code() == 200) {
                return response.body().string();
            } else {
                return "fail";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    /**
     * Signs an HS256 JWT whose payload carries the project, the dev name "navyjone", the current
     * time in whole seconds and global.version. It posts the JWT as a Bearer header to /hello on
     * Base_url_Navyjone, then, on a 200, stores "Bearer " plus the quote-stripped response body in
     * global.Token. Returns the HTTP code, or 0 if the call threw before a response existed.
     */
    int Token_navyjone() {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = null;


        // The payload is this literal text, newlines and spaces included. date is in epoch seconds
        // by integer division, so 12999 ms becomes "12", and global.version is inserted as is.
        String Body_text = "{\"project\": \"twister\",\n" +
                "         \"dev\": \"navyjone\",\n" +
                "         \"hello\": \"hello\",\n" +
                "         \"date\": \"" + System.currentTimeMillis() / 1000 + "\"," +
                "         \"version\":\"" + global.version + "\"}";
        try {
            // setHeaderParam adds a "type" entry to the JWT header alongside the algorithm set by
            // signWith; the compact token is given the Bearer prefix and kept in compactJws.
            compactJws = "Bearer " + Jwts.builder().setPayload(Body_text).setHeaderParam("type", "JWT")
                    .signWith(SignatureAlgorithm.HS256, "JWT_SIGNING_KEY_PLACEHOLDER".getBytes("UTF-8")).compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        // The POST body is an empty JSON object; the claims travel only in the authorization
        // header.
        body = RequestBody.create(mediaType, "{\n" +
                "}");
        String URL = global.Base_url_Navyjone + "/hello";
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .addHeader("authorization", compactJws)
                .addHeader("cache-control", "no-cache")
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();


            // Only a 200 replaces the stored token, so an error body never becomes the token.
            if (response.code() == 200) {
                // Example: a reply body of "abc", quotes included, first gives Bearer "abc", and
                // the quote strip below turns it into Bearer abc.
                global.Token = "Bearer " + response.body().string();

                global.Token = global.Token.replace("\"", "");
            }
            return response.code();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // response is non-null here only if execute returned and reading the body then threw; its
        // code is returned and global.Token is left as it was.
        return response != null ? response.code() : 0;

    }

    /**
     * Follows the same signing and posting steps as Token_navyjone, with dev set to Locker and the
     * POST sent to /Token on Base_url_Twister_API; returns the HTTP code, or 0 if execute threw.
     */
    int Token_Pwa() {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = null;


        String Body_text = "{\"project\": \"twister\",\n" +
                "         \"dev\": \"Locker\",\n" +
                "         \"hello\": \"hello\",\n" +
                "         \"date\": \"" + System.currentTimeMillis() / 1000 + "\"," +
                "         \"version\":\"" + global.version + "\"}";
        try {
            compactJws = "Bearer " + Jwts.builder().setPayload(Body_text).setHeaderParam("type", "JWT")
                    .signWith(SignatureAlgorithm.HS256, "JWT_SIGNING_KEY_PLACEHOLDER".getBytes("UTF-8")).compact();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        body = RequestBody.create(mediaType, "{\n" +
                "}");
        // Get, Get_Model and PostBRegis call this for any URL that does not match their
        // substrings.
        String URL = global.Base_url_Twister_API + "/Token";
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .addHeader("authorization", compactJws)
                .addHeader("cache-control", "no-cache")
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();


            // strip the {"token":"..."} wrapper down to the bare token; only a 200 replaces it
            if (response.code() == 200) {
                // Example: {"token":"abc"} loses its quotes to give {token:abc}, then its braces
                // to give token:abc, then the word token to give :abc, then the colon to give abc.
                // No Bearer prefix is added, unlike Token_navyjone, so later headers carry exactly
                // this stripped text.
                global.Token = response.body().string();
                global.Token = global.Token.replace("\"", "");
                global.Token = global.Token.replace("{", "");
                global.Token = global.Token.replace("}", "");
                global.Token = global.Token.replace("token", "");
                global.Token = global.Token.replace(":", "");
            }
            return response.code();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // As in Token_navyjone, a non-null response here means the body read failed after execute,
        // and global.Token keeps its previous value.
        return response != null ? response.code() : 0;

    }

}
