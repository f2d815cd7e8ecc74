/*
 * Holds an immutable width and height made through a fluent builder. The builder's fields start at
 * 0, so a dimension that is never set builds as 0, and build() checks nothing.
 */
package com.fyber.fairbid.ads;

/**
 * The requested size of a banner creative, built with Builder.
 */
public class CreativeSize {

    private final int width;
    private final int height;

    private CreativeSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private int width;
        private int height;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        public CreativeSize build() {
            // Each build() makes a new instance, so one builder can produce several sizes.
            return new CreativeSize(width, height);
        }
    }
}
