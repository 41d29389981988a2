/*
 * Turns a login-style JSON response into a UserModel. The nested userInfo object is mapped with a
 * plain Gson instance. The object id, access token and expiry are then copied in from the
 * surrounding JSON, along with the string form of the config passed to the constructor.
 */
package in.solvora.io.transactions.parsers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.UserModel;

import java.lang.reflect.Type;

public class UserModelDeserializer implements JsonDeserializer<UserModel> {

    private ConfigResult config;

    public UserModelDeserializer(ConfigResult config) {
        this.config = config;
    }

    @Override
    public UserModel deserialize(JsonElement json, Type typeOfT,
                                 JsonDeserializationContext context)
    {
        return deserializeUser(json, typeOfT, context);
    }

    public UserModel deserializeUser(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) {

        // Only the first element is used when an array is received

        if(json.isJsonArray())
            json = json.getAsJsonArray().get(0);

        JsonElement userInfoJson = json.getAsJsonObject().get("userInfo");
        // A new Gson instance has no custom adapters registered, so this call does not re-enter
        // this deserializer.
        UserModel userModel = new GsonBuilder().create().fromJson(userInfoJson, UserModel.class);

        // If "userInfo" is absent, Gson maps the null element to null, and the method returns null
        // before reading any other key.
        if(userModel == null)
            return null;

        //Assign mongo object id to this model from _referenceId
        String mongoObjectId = userInfoJson.getAsJsonObject().get("_referenceId").getAsJsonObject().get("$oid").getAsString();
        // These keys are read from the top-level object, not from userInfo. If one is missing, the
        // call on null throws NullPointerException.
        String token = json.getAsJsonObject().get("accessToken").getAsString();
        Long expiry = json.getAsJsonObject().get("expiresAt").getAsLong();

        userModel.setMongoId(mongoObjectId);
        userModel.setPasswordToken(token);
        userModel.setTokenExpiry(expiry);
        // config must be non-null here.
        userModel.setConfigString(config.toString());

        return userModel;
    }
}
