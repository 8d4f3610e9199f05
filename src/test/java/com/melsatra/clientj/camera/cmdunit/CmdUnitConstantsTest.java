/*
 * CmdUnitConstants.parseUnitType takes the unit type from "Q" first, then from "A", and gives 0
 * when neither is present. A "Q" that is not a number throws JSONException.
 */
package com.melsatra.clientj.camera.cmdunit;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CmdUnitConstantsTest {
    @Test
    public void questionKeyWinsThenAnswerKeyThenZero() throws JSONException {
        assertEquals(3, CmdUnitConstants.parseUnitType(new JSONObject("{\"Q\":3,\"A\":7}")));
        assertEquals(7, CmdUnitConstants.parseUnitType(new JSONObject("{\"A\":7}")));
        assertEquals(0, CmdUnitConstants.parseUnitType(new JSONObject("{\"P\":[1]}")));
    }

    @Test(expected = JSONException.class)
    public void nonNumericTypeThrows() throws JSONException {
        CmdUnitConstants.parseUnitType(new JSONObject("{\"Q\":\"x\"}"));
    }
}
