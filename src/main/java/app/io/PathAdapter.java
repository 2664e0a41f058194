package app.io;

import u6.j0_2;

import x0.n_2;
import x0.o;

public abstract class PathAdapter {

    /**
     * Builds the handle from the string form of path.q(), not from path itself.
     */
    public static final n_2 toHandle(j0_2 path) {
        return o.a(path.q().toString());
    }
}
