/*
 * Searches a sorted table of records, each holding a label followed by a list of text numbers with
 * priorities, read through abstract byte and int accessors that subclasses supply. The constructor
 * checks a four-byte header, reads the length and record count, and asks the subclass to fill
 * ranges with each record's offset and length. find_in_index splits a query into words, finds
 * every record whose label starts with each word, intersects the text numbers of all words and
 * orders them by their best priority. The label scratch buffer, its length and the sentinel
 * position are shared between calls, so lookups are synchronized. calculateIntSize must run before
 * find_in_index, or no text numbers are read.
 */
package com.ralnotor.troposphere.models;

import android.util.Pair;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

//Fast vector that uses offset and length of each fast vector record
public abstract class AbstractFastVector<E> {

    /**
     * Start of this vector inside data; the header magic is checked from here.
     */
    protected final int offset;
    protected final int length;
    protected E data;
    protected final int count;
    /**
     * Offset and length of each record, indexed by record number and filled by readRanges.
     */
    protected Range[] ranges;
    /**
     * Scratch holding the decoded label of the last record read by fillLabelBuffer; created with
     * 50 chars on the first search and grown by 100 when full.
     */
    private char[] buffer;
    private int buffer_str_len;
    /**
     * Absolute position of the zero byte that ends the last decoded label; getMatches reads the
     * record's entries right after it.
     */
    private int sentinelPos;
    private int tabSize;
    /**
     * Bytes per text number in a record's entries; stays 0 until calculateIntSize runs, and then
     * getMatches reads nothing.
     */
    private int intSize;
    //bytes of the record loaded by preloadRecord
    protected byte[] preloaded;

    public AbstractFastVector(E data, int offset) {
        this.data = data;
        this.offset = offset;
        if (data instanceof InputStream) {
            ((InputStream) data).mark(0);
        }

        // Runs inside the superclass constructor, before subclass field initializers, so any state
        // that getByte or readInt need must be set up here.
        init();

        if (!isHeaderValid()) {
            throw new IllegalArgumentException("Incorrect fastVector");
        }
        // Header positions 1 and 2 are handed to the overridable readers; how they map to bytes is
        // up to the subclass.
        length = readLength(1);
        count = readCount(2);
        readRanges();
    }

    protected void init() {
    }

    protected int readCount(int position) {
        return readInt(position);
    }

    protected int readLength(int position) {
        return readInt(position);
    }

    protected boolean isHeaderValid() {
        char[] magic = {'F', 'A', 'S', 'T'};
        for (int i = 0; i < 4; i++) {
            if (getByte(offset + i) != magic[i]) {
                return false;
            }
        }
        return true;
    }

    public int getLength() {
        return length;
    }

    private void expandBuffer() {
        char[] old_buffer = buffer;
        buffer = new char[buffer.length + 100];
        System.arraycopy(old_buffer, 0, buffer, 0, old_buffer.length);
    }

    /**
     * Decodes the label of record pos from the preloaded bytes into buffer, stopping at a zero
     * byte or at the record's end. A byte with the high bit set starts a multibyte character: its
     * leading one bits, minus one, give the number of continuation bytes, and each of those adds
     * six bits. For 0xC3 0xA9 the loop counts two ones, so e is 1 and c is 31; 0xC3 & 31 is 3, and
     * (3 << 6) | 0x29 gives 233.
     */
    private void fillLabelBuffer(int pos) {
        Range r = ranges[pos];
        int offset = r.offset;
        int length = r.length;
        preloadRecord(pos);

        int buffer_pos = 0;
        int buffer_for_label_pos = 0;
        while (buffer_pos < length) {
            int value = preloaded[buffer_pos];
            if (value == 0) {
                sentinelPos = offset + buffer_pos;
                break;
            } else if (value < 0) {
                //multibyte char
                int num = value & 0xff;
                int mask = 128;
                int c = 127;
                int e = -1;
                for (; (num & mask) != 0; ++e, mask >>= 1, c >>= 1) ;
                num &= c;
                for (int i = 0; i < e; ++i) {
                    num = (num << 6) | preloaded[++buffer_pos] & 0x3f;
                }
                value = num;
            }

            buffer[buffer_for_label_pos++] = (char) value;
            // True when the slot just written was the last one, so the buffer grows before the
            // next char.
            if (buffer.length - 1 == buffer_for_label_pos - 1) {
                expandBuffer();
            }
            buffer_pos++;
        }
        buffer_str_len = buffer_for_label_pos;
    }

