package core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import entity.TagResult;

/** Holds what a reader keeps for a session: its context and its tag cache. */
public abstract class BaseReader {

    protected Context context;
    protected final List<TagResult> tagCache = new ArrayList<>();

    protected void initContext(Context context) {
        this.context = context;
    }

    /** Starts the session with an empty tag cache. */
    protected void initResources(Context context) {
        tagCache.clear();
    }

    /** Releases the session's tag cache. */
    public boolean free() {
        tagCache.clear();
        return true;
    }
}
