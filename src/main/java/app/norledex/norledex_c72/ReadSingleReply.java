/*
 * Wraps a method-channel result as a one-argument Kotlin function. invoke casts the reader's value
 * to String, and reply passes it through, including null, as the readSingle answer.
 */
package app.norledex.norledex_c72;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Completes a readSingle method call with the reader's result.
final class ReadSingleReply extends Lambda implements Function1 {
    final MethodChannel.Result result;

    public final void reply(String epc) {
        result.success(epc);
    }

    @Override
    public Object invoke(Object epc) {
        this.reply((String)epc);
        return Unit.INSTANCE;
    }

    ReadSingleReply(MethodChannel.Result result) {
        super(1);
        this.result = result;
    }
}
