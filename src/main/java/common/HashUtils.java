/*
 * Combines any number of values into one hash through Objects.hash.
 */
package common;

import java.util.Objects;

public final class HashUtils {

    private HashUtils() {
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
