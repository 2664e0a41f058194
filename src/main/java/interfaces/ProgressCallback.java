package interfaces;

/** Receives the level of a located tag, valid while readings come in. */
public interface ProgressCallback {
    void onProgress(int value, boolean valid);
}
