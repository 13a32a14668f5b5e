package com.seltarix.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltarix.crypto.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStateTest {

    /**
     * The 64 header bytes make 128 hex characters, so HEADER plus 24 field characters gives the
     * 152 characters of a full block.
     */
    private static final String HEADER = "AB".repeat(64);

    /** A 76-byte block: the 64-byte header, then I..R one byte each, then S. */
    private static SessionState parsed(String fieldsIThroughS) {
        SessionState state = new SessionState(HexUtil.hexToBytes(HEADER + fieldsIThroughS));
        assertTrue(state.parse());
        return state;
    }

    @Test
    public void parseSplitsTheBlockAndSetsTheCodeFlags() {
        // I J K L M N O P Q R S: K active with M = 80, P active with R = 15.
        SessionState state = parsed("01" + "02" + "03" + "04" + "80" + "06" + "07" + "08" + "09" + "15" + "0A0B");
        assertEquals(HEADER, state.headerHex);
        assertEquals("03", state.statusK);
        assertEquals("80", state.typeM);
        assertEquals("0A0B", state.rawS);
        assertTrue(state.isValid);
        assertTrue(state.hasCode80 && state.hasCodeSet && state.hasCode15);
        assertFalse(state.hasCode04);
        assertEquals(HEADER + "01020304800607080915" + "0A0B", state.toString());

        // K is 00 and P is FF, so neither side is active, and hasCode04 stays false even though M
        // and R are both 04.
        SessionState inactive = parsed("01020004" + "04" + "0607" + "FF" + "09" + "04" + "0A0B");
        assertFalse(inactive.isValid);
        assertFalse(inactive.hasCode04);
        // Ten bytes fall short of the 76 a block needs, so parse returns false.
        assertFalse(new SessionState(new byte[10]).parse());
    }

    @Test
    public void mergeCopiesOneSideAndResetsAStateNeverValid() {
        // The fields here are I 11, J 12, K 13, L 04, M 04, P 18, R 80 and S 1A1B.
        SessionState src = parsed("11121304" + "04" + "16171819" + "80" + "1A1B");
        SessionState target = new SessionState(null);
        target.merge(true, src);
        assertEquals(src.headerHex, target.headerHex);
        assertEquals("11", target.statusI);
        assertEquals("13", target.statusK);
        assertEquals("04", target.typeM);
        assertEquals("00", target.statusL);
        assertEquals("00", target.statusP);
        // A second merge adds the other side and keeps the first.
        target.merge(false, src);
        assertEquals("11", target.statusI);
        assertEquals("18", target.statusP);

        // A state that parsed as valid keeps its header and its K when merged, taking only P and R
        // from the other side.
        SessionState valid = parsed("01020304" + "80" + "06070809" + "15" + "0A0B");
        valid.merge(false, src);
        assertEquals(HEADER, valid.headerHex);
        assertEquals("03", valid.statusK);
        assertEquals("18", valid.statusP);
        assertEquals("80", valid.typeR);
    }

    @Test
    public void resetFillFfAndTypeCodesRewriteTheFields() {
        SessionState state = parsed("01020304" + "80" + "06070809" + "15" + "0A0B");
        assertTrue(state.reset());
        assertNotEquals(HEADER, state.headerHex);
        assertEquals(128, state.headerHex.length());
        assertEquals("0000", state.rawS);

        // Key sizes map to type codes: 1024 gives 80, 2048 gives 04 and SM2 gives 15, while an
        // unlisted 4096 empties the field.
        state.setTypeCode(true, "2048");
        state.setTypeCode(false, "SM2");
        assertEquals("04", state.typeM);
        assertEquals("15", state.typeR);
        state.setTypeCode(true, "4096");
        assertEquals("", state.typeM);

        state.fillFF();
        // toString joins the stored strings as they are, so after fillFF the header reads in upper
        // case and the fields in lower case.
        assertEquals("FF".repeat(64) + "ff".repeat(10) + "ffff", state.toString());
        assertFalse(state.checkValid());

        // toString splits back into the same fields.
        state.setTypeCode(true, "1024");
        state.statusK = "05";
        SessionState back = new SessionState(HexUtil.hexToBytes(state.toString()));
        assertTrue(back.parse());
        assertEquals("05", back.statusK);
        assertEquals("80", back.typeM);
        assertTrue(back.hasCode80);
    }
}
