// Stand-in for com.google.android.gms.maps.MapsInitializer of Google Play services Maps (not
// served): the plain map needs no setting up, so initialising always succeeds (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
