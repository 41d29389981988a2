/*
 * Describes one stop on a trip: name, address, coordinates, scheduled time, two id arrays and the
 * cab members there, filled by Gson from the keys in its annotations. It travels as a Parcelable,
 * and the Parcel constructor must read in the same order writeToParcel writes. Each array is
 * written after an explicit length, which the reader uses to size the array before filling it.
 */
package in.solvora.io.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WayPoint implements Parcelable {

    private String name;

    private String address;

    @SerializedName("coordinates")
    private double[] latLng;

    /**
     * Epoch milliseconds, as passed to new Date in getScheduleTimeAsDate and in TripModel.
     */
    @SerializedName("time")
    private long scheduledTime;

    @SerializedName("_pickup")
    private String[] pickupIds;

    @SerializedName("_drop")
    private String[] dropIds;

    /**
     * Has no annotation, so Gson reads it from the key cabMembers.
     */
    private List<CabMember> cabMembers;


    public WayPoint(Parcel in) {
        name = in.readString();
        address = in.readString();
        // readDoubleArray and readStringArray expect an array of the stored length, so each array
        // is allocated from the count written just before it.
        latLng = new double[in.readInt()];
        in.readDoubleArray(latLng);
        scheduledTime = in.readLong();

        pickupIds = new String[in.readInt()];
        in.readStringArray(pickupIds);

        dropIds = new String[in.readInt()];
        in.readStringArray(dropIds);

        cabMembers = new ArrayList<>();
        in.readTypedList(cabMembers, CabMember.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);

        // latLng, pickupIds and dropIds must be non-null here, since their lengths are read.
        dest.writeInt(latLng.length);
        dest.writeDoubleArray(latLng);

        dest.writeLong(scheduledTime);

        dest.writeInt(pickupIds.length);
        dest.writeStringArray(pickupIds);

        dest.writeInt(dropIds.length);
        dest.writeStringArray(dropIds);

        dest.writeTypedList(cabMembers);
    }

    public static final Creator<WayPoint> CREATOR = new Creator<WayPoint>() {
        @Override
        public WayPoint createFromParcel(Parcel in) {
            return new WayPoint(in);
        }

        @Override
        public WayPoint[] newArray(int size) {
            return new WayPoint[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double[] getLatLng() {
        return latLng;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public List<CabMember> getCabMembers() {
        return cabMembers;
    }

    public void setCabMembers(List<CabMember> cabMembers) {
        this.cabMembers = cabMembers;
    }

    public String[] getPickupIds() {
        return pickupIds;
    }

    public Date getScheduleTimeAsDate() {
        return new Date(scheduledTime);
    }

    public String[] getDropIds() {
        return dropIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Joins each id array with commas, so {"a","b"} becomes a,b; both arrays and cabMembers
        // must be non-null.
        return String.format(Locale.getDefault(), "name: %s, address: %s, scheduledTime: %d, pickupIds: %s, dropIds: %s, cabMembers: %s",
                name, address, scheduledTime, TextUtils.join(",", pickupIds), TextUtils.join(",", dropIds), cabMembers.toString());
    }
}
