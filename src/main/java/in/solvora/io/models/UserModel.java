/*
 * Holds the signed-in employee's id, token and token expiry, and the company configuration in
 * string form, from which it rebuilds a ConfigResult on request.
 */
package in.solvora.io.models;

/**
 * The signed-in employee. Gson fills it from the server's "userInfo" object; the token fields and
 * the company configuration are set by UserModelDeserializer.
 */
public class UserModel {
    private String mongoId;
    private String passwordToken;
    private Long tokenExpiry;

    /**
     * The company configuration as ConfigResult.toString gives it.
     */
    private String configString;

    public String getMongoId() {
        return mongoId;
    }

    public void setMongoId(String mongoId) {
        this.mongoId = mongoId;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    public void setTokenExpiry(Long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

    public void setConfigString(String configString) {
        this.configString = configString;
    }

    /**
     * Parses configString into a new ConfigResult on every call, so changing the returned object
     * leaves this user unchanged; ModelsTest shows that the string round trip keeps every field.
     */
    public ConfigResult getConfigResult() {
        return new ConfigResult(configString);
    }
}
