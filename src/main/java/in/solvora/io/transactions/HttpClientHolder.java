package in.solvora.io.transactions;

import okhttp3.OkHttpClient;

/**
 * Holds one OkHttpClient, created when the class loads and shared by all downloads and
 * transactions.
 */
class HttpClientHolder {
    private final static OkHttpClient client = new OkHttpClient();

    static OkHttpClient getClient() {
        return client;
    }
}
