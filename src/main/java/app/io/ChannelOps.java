/*
 * Contract of two continuation-passing calls, one given an okio BufferedSource and one a value
 * with a BufferedSink, plus a snapshot accessor.
 */
package app.io;

import kotlin.coroutines.Continuation;

import okio.BufferedSink;
import okio.BufferedSource;

public interface ChannelOps {

    Object send(BufferedSource source, Continuation continuation);

    Object write(Object value, BufferedSink sink, Continuation continuation);

    Object snapshot();
}
