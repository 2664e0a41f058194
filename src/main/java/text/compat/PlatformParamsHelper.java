/*
 * Creates a PrecomputedText.Params.Builder from a TextPaint. Callers must check the API level
 * first, because older devices lack the class.
 */
package text.compat;

import android.text.PrecomputedText;
import android.text.TextPaint;

/** Reaches PrecomputedText.Params.Builder, which exists from API 29 on. */
final class PlatformParamsHelper {

    private PlatformParamsHelper() {
    }

    static PrecomputedText.Params.Builder newBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }
}
