/*
 * Tests the parsers without a server: AuthHeader parsing and writing, and how
 * TripCollectionDeserializer derives the user's status, the pickup and drop stops, and each stop's
 * members from trip documents. parse and parseJson run the deserializer for EMPLOYEE, and
 * withUserKeys adds attendance keys to a login trip's two employees.
 */
package in.solvora.io.transactions.parsers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import in.solvora.io.models.CabMember;
import in.solvora.io.models.TripCollection;
import in.solvora.io.models.TripModel;
import in.solvora.io.transactions.Example;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void authHeaderParsesQuotedParamsAndWritesThemBack() {
        // Quoted values are read as they stand, including "=" and commas inside the quotes.
        AuthHeader header = AuthHeader.parse("OAuth oauth_nonce=\"ab==\", oauth_realm=\"acme\"", "OAuth");
        assertEquals("ab==", header.getParam("oauth_nonce"));
        assertEquals("acme", header.getParam("oauth_realm"));
        // toString writes the scheme and params back in the order they were read, joined by ", ".
        assertEquals("OAuth oauth_nonce=\"ab==\", oauth_realm=\"acme\"", header.toString());
        // A different scheme or a null header is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AuthHeader.parse("Digest realm=\"acme\"", "OAuth"));
        assertThrows(IllegalArgumentException.class, () -> AuthHeader.parse(null, "OAuth"));
        assertEquals("a,b", AuthHeader.parse("OAuth oauth_nonce=\"a,b\", oauth_realm=\"acme\"", "OAuth").getParam("oauth_nonce"));
        // A header with only the scheme still parses, and a missing param gives null.
        assertNull(AuthHeader.parse("OAuth", "OAuth").getParam("oauth_nonce"));
    }

    @Test
    public void statusIsTheUsersLatestOfWaitingBoardedReached() {
        // The user with no keys is none even though the colleague reached; waiting alone gives
        // waiting; boarded and waiting give boarded; waiting, reached and boarded give reached. So
        // the status is the furthest of waiting, boarded and reached, not the last key added, and
        // only the user's own keys count.
        List<TripModel> trips = parse(
                withUserKeys(new String[0], "reached"),
                withUserKeys(new String[]{"waiting"}),
                withUserKeys(new String[]{"boarded", "waiting"}),
                withUserKeys(new String[]{"waiting", "reached", "boarded"}));
        assertEquals(List.of("none", "waiting", "boarded", "reached"),
                trips.stream().map(TripModel::getEmpStatus).collect(Collectors.toList()));
    }

    @Test
    public void stopsAndMembersFollowTheTripLabel() {
        // Start time 0 is enough, since only the stop layout is checked.
        List<TripModel> trips = parse(Example.trip("login", 0), Example.trip("logout", 0));
        for (TripModel trip : trips) {
            boolean login = TripModel.TYPE_LOGIN.equals(trip.getTripLabel());
            assertEquals(login ? "Home" : "Office", trip.getPickupName());
            assertEquals(login ? "Office" : "Home", trip.getDropName());
            // Members are grouped by pickup ids on login trips and by drop ids otherwise: at Home
            // either way.
            List<CabMember> home = trip.getWayPoints().get(0).getCabMembers();
            assertEquals(List.of("Asha Rao", "Vikram Das"), home.stream().map(CabMember::getName).collect(Collectors.toList()));
            // The other stop never has members.
            assertTrue(trip.getWayPoints().get(1).getCabMembers().isEmpty());
        }
        // A JSON object instead of an array gives an empty list.
        assertTrue(parseJson("{}").isEmpty());
    }

    /**
     * A login trip whose user has the given attendance keys, and whose colleague has the others.
     */
    @SuppressWarnings("unchecked")
    private static Document withUserKeys(String[] userKeys, String... colleagueKeys) {
        // The first employee is EMPLOYEE and the second COLLEAGUE, in the order Example.trip lists
        // them.
        Document trip = Example.trip("login", 0);
        List<Document> employees = (List<Document>) trip.get("employees");
        for (String key : userKeys)
            employees.get(0).append(key, 1L);
        for (String key : colleagueKeys)
            employees.get(1).append(key, 1L);
        return trip;
    }

    private static List<TripModel> parse(Document... trips) {
        // Joins the documents' JSON into one array.
        return parseJson("[" + Arrays.stream(trips).map(Document::toJson).collect(Collectors.joining(",")) + "]");
    }

    private static List<TripModel> parseJson(String json) {
        // The deserializer is built for EMPLOYEE, so statuses are read from that employee's entry.
        return new GsonBuilder().registerTypeAdapter(TripCollection.class, new TripCollectionDeserializer(Example.EMPLOYEE))
                .create().fromJson(JsonParser.parseString(json), TripCollection.class).getTripList();
    }
}
