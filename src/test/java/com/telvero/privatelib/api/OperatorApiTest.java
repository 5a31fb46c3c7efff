/*
 * Both tests sign in through serverLogin against the server AppRun starts for each test: the demo
 * account gets result 1, a session id and a balance of 2000, and a wrong password gets result -11.
 */
package com.telvero.privatelib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welreria.library.AppRun;

import org.junit.Test;

/** The app's own API client against the operator's server on this machine. */
public class OperatorApiTest extends AppRun {

    @Test
    public void loginAnswerComesBackAsTheResponseClass() {
        QueryLoginCityResponse response = serverLogin("demo@example.com", "demo1234");
        assertEquals(1, response.result);
        assertFalse(response.sessionId.isEmpty());
        assertEquals(2000, response.getBalance());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals(-11, serverLogin("demo@example.com", "wrong").result);
    }
}
