/*
 * Holds a user's login state. The three-argument constructor stores credentials and a session id
 * and marks the session signed in.
 */
package com.telvero.privatelib.api;

public class Session {
    public String userName;
    public String userPassword;
    public String sessionId;
    public Status status;


    public Session(String userName, String userPassword, String sessionId) {
        this.userName = userName;
        this.userPassword = userPassword;
        this.sessionId = sessionId;
        this.status = Status.SIGNED_IN;
    }

    /**
     * The credential fields stay null here, and passing SIGNED_IN yields a signed-in session that
     * has no sessionId.
     */
    public Session(Status status) {
        this.status = status;
    }

    public boolean isSignedIn() {
        return status == Status.SIGNED_IN;
    }

    public enum Status {
        ANONYMOUS,
        SIGNED_IN
    }
}
