/*
 * Carries text layout settings (paint, text direction, break strategy and hyphenation frequency)
 * and compares them according to the running API level. From API 29 each TextParams also holds a
 * platform PrecomputedText.Params. The package-private constructor builds it from the same values,
 * and the other constructor keeps the params it was copied from; below API 29 the field is null.
 * isSameLayout compares what affects measurement, and equals adds text direction.
 * TextParamsBuilder picks defaults by API level, and build passes them to the package-private
 * constructor.
 */
package text.compat;

import android.os.Build.VERSION;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import common.HashUtils;

public abstract class PrecomputedSpannable implements Spannable {
    public static final class TextParams {
        private final int breakStrategy;
        private final int hyphenationFrequency;
        /**
         * Null below API 29 for both constructors.
         */
        final PrecomputedText.Params platformParams;
        private final TextDirectionHeuristic textDirection;
        private final TextPaint textPaint;

        public static class TextParamsBuilder {
            private int breakStrategy;
            private int hyphenationFrequency;
            private TextDirectionHeuristic textDirection;
            private final TextPaint textPaint;

            /**
             * From API 23, break strategy and hyphenation frequency default to 1, and below it to
             * 0; direction always starts as FIRSTSTRONG_LTR.
             */
            public TextParamsBuilder(TextPaint textPaint) {
                this.textPaint = textPaint;
                if (VERSION.SDK_INT >= 23) {
                    this.breakStrategy = 1;
                    this.hyphenationFrequency = 1;
                } else {
                    this.hyphenationFrequency = 0;
                    this.breakStrategy = 0;
                }
                this.textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * The paint object is passed on as is, so later changes to it show in the built
             * params.
             */
            public TextParams build() {
                return new TextParams(textPaint, textDirection, breakStrategy, hyphenationFrequency);
            }

            public TextParamsBuilder setBreakStrategy(int breakStrategy) {
                this.breakStrategy = breakStrategy;
                return this;
            }

            public TextParamsBuilder setHyphenationFrequency(int hyphenationFrequency) {
                this.hyphenationFrequency = hyphenationFrequency;
                return this;
            }

            public TextParamsBuilder setTextDirection(TextDirectionHeuristic textDirectionHeuristic) {
                this.textDirection = textDirectionHeuristic;
                return this;
            }
        }

        /**
         * Copies each value out of the platform params; the platform object itself is kept only
         * from API 29, as in the other constructor.
         */
        public TextParams(PrecomputedText.Params params) {
            this.textPaint = params.getTextPaint();
            this.textDirection = params.getTextDirection();
            this.breakStrategy = params.getBreakStrategy();
            this.hyphenationFrequency = params.getHyphenationFrequency();
            this.platformParams = VERSION.SDK_INT < 29 ? null : params;
        }

        /**
         * Break strategy and hyphenation frequency count only from API 23. Text size must be
         * exactly equal; then scale, skew, letter spacing, font features, flags, elegant height,
         * locale and typeface must all match. Direction is left to equals.
         */
        public boolean isSameLayout(TextParams textParams) {
            if (VERSION.SDK_INT >= 23) {
                if (this.breakStrategy != textParams.getBreakStrategy() || this.hyphenationFrequency != textParams.getHyphenationFrequency()) {
                    return false;
                }
            }
            // A size mismatch goes straight to the final false, so the other paint checks run only
            // for equal sizes.
            if (this.textPaint.getTextSize() == textParams.getTextPaint().getTextSize()) {
                if (this.textPaint.getTextScaleX() != textParams.getTextPaint().getTextScaleX()) {
                    return false;
                }
                if (this.textPaint.getTextSkewX() != textParams.getTextPaint().getTextSkewX()) {
                    return false;
                }
                if (this.textPaint.getLetterSpacing() != textParams.getTextPaint().getLetterSpacing()) {
                    return false;
                }
                if (!TextUtils.equals(this.textPaint.getFontFeatureSettings(), textParams.getTextPaint().getFontFeatureSettings())) {
                    return false;
                }
                if (this.textPaint.getFlags() != textParams.getTextPaint().getFlags()) {
                    return false;
                }
                if (this.textPaint.isElegantTextHeight() != textParams.getTextPaint().isElegantTextHeight()) {
                    return false;
                }
                // From API 24 the whole locale list is compared; below it, only the single locale.
                if (VERSION.SDK_INT >= 24) {
                    if (!this.textPaint.getTextLocales().equals(textParams.getTextPaint().getTextLocales())) {
                        return false;
                    }
                } else if (!this.textPaint.getTextLocale().equals(textParams.getTextPaint().getTextLocale())) {
                    return false;
                }
                // Two null typefaces match; a null and a non-null one do not.
                if (this.textPaint.getTypeface() == null) {
                    if (textParams.getTextPaint().getTypeface() != null) {
                        return false;
                    }
                } else if (!this.textPaint.getTypeface().equals(textParams.getTextPaint().getTypeface())) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof TextParams)) {
                return false;
            }
            TextParams textParams = (TextParams) obj;
            if (!isSameLayout(textParams)) {
                return false;
            }
            // Direction heuristics are compared by reference, so params that differ only in
            // direction are unequal.
            return this.textDirection == textParams.getTextDirection();
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.textDirection;
        }

