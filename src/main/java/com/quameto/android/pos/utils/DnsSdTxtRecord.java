package com.quameto.android.pos.utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TXT record of a DNS-SD service: "key=value" strings, each led by its length in one byte.
 */
public class DnsSdTxtRecord {

    private final Map<String, String> mEntries = new LinkedHashMap<>();

    public DnsSdTxtRecord() {
    }

    /**
     * Sets key to value, replacing an earlier value of the same key. A null value stores the key
     * alone.
     */
    public void set(String key, String value) {
        mEntries.put(key, value);
    }

    /**
     * The record in wire format.
     */
    public byte[] getRawData() {
        int size = 0;
        byte[][] items = new byte[mEntries.size()][];
        int i = 0;
        for (Map.Entry<String, String> e : mEntries.entrySet()) {
            String item = e.getValue() == null ? e.getKey() : e.getKey() + "=" + e.getValue();
            items[i] = item.getBytes(StandardCharsets.UTF_8);
            size += items[i].length + 1;
            i++;
        }
        byte[] raw = new byte[size];
        int pos = 0;
        for (byte[] item : items) {
            raw[pos++] = (byte) item.length;
            System.arraycopy(item, 0, raw, pos, item.length);
            pos += item.length;
        }
        return raw;
    }
}
