/*
 * Carries a proxy user name and password as given; isInvalid is true for a null or empty user
 * name, and the password may be null.
 */
package com.ti.et.smartview.license.model;

/**
 * The user's proxy credentials.
 */
public class ProxyData {

    private final String userName;
    private final String password;

    public ProxyData(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isInvalid() {
        return userName == null || userName.isEmpty();
    }
}
