package app.io;

import kotlin.coroutines.Continuation;

import okio.BufferedSink;
import okio.BufferedSource;

/**
 * Each operation returns Object, so callers must cast the result themselves.
 */
public interface ChannelOps {

    Object send(BufferedSource channel, Continuation element);

    Object write(Object source, BufferedSink channel, Continuation completion);

    Object snapshot();
}
