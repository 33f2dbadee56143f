/*
 * Reads one length-prefixed BSON document from a stream into a growable byte buffer and copies a
 * fixed set of fields into a reused BSON holder. getBSON clears the holder, then readBSON fills
 * mBuffer and sets mIndex to the first element. readElement is then called until the document's
 * closing zero byte. All next* helpers advance the shared mIndex cursor. A nested "f" document is
 * decoded by readFts into one reused FTS instance, so each call overwrites the objects returned by
 * the previous call.
 */
package com.ralnotor.troposphere.utils.bson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class BSONParser {
    public static final byte TYPE_FLOAT = 0x01;
    private static final byte TYPE_STRING = 0x02;
    private static final byte TYPE_DOCUMENT = 0x03;
    private static final byte TYPE_ARRAY = 0x04;
    private static final byte TYPE_BINARY = 0x05;
    private static final byte TYPE_NULL = 0x0A;
    private static final byte TYPE_INT32 = 0x10;
    
    public static final byte TYPE_OBJECTID = 0x07;
    public static final byte TYPE_BOOLEAN = 0x08;
    public static final byte TYPE_DATETIME = 0x09;
    public static final byte TYPE_REGEXP = 0x0B;    
    public static final byte TYPE_JAVASCRIPT = 0x0D;
    public static final byte TYPE_SYMBOL = 0x0E;
    public static final byte TYPE_JAVASCRIPT_WITH_SCOPE = 0x0F;
    public static final byte TYPE_INT64 = 0x12;

    public static final byte TYPE_TIMESTAMP = 0x11;

    private final BSON mBSON = new BSON();
    private final FTS mFTS = new FTS();
    private final InputStream inputStream;
    /**
     * Starting capacity only; readBSON doubles it when a document does not fit.
     */
    private byte[] mBuffer = new byte[500000];
    /**
     * Read cursor into mBuffer shared by every next* helper; readBSON resets it to 0 for each
     * document.
     */
    private int mIndex;

    public BSONParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Returns the same mBSON instance every time, or null when the stream ends early, the declared
     * length is under 5, or any Exception is thrown while decoding elements.
     */
    public BSON getBSON() {
        mBSON.clear();   
        try {
	        if (!readBSON()) {
	            return null;
	        }     

	        // The body is empty because readElement does all the work and returns false only at
	        // the terminating zero type byte.
	        while (readElement()) {

	        }
        } catch (Exception e) {
        	return null;
        }

        return mBSON;
    }

    private boolean readBSON() throws IOException {
        mIndex = 0;
        
        int start = 0;

        // A single read may return fewer bytes than requested, so the loop repeats until all 4
        // prefix bytes are in.
        while (start < 4) {
            int received = inputStream.read(mBuffer, start, 4 - start);
            
            if (received == -1) {
                return false;
            }
            
            start += received;
        }
        
        // The length counts its own 4 bytes and the trailing zero, so the smallest valid document,
        // an empty one, is 5. After this call mIndex is 4, where the first element starts.
        int length = nextInt();

        if (length < 5) {
            return false;
        }
        
        start = 4;
        
        while (start < length) {
            // Example: with a 500000-byte buffer and length 1200000, the buffer grows to 1000000
            // and then to min(1200000, 2000000) = 1200000. The long cast keeps the doubled size
            // from overflowing int.
            if (start == mBuffer.length) {
                int capacity = (int) Math.min(length, (long) mBuffer.length * 2);
                mBuffer = Arrays.copyOf(mBuffer, capacity);
            }

            // The read is capped at length, so bytes belonging to a following document stay in the
            // stream.
            int received = inputStream.read(mBuffer, start, Math.min(length, mBuffer.length) - start);
            
            if (received == -1) {
                return false;
            }
            
            start += received;
        }
        
        return true;
    }

    public byte next() {
        byte b = mBuffer[mIndex];
        mIndex++;
        return b;
    }

    private int nextInt() {
        // Little-endian decoding, so bytes 05 00 00 00 give 5.
        int b0 = mBuffer[mIndex++] & 0xFF;
        int b1 = mBuffer[mIndex++] & 0xFF;
        int b2 = mBuffer[mIndex++] & 0xFF;
        int b3 = mBuffer[mIndex++] & 0xFF;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * A BSON string is an int32 length that counts the trailing zero byte, followed by the bytes;
     * length - 1 drops that zero, and decoding uses the platform default charset.
     */
    private String nextString() throws BSONException {
        int length = nextInt();
        int start = mIndex;
        mIndex += length;

        return new String(mBuffer, start, length - 1);
    }

    /**
     * Consumes the zero terminator, so mIndex ends just past it.
     */
    private String nextCString() throws BSONException {
        int start = mIndex;
        int length = 0;

        while (next() != 0) {
            length++;
        }

        return new String(mBuffer, start, length);
    }

    private boolean readElement() throws BSONException {
        byte type = next();

        if (type == 0) {
            return false;
        }

        String name = nextCString();

        switch (type) {
            case TYPE_STRING:
                // An "h" string sets headers, an "r" or "k" string sets url, and any other string
                // name throws.
                switch (name) {

                    case "h":
                        mBSON.headers = nextString();
                        return true;
                } 
                if (name.equals("r") || name.equals("k")) {
                    mBSON.url = nextString();
                    return true;
                }
                
                throw new IllegalArgumentException("The string  type " + name + " is not supported.");                	

            case TYPE_BINARY:
                int length = nextInt();

                // skip the binary subtype byte
                next();

                // The bytes are copied out because mBuffer is overwritten by the next document.
                byte[] raw = new byte[length];

                System.arraycopy(mBuffer, mIndex, raw, 0, length);

                mIndex += length;

                mBSON.value = raw;

                return true;

            case TYPE_INT32:
                // Any int32 element sets statusCode, whatever its name.
                mBSON.statusCode = nextInt();
                return true;

            case TYPE_DOCUMENT:
                if (name.equals("f")) {
                    readFts();
                }
                
                return true;
                
            case TYPE_NULL:
            	if (name.equals("f")) {
            		// The shared FTS.NULL sentinel tells an explicit null "f" apart from an absent
            		// one, which leaves fts as null.
            		mBSON.fts = FTS.NULL;
            	}
            	
            	return true;
        }
        
        throw new IllegalArgumentException("The element type " + type + " is not supported.");
    }

    private void readFts() throws BSONException {
        mBSON.fts = mFTS;
        mFTS.reset();

        // skip the document length
        nextInt(); 
            
        while (true) {
            byte type = next();

            if (type == 0) {
                break;
            }

            String name = nextCString();

            switch (type) {
                case TYPE_STRING:
                    switch (name) {
                        case "r":
                            mFTS.r = nextString();
                            break;
                        case "t":
                            mFTS.t = nextString();
                            break;
                        case "c":
                            mFTS.c = nextString();
                            break;
                        case "i":
                            mFTS.i = nextString();
                            break;
                        case "s":
                            mFTS.s = nextString();
                            break;
                    }
                    break;
                case TYPE_ARRAY:
                    if (name.equals("k")) {
                        readKeywords();
                    }
                    break;
                case TYPE_NULL:
                	break;
      			default:
                  throw new IllegalArgumentException("The element type " + type + " is not supported.");
            }
        }
    }

    private void readKeywords() throws BSONException {
        // skip the array length
        nextInt();
        
        // Each array element is a type byte (tested here), an index name such as "0", and then a
        // value read as a string.
        while (next() != 0) {
            nextCString();
            mFTS.k.add(nextString());
        }
    }

    public static class BSON {
        public String url;
        public int statusCode;
        public byte[] value;
        public String headers;
        public FTS fts;

        public void clear() {
            url = null;
            value = null; 
            
            headers = null;
            // 200 stays the status when the document has no int32 element.
            statusCode = 200;   
            fts = null;
        }
    }

    public static class FTS {
        public static final FTS NULL = new FTS();
        
        public String t, c, r, s, i;
        public ArrayList<String> k = new ArrayList<>();

        void reset() {
            t = c = r = s = i = null;            
            k.clear(); 
        }
    }
}
