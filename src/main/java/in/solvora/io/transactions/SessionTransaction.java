/*
 * Refreshes the logged-in user's session. doPost runs the same challenge as the login: a GET to
 * "auth" returns the server nonce. It proves it holds the company secret key and the stored
 * password token by digesting them with that nonce, then posts to "auth?type=refresh". The reply
 * becomes a new UserModel stored in the inherited userModel field, and the method itself returns
 * null.
 */
package in.solvora.io.transactions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import in.solvora.io.models.Credential;
import in.solvora.io.models.UserModel;
import in.solvora.io.transactions.parsers.AuthHeader;
import in.solvora.io.transactions.parsers.UserModelDeserializer;

import java.lang.reflect.Type;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SessionTransaction extends Transaction {

    SessionTransaction(UserModel userModel) {
        super(userModel);
    }

    @Override
    @SneakyThrows
    public Object doPost(Object data) {
        Response response;
        HttpUrl httpUrl = restHttpUrl.newBuilder()
                .addPathSegment("auth")
                .build();
        Request request = new Request.Builder().url(httpUrl).build();
        response = httpClient.newCall(request).execute();
        // Closing is fine here because only the response header is read afterwards.
        response.close();
        AuthHeader authHeader;
        try {
            authHeader = AuthHeader.parse(response.header("WWW-Authenticate"), "OAuth");
        } catch (IllegalArgumentException e) {
            return null;
        }
        String serverNonce = authHeader.getParam("oauth_nonce");
        // Chained digests: keyDigest = digest(secretKey + ":" + nonce), then refreshDigest =
        // digest(passwordToken + ":" + keyDigest).
        String keyDigest = Credential.digest(configResult.getSecretKey() + ":" + serverNonce);
        String refreshDigest = Credential.digest(userModel.getPasswordToken() + ":" + keyDigest);

        // Starts from the current realm and token header and adds the refresh proof, so the old
        // token is sent as well.
        authHeader = getAuthHeader();
        authHeader.addParam("oauth_refresh", refreshDigest);
        httpUrl = httpUrl.newBuilder()
                .addQueryParameter("type", "refresh")
                .build();
        request = new Request.Builder()
                .url(httpUrl)
                .method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ""))
                .addHeader("Authorization", authHeader.toString())
                .build();
        response = httpClient.newCall(request).execute();
        String respStr = response.body().string();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(respStr);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Type type = new TypeToken<UserModel>() {
        }.getType();
        gsonBuilder.registerTypeAdapter(type, new UserModelDeserializer(configResult));
        Gson gson = gsonBuilder.create();
        // Replaces userModel only on this Transaction; callers see the refreshed user through this
        // object's field, not through the return value.
        userModel = gson.fromJson(jsonElement, type);
        return null;
    }

    @Override
    public Object doGet(Object data) {
        return null;
    }
}
