package de.zalreno.android.commons.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.zalreno.android.commons.util.StringUtils;

import java.util.List;

/**
 * Opens a database file at a given path. A new database is created by the provider's creation schema, an
 * older one upgraded by the provider's delta scripts, one per version.
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Creates the helper of the database file at dbPath (an absolute path).
	 *
	 * @param context The context to open the database with.
	 * @param dbName The name the provider's scripts are looked up by.
	 * @param version The version the database must have.
	 * @param provider The provider of the creation schema and delta scripts.
	 * @param dbPath The absolute path of the database file.
	 * @return The helper; its database is opened on the first request.
	 */
	public static DatabaseOpenHelper getInstance(final Context context, final String dbName, final int version,
			final SqlScriptProvider provider, final String dbPath) {
		return new DatabaseOpenHelper(context, dbName, version, provider, dbPath);
	}

	private final Context mContext;

	private final String mDbName;

	private final SqlScriptProvider mProvider;

	private DatabaseOpenHelper(final Context context, final String dbName, final int version,
			final SqlScriptProvider provider, final String dbPath) {
		super(context, dbPath, null, version);
		mContext = context;
		mDbName = dbName;
		mProvider = provider;
	}

	/**
	 * Runs the creation schema (in the transaction SQLiteOpenHelper opens).
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		execute(db, mProvider.getCreationSchema(mContext, mDbName));
	}

	/**
	 * Runs the delta scripts of the versions oldVersion + 1 up to newVersion, in order.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			execute(db, mProvider.getDeltaScript(mContext, mDbName, version));
		}
	}

	private static void execute(final SQLiteDatabase db, final List<String> statements) {
		// The providers split scripts at ';', which leaves blank parts, e.g. after the last statement.
		for (final String statement : statements) {
			if (!StringUtils.isBlank(statement)) {
				db.execSQL(statement);
			}
		}
	}
}
