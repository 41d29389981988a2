/*
 * Maps a string tag to a new Transaction subclass. Each factory is bound to either a user or a
 * config, and getTransaction passes that value to the chosen subclass. An unknown tag yields null.
 */
package in.solvora.io.transactions;

import android.support.annotation.NonNull;

import in.solvora.io.models.ConfigResult;
import in.solvora.io.models.UserModel;

public class TransactionFactory {

    public static final String TRIP_TRANSACTION = "trip_transaction";
    public static final String SCHEDULE_TRANSACTION = "schedule_transaction";
    /**
     * The tag value differs from the constant's name, so callers should use the constant rather
     * than a literal.
     */
    public static final String VEHICLE_TRANSACTION = "location_transaction";
    public static final String SESSION_TRANSACTION = "session_validator";
    public static final String CREDENTIAL_TRANSACTION = "credential_transaction";
    public static final String HELP_TRANSACTION = "help_transaction";
    private UserModel userModel;
    private ConfigResult configResult;

    /**
     * Leaves configResult null; CREDENTIAL_TRANSACTION needs the ConfigResult constructor.
     */
    public TransactionFactory(@NonNull UserModel userModel) {
        this.userModel = userModel;
    }

    /**
     * Leaves userModel null; every tag except CREDENTIAL_TRANSACTION needs the UserModel
     * constructor, because Transaction(UserModel) dereferences the user.
     */
    public TransactionFactory(@NonNull ConfigResult configResult) {
        this.configResult = configResult;
    }

    /**
     * Switching on a String throws NullPointerException for a null tag.
     */
    public Transaction getTransaction(String tag) {
        switch (tag) {
            case TRIP_TRANSACTION:
                return new TripTransaction(userModel);
            case SCHEDULE_TRANSACTION:
                return new ScheduleTransaction(userModel);
            case SESSION_TRANSACTION:
                return new SessionTransaction(userModel);
            case VEHICLE_TRANSACTION:
                return new VehicleLocationTransaction(userModel);
            case CREDENTIAL_TRANSACTION:
                return new CredentialTransaction(configResult);
            case HELP_TRANSACTION:
                return new HelpTransaction(userModel);
            default:
                return null;
        }
    }

}
