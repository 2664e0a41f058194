package app.io;

/**
 * Each operation returns Object, so callers must cast the result themselves.
 */
public interface ChannelOps {

    Object send(u6.d_2 channel, r5.d_2 element);

    Object write(Object source, u6.c_2 channel, r5.d_2 completion);

    Object snapshot();
}
