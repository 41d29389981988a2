/*
 * Checks the models on their own, without a server. A parsed trip must survive a Parcel round trip
 * unchanged, and getNextActiveTrip must skip reached trips. Models without an id must still equal
 * themselves, ConfigResult must survive its string form and ignore out-of-range ports, and the
 * digest must match exactly.
 */
package in.solvora.io.models;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.solvora.io.transactions.Example;
import in.solvora.io.transactions.parsers.TripCollectionDeserializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void tripKeepsEveryFieldThroughAParcel() {
        // Wraps one seeded trip in a JSON array and parses it, with the status taken for EMPLOYEE.
        String json = "[" + Example.trip("login", System.currentTimeMillis()).toJson() + "]";
        TripModel trip = new GsonBuilder()
                .registerTypeAdapter(TripCollection.class, new TripCollectionDeserializer(Example.EMPLOYEE)).create()
                .fromJson(json, TripCollection.class).getTripList().get(0);
        // Setting a status other than the default makes the status part of what the round trip
        // must keep.
        trip.setEmpStatus(TripModel.STATUS_BOARDED);

        Parcel parcel = Parcel.obtain();
        trip.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TripModel copy = TripModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(trip, copy);
        // Comparing Gson output as well catches any field that equals might not look at.
        assertEquals(new Gson().toJson(trip), new Gson().toJson(copy));
        // On a login trip both riders board at the pickup stop.
        assertEquals(2, copy.getPickupPoint().getCabMembers().size());
    }

    @Test
    public void nextActiveTripSkipsReachedTrips() {
        TripModel reached = trip("a", TripModel.STATUS_REACHED);
        TripModel unknown = trip("b", null);
        TripCollection trips = new TripCollection();
        trips.setTripList(Arrays.asList(reached, unknown, trip("c", TripModel.STATUS_WAITING)));
        // Order decides the result: the first trip not reached wins, and a null status counts as
        // not reached, so "b" is chosen ahead of the waiting "c".
        assertSame(unknown, trips.getNextActiveTrip());

        trips.setTripList(Collections.singletonList(reached));
        assertNull(trips.getNextActiveTrip());
        trips.setTripList(Collections.emptyList());
        assertNull(trips.getNextActiveTrip());
        // A null list gives null rather than an exception.
        trips.setTripList(null);
        assertNull(trips.getNextActiveTrip());
    }

    @Test
    public void tripsAndMembersWithoutAnIdAreEqualOnlyToThemselves() {
        TripModel trip = new TripModel();
        assertTrue(new HashSet<>(Collections.singletonList(trip)).contains(trip));
        // The cast picks the String constructor, so this member has a null id.
        CabMember member = new CabMember((String) null);
        assertTrue(Arrays.asList(new CabMember("a"), member).contains(member));
        assertFalse(member.equals("a"));
    }

    @Test
    public void configRoundTripsThroughItsStringAndAppliesOnlyValidPorts() {
        ConfigResult config = config(8443);
        assertEquals(config.toString(), new ConfigResult(config.toString()).toString());
        assertEquals(8443, config.getRestHttpUrl().port());
        // Ports 0 and 65536 lie outside 1 to 65535, so the https default 443 is used instead.
        assertEquals(443, config(0).getRestHttpUrl().port());
        assertEquals(443, config(65536).getRestHttpUrl().port());
    }

    @Test
    public void digestIsSha256InLowercaseHex() {
        // The digest is pinned to a fixed expected value, so any change in hash, encoding or
        // letter case fails.
        assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", Credential.digest("abc"));
    }

    private static TripModel trip(String id, String status) {
        TripModel trip = new TripModel();
        trip.setMongoId(id);
        trip.setEmpStatus(status);
        return trip;
    }

    private static ConfigResult config(int port) {
        return new ConfigResult(new RestInfo("https", "rest.example", port), new IvrInfo("1", "2", "3", "9"),
                "Acme Corp", "acme", "key", "acme", true, false, true, "https://rest.example/logo.png", true, "080", false);
    }
}
