/*
 * Holds one cab passenger as read by Gson from the JSON keys named in its annotations, and passes
 * it between Android components as a Parcelable. The Parcel constructor reads the three strings in
 * the same order writeToParcel writes them, and CREATOR wraps that constructor. Identity rests on
 * mongoId alone: hashCode and equals both use it, so a member built from just an id matches a
 * fully filled one in collections.
 */
package in.solvora.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class CabMember implements Parcelable {

    @SerializedName("_employeeId")
    private String mongoId;

    @SerializedName("fullName")
    private String name;

    @SerializedName("userId")
    private String empId;

    /**
     * Leaves name and empId null, which is enough for equals and hashCode because they read only
     * mongoId.
     */
    public CabMember(String mongoId) {
        this.mongoId = mongoId;
    }

    /**
     * The read order mongoId, name, empId must stay in step with writeToParcel, since any reorder
     * would swap the fields.
     */
    public CabMember(Parcel in) {
        mongoId = in.readString();
        name = in.readString();
        empId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mongoId);
        dest.writeString(name);
        dest.writeString(empId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CabMember> CREATOR = new Creator<CabMember>() {
        @Override
        public CabMember createFromParcel(Parcel in) {
            return new CabMember(in);
        }

        @Override
        public CabMember[] newArray(int size) {
            return new CabMember[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getMongoId() {
        return mongoId;
    }

    @Override
    public int hashCode() {
        return mongoId != null ? mongoId.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Example: mongoId "m1", empId "e7" and a null name give "mongo id: m1, emp id: e7, name:
        // null".
        return String.format(Locale.getDefault(), "mongo id: %s, emp id: %s, name: %s", mongoId, empId, name);
    }

    @Override
    public boolean equals(Object obj) {
        // A member also equals a plain String holding its mongoId, so list lookups can take a raw
        // id. String.equals(member) is still false, so keep the member on the left. With a null
        // mongoId this falls back to identity.
        if(obj instanceof CabMember && mongoId != null)
            return mongoId.equals(((CabMember)obj).getMongoId());
        else if(obj instanceof String && mongoId != null)
            return mongoId.equals(obj);
        return super.equals(obj);
    }
}
