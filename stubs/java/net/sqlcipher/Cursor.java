// Stand-in for SQLCipher (its native library cannot load on this JVM): over android.database.sqlite, it does NOT encrypt.
package net.sqlcipher;

/**
 * Stand-in for SQLCipher's cursor type (SQLCipher's native library cannot load on this JVM).
 * It does NOT decrypt anything: the rows come from a plain android.database.sqlite query.
 */
public interface Cursor extends android.database.Cursor {
}
