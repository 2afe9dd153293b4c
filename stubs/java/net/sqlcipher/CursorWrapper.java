// Stand-in for SQLCipher (its native library cannot load on this JVM): over android.database.sqlite, it does NOT encrypt.
package net.sqlcipher;

/**
 * Stand-in for SQLCipher's cursor wrapper (SQLCipher's native library cannot load on this JVM).
 * It does NOT decrypt anything: it hands on a plain android.database.sqlite cursor.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
