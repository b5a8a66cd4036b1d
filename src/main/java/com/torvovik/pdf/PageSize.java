/*
 * Supplies the 595 by 842 point A4 page info used for every report page.
 */
package com.torvovik.pdf;

import android.graphics.pdf.PdfDocument;

class PageSize {
    public static PdfDocument.PageInfo A4() {
        // print as A4 pages
        return new PdfDocument.PageInfo.Builder(595, 842, 1).create();
    }
}
