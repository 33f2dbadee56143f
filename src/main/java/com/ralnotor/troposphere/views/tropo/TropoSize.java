/*
 * Parses a column width or row height string into one of three kinds: fixed pixels, percent of a
 * whole, or stretchable. The pixel size is stored in mSize and is filled later for percent and
 * stretchable values.
 */
package com.ralnotor.troposphere.views.tropo;

import com.ralnotor.troposphere.utils.Utils;

public class TropoSize {
    private int  mValue;
    private int  mSize;
    private Unit mUnit;

    private enum Unit {
        DPX,
        PERCENT,
        UNSPECIFIED;
    }

    /**
     * Examples: "0" gives a fixed 0, "*" gives a stretchable size, "25%" stores 25, and a string
     * ending in "dpx" is converted to pixels at once. Anything else throws.
     */
    public TropoSize(String sizeString) {
        if (sizeString.equals("0")) {
            mValue = 0;
            mUnit  = Unit.DPX;
        } else if (sizeString.equals("*")) {
            mUnit = Unit.UNSPECIFIED;
        } else if (sizeString.endsWith("%")) {
            mUnit  = Unit.PERCENT;
            mValue = Integer.parseInt(sizeString.substring(0, sizeString.length() - 1));
        } else if (sizeString.endsWith("dpx")) {
            mUnit = Unit.DPX;
            mSize = Utils.dpxString2px(sizeString);
        } else {
          throw new IllegalArgumentException("Illegal subview height: " + sizeString);
        }
    }

    /**
     * Percent values store and return their share of the given whole, for example 25% of 360 gives
     * 90. Stretchable sizes return 0, so TropoRow subtracts nothing for them.
     */
    public int calculateSize(int percentValue) {
        switch (mUnit) {
            case PERCENT:
                mSize = (int)(percentValue * mValue / 100F);
                return mSize;
            case DPX:
                return mSize;
            case UNSPECIFIED:
                return 0;
        }
        return 0;
    }


    int getSize() { return mSize; }

    void fill(int sizeInPixels) {
        mSize = sizeInPixels;
    }

    boolean hasSize() {
        return mSize > 0 || mValue > 0;
    }

    boolean isStretchable() {
        return mUnit == Unit.UNSPECIFIED;
    }
}
