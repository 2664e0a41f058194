/*
 * Adapts a one-argument Kotlin function so the reader can report tags. invoke casts to String,
 * notifyTag rejects null, and deliverTag sends the bare EPC string on the tags sink from the UI
 * thread.
 */
package app.norledex.norledex_c72;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Forwards each EPC reported by the reader to the tags event stream on the UI thread.
final class TagCallback extends Lambda implements Function1 {
    final MainActivity activity;

    private static final void deliverTag(MainActivity activity, String epc) {
        // If nothing is listening, the tag is dropped rather than queued.
        if (activity.tagSink != null) activity.tagSink.success(epc);
    }

    public final void notifyTag(String epc) {
        Intrinsics.checkNotNullParameter(epc, "epc");
        activity.runOnUiThread(() -> deliverTag(activity, epc));
    }

    @Override
    public Object invoke(Object epc) {
        this.notifyTag((String)epc);
        return Unit.INSTANCE;
    }

    TagCallback(MainActivity activity) {
        super(1);
        this.activity = activity;
    }
}
