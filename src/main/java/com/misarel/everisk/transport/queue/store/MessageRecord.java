/*
 * Converts a CheckerMsg to and from the five text values stored per row. The message id is kept as
 * is, and type, category, content and detail are encoded through DeviceInfo.encodeValue. Type and
 * category use a static map of input-to-encoded pairs that serves both directions. Content and
 * detail are encoded on every call, and the recent pairs are kept in a short list so that a decode
 * soon afterwards can skip DeviceInfo.decodeValue. Both static structures are shared by all
 * instances and are guarded by locking on themselves.
 */
package com.misarel.everisk.transport.queue.store;

import android.util.Pair;

import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.util.DeviceInfo;
import com.fkp.andjni.JniLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 序列化消息数据
 */
public final class MessageRecord {

    /**
     * Raw type or category text mapped to its encoded form. Entries are only ever added, so the
     * map grows with each distinct value.
     */
    private static final Map<String, String> encodeCache = new HashMap<>();
    /**
     * Oldest pair first. Because the size is checked before adding, the list peaks at six pairs:
     * with five held, a sixth is added, and with six held, the oldest is dropped first.
     */
    private static final List<Pair<String, String>> recentPairs = new ArrayList<>();
    private static int maxRecentPairs = 5;

    public final String messageId;
    public final String encodedType;
    public final String encodedCategory;
    public final String encodedContent;
    public final String encodedDetail;

    public MessageRecord(String messageId, String encodedType, String encodedCategory, String encodedContent, String encodedDetail) {
        this.messageId = messageId;
        this.encodedType = encodedType;
        this.encodedCategory = encodedCategory;
        this.encodedContent = encodedContent;
        this.encodedDetail = encodedDetail;
    }

    /**
     * Content and detail are encoded without the map, so building each record adds two pairs to
     * recentPairs.
     */
    public MessageRecord(CheckerMsg msg) {
        this.messageId = msg.messageId;
        this.encodedType = encode(msg.type, true);
        this.encodedCategory = encode(msg.category, true);
        this.encodedContent = encode(msg.content, false);
        this.encodedDetail = encode(msg.detail, false);
    }

    /**
     * When cacheable is true (type and category), results are cached, but a null result is not
     * cached and so is recomputed on the next call. When cacheable is false (content and detail),
     * the value is always recomputed and the pair is remembered.
     */
    private static String encode(String input, boolean cacheable) {
        if (!cacheable) {
            String result = DeviceInfo.encodeValue(input);
            // Encoding runs outside the lock. Only the list update is locked, so slow encodes on
            // different threads do not block each other.
            synchronized (recentPairs) {
                if (recentPairs.size() > maxRecentPairs) {
                    recentPairs.remove(0);
                }
                recentPairs.add(new Pair<>(input, result));
            }
            return result;
        } else {
            synchronized (encodeCache) {
                // The check, the computation and the store all happen under the map's lock, so two
                // threads encoding the same new value do not both call encodeValue.
                if (!encodeCache.containsKey(input)) {
                    String encoded = DeviceInfo.encodeValue(input);
                    if (encoded != null) {
                        encodeCache.put(input, encoded); // 缓存encoded
                    }
                }
                return encodeCache.get(input);
            }
        }
    }

    /**
     * Looks in the cache or the recent pairs first, then falls back to DeviceInfo.decodeValue.
     * A matched content or detail pair is removed, so it resolves from the list only once.
     */
    private static String decode(String value, boolean cacheable) {
        if (cacheable) {
            synchronized (encodeCache) {
                String result = null;
                // The reverse lookup scans every entry, so its cost grows with the map. The first
                // key whose encoded value matches wins.
                for (Map.Entry<String, String> entry : encodeCache.entrySet()) {
                    if (entry.getValue().equals(value)) {
                        result = entry.getKey();
                        break;
                    }
                }
                if (result == null) {
                    result = DeviceInfo.decodeValue(value);
                    // On a miss, the decoded pair is stored in the encode direction, so a later
                    // encode of the decoded text returns this same value without calling
                    // encodeValue.
                    encodeCache.put(result, value);
                }
                return result;
            }
        } else {
            String result = null;
            synchronized (recentPairs) {
                // Pairs are scanned oldest first. If several pairs share the same encoded text,
                // the oldest one is consumed first.
                Iterator<Pair<String, String>> iter = recentPairs.iterator();
                while (iter.hasNext()) {
                    Pair<String, String> pair = iter.next();
                    if (pair.second.equals(value)) {
                        iter.remove();
                        result = pair.first;
                        break;
                    }
                }
                if (result == null) {
                    result = DeviceInfo.decodeValue(value);
                }
                return result;
            }
        }

    }

    /**
     * MessageStore.loadCheckerMsgs calls this for each row read and then rejects messages in which
     * any of the four decoded fields is null or empty.
     */
    public final CheckerMsg toCheckerMsg() {
        return (CheckerMsg) JniLib.cL(this, 201);
    }



}