        public TextPaint getTextPaint() {
            return this.textPaint;
        }

        /**
         * Combines paint metrics, flags, locale, typeface, elegant height, direction and both ints
         * with HashUtils.hash. Below API 24 the single locale takes the place of the locale list.
         */
        @Override
        public int hashCode() {
            if (VERSION.SDK_INT < 24) {
                return HashUtils.hash(Float.valueOf(this.textPaint.getTextSize()), Float.valueOf(this.textPaint.getTextScaleX()), Float.valueOf(this.textPaint.getTextSkewX()), Float.valueOf(this.textPaint.getLetterSpacing()), Integer.valueOf(this.textPaint.getFlags()), this.textPaint.getTextLocale(), this.textPaint.getTypeface(), Boolean.valueOf(this.textPaint.isElegantTextHeight()), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
            }
            return HashUtils.hash(Float.valueOf(this.textPaint.getTextSize()), Float.valueOf(this.textPaint.getTextScaleX()), Float.valueOf(this.textPaint.getTextSkewX()), Float.valueOf(this.textPaint.getLetterSpacing()), Integer.valueOf(this.textPaint.getFlags()), this.textPaint.getTextLocales(), this.textPaint.getTypeface(), Boolean.valueOf(this.textPaint.isElegantTextHeight()), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("{");
            stringBuilder.append("textSize=");
            stringBuilder.append(this.textPaint.getTextSize());
            stringBuilder.append(", textScaleX=");
            stringBuilder.append(this.textPaint.getTextScaleX());
            stringBuilder.append(", textSkewX=");
            stringBuilder.append(this.textPaint.getTextSkewX());
            stringBuilder.append(", letterSpacing=");
            stringBuilder.append(this.textPaint.getLetterSpacing());
            stringBuilder.append(", elegantTextHeight=");
            stringBuilder.append(this.textPaint.isElegantTextHeight());
            stringBuilder.append(", textLocale=");
            stringBuilder.append(VERSION.SDK_INT >= 24 ? this.textPaint.getTextLocales() : this.textPaint.getTextLocale());
            stringBuilder.append(", typeface=");
            stringBuilder.append(this.textPaint.getTypeface());
            // Font variation settings are printed only from API 26.
            if (VERSION.SDK_INT >= 26) {
                stringBuilder.append(", variationSettings=");
                stringBuilder.append(this.textPaint.getFontVariationSettings());
            }
            stringBuilder.append(", textDir=");
            stringBuilder.append(this.textDirection);
            stringBuilder.append(", breakStrategy=");
            stringBuilder.append(this.breakStrategy);
            stringBuilder.append(", hyphenationFrequency=");
            stringBuilder.append(this.hyphenationFrequency);
            stringBuilder.append("}");
            return stringBuilder.toString();
        }

        /**
         * Used by the builder. From API 29 it builds the platform params through
         * PlatformParamsHelper from the same four values, so the stored fields and the platform
         * object hold the same settings.
         */
        TextParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int breakStrategy, int hyphenationFrequency) {
            PrecomputedText.Params platformParams;
            if (VERSION.SDK_INT >= 29) {
                platformParams = PlatformParamsHelper.newBuilder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirectionHeuristic).build();
            } else {
                platformParams = null;
            }
            this.platformParams = platformParams;
            this.textPaint = textPaint;
            this.textDirection = textDirectionHeuristic;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }
    }
}
