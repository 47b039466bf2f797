// Stand-in for the Fabric SDK (crash reporting and analytics), which no registry serves.
// It holds only what the app calls and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
