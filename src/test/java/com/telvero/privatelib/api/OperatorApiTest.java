package com.telvero.privatelib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.AppRun;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** The app's own API client against the operator's server on this machine. */
public class OperatorApiTest extends AppRun {

    private QueryLoginCityResponse login(String user, String password) {
        AtomicReference<QueryLoginCityResponse> answer = new AtomicReference<>();
        new IntegraApiClient(IntegraApp.getContext()).queryLoginCityBackground(user, password, 1001, false,
                new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {
                    @Override public void callback(QueryLoginCityResponse response) { answer.set(response); }
                    @Override public void error() { throw new AssertionError("no answer"); }
                });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void loginAnswerComesBackAsTheResponseClass() {
        QueryLoginCityResponse response = login("demo@example.com", "demo1234");
        assertEquals(1, response.result);
        assertFalse(response.sessionId.isEmpty());
        assertEquals(2000, response.getBalance());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals(-11, login("demo@example.com", "wrong").result);
    }
}
