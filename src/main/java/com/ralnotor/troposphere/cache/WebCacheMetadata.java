/*
 * Holds the cache metadata for one URL: HTTP status, response date in epoch seconds, a flag
 * bitmask, raw header text and a freshness lifetime in seconds. It also serializes that metadata
 * with the protobuf-javame writer. Instances come from a database Cursor row, from direct field
 * assignment, or from parseFrom/parseDelimitedFrom. The parse methods feed each tag through
 * populateBuilderWithField into a Builder, whose build rejects any missing field. The url field is
 * neither written by writeFields nor read back, so parsed instances have a null url. isStale,
 * isRedirect and the flag accessors derive cache decisions from the stored values.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;

import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public final class WebCacheMetadata extends AbstractOutputWriter {

	/**
	 * Protobuf field numbers shared by computeSize, writeFields and populateBuilderWithField;
	 * changing one makes data written under the old number unreadable as that field.
	 */
	private static final int fieldNumberStatusCode = 1;
	private static final int fieldNumberDate = 2;
	private static final int fieldNumberFlags = 3;
	private static final int fieldNumberHeaders = 4;
	private static final int fieldNumberFreshnessLifetime = 5;
	/**
	 * Static, so setUnknownTagHandler changes how every later parse treats tags outside 1 to 5.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public String url;
	public int statusCode;
	/**
	 * Epoch seconds taken from the Date header; isStale compares it with the current time in
	 * seconds.
	 */
	public int date;
	public int flags;
	/**
	 * Seconds the entry stays fresh after date; zero or a negative value makes isStale report
	 * stale at once.
	 */
	public int freshnessLifetime;
	public String headers;
	
	/**
	 * Bit 0 marks an entry that must be revalidated and bit 1 one whose body is kept in a file;
	 * for example, flags 3 sets both, and the setters below leave the other bits untouched.
	 */
	private static final int FLAG_STRICT_REVALIDATE = 1;
	public static final int FLAG_DATA_IN_FILE = 1<<1;
	
	/**
	 * Unlike writeFields, this includes url; each key is added once to a fresh object, so
	 * accumulate yields plain values rather than arrays.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.accumulate("url",url);
		jo.accumulate("status_code",statusCode);
		jo.accumulate("date",date);
		jo.accumulate("flags", flags);
		jo.accumulate("headers", headers);
		jo.accumulate("freshness_lifetime", freshnessLifetime);
		return jo;
	}
	
	public WebCacheMetadata(){
		
	}
	/**
	 * Reads columns by position: url, status_code, date, flags, headers, freshness_lifetime. This
	 * is the column order of the metadata table definition, so the query must select them in that
	 * order.
	 */
	public WebCacheMetadata(Cursor cursor) {
		this.url = cursor.getString(0);
    	this.statusCode = cursor.getInt(1);
    	this.date = cursor.getInt(2);
    	this.flags = cursor.getInt(3);
    	this.headers = cursor.getString(4);
    	this.freshnessLifetime = cursor.getInt(5);
	}
	
	public String getHeader(String name){
		return Utils.getHeader(headers, name);
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private int statusCode;
		private boolean hasStatusCode = false;
		private int date;
		private boolean hasDate = false;
		private int flags;
		private boolean hasFlags = false;
		private String headers;
		private boolean hasHeaders = false;
		private int freshnessLifetime;
		private boolean hasFreshnessLifetime = false;

		private Builder() {
			;
		}

		public Builder setStatusCode(int statusCode) {
			this.statusCode = statusCode;
			hasStatusCode = true;
			return this;
		}

		public Builder setDate(int date) {
			this.date = date;
			hasDate = true;
			return this;
		}

		public Builder setFlags(int flags) {
			this.flags = flags;
			hasFlags = true;
			return this;
		}

		public Builder setHeaders(String headers) {
			this.headers = headers;
			hasHeaders = true;
			return this;
		}

		public Builder setFreshnessLifetime(int freshnessLifetime) {
			this.freshnessLifetime = freshnessLifetime;
			hasFreshnessLifetime = true;
			return this;
		}

		public WebCacheMetadata build() {
			return new WebCacheMetadata(this);
		}

	}

	/**
	 * Rejects the message unless all five Builder setters were called; the exception text shows
	 * which were seen.
	 */
	private WebCacheMetadata(Builder builder) {
		if (!(builder.hasStatusCode && builder.hasDate && builder.hasFlags && builder.hasHeaders && builder.hasFreshnessLifetime)) {
			throw new UninitializedMessageException(
							"Not all required fields were included (false = not included in message), "
									+ " statusCode:" + builder.hasStatusCode
									+ " date:" + builder.hasDate
									+ " flags:" + builder.hasFlags
									+ " headers:" + builder.hasHeaders
									+ " freshnessLifetime:" + builder.hasFreshnessLifetime);
		}
		

		this.statusCode = builder.statusCode;
		this.date = builder.date;
		this.flags = builder.flags;
		this.headers = builder.headers;
		this.freshnessLifetime = builder.freshnessLifetime;
	}
	
	/**
	 * Builds a name-to-value map with one header per line. Lines starting with Age are dropped,
	 * lines without a colon are ignored, and a repeated name keeps its last value. A null headers
	 * string gives an empty map.
	 */
	public Map<String,String> parseHeaders(){
		Map<String,String> headersMap = new HashMap<String,String>(10);
		if(headers == null) return headersMap;
		BufferedReader in = new BufferedReader(new StringReader(headers), 1000);
		try{
			String header;
			while((header = in.readLine()) != null){
				if(header.startsWith("Age")) continue;//skip the Age header
				// Only the first colon splits, so values such as dates and URLs keep their own.
				String[] array = header.split(":", 2);
				if(array.length != 2) continue;
				headersMap.put(array[0].trim(),array[1].trim());
			}
		}catch (IOException e) {
			// do nothing
		}
		return headersMap;
	}

	public int getStatusCode() {
		return statusCode;
	}

	
	public int getDate() {
		return date;
	}

	public int getFlags() {
		return flags;
	}

	public String getHeaders() {
		return headers;
	}

	public int getFreshnessLifetime() {
		return freshnessLifetime;
	}

	@Override
	public String toString() {
		String retValue = "";

		retValue += this.getClass().getSimpleName() + "(";

		retValue += "statusCode = " + this.statusCode + "   ";
		retValue += "date = " + this.date + "   ";
		retValue += "flags = " + this.flags + "   ";
		retValue += "headers = " + this.headers + "   ";
		retValue += "freshnessLifetime = " + this.freshnessLifetime + "   ";

		retValue += ")";

		return retValue;
	}

	@Override
	public int computeSize() {
		int size = 0;
		size += ComputeSizeUtil.computeIntSize(fieldNumberStatusCode, statusCode);
		size += ComputeSizeUtil.computeIntSize(fieldNumberDate, date);
		size += ComputeSizeUtil.computeIntSize(fieldNumberFlags, flags);
		size += ComputeSizeUtil.computeStringSize(fieldNumberHeaders, headers);
		size += ComputeSizeUtil.computeIntSize(fieldNumberFreshnessLifetime, freshnessLifetime);
		size += computeNestedMessageSize();
		return size;
	}

	private int computeNestedMessageSize() {
		int size = 0;

		return size;
	}

	@Override
	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(WebCacheMetadata.fieldNumberStatusCode, statusCode);
		output.writeInt(WebCacheMetadata.fieldNumberDate, date);
		output.writeInt(WebCacheMetadata.fieldNumberFlags, flags);
		output.writeString(WebCacheMetadata.fieldNumberHeaders, headers);
		output.writeInt(WebCacheMetadata.fieldNumberFreshnessLifetime, freshnessLifetime);
	}

	/**
	 * Reads field numbers until getNextFieldNumber returns zero or less. A field seen twice keeps
	 * its last value. Tags that populateBuilderWithField does not handle have their content read
	 * and discarded, so the next tag starts where expected. build then throws if any required
	 * field never appeared.
	 */
	static WebCacheMetadata parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		WebCacheMetadata.Builder builder = WebCacheMetadata.newBuilder();

		while (tag > 0) {
			final boolean populated = populateBuilderWithField(input, builder, tag);
			if (!populated) {
				input.getPreviousTagDataTypeAndReadContent();
			}
			
			tag = getNextFieldNumber(input);
		}
			
		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	/**
	 * Returns false for an unknown number so the caller skips that field's content.
	 */
	static boolean populateBuilderWithField(InputReader input, WebCacheMetadata.Builder builder, int tag) throws IOException {
		switch (tag) {
		case fieldNumberStatusCode:
			builder.setStatusCode(input.readInt(tag));
			break;
		case fieldNumberDate:
			builder.setDate(input.readInt(tag));
			break;
		case fieldNumberFlags:
			builder.setFlags(input.readInt(tag));
			break;
		case fieldNumberHeaders:
			builder.setHeaders(input.readString(tag));
			break;
		case fieldNumberFreshnessLifetime:
			builder.setFreshnessLifetime(input.readInt(tag));
			break;

		default:
			return false;
		}

		return true;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		WebCacheMetadata.unknownTagHandler = unknownTagHandler;
	}

	public static WebCacheMetadata parseFrom(byte[] data) throws IOException {
		final InputReader input = new InputReader(data, unknownTagHandler);
		return parseFields(input);
	}

	public static WebCacheMetadata parseFrom(InputStream inputStream) throws IOException {
		final InputReader input = new InputReader(inputStream, unknownTagHandler);
		return parseFields(input);
	}

	/**
	 * Reads a length prefix first and limits reading to that many bytes, so several messages can
	 * follow one another on one stream.
	 */
	public static WebCacheMetadata parseDelimitedFrom(InputStream inputStream) throws IOException {
		final int length = DelimitedSizeUtil.readDelimitedSize(inputStream);
		final InputStream delimitedInputStream = new DelimitedInputStream(inputStream, length);
		final InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(input);
	}
	
	public boolean isDataInFile(){
		return (flags & FLAG_DATA_IN_FILE) != 0;
	}
	
	public boolean isStrictRevalidate(){
		return (flags & FLAG_STRICT_REVALIDATE) != 0;
	}
	
	public void setDataInFile(boolean value){
		if(value){
			flags |= FLAG_DATA_IN_FILE;
		}else{
			flags &= ~FLAG_DATA_IN_FILE;
		}
	}
	
	public void setStrictRevalidate(boolean value){
		if(value)
			flags |= FLAG_STRICT_REVALIDATE;
		else
			flags &= ~FLAG_STRICT_REVALIDATE;
	}
	
	/**
	 * Example: with date 1000 and freshnessLifetime 60, the entry is fresh at 1059 seconds and
	 * stale from 1060 on.
	 */
	public boolean isStale(){
		if(freshnessLifetime <= 0) return true;
		
		long now = System.currentTimeMillis()/1000;
		return now - date >= freshnessLifetime;
	}

	/**
	 * True for 301, 302, 303 and 307 only; 304 and 308 are not treated as redirects.
	 */
	public boolean isRedirect(){
		return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307;
	}
	
}
