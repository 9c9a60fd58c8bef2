package de.zalreno.android.commons.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;
import java.util.List;

/**
 * This class implements some SQL helper methods which simplifies the database access belows the SQLite database
 * API. 
 */
public final class SqlHelper {
	/**
	 * This method is the implementation of the query method which returns one single row. The first row
	 * will be fetched here and mapped by the row mapper routine.
	 * 
	 * @param database The SQL lite database which should be used to execute the query.
	 * @param sql The complete SQL statement which should be executed.
	 * @param mapper The row mapper which can create the row objects out of a result set row entry.
	 * @param values The corresponding PreparedStatement based column values.
	 * @return This method returns the query result or null if nothing can be found. 
	 * @throws DataRuntimeException Will be thrown if any SQL or data related error occurred.  
	 */
	public static <T> T queryForObject(
			final SQLiteDatabase database, 
			final String sql, 
			final RowMapper<T> mapper,
			final Object... values
		) throws DataRuntimeException {
		
		// The reference keeps the database open until the query and the mapping are done.
		database.acquireReference();
		try {
			try (final Cursor c = database.rawQueryWithFactory(bindingFactory(values), sql, null, null)) {
				// An empty result gives null, and so does a mapper that returns null. A second row
				// is an error even when the first mapped fine.
				if (c.moveToFirst()) {
					T result = mapper.mapRow(c);
					
					if (c.moveToNext()) {
						throw new DataRuntimeException("Only 1 result expected.");
					}
					
					return result;
				}
				
				return null;
			}
		}
		catch (final DataRuntimeException e) {
			// Already a DataRuntimeException, so it is rethrown as is to keep its message.
			throw e;
		}
		catch (final Exception e) {
			throw new DataRuntimeException(e.getMessage(), e);
		}
		finally {
			database.releaseReference();
		}
	}
	
	/**
	 * Runs the query and maps every result row; rows mapped to null are skipped.
	 */
	public static <T> List<T> queryForList(
			final SQLiteDatabase database, 
			final String sql, 
			final RowMapper<T> mapper,
			final Object... values
		) throws DataRuntimeException {
		
		database.acquireReference();
		try {
			final List<T> result = new LinkedList<>();
			
			try (final Cursor c = database.rawQueryWithFactory(bindingFactory(values), sql, null, null)) {
				if (c.moveToFirst()) {
					do {						
						final T item = mapper.mapRow(c);
						// Rows the mapper turns into null are skipped. A query with no rows gives
						// an empty list, never null.
						if (item != null) {
							result.add(item);
						}
					} 
					while (c.moveToNext());
				}
			}
			catch (final DataRuntimeException e) {
				throw e;
			}
			catch (final Exception e) {
				throw new DataRuntimeException(e.getMessage(), e);
			}
			
			return result;
		}
		finally {
			database.releaseReference();
		}
	}
	
	/**
	 * Executes a single SQL statement with the given bind values.
	 */
	public static void execute(final SQLiteDatabase database, final String sql, final Object... values) throws DataRuntimeException {
		try {
			database.acquireReference();			
			
			try {
				database.execSQL(sql, values);
			}
			finally {
				database.releaseReference();
			}
		}
		catch (final DataRuntimeException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new DataRuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Executes the statement once for every parameter set of the batch within a single transaction.
	 */
	public static void executeBatch(final SQLiteDatabase database, final String sql, final SqlBatch batch) throws DataRuntimeException {
		try {		
			database.acquireReference();
			try {
				database.beginTransaction();
				try {
					// The statement is compiled once and reused for every parameter set. Each
					// non-null value is bound as text via String.valueOf.
					final SQLiteStatement statement = database.compileStatement(sql);
					try {
						while (batch.hasNext()) {
							final Object[] params = batch.next();
							
							for (int i = 0; i < params.length; i++) {
								// The index for this call starts with 1, not with 0.
								if (params[i] == null) {
									statement.bindNull(i + 1);
								}
								else {
									statement.bindString(i + 1, String.valueOf(params[i]));
								}								
							}
							
							statement.execute();
							// Clearing the bindings stops a shorter parameter set from reusing
							// values left over from the previous row.
							statement.clearBindings();
						}
						
						// Reached only when every row has run. If any row fails, endTransaction
						// rolls back the whole batch.
						database.setTransactionSuccessful();
					}
					finally {
						statement.close();
					}
				}
				finally {
					database.endTransaction();
				}
			}
			finally {
				database.releaseReference();
			}
		}
		catch (final Exception e) {
			throw new DataRuntimeException(e.getMessage(), e);
		}
	}
	
	private static SQLiteDatabase.CursorFactory bindingFactory(final Object... values) {
		final String[] args = convertToStringArray(values);
		// rawQuery rejects null arguments, so the factory binds them itself, a null one as SQL NULL.
		return (db, driver, editTable, query) -> {
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					query.bindNull(i + 1);
				}
				else {
					query.bindString(i + 1, args[i]);
				}
			}
			return new SQLiteCursor(driver, editTable, query);
		};
	}
	
	private static String[] convertToStringArray(final Object... source) {
		// Null varargs mean no bind arguments. Null elements stay null in the result.
		if (source == null) {
			return new String[0];
		}
		
		final String[] target = new String[source.length];
		
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null) {
				target[i] = String.valueOf(source[i]);
			}
		}
		
		return target;
	}

	private SqlHelper() { }
}
