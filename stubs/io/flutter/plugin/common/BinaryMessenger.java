package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger. No messages are encoded: a channel registers its
 * handler object under its name.
 */
public interface BinaryMessenger {

    void setMessageHandler(String channel, Object handler);
}
