/*
 * Keeps the selected event's oid in one static field shared by the whole process; setting null
 * clears the selection.
 */
package com.pelnenix.bearing.client.model;

/**
 * The event the user has selected, if any.
 */
public class Event {

    private static String selectedEventOid;

    /**
     * @return the oid of the selected event, or null while no event is selected
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String oid) {
        selectedEventOid = oid;
    }
}
