/*
 * Holds a user's session state. The one-argument constructor sets only a status, while the
 * three-argument one stores credentials and session id and always marks the session signed in.
 */
package com.telvero.privatelib.api;

public class Session {

    public enum Status {
        ANONYMOUS, SIGNED_IN,
    }

    public String userName;

    public String userPassword;

    public String sessionId;

    public Status status;

    public Session(Status status){
        this.status = status;
    }

    public Session(String userName, String userPassword, String sessionId) {
        this.userName = userName;
        this.userPassword = userPassword;
        this.sessionId = sessionId;
        this.status = Status.SIGNED_IN;
    }

    /**
     * Only SIGNED_IN counts; ANONYMOUS or a null status gives false.
     */
    public boolean isSignedIn(){
        return this.status == Status.SIGNED_IN;
    }

}
