/*
 * Each test builds an IntegraApiClient on the Robolectric application context and checks one step
 * of the exchange: the request parameters, the value string the hash is computed over, and the
 * parsing of an answer into a response class.
 */
package com.telvero.privatelib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.IntegraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** What the API client puts on the wire and how it reads the operator's answer back. */
@RunWith(RobolectricTestRunner.class)
public class ApiWireFormatTest {

    @Test
    public void requestIsOneJsonInFieldWrappedInIparkInWithItsHash() {
        IntegraApiClient client = new IntegraApiClient(IntegraApp.getContext());
        Map<String, String> params = client.toHttpParams(ForgetPasswordRequest.getRequest("ana@example.com"));

        // The whole request travels in the single jsonIn parameter; ah is removed before hashing
        // because the hash covers the other values, not itself.
        assertEquals(1, params.size());
        JsonObject in = JsonParser.parseString(params.get("jsonIn")).getAsJsonObject().getAsJsonObject("ipark_in");
        assertEquals("ana@example.com", in.get("u").getAsString());
        String ah = in.remove("ah").getAsString();
        assertTrue(ah.matches("[0-9A-F]{16}"));
        assertEquals(AuthenticationHash.generate(client.concatValues(in)), ah);
    }

    @Test
    public void hashCoversValuesInOrderAndSkipsKeysNullsAndPrimitiveArrayItems() {
        IntegraApiClient client = new IntegraApiClient(IntegraApp.getContext());
        JsonObject o = JsonParser.parseString("{\"a\":\"x\",\"b\":{\"c\":2},\"n\":null,\"l\":[7,{\"d\":\"y\"}]}").getAsJsonObject();
        // Keys are left out, so x, the nested 2 and the y inside the array's object join to x2y;
        // the null and the array's bare 7 add nothing.
        assertEquals("x2y", client.concatValues(o));
        // Order counts: the same values in another order give another hash.
        assertFalse(AuthenticationHash.generate("x2y").equals(AuthenticationHash.generate("2xy")));
    }

    @Test
    public void answerIsReadFromIparkOutBetweenFirstBraceAndLastClosingTag() {
        IntegraApiClient client = new IntegraApiClient(IntegraApp.getContext());
        ForgetPasswordResponse out = client.transform(ForgetPasswordResponse.class,
                "<string xmlns=\"x\">{\"ipark_out\":{\"r\":-5}}</string>");
        // The XML-wrapped answer yields -5 in result, while bare JSON without the closing tag
        // yields null.
        assertEquals(-5, out.result);
        assertNull(client.transform(ForgetPasswordResponse.class, "{\"ipark_out\":{\"r\":1}}"));
    }
}
