package com.journeyapps.barcodescanner.y;

import com.journeyapps.barcodescanner.SourceData;

public interface r {
    public void a(SourceData result);
    public void a(Exception e);
}
