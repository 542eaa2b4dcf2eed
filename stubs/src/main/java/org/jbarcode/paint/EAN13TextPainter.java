/* Stand-in for the jbarcode library (served by no registry): a painter of barcodes; the stand-in paints nothing. */
package org.jbarcode.paint;

public class EAN13TextPainter {
    private static final EAN13TextPainter INSTANCE = new EAN13TextPainter();

    public static EAN13TextPainter getInstance() {
        return INSTANCE;
    }
}
