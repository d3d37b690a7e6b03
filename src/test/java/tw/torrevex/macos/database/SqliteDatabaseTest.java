/*
 * Checks SqliteDatabase against a real SQLite file in a temporary folder: that failing calls
 * surface as DatabaseException, that bound arguments and query clauses reach SQLite, and that a
 * missing file is refused. Each test first skips itself when the sqlite4java native library cannot
 * load, then opens the database through open and closes what it opened at the end.
 */
package tw.torrevex.macos.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.core.db.Statement;
import tw.torrevex.macos.TorrevexService;

final class SqliteDatabaseTest {

    /**
     * Catches Throwable, so an Error from the native load counts as not loading, just as an
     * exception does.
     */
    static boolean sqliteLoads() {
        try {
            SQLite.loadLibrary();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Opened on the service's thread, to which sqlite4java confines the connection
    static SqliteDatabase open(File dir) throws Exception {
        File file = new File(dir, "user.db");
        // The file must exist beforehand, since missingFileDoesNotOpen shows the constructor
        // refuses a missing one.
        assertTrue(file.createNewFile());
        return TorrevexService.executor().executeForResult(() -> {
            try {
                return new SqliteDatabase(file);
            } catch (SQLiteException e) {
                // The constructor's checked SQLiteException leaves the lambda wrapped in an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void failedCallsThrowDatabaseExceptionOnTheCallersThread(@TempDir File dir) throws Exception {
        assumeTrue(sqliteLoads());
        SqliteDatabase db = open(dir);
        db.execute("CREATE TABLE t (a TEXT NOT NULL)");
        Statement insert = db.compileStatement("INSERT INTO t VALUES (?)");
        // Null into the NOT NULL column compiles fine but fails when executed, so insert.execute
        // is a failure at run time rather than at compile time.
        insert.bindNull(1);
        // Each of the other calls names the table none, which does not exist; every call must
        // throw DatabaseException whose cause is the SQLiteException.
        for (Executable call : List.<Executable>of(
                insert::execute,
                () -> db.compileStatement("INSERT INTO none VALUES (1)"),
                () -> db.execute("DROP TABLE none"),
                () -> db.execute("INSERT INTO none VALUES (?)", new Object[]{"x"}),
                () -> db.query(false, "none", null, null, null, null, null, null, null),
                () -> db.query("SELECT * FROM none", null))) {
            assertInstanceOf(SQLiteException.class, assertThrows(DatabaseException.class, call).getCause());
        }
        // A value it cannot bind
        assertNull(assertThrows(DatabaseException.class, () -> db.execute("INSERT INTO t VALUES (?)", new Object[]{1.5})).getCause());
        insert.close();
        db.close();
    }

    @Test
    void argumentsAndClausesReachTheStatement(@TempDir File dir) throws Exception {
        assumeTrue(sqliteLoads());
        SqliteDatabase db = open(dir);
        db.execute("CREATE TABLE t (a TEXT, b INTEGER)");
        for (Object[] row : new Object[][]{{"x", 1}, {"y", 2}, {"y", 3}, {"z", 4}}) {
            db.execute("INSERT INTO t VALUES (?,?)", row);
        }
        ResultCursor cursor = db.query("SELECT b FROM t WHERE a=?", new String[]{"z"});
        assertTrue(cursor.moveToFirst());
        assertEquals(4, cursor.getInt(0));
        cursor.close();
        // The clause b>1 drops x; grouping by a leaves y with 2 rows and z with 1, both pass
        // count(*)>0, and a DESC puts z first, giving z1 then y2.
        cursor = db.query("t", new String[]{"a", "count(*)"}, "b>?", new String[]{"1"}, "a", "count(*)>0", "a DESC");
        List<String> rows = new ArrayList<>();
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            rows.add(cursor.getString(0) + cursor.getInt(1));
        }
        cursor.close();
        assertEquals(List.of("z1", "y2"), rows);
        // delete returns the rows removed, here the two y rows, which leaves x and z, so the count
        // below is 2.
        assertEquals(2, db.delete("t", "a=?", new String[]{"y"}));
        cursor = db.query("SELECT count(*) FROM t", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        cursor.close();
        db.close();
    }

    @Test
    void missingFileDoesNotOpen(@TempDir File dir) {
        assumeTrue(sqliteLoads());
        File missing = new File(dir, "missing.db");
        assertThrows(SQLiteException.class, () -> new SqliteDatabase(missing));
        // The failed open must not leave a new file behind.
        assertFalse(missing.exists());
    }
}
