/*
 * Logs a user in through a two-step challenge on the "auth" endpoint. A first GET reads the
 * server's OAuth nonce from the WWW-Authenticate header. The password is then hashed with the
 * realm and a fresh client nonce, the result is combined with the server nonce, and everything is
 * sent in an Authorization header on a POST. The reply becomes a UserModel through
 * UserModelDeserializer, which is bound to the current ConfigResult. The transaction is built from
 * a ConfigResult alone, so userModel is null and getAuthHeader must not be used here.
 */
package in.solvora.io.transactions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import in.solvora.io.models.ConfigResult;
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

class CredentialTransaction extends Transaction {

    private static final String LOG_TAG = CredentialTransaction.class.getSimpleName();

    CredentialTransaction(ConfigResult configResult) {
        super(configResult);
    }

    @Override
    @SneakyThrows
    public Object doPost(Object data) {
        UserModel userModel;
        // data must be a Credential; any other type throws ClassCastException.
        Credential cred = (Credential) data;
        HttpUrl httpUrl = restHttpUrl.newBuilder()
                .addPathSegment("auth")
                .build();
        Request request = new Request.Builder().url(httpUrl).build();
        Response response;
        response = httpClient.newCall(request).execute();
        AuthHeader authHeader;
        // If the header is absent or not of the OAuth form, parse throws; the body is closed on
        // both paths, and null means no challenge was obtained.
        try {
            authHeader = AuthHeader.parse(response.header("WWW-Authenticate"), "OAuth");
            response.body().close();
        } catch (Exception e) {
            response.body().close();
            return null;
        }
        String serverNonce = authHeader.getParam("oauth_nonce");
        String realm = configResult.getMongoDbName();
        // The client nonce is a digest of the current time in milliseconds followed by the
        // database name, so it differs on each call.
        String cnonce = Credential.digest(System.currentTimeMillis() + configResult.getMongoDbName());
        // Two chained digests: first digest("user:realm:password:cnonce"), e.g. digest("a:db:p:c")
        // for user a, realm db, password p and cnonce c, then that value plus ":" plus the server
        // nonce.
        String credentialDigest = Credential.digest(cred.getUsername() + ":" + realm + ":" + cred.getPassword() + ":" + cnonce);
        String requestDigest = Credential.digest(credentialDigest + ":" + serverNonce);

        authHeader = new AuthHeader("OAuth");
        authHeader.addParam("oauth_username", cred.getUsername());
        // With external auth the plain password also goes in the header, alongside the digest.
        if (configResult.isExternalAuth())
            authHeader.addParam("oauth_password", cred.getPassword());
        // The server nonce is sent back unchanged so the server can match this answer to its
        // challenge.
        authHeader.addParam("oauth_nonce", serverNonce);
        authHeader.addParam("oauth_cnonce", cnonce);
        authHeader.addParam("oauth_realm", realm);
        authHeader.addParam("oauth_version", "1.0");
        authHeader.addParam("oauth_request", requestDigest);

        request = new Request.Builder()
                .url(httpUrl)
                .method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ""))
                .addHeader("Authorization", authHeader.toString())
                .build();
        response = httpClient.newCall(request).execute();
        // The status is not checked; a non-JSON body throws from parse.
        String respStr = response.body().string();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(respStr);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Type type = new TypeToken<UserModel>() {
        }.getType();
        gsonBuilder.registerTypeAdapter(type, new UserModelDeserializer(configResult));
        Gson gson = gsonBuilder.create();
        userModel = gson.fromJson(jsonElement, type);
        return userModel;
    }

    /**
     * There is no read operation for credentials; this always returns null.
     */
    @Override
    public Object doGet(Object data) {
        return null;
    }
}
