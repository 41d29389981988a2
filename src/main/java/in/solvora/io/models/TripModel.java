/*
 * Models one scheduled cab trip for an employee: vehicle and driver details, a pickup and a drop
 * WayPoint, the intermediate way points, and a buffer window in epoch milliseconds. Time checks
 * compare the current clock against that window or against the pickup's scheduled time. Many
 * getters delegate to pickupPoint or dropPoint, so those must be set before use. Trips travel
 * between components as Parcelables, with the Parcel constructor reading fields in exactly the
 * order writeToParcel writes them. Equality and hashing use only mongoId, and TripComparator sorts
 * trips by pickup time.
 */
package in.solvora.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripModel implements Parcelable, Cloneable {

    public static final String TYPE_LOGIN = "login";

    /**
     * Status strings for empStatus; TripCollection treats STATUS_REACHED as finished.
     */
    public static final String STATUS_BOARDED = "boarded";
    public static final String STATUS_REACHED = "reached";
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_NONE = "none";

    private String mongoId;
    private String tripLabel;

    /**
     * Start of the buffer window in milliseconds since the epoch, as passed to new Date;
     * isValidToTrack compares against it.
     */
    private long bufferStartTime;

    /**
     * End of the buffer window in the same units; isTripTimeEnded compares against it.
     */
    private long bufferEndTime;

    private String vehicleId;
    private String vehicleNo;
    private String driverName;
    private String driverPhone;
    private String driverLicence;
    private String empStatus;

    private WayPoint pickupPoint;
    private WayPoint dropPoint;

    private List<WayPoint> wayPoints;

    public long getBufferStartTime() {
        return bufferStartTime;
    }

    public Date getBufferStartTimeAsDate() {
        return new Date(bufferStartTime);
    }

    public long getBufferEndTime() {
        return bufferEndTime;
    }

    public Date getBufferEndTimeAsDate() {
        return new Date(bufferEndTime);
    }


    public String getMongoId() {
        return mongoId;
    }

    public void setMongoId(String mongoId) {
        this.mongoId = mongoId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleNo(String vehicleNo) {

        this.vehicleNo = vehicleNo;

    }

    public String getVehicleNo() {

        return vehicleNo;

    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverLicence(String driverLicence) {
        this.driverLicence = driverLicence;
    }

    public void setPickupPoint(WayPoint pickupPoint) {
        this.pickupPoint = pickupPoint;
    }

    public WayPoint getPickupPoint() {
        return pickupPoint;
    }

    public void setDropPoint(WayPoint dropPoint) {
        this.dropPoint = dropPoint;
    }

    public WayPoint getDropPoint() {
        return dropPoint;
    }

    public String getEmpStatus() {
        return empStatus;
    }

    public void setEmpStatus(String empStatus) {
        this.empStatus = empStatus;
    }

    public void setWayPoints(List<WayPoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public String getTripLabel() {
        return tripLabel;
    }

    /**
     * Needs pickupPoint set; the scheduled time is taken as epoch milliseconds.
     */
    public Date getPickupTimeAsDate() {
        return new Date(pickupPoint.getScheduledTime());
    }

    public Date getDropTimeAsDate() {
        return new Date(dropPoint.getScheduledTime());
    }

    public String getPickupAddress() {
        return pickupPoint.getAddress();
    }

    public String getDropAddress() {
        return dropPoint.getAddress();
    }

    public double[] getPickupLocation() {
        return pickupPoint.getLatLng();
    }

    public double[] getDropLocation() {
        return dropPoint.getLatLng();
    }

    public String getPickupName() {
        return pickupPoint.getName();
    }

    public String getDropName() {
        return dropPoint.getName();
    }

    /**
     * True only strictly after bufferStartTime, so at the exact start millisecond it is still
     * false.
     */
    public boolean isValidToTrack() {
        Date nowDate = new Date();
        return nowDate.after(new Date(bufferStartTime));
    }

    /**
     * Measured against the pickup point's scheduled time rather than the buffer window.
     */
    public boolean isTripStarted() {
        Date nowDate = new Date();
        Date tripDate = getPickupTimeAsDate();
        return nowDate.after(tripDate);
    }

    /**
     * True once the clock is strictly past bufferEndTime.
     */
    public boolean isTripTimeEnded() {
        Date nowDate = new Date();
        Date endDate = new Date(bufferEndTime);
        return nowDate.after(endDate);
    }

    public TripModel() {

    }


    /**
     * Field order must match writeToParcel exactly: eight strings and two longs, then two
     * parcelables, then the typed list.
     */
    public TripModel(Parcel in) {
        mongoId = in.readString();
        tripLabel = in.readString();
        bufferStartTime = in.readLong();
        bufferEndTime = in.readLong();
        vehicleId = in.readString();
        vehicleNo = in.readString();
        driverName = in.readString();
        driverPhone = in.readString();
        driverLicence = in.readString();
        empStatus = in.readString();

        // readParcelable needs WayPoint's class loader because writeParcelable stores the class
        // name ahead of the contents.
        pickupPoint = in.readParcelable(WayPoint.class.getClassLoader());
        dropPoint = in.readParcelable(WayPoint.class.getClassLoader());

        // A fresh list is assigned and filled here, so wayPoints is never null after unparcelling.
        wayPoints = new ArrayList<>();
        in.readTypedList(wayPoints, WayPoint.CREATOR);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mongoId);
        dest.writeString(tripLabel);
        dest.writeLong(bufferStartTime);
        dest.writeLong(bufferEndTime);
        dest.writeString(vehicleId);
        dest.writeString(vehicleNo);
        dest.writeString(driverName);
        dest.writeString(driverPhone);
        dest.writeString(driverLicence);
        dest.writeString(empStatus);
        dest.writeParcelable(pickupPoint, flags);
        dest.writeParcelable(dropPoint, flags);
        // writeTypedList writes a count and then each WayPoint's own writeToParcel output, which
        // readTypedList reverses with WayPoint.CREATOR.
        dest.writeTypedList(wayPoints);
    }

    public static final Creator<TripModel> CREATOR = new Creator<TripModel>() {
        @Override
        public TripModel createFromParcel(Parcel in) {
            return new TripModel(in);
        }

        @Override
        public TripModel[] newArray(int size) {
            return new TripModel[size];
        }
    };

    // Orders trips by scheduled pickup time
    public static class TripComparator implements Comparator<TripModel> {
        /**
         * Earlier pickup comes first: for pickups at 1000 and 2000 ms compare returns -1, and
         * equal times return 0. Both trips need pickupPoint set.
         */
        @Override
        public int compare(TripModel model1, TripModel model2) {
            if (model1.getPickupTimeAsDate().before(model2.getPickupTimeAsDate()))
                return -1;
            else if (model1.getPickupTimeAsDate().after(model2.getPickupTimeAsDate()))
                return 1;
            else
                return 0;
        }
    }

    /**
     * super.clone makes a shallow copy, so the clone shares pickupPoint, dropPoint and the
     * wayPoints list with the original, and changes inside those show in both. The catch is there
     * only because clone declares a checked exception; implementing Cloneable means Object.clone
     * does not throw it here.
     */
    @Override
    public TripModel clone() {
        try {
            return (TripModel) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    @Override
    public int hashCode() {
        // Uses only mongoId, to agree with equals. A null mongoId hashes to 0.
        return mongoId != null ? mongoId.hashCode() : 0;
    }

    /**
     * Equal when this trip's mongoId is non-null and matches the other's; with a null mongoId it
     * falls back to identity. Unlike CabMember, a String id never matches.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof TripModel && mongoId != null)
            return mongoId.equals(((TripModel)obj).getMongoId());
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Calls toString on pickupPoint, dropPoint and wayPoints directly, so all three must be
        // non-null here.
        return String.format(Locale.getDefault(),"mongoId: %s, tripLabel: %s, bufferStartTime: %d, bufferEndTime: %d, vehicleId: %s, driverName: %s, driverPhone: %s, driverLicence: %s, empStatus: %s, pickupPoint: %s, dropPoint: %s, wayPoints: %s, vehicleNo: %s",
                mongoId, tripLabel, bufferStartTime, bufferEndTime, vehicleId, driverName, driverPhone, driverLicence, empStatus, pickupPoint.toString(), dropPoint.toString(), wayPoints.toString(), vehicleNo);
    }

}