    /**
     * Splits on runs of non-word characters, except where a run starts an "'s" at a word boundary,
     * so "john's car" yields "john's" and "car"; a leading separator yields an empty first word,
     * which find_in_index skips.
     */
    private static String[] split_into_words(String str) {
        return str.split("(?!'s\\b)\\W+");
    }

    /**
     * Lower-bound search: returns the first record whose label does not sort below str, or count
     * when all labels do. Records must be sorted in ascending char order.
     */
    private int bsearch_first(String str) {
        if (buffer == null) buffer = new char[50];
        int first = 0, last = count;
        while (first < last) {
            int mid = (first + last) / 2;
            if (compareTo(str, mid) < 0) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return first;
    }

    /**
     * Returns the index of the record whose label equals f exactly, or -1; with count 0 the loop
     * is skipped and -1 comes back.
     */
    public synchronized int binarySearch(String f) {
        if (buffer == null) buffer = new char[50];
        int first = 0;
        int last = count;
        while (first < last) {
            int mid = (first + last) / 2;
            if (compareTo(f, mid) < 0) {
                first = mid + 1;
            } else {
                last = mid;
            }
        }
        return (first >= 0 && first < count) && (compareTo(f, first) == 0) ? first : -1;
    }

    /**
     * Compares the decoded label of record pos with other char by char; a negative result means
     * the label sorts first. For label "ca" and other "car" the two shared chars match, so the
     * result is 2 - 3 = -1.
     */
    private int compareTo(String other, int pos) {
        fillLabelBuffer(pos);
        int lim = Math.min(buffer_str_len, other.length());
        int k = 0;
        while (k < lim) {
            char c1 = buffer[k];
            char c2 = other.charAt(k);
            if (c1 != c2) {
                return c1 - c2;
            }
            k++;
        }
        return buffer_str_len - other.length();
    }

    //returns indexes of results sorted by score for each result
    public synchronized int[] find_in_index(String str) {
        if (buffer == null) buffer = new char[50];
        String[] words = split_into_words(str.toLowerCase());
        SparseIntArray scores = new SparseIntArray();
        BitSet t = null;
        for (String word : words) {
            if (word.trim().length() == 0) {
                continue;
            }
            int start_pos = bsearch_first(word);
            BitSet newTempResultIndexes = new BitSet(tabSize);
            // startsWith decodes the label at start_pos and sets sentinelPos, which getMatches
            // then reads, so the two calls must stay in this order for the same record.
            while (startsWith(word, start_pos)) {
                getMatches(start_pos, newTempResultIndexes, scores);
                start_pos++;
            }
            // A word with no matching record gives an empty set, which empties the intersection
            // and the result; scores keep the lowest priority seen for any word.
            if (t == null) {
                t = newTempResultIndexes;
            } else {
                t.and(newTempResultIndexes);
            }
        }
        // With no non-blank words t stays null and sort returns an empty array.
        return sort(t, scores);
    }

    /**
     * Orders the set indexes by score ascending, ties by index ascending; indexes 3 and 7 with
     * scores 5 and 2 give [7, 3].
     */
    private static int[] sort(BitSet t, SparseIntArray scores) {
        if (t == null) {
            return new int[0];
        } else {
            ArrayList<Pair<Integer, Integer>> sorted = new ArrayList<>();
            int i = 0;
            while ((i = t.nextSetBit(i)) >= 0) {
                sorted.add(new Pair<>(i, scores.get(i)));
                i++;
            }
            int srLength = sorted.size();

            if (sorted.isEmpty()) {
                return new int[0];
            } else {
                Collections.sort(sorted, new Comparator<Pair<Integer, Integer>>() {
                    @Override
                    public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                        int result = lhs.second - rhs.second;
                        if (result == 0) {
                            result = lhs.first - rhs.first;
                        }
                        return result;
                    }
                });

                int[] result = new int[srLength];
                for (int j = 0; j < srLength; j++) {
                    result[j] = sorted.get(j).first;
                }
                return result;
            }
        }
    }

