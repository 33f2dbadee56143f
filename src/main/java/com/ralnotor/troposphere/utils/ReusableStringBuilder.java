package com.ralnotor.troposphere.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pooled string builder. Get one with getBuilder and hand it back with release, which resets the
 * length but keeps the grown buffer for the next user.
 */
public class ReusableStringBuilder {

	/**
	 * The value is used for character storage.
	 */
	private char[] value;

	/**
	 * The count is the number of characters used.
	 */
	private int count;
	
	private static ConcurrentLinkedQueue<ReusableStringBuilder> pool = new ConcurrentLinkedQueue();

	static final int INITIAL_CAPACITY = 250;
      static private Constructor<String> stringConstructor;
      static {
            try {
                  // Looks up a non-public String constructor taking (offset, count, char[]). If it
                  // is missing, the field stays null and newString uses the public constructor.
                  stringConstructor = String.class.getDeclaredConstructor(
                              Integer.TYPE, Integer.TYPE, char[].class);
                  stringConstructor.setAccessible(true);
            } catch (Exception e) {
                  Log.e("strings", "", e);
                  stringConstructor = null;
            }
      }
	/**
	 * Each newly constructed builder gets the next number. A builder reused from the pool keeps
	 * the number it already has.
	 */
	private static int idxCounter;
	private int idx;
        
	final char[] getValue () {
		return value;
	}

	/**
	 * Constructs a new StringBuilder with default capacity.
	 */
	private ReusableStringBuilder() {
		value = new char[INITIAL_CAPACITY];
		idx = idxCounter++;
	}

	/**
	 * Enlarges the buffer.
	 */
	private void enlargeBuffer (int minimum) {
		// Grows to 1.5 times the old size plus 2, for example 250 to 377, unless the requested
		// minimum is larger.
		int newSize = (value.length >> 1) + value.length + 2;
		char[] newData = new char[minimum <= newSize ? newSize : minimum];
		// Only the first count chars are carried over; the rest of the new array starts as zeros.
		System.arraycopy(value, 0, newData, 0, count);
		value = newData;
	}

	final void appendNull() {
		int newCount = count + 4;
		if (newCount > value.length) {
			enlargeBuffer(newCount);
		}
		value[count++] = 'n';
		value[count++] = 'u';
		value[count++] = 'l';
		value[count++] = 'l';
	}

	final void append0(char[] chars) {
		int newCount = count + chars.length;
		if (newCount > value.length) {
			enlargeBuffer(newCount);
		}
		System.arraycopy(chars, 0, value, count, chars.length);
		count = newCount;
	}

	final void append0(char[] chars, int start, int length) {
		// A range running past the end of chars is reported as IllegalArgumentException, not as an
		// index exception.
		if (chars.length < start + length) {
			throw new IllegalArgumentException();
		}
		int newCount = count + length;
		if (newCount > value.length) {
			enlargeBuffer(newCount);
		}
		System.arraycopy(chars, start, value, count, length);
		count = newCount;
	}

	final void append0(char c) {
		if (count == value.length) {
			enlargeBuffer(count + 1);
		}
		value[count++] = c;
	}

	final void append0(String s) {
		if (s == null) {
			appendNull();
			return;
		}
		int adding = s.length();
		int newCount = count + adding;
		if (newCount > value.length) {
			enlargeBuffer(newCount);
		}
		s.getChars(0, adding, value, count);
		count = newCount;
	}

	/**
	 * Returns the current capacity. The capacity is the amount of storage
	 * available for newly inserted characters; beyond which an allocation will
	 * occur.
	 * 
	 * @return the current capacity.
	 */
	public int capacity() {
		return value.length;
	}

	/**
	 * Returns the character at the specified offset in this StringBuilder.
	 * 
	 * @param index
	 * the zero-based index in this builder.
	 * @return the character at the index.
	 */
	public char charAt(int index) {
		if (0 <= index && index < count) {
			return value[index];
		}
		throw indexAndLength(index);
	}

	/**
	 * Throws directly. The return type lets callers write "throw" so the compiler sees that the
	 * method does not continue.
	 */
	private StringIndexOutOfBoundsException indexAndLength(int index) {
		throw new StringIndexOutOfBoundsException(index);
	}

	private StringIndexOutOfBoundsException startEndAndLength(int start, int end) {
		// The exception carries only end - start, not either index.
		throw new StringIndexOutOfBoundsException(end - start);
	}

