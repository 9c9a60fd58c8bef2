/*
 * Exercises SqlHelper on a fresh in-memory database for each test: a batch insert, a parameterised
 * update, and queries for one object and for a list. It also checks that a failing batch is rolled
 * back as a whole, and that a single-object query over several rows is reported as an error.
 */
package de.zalreno.android.commons.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class SqlHelperTest {

	private static final String INSERT = "INSERT INTO t (id, name) VALUES (?, ?)";

	private static final RowMapper<String> NAME = cursor -> cursor.getString(0);

	private SQLiteDatabase mDb;

	@Before
	public void setUp() {
		// create(null) opens an in-memory database, so tests share no rows. tearDown closes it.
		mDb = SQLiteDatabase.create(null);
		SqlHelper.execute(mDb, "CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	/**
	 * Adapts the given rows to SqlBatch. Each Object[] supplies the parameters of one run of the
	 * statement.
	 */
	private static SqlBatch batch(final Object[]... rows) {
		final Iterator<Object[]> it = Arrays.asList(rows).iterator();
		return new SqlBatch() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Object[] next() {
				return it.next();
			}
		};
	}

	@Test
	public void executesAndQueries() {
		// The null in the second row is bound as SQL NULL. The update then replaces it with "b".
		SqlHelper.executeBatch(mDb, INSERT, batch(new Object[] {1, "a"}, new Object[] {2, null}));
		SqlHelper.execute(mDb, "UPDATE t SET name = ? WHERE id = ?", "b", 2);

		assertEquals("b", SqlHelper.queryForObject(mDb, "SELECT name FROM t WHERE id = ?", NAME, 2));
		// When no row matches, the result is null rather than an exception.
		assertNull(SqlHelper.queryForObject(mDb, "SELECT name FROM t WHERE id = ?", NAME, 9));
		assertEquals(Arrays.asList("a", "b"), SqlHelper.queryForList(mDb, "SELECT name FROM t ORDER BY id", NAME));
	}

	@Test
	public void failingBatchRowRollsBackAllAndSecondRowIsAnError() {
		SqlHelper.execute(mDb, INSERT, 1, "a");
		try {
			// The second row repeats primary key 1 and fails. Only "a" remains afterwards, so row
			// 2, which was inserted earlier in the same batch, was rolled back too.
			SqlHelper.executeBatch(mDb, INSERT, batch(new Object[] {2, "b"}, new Object[] {1, "duplicate"}));
			fail();
		}
		catch (final DataRuntimeException e) {
			assertEquals(Arrays.asList("a"), SqlHelper.queryForList(mDb, "SELECT name FROM t", NAME));
		}

		// Inserting id 2 succeeds, which confirms the rollback. The two rows then make
		// queryForObject fail.
		SqlHelper.execute(mDb, INSERT, 2, "b");
		try {
			SqlHelper.queryForObject(mDb, "SELECT name FROM t", NAME);
			fail();
		}
		catch (final DataRuntimeException e) {
			assertEquals("Only 1 result expected.", e.getMessage());
		}
	}
}
