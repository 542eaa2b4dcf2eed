/* Stand-in for the jbarcode library (served by no registry): a painter of barcodes; the stand-in paints nothing. */
package org.jbarcode.paint;

public class WidthCodedPainter {
    private static final WidthCodedPainter INSTANCE = new WidthCodedPainter();

    public static WidthCodedPainter getInstance() {
        return INSTANCE;
    }
}
