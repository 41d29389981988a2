package in.solvora.io.transactions.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.solvora.io.models.CabMember;
import in.solvora.io.models.TripCollection;
import in.solvora.io.models.TripModel;
import in.solvora.io.models.WayPoint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TripCollectionDeserializer implements JsonDeserializer<TripCollection> {

    /*
        * This class deserializes the returned trip collection json array
        * An {@link Json Array} is received from upstream, this array has multiple trips.
        * Responsible for parsing the trip json
        * The trip json consists of
        *       > Trip Definitions
        *       > Employees: {CabMember Definitions: {Attendance}}
        *       > Stoppages: {Stops}
        * It assigns
        *       Trip Level now : Driver, Vehicle
        *       Stoppage : Number and stoppage ids with cabMembers
        *       CabMember: Checks and assigns the Attendance to the correct node
    * */

    private String currentUserId;

    /**
     * Must not be null: it is compared against every cab member and waypoint id.
     */
    public TripCollectionDeserializer(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public TripCollection deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context)
    {
        return deserializeTrips(json, typeOfT, context);
    }

    public TripCollection deserializeTrips(JsonElement json, Type typeOfT,
                                           JsonDeserializationContext context)
    {
        TripCollection tripCollection = new TripCollection();

        List<TripModel> tripList = new ArrayList<>();
        TripModel model;
        // A plain Gson has no adapters registered, so TripModel is read by reflection and this
        // deserializer is never re-entered.
        Gson parser = new Gson(); //Used to parse the trip objects

        // Input that is not an array yields an empty trip list, not null.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                //Collect all the trip models
                model = parser.fromJson(element, TripModel.class);
                // Every trip needs _id.$oid, driver and vehicle objects. A missing key makes get
                // return null, and the chained call then throws.
                model.setMongoId(element.getAsJsonObject().get("_id").getAsJsonObject().get("$oid").getAsString());

                //Fetch the driver and vehicle model for this trip
                JsonElement driverJson = element.getAsJsonObject().get("driver");
                JsonObject driverJsonObject = driverJson.getAsJsonObject();
                String driverName = driverJsonObject.get("fullName").getAsString();
                String phone = driverJsonObject.get("mobile").getAsString();
                String driverLicenceNo = driverJsonObject.get("licenseNumber").getAsString();

                model.setDriverName(driverName);
                model.setDriverPhone(phone);
                model.setDriverLicence(driverLicenceNo);

                JsonElement vehicleJson = element.getAsJsonObject().get("vehicle");
                JsonObject vehicleJsonObject = vehicleJson.getAsJsonObject();
                String vehicleNo = vehicleJsonObject.get("registrationNumber").getAsString();
                String vehicleId = vehicleJsonObject.get("_id").getAsJsonObject().get("$oid").getAsString();

                model.setVehicleNo(vehicleNo);
                model.setVehicleId(vehicleId);

                // Default status, kept when the user is not among the employees or has no
                // attendance key.
                model.setEmpStatus(TripModel.STATUS_NONE);

                //Fetch the waypoint model for this trip. All the waypoints are added
                //Mark the waypoint where the current employee is involved
                JsonElement stoppages = element.getAsJsonObject().get("stoppages");
                if(stoppages != null && stoppages.isJsonArray()) {
                    JsonArray wayPointArray = stoppages.getAsJsonArray();
                    WayPoint point;

                    List<WayPoint> wayPointList = new ArrayList<>();

                    for (JsonElement wayPoint : wayPointArray) {
                        point = parser.fromJson(wayPoint, WayPoint.class);
                        wayPointList.add(point);

                        // Both pickup and drop id arrays must be present, since Arrays.asList
                        // throws on null. If the user appears at several stops, the last one wins.
                        if(Arrays.asList(point.getPickupIds()).contains(currentUserId))
                            model.setPickupPoint(point);

                        if(Arrays.asList(point.getDropIds()).contains(currentUserId))
                            model.setDropPoint(point);
                    }

                    //Set the points on the model
                    model.setWayPoints(wayPointList);
                }

                //Next resolve the cab members arrays
                //Fetch the corresponding cab users and add to the waypoint
                JsonElement cabMembers = element.getAsJsonObject().get("employees");
                if(cabMembers != null && cabMembers.isJsonArray()) {
                    JsonArray cabMemberArray = cabMembers.getAsJsonArray();
                    CabMember cabMember;

                    List<CabMember> cabMemberList = new ArrayList<>();

                    for (JsonElement jsonCabMember : cabMemberArray) {
                        cabMember = parser.fromJson(jsonCabMember, CabMember.class);
                        cabMemberList.add(cabMember);
                        //Update the employee info
                        if(currentUserId.equals(cabMember.getMongoId())) {
                            //update the attendance
                            if(jsonCabMember.getAsJsonObject().has("waiting"))
                                model.setEmpStatus(TripModel.STATUS_WAITING);

                            // Only the presence of each key is checked, not its value. Later
                            // checks overwrite earlier ones, so reached beats boarded beats
                            // waiting.
                            if(jsonCabMember.getAsJsonObject().has("boarded"))
                                model.setEmpStatus(TripModel.STATUS_BOARDED);

                            if(jsonCabMember.getAsJsonObject().has("reached"))
                                model.setEmpStatus(TripModel.STATUS_REACHED);
                        }
                    }

                    // Must run after the waypoints are set. A trip without stoppages gets no
                    // member assignment.
                    assignCabMembers(cabMemberList, model);
                }

                tripList.add(model);
            }

        }

        //create a model and list and return
        tripCollection.setTripList(tripList);
        return tripCollection;
    }

    private void assignCabMembers(List<CabMember> cabMemberList, TripModel trip) {
        if(trip.getWayPoints() != null) {
            for(WayPoint wp : trip.getWayPoints()) {
                //assign cabMemberList to this waypoint
                List<CabMember> compliedList = new ArrayList<>();
                String[] taggedIds;
                // Login trips group members by pickup ids; every other label groups them by drop
                // ids.
                if(TripModel.TYPE_LOGIN.equals(trip.getTripLabel()))
                    taggedIds = wp.getPickupIds();
                else
                    taggedIds = wp.getDropIds();

                for (String id : taggedIds) {
                    //Find the employee with this id in the list
                    int index = cabMemberList.indexOf(new CabMember(id));
                    if(index != -1) {
                        compliedList.add(cabMemberList.get(index));
                    }
                }

                // Replaces any earlier list. It is empty when no tagged id matches.
                wp.setCabMembers(compliedList);
            }
        }
    }
}
