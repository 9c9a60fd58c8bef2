package de.zalreno.android.commons.database;

import android.database.Cursor;

/**
 * Maps the current row of a cursor to an object.
 *
 * @param <T> The type of the mapped objects.
 */
public interface RowMapper<T> {

	/**
	 * Maps the row the cursor points to. The cursor must not be moved.
	 *
	 * @return The mapped object; null skips the row in lists.
	 */
	T mapRow(Cursor cursor) throws DataRuntimeException;
}
