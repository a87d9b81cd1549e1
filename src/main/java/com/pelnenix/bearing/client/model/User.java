/*
 * Holds one process-wide user, created on first use, whose admin flag and display email are set by
 * callers and read back unchanged.
 */
package com.pelnenix.bearing.client.model;

/**
 * The user of the app. Signing in fills in its values.
 */
public class User {

    private static User instance;

    /**
     * False until set, since a boolean field starts as false.
     */
    private boolean adminAtAppLevel;

    private String displayEmail;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
