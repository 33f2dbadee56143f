/*
 * Decodes a range of UTF-8 bytes into a String held by a pooled, reusable object. A caller takes
 * an instance from getString, calls setData, reads the result with toString, and returns it with
 * release. The char buffer is kept across reuses and only grows. Each malformed or truncated
 * sequence becomes one replacement char, and code points above 0xFFFF are written as a surrogate
 * pair.
 */
package com.ralnotor.troposphere.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pooled holder for strings decoded from UTF-8 bytes.
 * Not thread safe.
 */
public class ReusableString {
	
	/**
	 * Shared by all instances: getString takes from it and release puts an instance back, so an
	 * instance must not be used after it is released.
	 */
	private static ConcurrentLinkedQueue<ReusableString> pool = new ConcurrentLinkedQueue();
	private static final int DEFAULT_SIZE = 250;
	private static final char REPLACEMENT_CHAR = 65533;
	
	private char[] buffer = new char[DEFAULT_SIZE];
	private String string;
	
    private ReusableString() {
    }
	@Override
	public String toString() {
		return string;
	}
	
	public void release() {
		string = null;
		pool.offer(this);
	}
	
	public void setData(byte[] bytes, int start, int length) {
    	// Each input byte yields at most one char, and a four-byte sequence yields two. A buffer
    	// of length chars is therefore always large enough.
    	if (buffer.length < length) {
    		buffer = new char[length];
    	}
    	char[] cb = buffer;
        int end = start + length;
        int oute = 0;
        int pos = start;
        decode: while (pos < end) {
            int next = pos + 1;
            byte lead = bytes[pos];
            if ((lead & 0x80) == 0) {
                // 0xxxxxxx
                cb[oute++] = (char) (lead & 0xff);
                pos = next;
                continue;
            }
            if ((lead & 0xe0) != 0xc0 && (lead & 0xf0) != 0xe0 && (lead & 0xf8) != 0xf0
                    && (lead & 0xfc) != 0xf8 && (lead & 0xfe) != 0xfc) {
                // 10xx xxxx or 1111 111x
                cb[oute++] = REPLACEMENT_CHAR;
            } else {
                // number of continuation bytes following the lead byte
                int extra;
                if ((lead & 0xf0) == 0xe0) {
                    extra = 2;
                } else if ((lead & 0xf8) == 0xf0) {
                    extra = 3;
                } else if ((lead & 0xfc) == 0xf8) {
                    extra = 4;
                } else if ((lead & 0xfe) == 0xfc) {
                    extra = 5;
                } else {
                    extra = 1;
                }
                // A truncated sequence consumes only the lead byte. The bytes after it are then
                // read as leads, and each continuation byte among them becomes its own replacement
                // char.
                if (next + extra > end) {
                    cb[oute++] = REPLACEMENT_CHAR;
                } else {
                    // Keeps only the payload bits of the lead byte. For extra 1 the mask is 0x1f
                    // (five bits), for extra 2 it is 0x0f, and for extra 3 it is 0x07.
                    int c = lead & (0x1f >> (extra - 1));
                    for (int k = 0; k < extra; k++) {
                        byte cont = bytes[next];
                        if ((cont & 0xc0) != 0x80) {
                            // decode the offending byte again as a new lead byte
                            cb[oute++] = REPLACEMENT_CHAR;
                            pos = next;
                            continue decode;
                        }
                        c = c << 6 | cont & 0x3f;
                        next++;
                    }
                    if (extra != 2 && c >= 0xD800 && c <= 0xDFFF) {
                        cb[oute++] = REPLACEMENT_CHAR;
                    } else if (c > 0x10FFFF) { // invalid code point
                        cb[oute++] = REPLACEMENT_CHAR;
                    } else if (c < 0x10000) { // BMP
                        cb[oute++] = (char) c;
                    } else { // outside BMP, need surrogates
                        int low16 = c & 0xffff;
                        // Example: for c = 0x1F600, (1 - 1) << 6 | 0xF600 >> 10 = 0x3D, so the
                        // pair is 0xD83D followed by 0xDE00.
                        cb[oute++] = (char) (0xD800 | (0xffff & (((c >> 16) & 0x1f) - 1)) << 6 | low16 >> 10);   // D800 - DBFF
                        cb[oute++] = (char) (0xDC00 | low16 & 0x3FF);    // DC00 - DFFF
                    }
                }
            }
            pos = next;
        } 
        // newString uses the reflected String constructor when it is available. Otherwise it falls
        // back to new String(cb, 0, oute).
        string = ReusableStringBuilder.newString(cb, 0, oute);
	}
	
	public static ReusableString getString() {
		ReusableString s = pool.poll();
		if (s == null) {
			s = new ReusableString();
		}
		return s;
	}
	public void clear() {
		string = null;
	}
	public boolean isEmpty() {
		return string == null;
	}
	
}
