/*
 * Reads and updates the user's entries in the employees.schedules collection. doPost writes the
 * attendance state for one date to the "write" endpoint as a two-element [filter, update] array.
 * doGet queries the last 24 hours of the user's schedules and sorts them with
 * Schedule.ScheduleComparator. findCurrentSchedule then picks the entry that is still current. All
 * requests carry the token header from getAuthHeader.
 */
package in.solvora.io.transactions;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import in.solvora.io.models.Schedule;
import in.solvora.io.models.UserModel;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ScheduleTransaction extends Transaction {

    private static final String LOG_TAG = ScheduleTransaction.class.getSimpleName();

    ScheduleTransaction(UserModel userModel) {
        super(userModel);
    }

    @Override
    @SneakyThrows
    public Object doPost(Object data) {
        // data must be a Schedule.
        Schedule schedule = (Schedule) data;
        Response response;
        HttpUrl newHttpUrl = restHttpUrl.newBuilder()
                .addPathSegment("write")
                .addQueryParameter("dbname", configResult.getMongoDbName())
                .addQueryParameter("colname", "employees.schedules")
                .build();
        // Order matters: the first element is the filter (date and employee), the second the $set
        // update.
        JsonArray jsonArray = new JsonArray();
        JsonObject itemQuery = new JsonObject();
        // The date is matched as epoch milliseconds, so it must equal the stored value exactly.
        itemQuery.addProperty("date", schedule.getScheduleDate().getTime());
        itemQuery.addProperty("_employeeId", userModel.getMongoId());
        JsonObject updateQuery = new JsonObject();
        JsonObject setObj = new JsonObject();
        setObj.addProperty("isAttending", schedule.getAttendingState());
        updateQuery.add("$set", setObj);
        jsonArray.add(itemQuery);
        jsonArray.add(updateQuery);

        Request request = new Request.Builder()
                .url(newHttpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString()))
                .build();
        response = httpClient.newCall(request).execute();
        // The raw Response is returned unread and unclosed; the caller owns it and must close it.
        return response;
    }

    @Override
    @SneakyThrows
    public Object doGet(Object data) {
        Response response;
        HttpUrl newHttpUrl = restHttpUrl.newBuilder()
                .addPathSegment("query")
                .addQueryParameter("dbname", configResult.getMongoDbName())
                .addQueryParameter("colname", "employees.schedules")
                .build();
        JsonObject itemQuery = new JsonObject();
        itemQuery.addProperty("_employeeId", userModel.getMongoId());
        JsonObject timeQuery = new JsonObject();
        // The window runs from now minus one calendar day to now; at 10:00 it covers 10:00
        // yesterday through 10:00 today, both ends inclusive.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        timeQuery.addProperty("$gte", cal.getTimeInMillis());
        timeQuery.addProperty("$lte", new Date().getTime());
        itemQuery.add("date", timeQuery);
        Request request = new Request.Builder()
                .url(newHttpUrl)
                .addHeader("Authorization", getAuthHeader().toString())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), itemQuery.toString()))
                .build();
        response = httpClient.newCall(request).execute();
        // The status is not checked; an error body that is not a JSON array fails in parse or
        // fromJson.
        String respStr = response.body().string();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(respStr);
        Type type = new TypeToken<List<Schedule>>() {
        }.getType();
        List<Schedule> scheduleList = new Gson().fromJson(jsonElement, type);
        // Sorting first matters because findCurrentSchedule returns the first match in list order.
        Collections.sort(scheduleList, new Schedule.ScheduleComparator());
        //for filtering out the duties which are scheduled or in progress...

        return findCurrentSchedule(scheduleList);
    }

    /**
     * Scans the sorted list and returns the first entry still relevant now, or null when none is,
     * including for an empty list.
     */
    private Schedule findCurrentSchedule(List<Schedule> scheduleList) {
        Schedule res = null;
        Date today = new Date();
        for (int i = 0; i < scheduleList.size(); i++) {
            Schedule item = scheduleList.get(i);
            // An entry with a logout time stays current until six hours after it; a logout at
            // 18:00 matches until 24:00.
            if (item.getLogoutTimeAsDate() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(item.getLogoutTimeAsDate());
                cal.add(Calendar.HOUR_OF_DAY, 6);
                if (today.before(cal.getTime())) {
                    res = item;
                    break;
                }
            } else {
                // For an entry with no logout time, the next entry is examined instead. That next
                // entry is returned if now is past six hours before its login time; a login at
                // 09:00 matches from 03:00.
                if (i + 1 < scheduleList.size()) {
                    item = scheduleList.get(i + 1);
                    if (item.getLoginTimeAsDate() != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(item.getLoginTimeAsDate());
                        cal.add(Calendar.HOUR_OF_DAY, -6);
                        if (today.after(cal.getTime())) {
                            res = item;
                            break;
                        }
                    }
                } else {
                    // The last entry, when it has no logout time, is always returned.
                    res = item;
                    break;
                }
            }
        }
        return res;
    }
}
