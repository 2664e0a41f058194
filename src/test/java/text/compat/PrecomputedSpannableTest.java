/*
 * Checks PrecomputedSpannable.TextParams. The builder's defaults are break strategy 1, hyphenation
 * frequency 1 and FIRSTSTRONG_LTR, and platformParams carries the same paint object and values.
 * isSameLayout compares break strategy, hyphenation, text size, letter spacing and typeface but
 * not direction, while equals and hashCode also take direction.
 */
package text.compat;

import android.graphics.Typeface;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrecomputedSpannableTest {

    /**
     * Every call makes a new paint of size 14, so the equal params below are equal by value, not
     * by sharing a paint.
     */
    private static TextPaint paint() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(14f);
        return paint;
    }

    private static PrecomputedSpannable.TextParams.TextParamsBuilder builder(TextPaint paint) {
        return new PrecomputedSpannable.TextParams.TextParamsBuilder(paint);
    }

    @Test
    public void builderDefaultsAndTheirPlatformParams() {
        TextPaint paint = paint();
        PrecomputedSpannable.TextParams params = builder(paint).build();
        // On Android, break strategy 1 is high quality and hyphenation frequency 1 is normal.
        assertEquals(1, params.getBreakStrategy());
        assertEquals(1, params.getHyphenationFrequency());
        assertSame(TextDirectionHeuristics.FIRSTSTRONG_LTR, params.getTextDirection());

        PrecomputedText.Params platform = params.platformParams;
        assertSame(paint, platform.getTextPaint());
        assertEquals(1, platform.getBreakStrategy());
        assertEquals(1, platform.getHyphenationFrequency());
        assertSame(TextDirectionHeuristics.FIRSTSTRONG_LTR, platform.getTextDirection());
    }

    @Test
    public void layoutRulesAndEquality() {
        PrecomputedSpannable.TextParams base = builder(paint()).build();

        // A value of 0 means simple breaking and no hyphenation.
        assertFalse(base.isSameLayout(builder(paint()).setBreakStrategy(0).build()));
        assertFalse(base.isSameLayout(builder(paint()).setHyphenationFrequency(0).build()));
        TextPaint larger = paint();
        larger.setTextSize(20f);
        assertFalse(base.isSameLayout(builder(larger).build()));
        TextPaint spaced = paint();
        spaced.setLetterSpacing(0.1f);
        assertFalse(base.isSameLayout(builder(spaced).build()));
        TextPaint bold = paint();
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        assertFalse(base.isSameLayout(builder(bold).build()));

        PrecomputedSpannable.TextParams rtl = builder(paint()).setTextDirection(TextDirectionHeuristics.RTL).build();
        // A different direction does not change the layout but breaks equality.
        assertTrue(base.isSameLayout(rtl));
        assertNotEquals(base, rtl);

        PrecomputedSpannable.TextParams same = builder(paint()).build();
        assertEquals(base, same);
        assertEquals(base.hashCode(), same.hashCode());
    }
}
