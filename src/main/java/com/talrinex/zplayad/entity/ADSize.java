/*
 * Immutable width, height and unit flag for an ad; the two-argument constructor sets type 0, which
 * means pixels.
 */
package com.talrinex.zplayad.entity;

/**
 * 广告尺寸，type为1时单位是dip，否则为像素
 */
public class ADSize {
    private final int width;
    private final int height;
    private final int type;

    public ADSize(int width, int height) {
        this(width, height, 0);
    }

    /**
     * Any type other than 1 means pixels; new ADSize(320, 50, 1) is 320 x 50 dip.
     */
    public ADSize(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }
}
