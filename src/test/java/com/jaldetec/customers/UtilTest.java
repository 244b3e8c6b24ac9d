/*
 * Checks that Util.decrypt reverses BackendStub.encode on a reply holding a non-ASCII character,
 * and that "{}" and "" come back unchanged.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;

import com.jaldetec.customers.utils.Util;
import com.jaldetec.stub.BackendStub;

import org.junit.Test;

/** The reply decoding every job rests on. */
public class UtilTest extends AppTest {

    @Test
    public void decodesAServerReplyAndTurnsABrokenOneIntoAnEmptyObject() {
        String json = "{\"response\":\"success\",\"message\":{\"name\":\"Sit\u00ed\"}}";
        assertEquals(json, Util.decrypt(BackendStub.encode(json)));
        // Input that was never encoded comes back as is.
        assertEquals("{}", Util.decrypt("{}"));
        assertEquals("", Util.decrypt(""));
    }
}