    /**
     * Reads the entries after the label of record start_pos up to the record's end: each is one
     * priority byte then a big-endian text number of intSize bytes. With intSize 2, bytes 0x01
     * 0x2C give text number 300.
     */
    private void getMatches(int start_pos, BitSet applicable_entries_to_new_word, SparseIntArray scores) {
        Range r = ranges[start_pos];
        int textNumber;
        int pos = sentinelPos + 1;
        int end = r.offset + r.length;

        if (intSize == 1) {
            while (pos < end) {
                byte priority = getByte(pos);
                pos++;
                textNumber = getByte(pos) & 0xff;
                setScore(scores, textNumber, priority);
                applicable_entries_to_new_word.set(textNumber);
                pos++;
            }
        } else if (intSize == 2) {
            while (pos < end) {
                byte priority = getByte(pos);
                pos++;
                textNumber = ((getByte(pos) & 0xff) << 8) | getByte(pos + 1) & 0xff;
                setScore(scores, textNumber, priority);
                applicable_entries_to_new_word.set(textNumber);
                pos += 2;
            }
        } else if (intSize == 4) {
            while (pos < end) {
                byte priority = getByte(pos);
                pos++;
                textNumber = ((getByte(pos) & 0xff) << 24)
                        | ((getByte(pos + 1) & 0xff) << 16)
                        | ((getByte(pos + 2) & 0xff) << 8)
                        | getByte(pos + 3) & 0xff;
                setScore(scores, textNumber, priority);
                applicable_entries_to_new_word.set(textNumber);
                pos += 4;
            }
        }
    }

    /**
     * Keeps the lowest priority seen for a text number; a missing one reads as 0xFF, so the first
     * priority below that is stored.
     */
    private static void setScore(SparseIntArray scores, int textNumber, int priority) {
        if (scores.get(textNumber, 0xFF) > priority) {
            scores.put(textNumber, priority);
        }
    }

    //chooses how many bytes encode a text number, based on the table size
    public void calculateIntSize(int tabSize) {
        // A table of 256 texts uses numbers 0 to 255 and fits one byte; a table of 257 needs two.
        this.tabSize = tabSize;
        if (tabSize <= 0x100) {
            intSize = 1;
        } else if (tabSize <= 0x10000) {
            intSize = 2;
        } else {
            intSize = 4;
        }
    }

    /**
     * True when record pos exists and its label begins with str; false past the last record, which
     * ends the scan in find_in_index.
     */
    private boolean startsWith(String str, int pos) {
        if (pos >= count) {
            return false;
        }
        fillLabelBuffer(pos);
        int k = 0;
        if (str.length() > buffer_str_len) {
            return false;
        }
        while (k < str.length()) {
            if (str.charAt(k) != buffer[k]) {
                return false;
            }
            k++;
        }
        return true;
    }

    protected abstract byte getByte(int pos);

    protected abstract void preloadRecord(int pos);

    protected abstract void readRanges();

    protected abstract int readInt(int offset);

    public abstract String getString(int pos);

    public abstract byte[] getEntry(int pos);

    public int getCount() {
        return count;
    }

    /**
     * Position and byte length of one record in the data.
     */
    public static final class Range {
        public int offset;
        public int length;

        public Range(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
