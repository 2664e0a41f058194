/*
 * Holds a read mode with one offset and one length, and it cannot be changed once
 * TagInfoBuilder.build has made it. The builder has setters named for each memory area, but all of
 * them write the same two fields. So only the mode value says which area the numbers belong to.
 */
package entity;

/** The module's EPC/TID/USER read mode with the offset and length of the area it reads. */
public class TagInfo {
    public static final int MODE_EPC_USER = 1;
    public static final int MODE_EPC_AREA = 3;
    public static final int MODE_EPC = 4;
    public static final int MODE_TID = 5;
    public static final int MODE_USER = 6;
    public static final int MODE_EPC_USER_FIELDS = 7;

    private final int mode;
    private final int offset;
    private final int length;

    /**
     * Private, so instances come only from the builder.
     */
    private TagInfo(int mode, int offset, int length) {
        this.mode = mode;
        this.offset = offset;
        this.length = length;
    }

    public int getMode() {
        return mode;
    }

    /** Each area's setters keep the offset and length of the area that the mode reads. */
    public static class TagInfoBuilder {
        private int mode;
        private int offset;
        private int length;

        public TagInfoBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Shares the offset field with the USER, EPC-area and EPC setters. For example,
         * setTidOffset(2) followed by setUserOffset(6) builds an offset of 6, because the last
         * call wins.
         */
        public TagInfoBuilder setTidOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TagInfoBuilder setTidLength(int length) {
            this.length = length;
            return this;
        }

        public TagInfoBuilder setUserOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TagInfoBuilder setUserLength(int length) {
            this.length = length;
            return this;
        }

        public TagInfoBuilder setEpcAreaOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TagInfoBuilder setEpcAreaLength(int length) {
            this.length = length;
            return this;
        }

        public TagInfoBuilder setEpcOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TagInfoBuilder setEpcLength(int length) {
            this.length = length;
            return this;
        }

        /**
         * Fields that were never set stay 0, so a builder given only a mode yields offset 0 and
         * length 0.
         */
        public TagInfo build() {
            return new TagInfo(mode, offset, length);
        }
    }
}
