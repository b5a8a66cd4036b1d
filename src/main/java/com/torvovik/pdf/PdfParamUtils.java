package com.torvovik.pdf;

public class PdfParamUtils {

    /**
     * A new bean for a {@link PdfParamsType} key, its text still to be set; null for an unknown key.
     */
    public static PdfParamBean getPdfParamBean(int key) {
        switch (key) {
            case PdfParamsType.NAME:
            case PdfParamsType.SEX:
            case PdfParamsType.ID_CARD:
            case PdfParamsType.ADDRESS:
            case PdfParamsType.DEVICE_NAME:
            case PdfParamsType.MEDICATION:
                // A key added to PdfParamsType gets null here until it has a case, so callers must
                // check for null.
                return new PdfParamBean("", key, 0);
            case PdfParamsType.AGE:
            case PdfParamsType.PHONE:
                return new PdfParamBean("", key, 1);
            case PdfParamsType.CHECK_TIME:
                return new PdfParamBean("", key, 2);
            default:
                return null;
        }
    }
}
