/*
 * Callbacks for finished image loads: two return a result code and Bundle, the barcode one only a
 * success flag.
 */
package com.elvivik.socsav.service.helper;

import android.os.Bundle;

public interface IReturnImageCall {
    void returnFBImage(int resultCode, Bundle resultData);

    void returnCWImage(int resultCode, Bundle resultData);
    
    void returnBarcodeImage(boolean success);
}
