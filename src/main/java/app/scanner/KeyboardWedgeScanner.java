/*
 * Holds a Context and a fixed display name; isReady always returns false, and start, stop and
 * release have empty bodies, so only getName yields anything.
 */
package app.scanner;

import android.content.Context;

public final class KeyboardWedgeScanner {

    private final Context context;

    public KeyboardWedgeScanner(Context context) {
        this.context = context;
    }

    public final String getName() {
        return name;
    }

    public final boolean isReady() {
        return false;
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void release() {
    }

    private final String name = "keyboard wedge (system scanner)";
}
