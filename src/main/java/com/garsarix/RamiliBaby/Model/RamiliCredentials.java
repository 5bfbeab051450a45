/*
 * Mutable holder for one login: values are returned as given, and only the password can change, to
 * null.
 */
package com.garsarix.RamiliBaby.Model;

/**
 * A username and password pair, for the account service or a camera's admin login.
 */
public class RamiliCredentials {

    private String _username;
    private String _password;

    public RamiliCredentials(String username, String password) {
        _username = username;
        _password = password;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    /**
     * Forgets the password and keeps the username, so sign-in can prefill it.
     */
    public void resetPassword() {
        // After this, getPassword returns null, so callers must handle a missing password.
        _password = null;
    }
}
