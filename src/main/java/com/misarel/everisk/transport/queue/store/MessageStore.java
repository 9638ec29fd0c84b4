/*
 * Stores CheckerMsg rows in the events table through DatabaseHelper and loads them back in batches
 * of up to ten. persistMessages first frees space by deleting the ten rows with the smallest ids,
 * repeating until the size estimate fits under the limit. It then inserts every message in one
 * transaction and adds the count to dbItemCount. loadCheckerMsgs returns the complete rows, marked
 * as persisted, and deletes rows that have an empty field. loadCheckerMsgs and persistMessages are
 * synchronized on the instance, so they do not interleave.
 */
package com.misarel.everisk.transport.queue.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.misarel.everisk.checkers.CheckerMsg;
import com.fkp.andjni.JniLib;

import java.util.ArrayList;
import java.util.List;

/**
 * 将CheckerMsg持久化到SQLite数据库
 */
public final class MessageStore {

    /**
     * 49 * 1024 * 1024 = 51,380,224. The current database size plus a new batch's estimate must
     * stay at or below this value.
     */
    private static long maxDbSize = 49 * 1024 * 1024;
    private DatabaseHelper helper = null;
    /**
     * Boxed count that is unboxed in loadCheckerMsgs and persistMessages, so it must hold a value
     * before either gets past isReady.
     */
    private Integer dbItemCount = null;

    private static MessageStore instance = null;

    private MessageStore(){}

    public static MessageStore getInstance(){
        return (MessageStore) JniLib.cL(193);
    }

    public final synchronized List<CheckerMsg> loadCheckerMsgs() {
        if (!isReady()) {
            return null;
        }

        if (dbItemCount <= 0) {
            return null;
        }
        List<CheckerMsg> invalidMsgs = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            // Reads at most ten rows, ordered by id column a compared as text, so each call
            // returns one batch.
            cursor = db.query("events", null, null, null, null, null, "a", "10");

            if (cursor.getCount() <= 0) {
                return null;
            }
            List<CheckerMsg> msgList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String messageId = cursor.getString(cursor.getColumnIndex("a"));
                String encodedType = cursor.getString(cursor.getColumnIndex("b"));
                String encodedCategory = cursor.getString(cursor.getColumnIndex("c"));
                String encodedContent = cursor.getString(cursor.getColumnIndex("d"));
                String encodedDetail = cursor.getString(cursor.getColumnIndex("e"));
                MessageRecord record = new MessageRecord(messageId, encodedType, encodedCategory, encodedContent, encodedDetail);
                CheckerMsg msg = record.toCheckerMsg();
                // Loaded messages are marked persisted, so a later successful send deletes their
                // row through MessageFlusher, and enqueue does not store them again.
                msg.setPersisted(true);
                // A message with a null or empty category, type, content or detail is not
                // returned, and its row is deleted in the finally block.
                if (msg.category != null && msg.category.length() != 0 && msg.type != null && msg.type.length() != 0 && msg.content != null && msg.content.length() != 0 && msg.detail != null && msg.detail.length() != 0) {
                    msgList.add(msg);
                } else {
                    invalidMsgs.add(msg);
                }
            }
            return msgList;

        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            // Invalid rows are deleted after the database is closed, including when loading failed
            // partway through. deleteMessage runs while this method still holds the instance lock.
            if (invalidMsgs.size() > 0) {
                for (CheckerMsg msg : invalidMsgs) {
                    deleteMessage(msg);
                }
            }
        }
        // Reached only after an exception was caught. Any messages already collected are
        // discarded.
        return null;
    }

    private boolean executeSql(String sqlStatement) {
        return JniLib.cZ(this, sqlStatement, 194);
    }

    private boolean isReady() {
        return JniLib.cZ(this, 195);
    }

    public final synchronized boolean persistMessages(Iterable<CheckerMsg> messages) {
        if (!isReady()) {
            return false;
        }
        // The estimate counts only the characters of content and detail, so 300 and 200 characters
        // give 500. Both fields must be non-null, or this loop throws.
        int totalRowSize = 0;
        for (CheckerMsg msg : messages) {
            totalRowSize += msg.content.length() + msg.detail.length();
        }
        if (!ensureCapacity(totalRowSize)) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            // All inserts share one transaction. If any insert throws, for example on a duplicate
            // id, endTransaction runs without setTransactionSuccessful, rolls back every row, and
            // the method returns false.
            db.beginTransaction();
            int numInserted = 0;
            for (CheckerMsg msg : messages) {
                numInserted++;
                MessageRecord record = new MessageRecord(msg);
                ContentValues cv = new ContentValues();
                cv.put("a", record.messageId);
                cv.put("c", record.encodedCategory);
                cv.put("b", record.encodedType);
                cv.put("d", record.encodedContent);
                cv.put("e", record.encodedDetail);
                db.insertOrThrow("events", null, cv);
            }
            // The count grows only after every insert in the batch succeeded.
            dbItemCount+=numInserted;
            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    private synchronized boolean ensureCapacity(int requiredByteSize) {
        // Each pass deletes the ten rows with the smallest ids and refreshes the size. For
        // example, a size of 51,300,000 plus 100,000 required gives 51,400,000, which is over
        // 51,380,224, so a delete runs. The loop stops once the total fits or a delete fails.
        while (helper.getDbSize() + requiredByteSize > maxDbSize) {
            String sql = String.format("delete from %s where %s in (select %s from %s order by %s LIMIT %s);", "events", "a", "a", "events", "a", "10");
            boolean ret = executeSql(sql);
            updateDbSize();
            if (!ret) {
                return false;
            }
        }
        return true;
    }

    private void updateDbSize() {
        JniLib.cV(this, 196);
    }

    public final boolean deleteMessage(CheckerMsg msg) {
        return JniLib.cZ(this, msg, 192);
    }





}
