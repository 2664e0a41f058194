/*
 * Adapts a two-argument Kotlin function so the reader can report inventory reads. invoke unboxes
 * the EPC and RSSI, notifyLocate rejects a null EPC and moves delivery to the UI thread, and
 * deliverLocate builds the {epc, rssi} map.
 */
package app.norledex.norledex_c72;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Forwards inventory reads ({epc, rssi}) to the locate event stream on the UI thread.
final class InventoryCallback extends Lambda implements Function2 {
    final MainActivity activity;

    /**
     * The sink is read on the UI thread at delivery time, so a read that arrives while nothing is
     * listening is dropped.
     */
    private static final void deliverLocate(MainActivity activity, String epc, int rssi) {
        if (activity.locateSink != null) activity.locateSink.success(MapsKt.mapOf(TuplesKt.to("epc", epc), TuplesKt.to("rssi", rssi)));
    }

    public final void notifyLocate(String epc, int rssi) {
        Intrinsics.checkNotNullParameter(epc, "epc");
        activity.runOnUiThread(() -> deliverLocate(activity, epc, rssi));
    }

    @Override
    public Object invoke(Object epc, Object rssi) {
        this.notifyLocate((String)epc, ((Number)rssi).intValue());
        return Unit.INSTANCE;
    }

    InventoryCallback(MainActivity activity) {
        super(2);
        this.activity = activity;
    }
}
