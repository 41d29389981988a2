/*
 * Base for every REST operation: it binds the shared client, the REST base URL and the
 * configuration, taken from either a logged-in user or a bare config. Subclasses implement doPost
 * and doGet with untyped input and output. getAuthHeader builds the token header that
 * authenticated calls need.
 */
package in.solvora.io.transactions;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.UserModel;
import in.solvora.io.transactions.parsers.AuthHeader;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public abstract class Transaction {
    public OkHttpClient httpClient;
    public UserModel userModel;
    public ConfigResult configResult;
    public HttpUrl restHttpUrl;

    /**
     * The user's ConfigResult must not be null, since both the config and the base URL come from
     * it.
     */
    Transaction(UserModel userModel) {
        this.configResult = userModel.getConfigResult();
        this.userModel = userModel;
        this.httpClient = HttpClientHolder.getClient();
        this.restHttpUrl = userModel.getConfigResult().getRestHttpUrl();
    }

    /**
     * Leaves userModel null, so getAuthHeader would throw NullPointerException; for calls made
     * before login.
     */
    Transaction(ConfigResult configResult) {
        this.configResult = configResult;
        this.userModel = null;
        this.httpClient = HttpClientHolder.getClient();
        this.restHttpUrl = configResult.getRestHttpUrl();
    }

    public abstract Object doPost(Object data);

    public abstract Object doGet(Object data);

    /**
     * A new header per call, so callers may add parameters, as SessionTransaction adds
     * oauth_refresh, without affecting later calls.
     */
    public AuthHeader getAuthHeader() {
        AuthHeader authHeader = new AuthHeader("OAuth");
        authHeader.addParam("oauth_realm", configResult.getMongoDbName());
        authHeader.addParam("oauth_token", userModel.getPasswordToken());
        return authHeader;
    }
}
