/*
 * Sends an SOS alert for the logged-in user. doPost takes a HelpMessage. If the message carries a
 * file, the file is first uploaded with a PUT to the "gridfs" endpoint into the sos_files
 * collection. Only after a successful upload is the alert posted to "triggersosapp". Both requests
 * carry the user's token header from getAuthHeader, and any non-2xx reply throws IOException
 * through @SneakyThrows.
 */
package in.solvora.io.transactions;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import in.solvora.io.models.HelpMessage;
import in.solvora.io.models.UserModel;

import java.io.IOException;
import java.util.Date;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class HelpTransaction extends Transaction {

    HelpTransaction(UserModel userModel) {
        super(userModel);
    }

    @Override
    public Object doPost(Object data) {
        HelpMessage helpMessage = (HelpMessage) data;
        // Always returns null; failures surface only as exceptions.
        postSosWithFile(helpMessage);
        return null;
    }

    @Override
    public Object doGet(Object data) {
        return null;
    }

    @SneakyThrows
    private void postSosTrigger(HelpMessage helpMessage) {
        Response response;
        HttpUrl newHttpUrl = restHttpUrl.newBuilder()
                .addPathSegment("triggersosapp")
                .addQueryParameter("mode", "app")
                .build();
        JsonObject jsonObject = new JsonObject();
        // The location needs at least two entries; [0] and [1] are written in that order as the
        // coordinates array.
        jsonObject.addProperty("employeeId", userModel.getMongoId());
        jsonObject.addProperty("message", helpMessage.getMessage());
        JsonArray coordinates = new JsonArray();
        coordinates.add(new JsonPrimitive(helpMessage.getLocation()[0]));
        coordinates.add(new JsonPrimitive(helpMessage.getLocation()[1]));
        jsonObject.add("coordinates", coordinates);
        jsonObject.addProperty("address", helpMessage.getAddress());
        // The alert time is the device clock in milliseconds at sending, not when the message was
        // created.
        jsonObject.addProperty("time", new Date().getTime());
        // filename is only added when present; it names the file uploaded just before under the
        // same value.
        if (!TextUtils.isEmpty(helpMessage.getFileName()))
            jsonObject.addProperty("filename", helpMessage.getFileName());

        Request request = new Request.Builder()
                .url(newHttpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .build();
        response = httpClient.newCall(request).execute();
        // Closing before the status check works because isSuccessful reads only the status code,
        // which stays on the Response.
        response.close();
        if (!response.isSuccessful())
            throw new IOException("Invalid Token");
    }

    @SneakyThrows
    private void postSosWithFile(HelpMessage helpMessage) {
        // Without a file the upload step is skipped and only the alert is sent.
        if (helpMessage.getFile() == null) {
            postSosTrigger(helpMessage);
            return;
        }
        Response response;
        HttpUrl newHttpUrl = restHttpUrl.newBuilder()
                .addPathSegment("gridfs")
                .addQueryParameter("dbname", configResult.getMongoDbName())
                .addQueryParameter("colname", "sos_files")
                .addQueryParameter("filename", helpMessage.getFileName())
                .build();

        Request request = new Request.Builder()
                .url(newHttpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .put(RequestBody.create(helpMessage.getMediaType(), helpMessage.getFile()))
                .build();
        response = httpClient.newCall(request).execute();
        response.close();
        if (!response.isSuccessful())
            throw new IOException("Invalid Token");
        // The alert is sent only after the upload succeeded; a failed upload throws, and no alert
        // goes out.
        postSosTrigger(helpMessage);
    }

}
