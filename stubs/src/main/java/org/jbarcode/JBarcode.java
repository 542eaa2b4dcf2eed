/* Stand-in for the jbarcode library (served by no registry): a barcode of an encoder and its painters. */
package org.jbarcode;

import org.jbarcode.encode.EAN13Encoder;
import org.jbarcode.paint.EAN13TextPainter;
import org.jbarcode.paint.WidthCodedPainter;

public class JBarcode {
    private final EAN13Encoder encoder;

    public JBarcode(EAN13Encoder encoder, WidthCodedPainter painter, EAN13TextPainter textPainter) {
        // The painters are ignored, so unlike jbarcode this cannot draw a barcode.
        this.encoder = encoder;
    }

    /** The check digit the encoder computes for the code. */
    public String calcCheckSum(String code) {
        return encoder.computeCheckSum(code);
    }
}
