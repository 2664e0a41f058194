package interfaces;

import entity.TagResult;

/** Receives each tag that an inventory reads. */
public interface TagCallback {
    void onTagRead(TagResult result);
}
