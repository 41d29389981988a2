/*
 * Fetches and confirms the user's trips. doGet queries the trips collection for deployed trips of
 * this employee whose status is not completed or absent and which start from 5 hours ago to 48
 * hours ahead. It parses them with TripCollectionDeserializer keyed by the employee id and sorts
 * the list. doPost reports the employee's status on one trip to "markconfirmation". A 409 reply
 * means the server already had that confirmation and comes back as a message instead of an error.
 */
package in.solvora.io.transactions;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.solvora.io.models.TripCollection;
import in.solvora.io.models.TripModel;
import in.solvora.io.models.UserModel;
import in.solvora.io.transactions.parsers.TripCollectionDeserializer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TripTransaction extends Transaction {

    private static final String LOG_TAG = TripTransaction.class.getSimpleName();

    TripTransaction(UserModel userModel) {
        super(userModel);
    }

    @Override
    @SneakyThrows
    public Object doPost(Object data) {
        // data must be a TripModel.
        TripModel tripModel = (TripModel) data;
        HttpUrl newHttpUrl = restHttpUrl.newBuilder()
                .addPathSegment("markconfirmation")
                .addQueryParameter("mode", "app")
                .build();
        JsonObject itemQuery = new JsonObject();
        itemQuery.addProperty("type", tripModel.getEmpStatus());
        itemQuery.addProperty("tripId", tripModel.getMongoId());
        itemQuery.addProperty("employeeId", userModel.getMongoId());

        Request request = new Request.Builder()
                .url(newHttpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), itemQuery.toString()))
                .build();
        Response response = httpClient.newCall(request).execute();
        // 409 is handled before the success check, so a repeated confirmation is not reported as
        // "Invalid Token"; reading the whole body releases the response.
        if (response.code() == 409) {
            String respStr = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(respStr).getAsJsonObject();
            Log.d(LOG_TAG, "markTripStatus: " + jsonObject.get("status"));
            return "Already received confirmation!";
        }
        response.close();
        if (!response.isSuccessful())
            throw new IOException("Invalid Token");
        // An empty string means success; the 409 case returns a message instead.
        return "";
    }

    @Override
    @SneakyThrows
    public Object doGet(Object data) {
        Response response;
        HttpUrl httpUrl = restHttpUrl.newBuilder()
                .addPathSegment("query")
                .addQueryParameter("dbname", configResult.getMongoDbName())
                .addQueryParameter("colname", "trips")
                .build();

        JsonObject itemQuery = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        // The two $or branches match runningStatus not equal to "completed", or runningStatus
        // absent.
        JsonObject notCompletedQuery = new JsonObject();
        JsonObject notCompleted = new JsonObject();
        notCompleted.addProperty("$ne", "completed");
        notCompletedQuery.add("runningStatus", notCompleted);
        JsonObject noStatusQuery = new JsonObject();
        JsonObject notExists = new JsonObject();
        notExists.addProperty("$exists", false);
        noStatusQuery.add("runningStatus", notExists);
        jsonArray.add(notCompletedQuery);
        jsonArray.add(noStatusQuery);
        itemQuery.add("$or", jsonArray);
        itemQuery.addProperty("employees._employeeId", userModel.getMongoId());
        itemQuery.addProperty("stateOfTrip", "deployed");
        JsonObject timeObj = new JsonObject();
        // At 12:00 the window is after 07:00 today up to 12:00 two days later; the lower bound is
        // exclusive and the upper inclusive.
        timeObj.addProperty("$gt", addHours(new Date(), -5));
        timeObj.addProperty("$lte", addHours(new Date(), 48));
        itemQuery.add("startTime", timeObj);

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), itemQuery.toString()))
                .build();
        response = httpClient.newCall(request).execute();
        // The body is read before the status check, so it is consumed even on failure; a non-2xx
        // reply then throws.
        String respStr = response.body().string();
        if (!response.isSuccessful())
            throw new IOException("Invalid Token");
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(respStr);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TripCollection.class, new TripCollectionDeserializer(userModel.getMongoId()));
        Gson gson = gsonBuilder.create();
        TripCollection tripCollection = gson.fromJson(jsonElement, TripCollection.class);
        // Sorts in place, so the deserializer must return a mutable list.
        Collections.sort(tripCollection.getTripList(), new TripModel.TripComparator());
        Log.d(LOG_TAG, "getTripCollection: " + tripCollection.getTripList().toString());
        return tripCollection;
    }

    /**
     * Returns epoch milliseconds shifted by the given number of hours; a negative value moves
     * back, e.g. -5 from 12:00 gives 07:00.
     */
    private static long addHours(Date date, int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, hours);
        return cal.getTimeInMillis();
    }
}
