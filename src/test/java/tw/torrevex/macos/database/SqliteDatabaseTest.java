package tw.torrevex.macos.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteException;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.core.db.DatabaseException;
import tw.torrevex.macos.TorrevexService;

final class SqliteDatabaseTest {

    static boolean sqliteLoads() {
        try {
            SQLite.loadLibrary();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Test
    void failedCallsThrowDatabaseExceptionOnTheCallersThread(@TempDir File dir) throws Exception {
        assumeTrue(sqliteLoads());
        File file = new File(dir, "user.db");
        assertTrue(file.createNewFile());
        // Opened on the service's thread, to which sqlite4java confines the connection
        SqliteDatabase db = TorrevexService.executor().executeForResult(() -> {
            try {
                return new SqliteDatabase(file);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            }
        });
        db.execute("CREATE TABLE t (a TEXT)");
        for (Executable call : List.<Executable>of(
                () -> db.compileStatement("INSERT INTO none VALUES (1)"),
                () -> db.execute("DROP TABLE none"),
                () -> db.execute("INSERT INTO none VALUES (?)", new Object[]{"x"}),
                () -> db.query(false, "none", null, null, null, null, null, null, null),
                () -> db.query("SELECT * FROM none", null))) {
            assertInstanceOf(SQLiteException.class, assertThrows(DatabaseException.class, call).getCause());
        }
        // A value it cannot bind
        assertNull(assertThrows(DatabaseException.class, () -> db.execute("INSERT INTO t VALUES (?)", new Object[]{1.5})).getCause());
        db.close();
    }

    @Test
    void missingFileDoesNotOpen(@TempDir File dir) {
        assumeTrue(sqliteLoads());
        File missing = new File(dir, "missing.db");
        assertThrows(SQLiteException.class, () -> new SqliteDatabase(missing));
        assertFalse(missing.exists());
    }
}
