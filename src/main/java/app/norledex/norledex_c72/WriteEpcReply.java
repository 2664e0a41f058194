/*
 * Wraps a method-channel result as a two-argument Kotlin function. invoke unboxes the success flag
 * and the error text, and reply sends them as the writeEpc answer map.
 */
package app.norledex.norledex_c72;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Completes a writeEpc method call with {ok, error}.
final class WriteEpcReply extends Lambda implements Function2 {
    final MethodChannel.Result result;

    public final void reply(boolean ok, String error) {
        result.success(MapsKt.mapOf(TuplesKt.to("ok", ok), TuplesKt.to("error", error)));
    }

    @Override
    public Object invoke(Object ok, Object error) {
        // A null ok argument fails the unboxing and throws; error may be null.
        this.reply(((Boolean)ok).booleanValue(), (String)error);
        return Unit.INSTANCE;
    }

    WriteEpcReply(MethodChannel.Result result) {
        super(2);
        this.result = result;
    }
}
