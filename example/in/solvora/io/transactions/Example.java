/*
 * Runs every job of the library once against a local CompanyServer and prints what each one
 * returns. startServer writes the company configuration and the user, and run adds two trips, a
 * schedule and a vehicle location. trip builds the trip documents that ModelsTest, JobsTest and
 * ParsersTest also use. Data moves in a fixed order: the downloaded ConfigResult feeds sign-in,
 * the signed-in UserModel feeds the session refresh, and the refreshed UserModel feeds one
 * TransactionFactory that serves J4 to J9. The ids EMPLOYEE, COLLEAGUE and VEHICLE link the seeded
 * documents to each other and to the signed-in user.
 */
package in.solvora.io.transactions;

import android.os.Parcel;

import com.mongodb.client.MongoDatabase;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.Credential;
import in.solvora.io.models.HelpMessage;
import in.solvora.io.models.Schedule;
import in.solvora.io.models.TripCollection;
import in.solvora.io.models.TripModel;
import in.solvora.io.models.UserModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import server.CompanyServer;

import static in.solvora.io.transactions.TransactionFactory.*;

/**
 * The library's example: starts the stand-in of the company's REST server (stubs/), gives it a
 * company, an employee with a password, two trips, a schedule and a vehicle location, then runs
 * the jobs J1 to J10 as an app would and prints what comes back. It runs under Robolectric, which
 * gives the library android.os.Parcel, Log and TextUtils:
 * mvn -q process-test-classes exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Serves both as the dbName inside the downloaded configuration and as the database that run
     * seeds, so the jobs reach the seeded data only while the two stay equal.
     */
    public static final String DB = "acme";
    public static final String USER = "asha";
    public static final String PASSWORD = "s3cret";
    /**
     * A fresh ObjectId per class load, shared by every test in one JVM run; it is the user's
     * _referenceId and the _employeeId on trips and schedules, and JobsTest expects getMongoId to
     * return it.
     */
    public static final String EMPLOYEE = new ObjectId().toHexString();
    /**
     * The second rider on every trip; JobsTest also uses it for a trip the user is not on, and as
     * a vehicle id that has no stored location.
     */
    public static final String COLLEAGUE = new ObjectId().toHexString();
    /**
     * Written as the trips' vehicle._id and as the location's _vehicleId, so J8's lookup by
     * next.getVehicleId() finds the seeded location.
     */
    public static final String VEHICLE = new ObjectId().toHexString();
    public static final long HOUR = TimeUnit.HOURS.toMillis(1);

    public static void main(String[] args) {
        // Going through JUnitCore instead of calling run directly lets the @RunWith runner set up
        // Robolectric's Android classes first.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A stand-in holding the company "acme", whose configuration points at the stand-in itself,
     * and its employee USER.
     */
    public static CompanyServer startServer() throws IOException {
        // AppConfigDownloader sends these credentials and queries this collection.
        CompanyServer server = new CompanyServer("YOUR_USERNAME", "YOUR_PASSWORD");
        // The stored code is lowercase "acme", while run downloads "ACME" and JobsTest downloads
        // "Acme", and both expect this document back. mongoConfig names this server's own host and
        // port, which is why JobsTest expects getRestHttpUrl to equal server.getUrl().
        server.database("safetrexMeteor").getCollection("companyConfig").insertOne(new Document("code", "acme")
                .append("type", "commuter").append("companyName", "Acme Corp").append("secretKey", "acme-secret")
                .append("mongoConfig", new Document("scheme", "http").append("host", "localhost")
                        .append("port", server.getPort()).append("dbName", DB))
                .append("ivrInfo", new Document("attConfirm", "1").append("boardConfirm", "2")
                        .append("reachConfirm", "3").append("sendSos", "9"))
                .append("feedbackRequired", true).append("callMask", true).append("scheduleVisibility", true)
                .append("logoUrl", "http://localhost/logo.png").append("callEnabled", false)
                .append("callerId", "080-4000").append("externalAuth", false));
        // J2 sends this username and password; _referenceId is what ties the signed-in user to
        // EMPLOYEE.
        server.database(DB).getCollection("users").insertOne(new Document("username", USER)
                .append("password", PASSWORD).append("fullName", "Asha Rao")
                .append("_referenceId", new ObjectId(EMPLOYEE)));
        // The caller owns the server and must close it: run uses try-with-resources, and JobsTest
        // closes it in @After.
        return server;
    }

    /**
     * A deployed trip of EMPLOYEE and COLLEAGUE, picked up at "Home" and dropped at "Office" on a
     * login trip, the other way round otherwise.
     */
    public static Document trip(String label, long startTime) {
        List<String> both = Arrays.asList(EMPLOYEE, COLLEAGUE);
        // Any label other than "login" is built as the return leg.
        boolean login = "login".equals(label);
        // With start T, a login trip has Home at T with both ids in _pickup and Office at T + HOUR
        // with both in _drop; a logout trip has Office at T picking both up and Home at T + HOUR
        // dropping both. The buffer runs from T - HOUR to T + 2 * HOUR, and each call makes a new
        // _id, so the same label and time can be inserted twice.
        return new Document("_id", new ObjectId()).append("tripLabel", label).append("startTime", startTime)
                .append("bufferStartTime", startTime - HOUR).append("bufferEndTime", startTime + 2 * HOUR)
                .append("stateOfTrip", "deployed")
                .append("driver", new Document("fullName", "Ravi").append("mobile", "98450").append("licenseNumber", "KA01"))
                .append("vehicle", new Document("_id", new ObjectId(VEHICLE)).append("registrationNumber", "KA-01-1234"))
                .append("stoppages", Arrays.asList(
                        new Document("name", "Home").append("address", "1 MG Road").append("coordinates", Arrays.asList(12.97, 77.59))
                                .append("time", login ? startTime : startTime + HOUR)
                                .append("_pickup", login ? both : List.of()).append("_drop", login ? List.of() : both),
                        new Document("name", "Office").append("address", "9 Tech Park").append("coordinates", Arrays.asList(12.93, 77.69))
                                .append("time", login ? startTime + HOUR : startTime)
                                .append("_pickup", login ? List.of() : both).append("_drop", login ? both : List.of())))
                .append("employees", Arrays.asList(
                        new Document("_employeeId", EMPLOYEE).append("fullName", "Asha Rao").append("userId", "E1"),
                        new Document("_employeeId", COLLEAGUE).append("fullName", "Vikram Das").append("userId", "E2")));
    }

    /**
     * Each job depends on the ones before it: J2 needs J1's config, J3 refreshes J2's user, J4 to
     * J9 use the refreshed user, and J5, J8 and J10 use the trip that J4 fetched.
     */
    @Test
    public void run() throws Exception {
        try (CompanyServer server = startServer()) {
            // Read once, so all seeded times keep fixed gaps from each other for the whole run.
            long now = System.currentTimeMillis();
            MongoDatabase db = server.database(DB);
            // A login trip one hour ahead and a logout trip ten hours ahead, both deployed and
            // both carrying EMPLOYEE.
            db.getCollection("trips").insertMany(Arrays.asList(trip("login", now + HOUR), trip("logout", now + 10 * HOUR)));
            // Its login and logout times match the start times of the two trips.
            db.getCollection("employees.schedules").insertOne(new Document("date", now - 2 * HOUR)
                    .append("_employeeId", EMPLOYEE).append("isAttending", true)
                    .append("loginTime", now + HOUR).append("logoutTime", now + 10 * HOUR));
            db.getCollection("vehicles.lastlocation").insertOne(new Document("_vehicleId", VEHICLE)
                    .append("coordinates", Arrays.asList(12.95, 77.6)).append("time", now));

            ConfigResult config = new AppConfigDownloader(new OkHttpClient(), server.getUrl()).download("ACME");
            System.out.println("J1 config: " + config + "\n   REST server: " + config.getRestHttpUrl());

            TransactionFactory signIn = new TransactionFactory(config);
            // The cast assumes the sign-in succeeds; JobsTest shows that a wrong password gives
            // null instead.
            UserModel user = (UserModel) signIn.getTransaction(CREDENTIAL_TRANSACTION).doPost(new Credential(USER, PASSWORD));
            System.out.println("J2 signed in: mongo id " + user.getMongoId() + ", token " + user.getPasswordToken()
                    + ", company " + user.getConfigResult().getCompanyName());
            System.out.println("J2 wrong password: " + signIn.getTransaction(CREDENTIAL_TRANSACTION).doPost(new Credential(USER, "wrong")));

            // doPost(null) refreshes the session; the refreshed user is then read from the
            // transaction's userModel field, not from doPost's return value.
            Transaction session = new TransactionFactory(user).getTransaction(SESSION_TRANSACTION);
            session.doPost(null);
            // The factory below is built from this user, so J4 to J9 carry the refreshed token,
            // which JobsTest shows the server accepts.
            user = session.userModel;
            System.out.println("J3 refreshed token: " + user.getPasswordToken());

            TransactionFactory factory = new TransactionFactory(user);
            TripCollection trips = (TripCollection) factory.getTransaction(TRIP_TRANSACTION).doGet(null);
            for (TripModel trip : trips.getTripList())
                System.out.println("J4 " + trip.getTripLabel() + " trip: " + trip.getPickupName() + " (" + trip.getPickupAddress()
                        + ") at " + trip.getPickupTimeAsDate() + " to " + trip.getDropName() + " (" + trip.getDropAddress()
                        + ") at " + trip.getDropTimeAsDate() + ", driver " + trip.getDriverName() + ", vehicle " + trip.getVehicleNo()
                        + ", status " + trip.getEmpStatus() + ", trackable " + trip.isValidToTrack() + ", started "
                        + trip.isTripStarted() + ", ended " + trip.isTripTimeEnded()
                        + ", members per stop " + trip.getWayPoints().stream()
                                .map(stop -> stop.getName() + " " + stop.getCabMembers().size()).collect(Collectors.toList()));

            // Per ModelsTest, this returns the first trip not yet reached, or null when the list
            // is empty or null or every trip is reached.
            TripModel next = trips.getNextActiveTrip();
            next.setEmpStatus(TripModel.STATUS_WAITING);
            // The first post of a new status answers "", a repeat of the same status answers
            // "Already received confirmation!", and a fresh doGet shows the stored status.
            System.out.println("J5 waiting: \"" + factory.getTransaction(TRIP_TRANSACTION).doPost(next) + "\", again: \""
                    + factory.getTransaction(TRIP_TRANSACTION).doPost(next) + "\", status now: "
                    + ((TripCollection) factory.getTransaction(TRIP_TRANSACTION).doGet(null)).getNextActiveTrip().getEmpStatus());

            Schedule schedule = (Schedule) factory.getTransaction(SCHEDULE_TRANSACTION).doGet(null);
            System.out.println("J6 schedule of " + schedule.getScheduleDate() + ": attending " + schedule.getAttendingState()
                    + ", login " + schedule.getLoginTimeAsDate() + ", logout " + schedule.getLogoutTimeAsDate());
            // J7 posts a Schedule with the same date and attending false; the doGet that follows
            // reads it back.
            factory.getTransaction(SCHEDULE_TRANSACTION).doPost(new Schedule(schedule.getScheduleDate(), false));
            System.out.println("J7 attending now: " + ((Schedule) factory.getTransaction(SCHEDULE_TRANSACTION).doGet(null)).getAttendingState());

            System.out.println("J8 vehicle location: " + factory.getTransaction(VEHICLE_TRANSACTION).doGet(next.getVehicleId()));

            File audio = File.createTempFile("sos", ".txt");
            audio.deleteOnExit();
            Files.writeString(audio.toPath(), "recorded message");
            // One SOS goes without an attachment and one with it; the attachment lands in the
            // GridFS bucket sos_files, whose file names are listed from sos_files.files.
            factory.getTransaction(HELP_TRANSACTION).doPost(new HelpMessage("Help!", new double[]{12.95, 77.6}, "2 Ring Road", null));
            factory.getTransaction(HELP_TRANSACTION).doPost(new HelpMessage("Help!", new double[]{12.95, 77.6}, "2 Ring Road", audio));
            System.out.println("J9 SOS stored: " + db.getCollection("sos").find().into(new ArrayList<>())
                    + "\n   files stored: " + db.getCollection("sos_files.files").distinct("filename", String.class).into(new ArrayList<>()));

            // writeParcelable records the class before the data, setDataPosition(0) rewinds so
            // that reading starts at the front rather than past the end, and readParcelable uses
            // the class loader to find TripModel's CREATOR.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(next, 0);
            parcel.setDataPosition(0);
            TripModel copy = parcel.readParcelable(TripModel.class.getClassLoader());
            System.out.println("J10 trip through a Parcel, equal: " + copy.equals(next) + ", " + copy);
            // Returns the parcel to Android's pool; it must not be touched afterwards.
            parcel.recycle();
        }
    }
}
