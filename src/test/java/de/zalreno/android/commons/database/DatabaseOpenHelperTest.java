/*
 * Checks that the class-path and assets script providers return the same creation schema and delta
 * script for database "test". It also checks that DatabaseOpenHelper creates a file database at
 * version 1 and later upgrades it to version 3. Both helpers share one path, so the upgrade runs
 * on the data that creation left behind.
 */
package de.zalreno.android.commons.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The script providers read database/test/sql/ from the test class path and the test assets.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void providersLoadSchemaAndDelta() {
		final SqlScriptProvider classPath = ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider();
		final SqlScriptProvider assets = AssetsSqlScriptProvider.getDefaultAssetsSqlScriptProvider();

		for (final SqlScriptProvider provider : Arrays.asList(classPath, assets)) {
			// In the expected statement lists, every piece after the first starts with the line
			// break that followed the previous statement. Each list ends with that line break on
			// its own.
			assertEquals(Arrays.asList("CREATE TABLE tbl_item (id INTEGER PRIMARY KEY, name TEXT NOT NULL)",
					"\nINSERT INTO tbl_item (id, name) VALUES (1, 'one')", "\n"),
					provider.getCreationSchema(mApp, "test"));
			assertEquals(Arrays.asList("ALTER TABLE tbl_item ADD COLUMN size INTEGER", "\n"),
					provider.getDeltaScript(mApp, "test", 2));
			// The test expects a version that has no delta script to throw DataRuntimeException.
			try {
				provider.getDeltaScript(mApp, "test", 9);
				fail();
			}
			catch (final DataRuntimeException e) {
				// no delta_9.sql
			}
		}
	}

	@Test
	public void createsFromSchemaAndUpgradesByDeltas() {
		final String path = new File(mApp.getFilesDir(), "test.db").getAbsolutePath();
		final SqlScriptProvider provider = ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider();

		// At version 1, only the creation schema is run.
		final DatabaseOpenHelper created = DatabaseOpenHelper.getInstance(mApp, "test", 1, provider, path);
		assertEquals(1, created.getWritableDatabase().getVersion());
		created.close();

		// The column added by delta 2 has no default. Its value of 3 must therefore be set by a
		// later step of the upgrade to version 3.
		final DatabaseOpenHelper upgraded = DatabaseOpenHelper.getInstance(mApp, "test", 3, provider, path);
		final SQLiteDatabase db = upgraded.getWritableDatabase();
		try (Cursor c = db.rawQuery("SELECT name, size FROM tbl_item", null)) {
			c.moveToFirst();
			assertEquals("one", c.getString(0));
			assertEquals(3, c.getInt(1));
			// A count of 1 shows that the schema's INSERT ran only once across creation and
			// upgrade.
			assertEquals(1, c.getCount());
		}
		assertEquals(3, db.getVersion());
		upgraded.close();
	}
}
