package com.fenlerel.msdict.testing;

import com.fenlerel.msdict.cache.store.FileSystemCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes dictionaries in the formats the data layer reads: tag trees (header and article markup),
 * codec streams, block records, whole MSDict files, record caches and AWL.dat word indexes.
 */
public class DictionaryWriter {

    /** Header tag codes (dictionary.cache.ArticleFragment). */
    public static final int ROOT = 0x00, TITLE = 0x01, TYPE_A = 0x04, TYPE_B = 0x05, TYPE_C = 0x06,
            GROUPS = 0x07, COUNT = 0x08, ITEM = 0x09, OFFSET = 0x0a, SIZE = 0x0b, PAYLOAD = 0x0c,
            WORD_COUNT = 0x0d, PAGE_SIZE = 0x0e, DICT_ID = 0x0f, VERSION = 0x12, LANGUAGE = 0x13,
            CHUNKS = 0x15, INDEXES = 0x16, ENTRIES = 0x1b;

    /** Markup wire codes (markup.MarkupParser's table): elements, attributes and text. */
    public static final int A_STYLE = 0, E_ROOT = 1, E_DIV = 2, E_SPAN = 3, E_LINK = 4, E_LIST = 8,
            E_ITEM = 9, A_URL = 11, A_KEY = 12, E_PARA = 13, E_IMAGE = 14, A_DICT = 15, TEXT = 19;

    /**
     * A sequence of items: a code byte, a big-endian u16 length and the bytes. Header tag trees and
     * article markup share this framing.
     */
    public static class Items {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Items item(int code, byte[] body) {
            out.write(code);
            out.write(body.length >> 8);
            out.write(body.length);
            out.write(body, 0, body.length);
            return this;
        }

        public Items item(int code, Items nested) {
            return item(code, nested.bytes());
        }

        public Items item(int code, String utf8) {
            return item(code, utf8.getBytes(StandardCharsets.UTF_8));
        }

        /** A number in two big-endian bytes. */
        public Items number(int code, int value) {
            return item(code, new byte[] {(byte) (value >> 8), (byte) value});
        }

        /** A header list (GROUPS, CHUNKS, INDEXES, ENTRIES) of {offset, size, payload} items. */
        public Items list(int code, int[] offsets, int[] sizes, String[] payloads) {
            Items list = new Items().number(COUNT, offsets.length);
            for (int i = 0; i < offsets.length; i++) {
                list.item(ITEM, new Items().number(OFFSET, offsets[i]).number(SIZE, sizes[i])
                        .item(PAYLOAD, payloads[i]));
            }
            return item(code, list);
        }

        public byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Record codec stream (app.lib.codec.Decoder): select the record, the literal bytes, end. */
    public static byte[] encode(int select, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(select >> 8);
        out.write(select);
        for (int pos = 0; pos < data.length; pos += 255) {
            int n = Math.min(255, data.length - pos);
            out.write(1);
            out.write(n);
            out.write(data, pos, n);
        }
        out.write(0);
        return out.toByteArray();
    }

    /**
     * A block record (cache.BlockReader) of sorted keys; entry i carries values1[i] and values2[i]
     * and is stored as "00 len key label" when its label differs from the key.
     */
    public static byte[] block(String[] keys, String[] labels, int[] values1, int[] values2) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, keys.length);
        for (int i = 0; i < keys.length; i++) {
            short16(out, values1[i]);
            short16(out, values2[i]);
            short16(out, body.size());
            byte[] key = keys[i].getBytes(StandardCharsets.UTF_8);
            if (labels != null && !keys[i].equals(labels[i])) {
                body.write(0);
                body.write(key.length);
                body.write(key, 0, key.length);
                key = labels[i].getBytes(StandardCharsets.UTF_8);
            }
            body.write(key, 0, key.length);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /**
     * A whole MSDict file (cache.store.RecordFile): 72 header bytes, index blocks of at most
     * perBlock entries (the last with block size 0), then the records.
     */
    public static void writeFile(File file, List<byte[]> records, int perBlock) throws IOException {
        int blocks = (records.size() + perBlock - 1) / perBlock;
        long pos = 72 + 6L * blocks + 8L * records.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[72], 0, 72);
        for (int b = 0; b < blocks; b++) {
            int count = Math.min(perBlock, records.size() - b * perBlock);
            int32(out, b == blocks - 1 ? 0 : 6 + 8 * count);
            short16(out, count);
            for (int i = b * perBlock; i < b * perBlock + count; i++) {
                int32(out, pos);
                short16(out, Math.min(records.get(i).length, 0xffff));
                short16(out, 0);
                pos += records.get(i).length;
            }
        }
        for (byte[] r : records) {
            out.write(r, 0, r.length);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
    }

    /** A complete record cache (cache.store.FileSystemCache) of the dictionary at url. */
    public static FileSystemCache writeCache(String url, String root, List<byte[]> records,
            String timestamp) throws IOException {
        FileSystemCache cache = new FileSystemCache(url, root);
        cache.setRecordCount(records.size());
        cache.setTimestamp(timestamp);
        for (int i = 0; i < records.size(); i++) {
            cache.write(i, records.get(i));
        }
        return cache;
    }

    /** An AWL.dat word index (dict.storage.WordIndexFile) of sorted words, all of kind 0. */
    public static byte[] wordIndex(String... words) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] le = {1, 0};
        for (int v : le) {
            out.write(v);
            out.write(v >> 8);
        }
        int32le(out, words.length);
        long pos = 8 + 4L * (words.length + 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String w : words) {
            int32le(out, pos);
            byte[] b = w.getBytes();
            body.write(0);
            body.write(0);
            body.write(b, 0, b.length);
            pos += 2 + b.length;
        }
        int32le(out, pos);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    static void int32(ByteArrayOutputStream out, long v) {
        short16(out, (int) (v >> 16));
        short16(out, (int) v);
    }

    static void int32le(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (v >> (8 * i)));
        }
    }
}
