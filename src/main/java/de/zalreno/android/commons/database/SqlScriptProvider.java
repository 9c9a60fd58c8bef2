package de.zalreno.android.commons.database;

import android.content.Context;
import android.util.AndroidRuntimeException;

import java.util.List;

/**
 * Provides the SQL scripts of a database: the schema which creates it and the delta scripts which upgrade
 * it to a version. A script is given as its list of statements.
 */
public interface SqlScriptProvider {

	/**
	 * @return The statements which create the database of the given name.
	 */
	List<String> getCreationSchema(Context context, String dbName) throws AndroidRuntimeException;

	/**
	 * @return The statements which upgrade the database of the given name from version - 1 to version.
	 */
	List<String> getDeltaScript(Context context, String dbName, int version) throws AndroidRuntimeException;
}
