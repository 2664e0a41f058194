package io.flutter.plugin.common;

/** Stand-in for Flutter's MethodChannel: registers its handler with the messenger by name. */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Unlike Flutter's Result, this one has no error method.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
