/*
 * Fetches one company's configuration record from a fixed REST endpoint and turns its JSON into a
 * ConfigResult. ConfigDownloader builds the query, sends it and parses the reply. This subclass
 * supplies the endpoint, the login values, the database and collection names, and the decode step.
 * That step reads the nested mongoConfig and ivrInfo objects and then the top-level fields. Every
 * key is required: a missing key makes get return null, and the getAs call that follows then
 * throws.
 */
package in.solvora.io.transactions;

import android.support.annotation.VisibleForTesting;

import com.google.gson.JsonObject;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.IvrInfo;
import in.solvora.io.models.RestInfo;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class AppConfigDownloader extends ConfigDownloader<ConfigResult> {
    /**
     * Default endpoint used by the public constructor; the base class appends the "query" path
     * segment to it.
     */
    private static final HttpUrl URL = HttpUrl.parse("https://config.example/mongoser");

    /**
     * Package-visible so tests can inject a client and an endpoint, while the login values and
     * collection names stay fixed.
     */
    @VisibleForTesting
    AppConfigDownloader(OkHttpClient httpClient, HttpUrl restHttpUrl) {
        super(httpClient, restHttpUrl, "YOUR_USERNAME", "YOUR_PASSWORD", "safetrexMeteor", "companyConfig");
    }

    public AppConfigDownloader() {
        // Uses the single client from HttpClientHolder, so every download shares one OkHttpClient.
        this(HttpClientHolder.getClient(), URL);
    }

    /**
     * Port must be a JSON number or numeric string, e.g. 443, or getAsInt throws.
     */
    private RestInfo getRestInfo(JsonObject jsonObject) {
        String scheme, host;
        int port;
        scheme = jsonObject.get("scheme").getAsString();
        host = jsonObject.get("host").getAsString();
        port = jsonObject.get("port").getAsInt();
        return new RestInfo(scheme, host, port);
    }

    private IvrInfo getIvrInfo(JsonObject jsonObject) {
        String attConfirm, boardConfirm, reachConfirm, sendSos;
        attConfirm = jsonObject.get("attConfirm").getAsString();
        boardConfirm = jsonObject.get("boardConfirm").getAsString();
        reachConfirm = jsonObject.get("reachConfirm").getAsString();
        sendSos = jsonObject.get("sendSos").getAsString();
        return new IvrInfo(attConfirm, boardConfirm, reachConfirm, sendSos);
    }

    /**
     * Called by ConfigDownloader.download with one record, which is the first element if the
     * server answered with an array. Several JSON keys differ from the Java names: "code" becomes
     * companyCode, "callMask" callMasking, "scheduleVisibility" managed and "callEnabled"
     * ivrActive.
     */
    @Override
    protected ConfigResult decode(JsonObject jsonObject) {
        //Embedded data
        JsonObject mongoConfigObj = jsonObject.get("mongoConfig").getAsJsonObject();
        RestInfo restInfo = getRestInfo(mongoConfigObj);
        IvrInfo ivrInfo = getIvrInfo(jsonObject.get("ivrInfo").getAsJsonObject());

        //Raw data
        String dbName = mongoConfigObj.get("dbName").getAsString();
        String companyName = jsonObject.get("companyName").getAsString();
        String companyCode = jsonObject.get("code").getAsString();
        String secretKey = jsonObject.get("secretKey").getAsString();
        boolean feedbackRequired = jsonObject.get("feedbackRequired").getAsBoolean();
        boolean callMasking = jsonObject.get("callMask").getAsBoolean();
        boolean managed = jsonObject.get("scheduleVisibility").getAsBoolean();
        String logoUrl = jsonObject.get("logoUrl").getAsString();
        boolean ivrActive = jsonObject.get("callEnabled").getAsBoolean();
        String callerId = jsonObject.get("callerId").getAsString();
        boolean externalAuth = jsonObject.get("externalAuth").getAsBoolean();
        // Arguments are positional, so the order must match the ConfigResult constructor;
        // callMasking goes before feedbackRequired even though it is read after it.
        return new ConfigResult(restInfo,
                ivrInfo,
                companyName,
                companyCode,
                secretKey,
                dbName,
                callMasking,
                feedbackRequired,
                managed,
                logoUrl,
                ivrActive,
                callerId,
                externalAuth);
    }
}
