package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

/**
 * A vector of records backed by a byte array
 */

public class FastVector extends AbstractFastVector<byte[]> {

    /**
     * Constructs a vector from a {@link CacheResponse} object
     * @param response CacheResponse with vector data
     * @param offset position of the vector in the data
     */

    public FastVector(CacheResponse response, int offset) {
        super(response.getData(), offset);
    }

    /**
     *
     * @param data vector data
     * @param offset position of the vector in the data
     */

    public FastVector(byte[] data, int offset) {
        super(data, offset);
    }

    public String getString(int index) {
        Range r = ranges[index];
        return new String(data, r.offset, r.length);
    }

    public byte[] getEntry(int index) {
        Range r = ranges[index];
        byte[] data_new = new byte[r.length];
        System.arraycopy(data, r.offset, data_new, 0, r.length);
        return data_new;
    }

    @Override
    protected int readInt(int index) {
        int result = 0;
        // The index counts 4-byte words from offset; for example, offset 0 and index 3 read bytes
        // 12 to 15.
        index = (index << 2) + offset;

        for (int i = 0, len = 4; i < len; i++, index++)
            result = (result << 8) | (this.data[index] & 0xFF);

        return result;
    }

    @Override
    protected byte getByte(int index) {
        return data[index];
    }

    @Override
    protected void preloadRecord(int index) {
        Range r = ranges[index];
        // The buffer is reused and only grown, so it can be longer than the record; callers must
        // use the record length, not preloaded.length.
        if (preloaded == null || preloaded.length < r.length)
            preloaded = new byte[r.length];

        System.arraycopy(data, r.offset, preloaded, 0, r.length);
    }

    @Override
    protected void readRanges() {
        // count+1 offsets, starting at word 3, give each record's end as the next record's start;
        // record i spans offsets[i] to offsets[i+1].
        int[] offsets = new int[count + 1];
        ranges = new Range[count];

        for (int i = 0, index = 3; i < offsets.length; i++, index++)
            offsets[i] = readInt(index) + offset;

        for (int i = 0; i < count; i++) {
            int offset = offsets[i]; // record start offset
            int length = offsets[i + 1] - offset;

            ranges[i] = new Range(offset, length);
        }
    }
}