	/**
	 * Ensures that the capacity of this builder is at least equal to the
	 * specified minimum.
	 * 
	 * @param min
	 * the minimum capacity of the builder.
	 */
	public void ensureCapacity(int min) {
		if (min > value.length) {
			// Takes the larger of double plus 2 or min, for example 250 to 502. That value always
			// beats enlargeBuffer's 1.5x size, so it is used as is.
			int twice = value.length * 2 + 2;
			enlargeBuffer(twice > min ? twice : min);
		}
	}


	/**
	 * Copies the requested sequence of characters to the {@code dst} character
	 * array beginning at offset {@code dstStart}.
	 * 
	 * @param start
	 * the inclusive begin offset into this object.
	 * @param end
	 * the exclusive end offset into this object.
	 * @param dst
	 * the destination array.
	 * @param dstStart
	 * the inclusive begin offset into {@code dst}.
	 * @exception IndexOutOfBoundsException
	 * when {@code start < 0}, {@code start > end},
	 * {@code end > this.length()}, {@code dstBegin < 0},
	 * {@code dstBegin + (end - start) > dst.length}.
	 * @see String#getChars
	 */
	public void getChars(int start, int end, char[] dst, int dstStart) {
		if (start <= end && end <= count) {
			// Bounds on dst and dstStart are left to System.arraycopy.
			System.arraycopy(value, start, dst, dstStart, end - start);
		} else {
			throw startEndAndLength(start, end);
		}
	}

	
	/**
	 * Returns the current length, which is the number of characters currently
	 * contained in this StringBuilder.
	 * 
	 * @return the current length.
	 */
	public int length() {
		return count;
	}

	/**
	 * Sets the current length, which is the number of characters currently
	 * contained in this instance. If the current length is increased, then the
	 * additional characters contain the Unicode value {@code 0}.
	 * 
	 * @param length
	 * the new length of this StringBuilder.
	 * @throws IndexOutOfBoundsException
	 * if the new length is negative.
	 */
	public void setLength(int length) {
		if (length < 0) {
			throw new StringIndexOutOfBoundsException("length < 0: " + length);
		}
		// Growing pads the new chars with '\0'. Shrinking only moves count, and the old chars stay
		// in the buffer.
		if (count < length) {
			ensureCapacity(length);
			Arrays.fill(value, count, length, '\0');
		}
		count = length;
	}

	/**
	 * Returns the characters from the subsequence starting at {@code start} up
	 * to the end of this instance.
	 * 
	 * @param start
	 * the inclusive start offset.
	 * @return the string.
	 * @throws IndexOutOfBoundsException
	 * if {@code start < 0} or {@code start > this.length()}.
	 */
	public String substring(int start) {
		if (0 <= start && start <= count) {
			if (start == count) {
				return "";
			}
			return new String(value, start, count - start);
		}
		throw indexAndLength(start);
	}

	/**
	 * Returns the characters from the subsequence specified by the {@code
	 * start} and {@code end} indices in this StringBuilder.
	 * 
	 * @param start
	 * the inclusive begin offset.
	 * @param end
	 * the exclusive end offset.
	 * @return the characters.
	 * @throws IndexOutOfBoundsException
	 * if {@code start < 0}, {@code end > this.length()} or {@code start >
	 * end}.
	 */
	public String substring(int start, int end) {
		if (0 <= start && start <= end && end <= count) {
			if (start == end) {
				return "";
			}
			return new String(value, start, end - start);
		}
		throw startEndAndLength(start, end);
	}

	/**
	 * Returns the contents of this StringBuilder.
	 * 
	 * @return the contents of this builder.
	 */
	@Override
	public String toString() {
		if (count == 0) {
			return "";
		}
		// Goes through newString so the reflective constructor is used when available.
		return newString(value, 0, count);
	}

	/**
	 * Returns the index of the first occurrence of {@code string} in this
	 * StringBuilder.
	 * 
	 * @param string
	 * the string to find.
	 * @return the index of the first occurrence of the requested string,
	 * or -1 if it is not found.
	 */
	public int indexOf(String string) {
		return indexOf(string, 0);
	}

