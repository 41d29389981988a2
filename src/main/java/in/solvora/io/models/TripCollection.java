/*
 * Wraps a list of trips and picks the first one, in list order, whose employee status is not yet
 * reached.
 */
package in.solvora.io.models;

import java.util.List;

public class TripCollection {
    private List<TripModel> tripList;

    public List<TripModel> getTripList() {
        return tripList;
    }

    public void setTripList(List<TripModel> tripList) {
        this.tripList = tripList;
    }

    /**
     * Returns null when the list is null or empty, or when every trip is reached; a null status
     * counts as not reached.
     */
    public TripModel getNextActiveTrip() {
        if(tripList != null && tripList.size() > 0) {
            for (TripModel trip : tripList) {
                // if pickup or drop is not completed send it
                if(trip.getEmpStatus() == null || !trip.getEmpStatus().equals(TripModel.STATUS_REACHED))
                    return trip;
            }
        }
        return null;
    }
}
