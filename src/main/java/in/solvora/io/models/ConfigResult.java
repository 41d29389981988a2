/*
 * Carries configuration values read from a JSON document: connection details in a RestInfo, IVR
 * strings in an IvrInfo, and flags and names for the client. The String constructor lets Gson
 * build a temporary instance and then copies its fields through the copy constructor. toString
 * writes the same fields back out with Gson, so both directions use matching keys. getRestHttpUrl
 * combines the RestInfo scheme, host and port into an OkHttp URL.
 */
package in.solvora.io.models;

import com.google.gson.Gson;

import okhttp3.HttpUrl;

public class ConfigResult {

    private RestInfo restInfo;

    private IvrInfo ivrInfo;

    private String companyName;
    private String code;
    private String secretKey;
    private String mongoDbName;

    private boolean callMask;
    private boolean feedbackRequired;
    private boolean scheduleVisibility;
    private String logoUrl;
    private boolean callEnabled;
    private String callerId;

    private boolean externalAuth;

    public ConfigResult(RestInfo restInfo, IvrInfo ivrInfo, String companyName, String code, String secretKey, String mongoDbName, boolean callMask, boolean feedbackRequired, boolean scheduleVisibility, String logoUrl, boolean callEnabled, String callerId, boolean externalAuth) {
        this.restInfo = restInfo;
        this.ivrInfo = ivrInfo;
        this.companyName = companyName;
        this.code = code;
        this.secretKey = secretKey;
        this.mongoDbName = mongoDbName;
        this.callMask = callMask;
        this.feedbackRequired = feedbackRequired;
        this.scheduleVisibility = scheduleVisibility;
        this.logoUrl = logoUrl;
        this.callEnabled = callEnabled;
        this.callerId = callerId;
        this.externalAuth = externalAuth;
    }

    public ConfigResult(String json) {
        this(new Gson().fromJson(json, ConfigResult.class));
    }

    /**
     * Copies field by field, so restInfo and ivrInfo are the same object references as in other,
     * not copies.
     */
    public ConfigResult(ConfigResult other) {
        this(other.restInfo, other.ivrInfo, other.companyName, other.code, other.secretKey, other.mongoDbName, other.callMask, other.feedbackRequired, other.scheduleVisibility, other.logoUrl, other.callEnabled, other.callerId, other.externalAuth);
    }
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public HttpUrl getRestHttpUrl() {
        HttpUrl url = HttpUrl.parse(restInfo.scheme + "://" + restInfo.host);
        if(restInfo.port > 0 && restInfo.port <= 65535)
            url = url.newBuilder().port(restInfo.port).build();
        return url;
    }

    public String getMongoDbName() {
        return mongoDbName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isCallMasked() {
        return callMask;
    }

    public boolean isFeedbackRequired() {
        return feedbackRequired;
    }

    public boolean isScheduleVisibile() {
        return scheduleVisibility;
    }

    public boolean isCallEnabled() {
        return callEnabled;
    }

    public boolean isExternalAuth() {
        return externalAuth;
    }
}
