/*
 * Opens the greenDAO database. On any schema version increase it drops every table and recreates
 * it instead of migrating, so all stored rows, cached responses included, are lost.
 */
package com.galnotia.prumobile.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galnotia.prumobile.model.object.DaoMaster;

import org.greenrobot.greendao.database.Database;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }

    public DatabaseUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        // Passing true lets each drop succeed even when a table does not exist yet.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
