/*
 * Downloads one configuration document by company code from a REST "query" endpoint and hands its
 * JSON to a subclass for decoding. download adds the database and collection as query parameters
 * and posts a body of two JSON objects, the credentials and then the filter. It parses the reply
 * and passes a single object to decode. Checked exceptions from the network call leave unchecked
 * through @SneakyThrows.
 */
package in.solvora.io.transactions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ConfigDownloader<T> {

    /**
     * Login values are sent in the body of every download and are fixed at construction.
     */
    private final String defaultUsername;
    private final String defaultPassword;
    private final String dbName;
    private final String colName;

    private OkHttpClient httpClient;
    private HttpUrl restHttpUrl;

    public ConfigDownloader(OkHttpClient httpClient,
                            HttpUrl restHttpUrl,
                            String username,
                            String password,
                            String dbName,
                            String colName) {
        this.httpClient = httpClient;
        this.restHttpUrl = restHttpUrl;
        this.defaultUsername = username;
        this.defaultPassword = password;
        this.dbName = dbName;
        this.colName = colName;
    }

    /**
     * @param code company code, sent lower-cased
     * @return the decoded configuration (the first entry if the server answers with an array)
     */
    @SneakyThrows
    public T download(String code) {
        // For example, a base of .../mongoser becomes
        // .../mongoser/query?dbname=<dbName>&colname=<colName>.
        HttpUrl httpUrl = restHttpUrl.newBuilder()
                .addPathSegment("query")
                .addQueryParameter("dbname", dbName)
                .addQueryParameter("colname", colName)
                .build();
        JsonObject itemQuery = new JsonObject();
        // Lower-casing makes "ABC" and "abc" query the same record; code must not be null. The
        // filter also always asks for type "commuter".
        itemQuery.addProperty("code", code.toLowerCase());
        itemQuery.addProperty("type", "commuter");
        JsonObject credentialObj = new JsonObject();
        credentialObj.addProperty("username", defaultUsername);
        credentialObj.addProperty("password", defaultPassword);
        // The body is not one JSON document but two objects joined by a newline, credentials
        // first; the server must read them in that order.
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                credentialObj.toString() + "\n" + itemQuery.toString());
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(requestBody)
                .build();
        Response response;
        String respStr;
        JsonParser parser;
        JsonElement jsonElement;
        response = httpClient.newCall(request).execute();
        // The body is read whatever the HTTP status, so a non-JSON error page makes parse throw.
        respStr = response.body().string();
        parser = new JsonParser();
        jsonElement = parser.parse(respStr);
        // Only the first array element is decoded; an empty array makes get(0) throw.
        if (jsonElement.isJsonArray())
            return decode(jsonElement.getAsJsonArray().get(0).getAsJsonObject());
        else
            return decode(jsonElement.getAsJsonObject());
    }

    /**
     * Maps the selected record to T and may throw on missing or mistyped fields.
     */
    protected abstract T decode(JsonObject jsonObject);
}
