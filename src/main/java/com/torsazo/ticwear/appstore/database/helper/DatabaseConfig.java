/*
 * Rebuilds the tables of each given class by calling its static dropTable with true and then its
 * static createTable with false, both through reflection; a class lacking either method stops the
 * loop with an IllegalStateException, leaving any later classes untouched.
 */
package com.torsazo.ticwear.appstore.database.helper;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseConfig {
    public static boolean debugMode;

    public static void recreateTables(SQLiteDatabase db, Class<?>... daoClasses) {
        for (Class<?> daoClass : daoClasses) {
            try {
                daoClass.getMethod("dropTable", SQLiteDatabase.class, boolean.class).invoke(null, db, true);
                daoClass.getMethod("createTable", SQLiteDatabase.class, boolean.class).invoke(null, db, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot recreate table of " + daoClass.getName(), e);
            }
        }
    }
}
