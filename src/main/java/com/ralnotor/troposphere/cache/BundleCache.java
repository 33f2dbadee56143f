/*
 * Serves URL lookups from three binary cache files: a URL index, metadata and response bodies. A
 * binary search in the index gives a record number, and that same number selects the entry in the
 * metadata or data file. Each vector reads records by seeking a marked file stream. Access goes
 * through a lazily created singleton. Two helpers list bundled database names and versions from an
 * asset JSON file.
 */
package com.ralnotor.troposphere.cache;

import android.content.res.AssetManager;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.models.AbstractFastVector;
import com.ralnotor.troposphere.utils.Utils;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

import org.jsonmap.JSONObject;

class BundleCache {
    /**
     * Record i in index, meta and data describes the same URL, because a lookup reuses the index
     * position for the other two.
     */
    private AssetFastVector index;
    private AssetFastVector meta;
    private AssetFastVector data;

    /** Create a new bundlecache; it uses the cache files "webcache_(urls|meta|data).bin" */
    private BundleCache() {
        // Opening is all or nothing: if any file fails, all three vectors are null, and every
        // lookup then returns null.
        try {
            index = new AssetFastVector(new MarkableFileInputStream(CacheIO.getCacheStream("webcache_urls.bin")));
            meta = new AssetFastVector(new MarkableFileInputStream(CacheIO.getCacheStream("webcache_meta.bin")));
            data = new AssetFastVector(new MarkableFileInputStream(CacheIO.getCacheStream("webcache_data.bin")));
        }
        catch (Exception e) {
            index = null;
            meta = null;
            data = null;
        }
    }
    
    private class AssetFastVector extends AbstractFastVector<InputStream> {
        AssetFastVector(InputStream ins) {
            super(ins, 0);
        }

        /** {@inheritDoc} */
        public String getString(int i) {
            return new String(getEntry(i));
        }

        /** {@inheritDoc} */
        public byte[] getEntry(int i) {
            // A single read may return fewer bytes than asked, so the loop repeats until the range
            // is full or the stream ends. On an I/O error the buffer is still returned, with its
            // unread bytes left zero.
            Range range = ranges[i];
            byte[] buffer = new byte[range.length];
            try {
                seek(range.offset);
                int offs;
                int l;
                for (offs = 0; offs < range.length && (l = data.read(buffer, offs, range.length - offs)) >= 0; offs += l)
                    ;

            }
            catch (IOException e) {

            }
            return buffer;
        }

        private byte[] intBuffer;

        /** {@inheritDoc} */
        protected int readInt(int i) {
            if (intBuffer == null) {
                intBuffer = new byte[4];
            }
            // Reads a big-endian int at offset + 4*i. For example, the bytes 00 00 01 02 build val
            // as 0, 0, 1 and then 1<<8|2 = 258.
            int pos = offset + 4 * i;
            int l, val, offs;
            try {
                seek(pos);
                for (offs = 0; offs < 4 && (l = data.read(intBuffer, offs, 4 - offs)) >= 0; offs += l)
                    ;
            }
            catch (IOException e) {
            }
            val = 0;
            for (i = 0; i < 4; ++i) {
                val = val << 8 | (intBuffer[i] & 0xFF);
            }
            return val;
        }

        /** {@inheritDoc} */
        protected byte getByte(int pos) {
            int r;
            try {
                seek(pos);
                // At end of stream read gives -1, which casts to (byte)-1. An I/O error gives 0
                // instead.
                r = data.read();
            }
            catch (IOException e) {
                return 0;
            }
            return (byte)r;
        }

        /**
         * Positions are absolute from the mark. reset returns to the mark and skip jumps from
         * there. MarkableFileInputStream.skip reports the full count, so the loop runs once.
         */
        private void seek(int pos) throws IOException {
            data.reset();
            while (pos > 0) pos -= data.skip(pos);
        }

