/*
 * Tests each job against a fresh CompanyServer per test. @Before starts and seeds the server,
 * downloads the configuration and signs in, and @After closes it, so no test sees another test's
 * documents. Each test inserts only what it needs, calls the job through TransactionFactory, and
 * checks both the returned objects and what landed in MongoDB. Setting the user's token to
 * "refused" after a success checks that the job then fails with IOException.
 */
package in.solvora.io.transactions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.Credential;
import in.solvora.io.models.HelpMessage;
import in.solvora.io.models.IvrInfo;
import in.solvora.io.models.RestInfo;
import in.solvora.io.models.Schedule;
import in.solvora.io.models.TripCollection;
import in.solvora.io.models.TripModel;
import in.solvora.io.models.UserModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import server.CompanyServer;

import static in.solvora.io.transactions.Example.EMPLOYEE;
import static in.solvora.io.transactions.Example.HOUR;
import static in.solvora.io.transactions.Example.trip;
import static in.solvora.io.transactions.TransactionFactory.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Each job J1 to J9 through the library, as an app calls it, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * JUnit makes a new instance for each test, so now is read once per test and every seeded time
     * in that test is relative to it.
     */
    private final long now = System.currentTimeMillis();
    private CompanyServer server;
    private MongoDatabase db;
    private ConfigResult config;
    private UserModel user;

    @Before
    public void signIn() throws IOException {
        server = Example.startServer();
        db = server.database(Example.DB);
        // Uses mixed-case "Acme" against the stored "acme".
        config = new AppConfigDownloader(new OkHttpClient(), server.getUrl()).download("Acme");
        // Every test starts signed in; tests that change user do not affect the others, because
        // user is rebuilt for each test.
        user = (UserModel) new TransactionFactory(config).getTransaction(CREDENTIAL_TRANSACTION)
                .doPost(new Credential(Example.USER, Example.PASSWORD));
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void j1DownloadsEveryFieldOfTheCompanyConfig() {
        ConfigResult expected = new ConfigResult(new RestInfo("http", "localhost", server.getPort()),
                new IvrInfo("1", "2", "3", "9"), "Acme Corp", "acme", "acme-secret", Example.DB, true, true, true,
                "http://localhost/logo.png", false, "080-4000", false);
        // Compared through toString; the expected port is the server's own, which reached the
        // config through mongoConfig.
        assertEquals(expected.toString(), config.toString());
        assertEquals(server.getUrl(), config.getRestHttpUrl());
    }

    @Test
    public void j2SignsInOnlyWithTheRightPassword() {
        assertEquals(EMPLOYEE, user.getMongoId());
        assertEquals(config.toString(), user.getConfigResult().toString());
        assertNotNull(user.getPasswordToken());
        // A wrong password gives null, not an exception.
        assertNull(new TransactionFactory(config).getTransaction(CREDENTIAL_TRANSACTION)
                .doPost(new Credential(Example.USER, "wrong")));
    }

    @Test
    public void j3RefreshGivesANewTokenThatTheServerAccepts() {
        // A bare location document for VEHICLE is enough for the lookup below to succeed, which
        // shows that the server accepts the refreshed token.
        db.getCollection("vehicles.lastlocation").insertOne(new Document("_vehicleId", Example.VEHICLE));
        Transaction session = new TransactionFactory(user).getTransaction(SESSION_TRANSACTION);
        session.doPost(null);
        // The refresh must change the token but keep the same employee.
        assertNotEquals(user.getPasswordToken(), session.userModel.getPasswordToken());
        assertEquals(EMPLOYEE, session.userModel.getMongoId());
        assertTrue(((String) new TransactionFactory(session.userModel).getTransaction(VEHICLE_TRANSACTION)
                .doGet(Example.VEHICLE)).contains(Example.VEHICLE));
    }

    @Test
    public void j4ListsTheUsersUpcomingDeployedTripsByPickupTime() {
        Document other = trip("login", now + HOUR);
        other.put("employees", List.of(new Document("_employeeId", Example.COLLEAGUE)));
        // In hours from now, the kept trips are -4, +1, +5 (started) and +10 (logout). The dropped
        // ones are +2 (completed), +3 (draft), -6, +49 and the +1 trip without EMPLOYEE. They are
        // inserted out of order and must come back sorted by pickup time.
        db.getCollection("trips").insertMany(Arrays.asList(trip("logout", now + 10 * HOUR),
                trip("login", now + HOUR), trip("login", now - 4 * HOUR),
                trip("login", now + 5 * HOUR).append("runningStatus", "started"),
                trip("login", now + 2 * HOUR).append("runningStatus", "completed"),
                trip("login", now + 3 * HOUR).append("stateOfTrip", "draft"),
                trip("login", now - 6 * HOUR), trip("login", now + 49 * HOUR), other));

        List<TripModel> trips = trips().getTripList();
        assertEquals(List.of(now - 4 * HOUR, now + HOUR, now + 5 * HOUR, now + 10 * HOUR),
                trips.stream().map(trip -> trip.getPickupTimeAsDate().getTime()).collect(Collectors.toList()));
        // The logout trip comes last; its pickup is Office, its drop is Home, and its status is
        // none because the user has no attendance keys.
        TripModel logout = trips.get(3);
        assertEquals(Arrays.asList("logout", "Office", "Home", "Ravi", "KA-01-1234", Example.VEHICLE, TripModel.STATUS_NONE),
                Arrays.asList(logout.getTripLabel(), logout.getPickupName(), logout.getDropName(), logout.getDriverName(),
                        logout.getVehicleNo(), logout.getVehicleId(), logout.getEmpStatus()));
        assertEquals(2, logout.getDropPoint().getCabMembers().size());
        // Ten hours ahead, the logout trip is not trackable, not started and not over, while the
        // trip from four hours ago is all three.
        assertFalse(logout.isValidToTrack() || logout.isTripStarted() || logout.isTripTimeEnded());
        TripModel past = trips.get(0);
        assertTrue(past.isValidToTrack() && past.isTripStarted() && past.isTripTimeEnded());

        // With the token replaced by "refused", the listing must throw IOException.
        user.setPasswordToken("refused");
        assertThrows(IOException.class, this::trips);
    }

    @Test
    public void j5ConfirmsEachStatusOnce() {
        db.getCollection("trips").insertOne(trip("login", now + HOUR));
        TripModel trip = trips().getNextActiveTrip();
        trip.setEmpStatus(TripModel.STATUS_WAITING);
        Transaction confirmation = new TransactionFactory(user).getTransaction(TRIP_TRANSACTION);
        // The first post of a status answers the empty string; a repeat answers the fixed message
        // and changes nothing.
        assertEquals("", confirmation.doPost(trip));
        assertEquals("Already received confirmation!", confirmation.doPost(trip));
        assertEquals(TripModel.STATUS_WAITING, trips().getNextActiveTrip().getEmpStatus());

        trip.setEmpStatus(TripModel.STATUS_BOARDED);
        assertEquals("", confirmation.doPost(trip));
        assertEquals(TripModel.STATUS_BOARDED, trips().getNextActiveTrip().getEmpStatus());

        user.setPasswordToken("refused");
        trip.setEmpStatus(TripModel.STATUS_REACHED);
        // With a refused token the post throws instead of answering.
        assertThrows(IOException.class, () -> confirmation.doPost(trip));
    }

    @Test
    public void j6PicksTheCurrentScheduleOfTheLastDay() {
        // In hours from now: a lone day logged out 3 hours ago is still current; a later day beats
        // an earlier one that has no logout; a day with no times beats one logged out 7 hours ago;
        // and a lone day logged out 7 hours ago gives null.
        Document loggedOut = schedule(now - 20 * HOUR, now - 19 * HOUR, now - 3 * HOUR);
        assertEquals(date(loggedOut), date(currentSchedule(loggedOut)));

        Document next = schedule(now - 2 * HOUR, now + 3 * HOUR, now + 12 * HOUR);
        assertEquals(date(next), date(currentSchedule(schedule(now - 20 * HOUR, now - 19 * HOUR, null), next)));

        Document last = schedule(now - HOUR, null, null);
        assertEquals(date(last), date(currentSchedule(schedule(now - 20 * HOUR, now - 19 * HOUR, now - 7 * HOUR), last)));

        assertNull(currentSchedule(schedule(now - 20 * HOUR, now - 19 * HOUR, now - 7 * HOUR)));
    }

    @Test
    public void j7MarksAttendanceThatJ6ThenSees() {
        // Seeded as attending, dated two hours ago, with login one hour ahead and logout ten hours
        // ahead.
        Schedule current = currentSchedule(schedule(now - 2 * HOUR, now + HOUR, now + 10 * HOUR));
        assertTrue(current.getAttendingState());
        new TransactionFactory(user).getTransaction(SCHEDULE_TRANSACTION).doPost(new Schedule(current.getScheduleDate(), false));
        // first() returns the only document, since currentSchedule cleared the collection before
        // seeding it.
        Document stored = db.getCollection("employees.schedules").find().first();
        assertEquals(EMPLOYEE, stored.getString("_employeeId"));
        assertFalse(stored.getBoolean("isAttending"));
        // The next read must see the change, which is what links J7 to J6.
        assertFalse(((Schedule) new TransactionFactory(user).getTransaction(SCHEDULE_TRANSACTION).doGet(null)).getAttendingState());
    }

    @Test
    public void j8GivesTheVehiclesLastLocation() {
        db.getCollection("vehicles.lastlocation").insertOne(new Document("_vehicleId", Example.VEHICLE)
                .append("coordinates", List.of(12.95, 77.6)).append("time", now));
        Transaction location = new TransactionFactory(user).getTransaction(VEHICLE_TRANSACTION);
        // The job returns the location as a JSON string, which is parsed here.
        JsonObject json = JsonParser.parseString((String) location.doGet(Example.VEHICLE)).getAsJsonObject();
        assertEquals(now, json.get("time").getAsLong());
        assertEquals(77.6, json.getAsJsonArray("coordinates").get(1).getAsDouble(), 0);
        // COLLEAGUE has no stored location, and the lookup must throw IOException rather than
        // return null.
        assertThrows(IOException.class, () -> location.doGet(Example.COLLEAGUE));
    }

    @Test
    public void j9SendsAnSosWithItsFileAndNeedsAValidToken() throws IOException {
        File file = File.createTempFile("sos", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "recorded message");
        Transaction help = new TransactionFactory(user).getTransaction(HELP_TRANSACTION);
        // A new client gives this transaction its own connection pool, so the count below covers
        // only these two posts.
        help.httpClient = new OkHttpClient();
        help.doPost(new HelpMessage("Help!", new double[]{12.95, 77.6}, "2 Ring Road", null));
        help.doPost(new HelpMessage("Help again", new double[]{12.95, 77.6}, "2 Ring Road", file));
        ConnectionPool pool = help.httpClient.connectionPool();
        // All connections being idle means every response was closed.
        assertEquals("every response released", pool.connectionCount(), pool.idleConnectionCount());

        List<Document> sos = db.getCollection("sos").find().into(new ArrayList<>());
        // The first SOS has no attachment, so its filename is null; the employee id comes from the
        // signed-in user.
        assertEquals(Arrays.asList("Help!", EMPLOYEE, List.of(12.95, 77.6), "2 Ring Road", null),
                Arrays.asList(sos.get(0).get("message"), sos.get(0).get("employeeId"), sos.get(0).get("coordinates"),
                        sos.get(0).get("address"), sos.get(0).get("filename")));
        assertEquals(file.getName(), sos.get(1).getString("filename"));
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The attachment is read back from the GridFS bucket sos_files by its file name.
        GridFSBuckets.create(db, "sos_files").downloadToStream(file.getName(), stored);
        assertEquals("recorded message", stored.toString());

        user.setPasswordToken("refused");
        IOException refused = assertThrows(IOException.class, () -> new TransactionFactory(user)
                .getTransaction(HELP_TRANSACTION).doPost(new HelpMessage("Help!", new double[]{0, 0}, "", null)));
        assertEquals("Invalid Token", refused.getMessage());
        // There are still two documents, so the refused SOS was not stored.
        assertEquals(2, db.getCollection("sos").countDocuments());
    }

    @Test
    public void unknownTagGivesNoTransaction() {
        assertNull(new TransactionFactory(user).getTransaction("unknown"));
    }

    private TripCollection trips() {
        return (TripCollection) new TransactionFactory(user).getTransaction(TRIP_TRANSACTION).doGet(null);
    }

    private Document schedule(long date, Long loginTime, Long logoutTime) {
        return new Document("date", date).append("_employeeId", EMPLOYEE).append("isAttending", true)
                .append("loginTime", loginTime).append("logoutTime", logoutTime);
    }

    /**
     * Clears the collection first, so the schedules passed in are the only ones the job sees.
     */
    private Schedule currentSchedule(Document... schedules) {
        MongoCollection<Document> collection = db.getCollection("employees.schedules");
        collection.deleteMany(new Document());
        collection.insertMany(Arrays.asList(schedules));
        return (Schedule) new TransactionFactory(user).getTransaction(SCHEDULE_TRANSACTION).doGet(null);
    }

    private static Date date(Document schedule) {
        return new Date(schedule.getLong("date"));
    }

    private static Date date(Schedule schedule) {
        return schedule.getScheduleDate();
    }
}
