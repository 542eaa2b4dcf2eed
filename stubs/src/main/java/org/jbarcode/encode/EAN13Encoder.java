/* Stand-in for the jbarcode library (served by no registry): the EAN-13 encoding. */
package org.jbarcode.encode;

public class EAN13Encoder {
    private static final EAN13Encoder INSTANCE = new EAN13Encoder();

    public static EAN13Encoder getInstance() {
        return INSTANCE;
    }

    /** The EAN-13 check digit of 12 digits: weights 1 and 3 from the left, up to the next ten. */
    public String computeCheckSum(String code) {
        if (!code.matches("\\d{12}")) {
            throw new IllegalArgumentException("EAN-13 needs 12 digits: " + code);
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return String.valueOf((10 - sum % 10) % 10);
    }
}
