package app.tcm.support;

public class IpAddressParser {

    /*
     * Parses a dotted decimal IPv4 address into its four bytes.
     * Returns null when the text is empty, longer than 15 characters,
     * or not a valid address.
     */
   public static byte[] textToNumericFormatV4(String src)
    {
        byte[] res = new byte[4];
        long tmpValue = 0;
        int currByte = 0;
        boolean newOctet = true;

        int len = src.length();
        if (len == 0 || len > 15) {
            return null;
        }
        /*
         * Fewer than four parts are accepted: the last part fills all
         * remaining bytes of the address, most significant byte first.
         */


        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);
            if (c == '.') {
                if (newOctet || tmpValue < 0 || tmpValue > 0xff
                        || currByte == 3) {
                    return null;
                }
                res[currByte++] = (byte) (tmpValue & 0xff);
                tmpValue = 0;
                newOctet = true;

                continue;
            }
            int digit;
            // Character.digit also accepts non-ASCII Unicode decimal digits, not only '0' to '9'.
            if ((digit = Character.digit(c, 10)) < 0) {
                return null;
            }
            tmpValue *= 10;
            tmpValue += digit;
            newOctet = false;

        }
        // Each part before the last is limited to one byte, and the last must fit the bytes that
        // remain. For "10.1", currByte is 1, so 1 must be below 2^24, giving bytes 10, 0, 0, 1.
        if (newOctet || tmpValue < 0
                || tmpValue >= (1L << ((4 - currByte) * 8))) {
            return null;
        }
        // Intentional fall-through: the last part fills the remaining bytes
        switch (currByte) {
            case 0:
                res[0] = (byte) (0xff & (tmpValue >> 24));
            case 1:
                res[1] = (byte) (0xff & (tmpValue >> 16));
            case 2:
                res[2] = (byte) (0xff & (tmpValue >> 8));
            case 3:
                res[3] = (byte) (0xff & ((tmpValue >> 0)));
        }


        return res;
    }
}
