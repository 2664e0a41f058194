package app.io;

import androidx.datastore.core.InterProcessCoordinator;
import androidx.datastore.core.InterProcessCoordinatorKt;

import okio.Path;

public abstract class PathAdapter {

    /**
     * Builds the handle from the string form of path.normalized(), not from path itself.
     */
    public static final InterProcessCoordinator toHandle(Path path) {
        return InterProcessCoordinatorKt.createSingleProcessCoordinator(path.normalized().toString());
    }
}
