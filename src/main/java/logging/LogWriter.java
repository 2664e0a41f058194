package logging;

/** A logger for one tag, each message led by prefix. */
public class LogWriter {

    private final String tag;
    private final String prefix;

    public LogWriter(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }
}
