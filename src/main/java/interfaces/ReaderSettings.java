package interfaces;

/** Where a reader sends the tags it reads. */
public interface ReaderSettings {
    void setInventoryCallback(TagCallback callback);
}