	/**
	 * Returns the index of the first occurrence of {@code subString}, starting
	 * at {@code start} in this StringBuilder.
	 * 
	 * @param subString the string to find.
	 * @param start the index of where to start in this builder.
	 * @return the index of the first occurrence of the requested string,
	 * or -1 if it is not found.
	 */
	public int indexOf(String subString, int start) {
		// A negative start is treated as 0.
		if (start < 0) {
			start = 0;
		}
		int subCount = subString.length();
		if (subCount > 0) {
			if (subCount + start > count)
				return -1; // count of characters from index to end of this is smaller than size of substring
			char firstChar = subString.charAt(0);
			while (true) {
				// Look for first character.
				int i = start;
				boolean found = false;
				for (; i < count; i++) {
					if (value[i] == firstChar) {
						found = true;
						break;
					}
				}
				// Ensures i + subCount <= count, so value[++o1] below stays within the used chars.
				if (!found || subCount + i > count)
					return -1; // handles subCount > count || start >= count
				// Found first character, now look at the rest of value
				int o1 = i, o2 = 0;
				while (++o2 < subCount && value[++o1] == subString.charAt(o2)) {
				}
				// Found whole string.
				if (o2 == subCount) {
					return i;
				}
				start = i + 1;
			}
		}
		// For an empty search string, returns start clamped to count. For example, count 5 and
		// start 9 give 5.
		return start < count || start == 0 ? start : count;
	}

	/**
	 * Appends the string representation of the boolean argument to this
	 * StringBuilder.
	 * 
	 * @param b
	 * the boolean to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(boolean b) {
		append0(b ? "true" : "false");
		return this;
	}

	/**
	 * Appends the string representation of the char argument to this
	 * StringBuilder.
	 * 
	 * @param c
	 * the char to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(char c) {
		append0(c);
		return this;
	}

	/**
	 * Appends the string representation of the integer argument to this
	 * StringBuilder. The string representation is equivalent to that created by
	 * {@code Integer.toString(int)}.
	 * 
	 * @param i
	 * the integer to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(int i) {
		append(Integer.toString(i));
		return this;
	}

	/**
	 * Appends the string representation of the long argument to this
	 * StringBuilder. The string representation is equivalent to that created by
	 * {@code Long.toString(long)}.
	 * 
	 * @param l
	 * the long to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(long l) {
		append(Long.toString(l));
		return this;
	}

	public ReusableStringBuilder append(float value) {
		append(Float.toString(value));
		return this;
	}

	public ReusableStringBuilder append(double value) {
		append(Double.toString(value));
		return this;
	}

	/**
	 * Appends the string representation of the Object argument to this
	 * StringBuilder.
	 * 
	 * @param obj
	 * the object to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(Object obj) {
		if (obj == null) {
			appendNull();
		} else {
			append0(obj.toString());
		}
		return this;
	}

	/**
	 * Appends the string representation of the String argument to this
	 * StringBuilder.
	 * 
	 * @param string
	 * the string to append.
	 * @return this builder.
	 */
	public ReusableStringBuilder append(String string) {
		append0(string);
		return this;
	}

	/**
	 * Appends the string representation of the {@code char} array argument to
	 * this string builder.
	 * 
	 * @param data
	 * the array to append.
	 * @return this string builder.
	 */
	public ReusableStringBuilder append(char[] data) {
		append0(data);
		return this;
	}

	/**
	 * Appends the string representation of the {@code char} array argument to
	 * this string builder.
	 * 
	 * @param chars
	 * the array to append.
	 * @param start
	 * the inclusive begin offset in the {@code char} array.
	 * @param length
	 * the number of characters in the {@code char} array.
	 * @return this string builder
	 * @exception IllegalArgumentException
	 * when the sum of {@code start} and {@code length} is greater
	 * than the length of {@code chars}.
	 * @exception NullPointerException
	 * when the argument is {@code null}.
	 */
	public ReusableStringBuilder append(char[] chars, int start, int length) {
		append0(chars, start, length);
		return this;
	}

      /**
       * Any failure of the reflective call is swallowed, and the result comes from the public
       * copying constructor instead.
       */
      static String newString(char[] data, int offset, int count) {
            if (stringConstructor != null) {
                  try {
                        return stringConstructor.newInstance(offset, count, data);
                  } catch (Exception e) {
                        // ignore and let it fall through
                  }
            }
            return new String(data, offset, count);
      }
      
      
	public static ReusableStringBuilder getBuilder() {
		ReusableStringBuilder sb = pool.poll();
		if (sb == null) {
			sb = new ReusableStringBuilder();
		}
		return sb;		
	}
      /**
       * The builder can be handed to another getBuilder caller right after this, so the caller
       * must drop its reference.
       */
      public void release() {
            setLength(0);
            pool.offer(this);
      }

	public int getIdx() {
		return idx;
	}
}
