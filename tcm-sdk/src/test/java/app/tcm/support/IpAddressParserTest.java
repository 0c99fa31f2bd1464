/*
 * Checks that IpAddressParser.textToNumericFormatV4 turns IPv4 text of one to four dot-separated
 * decimal parts into four bytes, and answers null for text that is no such address.
 */
package app.tcm.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IpAddressParserTest {

    @Test
    public void acceptsDottedAndShortForms() {
        assertArrayEquals(new byte[]{127, 0, 0, 1}, IpAddressParser.textToNumericFormatV4("127.0.0.1"));
        // Values above 127 are stored as negative bytes, hence the casts: 192 is held as -64.
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, (byte) 255}, IpAddressParser.textToNumericFormatV4("192.168.1.255"));
        // The last part fills the bytes that remain.
        assertArrayEquals(new byte[]{10, 1, 0, 2}, IpAddressParser.textToNumericFormatV4("10.1.2"));
        // 10 fills the first byte and 258, as 0x000102, fills the last three, giving 10.0.1.2.
        assertArrayEquals(new byte[]{10, 0, 1, 2}, IpAddressParser.textToNumericFormatV4("10.258"));
        // A single part fills all four bytes: 16909060 is 0x01020304.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, IpAddressParser.textToNumericFormatV4("16909060"));
    }

    @Test
    public void rejectsWhatIsNoAddress() {
        assertNull(IpAddressParser.textToNumericFormatV4(""));
        // Padded parts are refused even though each value fits a byte.
        assertNull(IpAddressParser.textToNumericFormatV4("0001.0002.0003.04"));
        assertNull(IpAddressParser.textToNumericFormatV4("1.2.3.4.5"));
        // 256 fits no byte, whether it is the first part or the last.
        assertNull(IpAddressParser.textToNumericFormatV4("256.1.1.1"));
        assertNull(IpAddressParser.textToNumericFormatV4("1.2.3.256"));
        // With two parts the last fills three bytes, and 16777216 is 2^24, one more than they
        // hold.
        assertNull(IpAddressParser.textToNumericFormatV4("1.16777216"));
        assertNull(IpAddressParser.textToNumericFormatV4("1..2"));
        assertNull(IpAddressParser.textToNumericFormatV4("1.2.3."));
        assertNull(IpAddressParser.textToNumericFormatV4("1.2.3.a"));
        assertNull(IpAddressParser.textToNumericFormatV4("127.0.0.1:8443"));
    }
}
