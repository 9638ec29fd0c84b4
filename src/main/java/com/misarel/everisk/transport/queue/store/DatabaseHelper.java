/*
 * Opens the SQLite file data.db at schema version 1 and holds the SQL for one events table with
 * five text columns, a to e, where a is the primary key. onCreate, onUpgrade and getDbSize each
 * pass their arguments to JniLib.
 */
package com.misarel.everisk.transport.queue.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fkp.andjni.JniLib;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column a is the primary key, so a second row with the same message id is rejected.
     * MessageStore inserts with insertOrThrow, so such a row makes its whole batch fail.
     */
    public static final String CREATE_TABLE_SQL = String.format("create table if not exists %s (%s text primary key, %s text, %s text, %s text, %s text)", "events", "a", "b", "c", "d", "e");
    public static final String DROP_TABLE_SQL = "drop table if exists events";
    private static final String DATABASE_NAME = "data.db";
    private static final int DATABASE_VERSION = 1;
    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The result is compared in MessageStore.ensureCapacity against a limit of 49 * 1024 * 1024.
     */
    final long getDbSize() {
        return JniLib.cJ(this, 197);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        JniLib.cV(this, db, 198);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        JniLib.cV(this, db, oldVersion, newVersion, 199);
    }

}
