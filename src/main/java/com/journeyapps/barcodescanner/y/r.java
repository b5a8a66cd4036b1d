package com.journeyapps.barcodescanner.y;

import com.journeyapps.barcodescanner.w;

public interface r {
    public void a(w result);
    public void a(Exception e);
}