        /** {@inheritDoc} */
        @Override
        protected void preloadRecord(int recordNum) {
            // Reads the whole record into preloaded. An I/O error is only printed, leaving the
            // buffer partly unfilled.
            Range range = ranges[recordNum];
            if (preloaded == null || preloaded.length < range.length) preloaded = new byte[range.length + 10];
            preloaded = new byte[range.length];

            try {
                seek(range.offset);
                for (int offs = 0, l; offs < range.length && (l = data.read(preloaded, offs, range.length - offs)) >= 0; offs += l)
                    ;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void readRanges() {
            // The layout is a 12-byte header, then count+1 big-endian offsets. Record i spans
            // offsets[i] to offsets[i+1], so offsets 0, 10, 25 give ranges (0,10) and (10,15).
            int[] offsets = new int[count + 1];
            ranges = new Range[count];

            byte[] buf = new byte[offsets.length * 4];

            try {
                seek(12);
                for (int l, offs = 0; offs < buf.length && (l = data.read(buf, offs, buf.length - offs)) >= 0; offs += l)
                    ;

            }
            catch (IOException e) {
            }

            for (int i = 0; i < offsets.length; i++) {
                int val = 0;
                for (int j = 0; j < 4; j++)
                    val = val << 8 | (buf[4 * i + j] & 0xFF);
                offsets[i] = val;
            }

            for (int i = 0; i < count; i++) {
                int l = offsets[i + 1] - offsets[i];
                int o = offsets[i];
                ranges[i] = new Range(o, l);
            }
        }
    }

    /** Present a {@link FileInputStream} as markable input stream. */
    public static class MarkableFileInputStream extends FilterInputStream {
        private FileChannel myFileChannel;
        /**
         * -1 means unmarked, and reset then throws.
         */
        private long mark = -1;

        /** Create a input stream from {@link FileInputStream}
         * @param in original file input stream
         * */
        MarkableFileInputStream(FileInputStream in) {
            super(in);
            myFileChannel = in.getChannel();
        }

        /** {@inheritDoc} */
        public long skip(long n) throws IOException {
            // Moves to mark + n regardless of the current position, which is why seek resets
            // first.
            myFileChannel.position(mark + n);
            return n;
        }

        /** {@inheritDoc} */
        public synchronized void mark(int readlimit) {
            try {
                // The channel can seek anywhere, so readlimit is not needed.
                mark = myFileChannel.position();
            }
            catch (IOException ex) {
                mark = -1;
            }
        }

        /** {@inheritDoc} */
        public synchronized void reset() throws IOException {
            if (mark == -1) throw new IOException("not marked");
            myFileChannel.position(mark);
        }

        /** {@inheritDoc} */
        public boolean markSupported() {
            return true;
        }
    }

    /**
     * Synchronized, as getData is, because all lookups share the stream positions of the same
     * vectors.
     */
    synchronized public WebCacheMetadata getMetadata(String url) {
        // Returns null when the cache did not open, the URL is absent or the metadata fails to
        // parse.
        if (index == null) return null;
        WebCacheMetadata meta = null;
        int indexInCache = index.binarySearch(url);
        // The upper bound check keeps a search result past the last record from indexing meta or
        // data.
        if (indexInCache >= 0 && indexInCache < index.getCount()) {
            byte[] data = this.meta.getEntry(indexInCache);
            try {
                meta = WebCacheMetadata.parseFrom(data);
                meta.url = url;
            }
            catch (IOException e) {

            }
        }
        return meta;
    }

    synchronized public byte[] getData(String url) {
        if (index == null) return null;
        int indexInCache = index.binarySearch(url);
        if (indexInCache >= 0 && indexInCache < index.getCount()) {
            return data.getEntry(indexInCache);
        }
        return null;
    }

    /**
     * Reads db_versions from the bundled project_info.json. A missing name, or any read or parse
     * failure, gives 0.
     */
    static int getVersionOfDatabase(String dbName) {
        AssetManager assetManager = BaseApp.getInstance().getResources().getAssets();
        try {
            byte[] data = Utils.readDataFromStream(assetManager.open("database/project_info.json"));
            JSONObject object = new JSONObject(new String(data));
            JSONObject dbs = object.getJSONObject("db_versions");
            return dbs.optInt(dbName, 0);
        }
        catch (Exception e) {
        }
        return 0;
    }

    /** @return set of the bundled database names */
    static TreeSet<String> getDatabasesNames() {
        // The names are the keys of db_versions, sorted by the TreeSet. Any failure gives an empty
        // set.
        AssetManager assetManager = BaseApp.getInstance().getResources().getAssets();
        TreeSet<String> dbNames = new TreeSet<String>();
        try {
            byte[] data = Utils.readDataFromStream(assetManager.open("database/project_info.json"));
            JSONObject object = new JSONObject(new String(data));
            JSONObject dbs = object.getJSONObject("db_versions");
            for (Object o : dbs.keySet())
                dbNames.add((String)o);
        }
        catch (Exception e) {
        }
        return dbNames;
    }

    /** Get instance of this class 
     * @return instance of singleton
     * */
    public static BundleCache getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * The JVM builds the instance the first time getInstance touches this holder, and class
     * initialization makes that creation thread-safe.
     */
    private final static class InstanceHolder {
        public final static BundleCache instance = new BundleCache();
    }
}
