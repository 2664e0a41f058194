/*
 * Adapts a two-argument Kotlin function so the reader can report locate ticks. invoke unboxes the
 * int value and the boolean flag, notifyValue moves delivery to the UI thread, and deliverValue
 * sends a {value, valid} map on the shared locate sink.
 */
package app.norledex.norledex_c72;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Forwards locate ticks ({value, valid}) to the locate event stream on the UI thread.
final class LocationCallback extends Lambda implements Function2 {
    final MainActivity activity;

    private static final void deliverValue(MainActivity activity, int value, boolean valid) {
        if (activity.locateSink != null) activity.locateSink.success(MapsKt.mapOf(TuplesKt.to("value", value), TuplesKt.to("valid", valid)));
    }

    public final void notifyValue(int value, boolean valid) {
        activity.runOnUiThread(() -> deliverValue(activity, value, valid));
    }

    @Override
    public Object invoke(Object value, Object valid) {
        // A null or non-Boolean valid argument throws here, before any thread hop.
        this.notifyValue(((Number)value).intValue(), ((Boolean)valid).booleanValue());
        return Unit.INSTANCE;
    }

    LocationCallback(MainActivity activity) {
        super(2);
        this.activity = activity;
    }
}
