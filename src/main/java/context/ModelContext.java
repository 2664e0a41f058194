package context;

/** The model file store that ModelFileHelper is handed. */
public interface ModelContext {
}
