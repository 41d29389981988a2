/*
 * Looks up the last known location of one vehicle. doGet queries vehicles.lastlocation by vehicle
 * id with its own client that has short timeouts, and returns the first match as a JSON string;
 * doPost does nothing and returns null.
 */
package in.solvora.io.transactions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.solvora.io.models.UserModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class VehicleLocationTransaction extends Transaction {

    VehicleLocationTransaction(UserModel userModel) {
        super(userModel);
    }

    @Override
    public Object doPost(Object data) {
        return null;
    }

    @Override
    @SneakyThrows
    public Object doGet(Object data) {
        // data must be the vehicle id as a String.
        String vehicleId = (String) data;
        Response response;
        OkHttpClient okHttpClient;
        HttpUrl httpUrl = restHttpUrl.newBuilder()
                .addPathSegment("query")
                .addQueryParameter("dbname", configResult.getMongoDbName())
                .addQueryParameter("colname", "vehicles.lastlocation")
                .build();
        JsonObject itemQuery = new JsonObject();
        itemQuery.addProperty("_vehicleId", vehicleId);

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), itemQuery.toString()))
                .build();
        // A new client per call, with a 10-second connect limit and a 12-second read limit,
        // instead of the shared client, so slow lookups fail quickly.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build();
        response = okHttpClient.newCall(request).execute();
        String respStr = response.body().string();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(respStr);
        // Only a non-empty array yields a result; an object or an empty array ends in an
        // IOException with no message.
        if (jsonElement.isJsonArray()) {
            if (jsonElement.getAsJsonArray().size() > 0)
                return jsonElement.getAsJsonArray().get(0).getAsJsonObject().toString();
        }
        throw new IOException();
    }

}
