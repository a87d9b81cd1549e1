/*
 * Opens game.db through a SQLiteOpenHelper. The first time the file is created, it builds every
 * table in TABLES with the same columns. Each getWritableDatabase call wraps the helper's open
 * database in a new SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database and creates its tables.
 */
public class GameDatabaseHelper {

    private static final String DATABASE_NAME = "game.db";

    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
            "achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // Every table gets an autoincrement _id, a non-null unique oid and a name, so
                    // a second row with an existing oid fails the UNIQUE constraint.
                    db.execSQL("CREATE TABLE " + table
                            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, name TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
