package de.zalreno.android.commons.database;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Loads SQL scripts as resources from this class's class loader. The context argument of the
 * provider methods is not consulted.
 */
public class ClassPathSqlScriptProvider implements SqlScriptProvider {
	
	/**
	 * The token to replace character sequences which are representing the database name. 
	 */
	private static final String TOKEN_DB_NAME = "\\{dbName\\}";
	
	/**
	 * The token to replace character sequences which are representing the version patch. 
	 */
	private static final String TOKEN_VERSION = "\\{version\\}";
	
	 /**
	  * The singleton instance of the default sql script provider implementation.
	  */
	 private static SqlScriptProvider defaultProvider = null;
	 
	/**
	 * This method returns the default class path SQL script provider, which uses "database/{dbName}/sql/schema.sql" as 
	 * default file name for the CREATE file and "database/{dbName}/sql/delta_{version}.sql" for DELTA files.
	 * 
	 * @return This method returns the default SQL SCRIPT provider implementation.
	 */
	public static SqlScriptProvider getDefaultClassPathSqlScriptProvider() {
		// The shared default provider is built lazily, once, while holding the class lock.
		synchronized (ClassPathSqlScriptProvider.class) {
			if (defaultProvider == null) {
				defaultProvider = new ClassPathSqlScriptProvider(
					"database/{dbName}/sql/schema.sql",
					"database/{dbName}/sql/delta_{version}.sql"
				);
			}
			
			return defaultProvider;
		}
	}
	
	/**
	 * This method creates a new instance of a SQL script provider implementation which uses your
	 * given filename for CREATE and DELTA files.
	 * 
	 * @param createSchemaFile The name of the CREATE schema file.
	 * @param deltaFilePattern The pattern for DELTA files   
	 * @return This method returns the class path SQL script provider instance.
	 * @throws IllegalArgumentException Will be thrown if at least one of the arguments are null or empty.
	 */
	public static SqlScriptProvider getClassPathSqlScriptProvider(final String createSchemaFile, final String deltaFilePattern) throws IllegalArgumentException {
		return new ClassPathSqlScriptProvider(createSchemaFile, deltaFilePattern);
	}
	
	private final String mCreationSchemaFile;
	
	private final String mDeltaFilePattern;

	/**
	 * If no resource exists, the class loader returns a null stream, and the resulting failure is
	 * wrapped like any read error. Content is read fully, decoded as UTF-8 and split at every ';'.
	 * Trailing empty parts are dropped: "A;B;" gives ["A", "B"]. The list is fixed-size.
	 */
	private static List<String> loadSQL(final String filename) throws DataRuntimeException {		
		try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			try (final InputStream in = ClassPathSqlScriptProvider.class.getClassLoader().getResourceAsStream(filename)) {
				byte[] data = new byte[8 * 1024];
				while (true) {
					final int readCount = in.read(data);
					if (readCount == -1) {
						break;
					}
					bos.write(data, 0, readCount);
				}
			}
		
			final String sql = new String(bos.toByteArray(), "UTF8");
			
			return Arrays.asList(sql.split(";"));
		}
		catch (final Exception e) {
			throw new DataRuntimeException("Error while reading SQL data from class path '" + filename + "': " + e.getMessage(), e);
		}
	}
	
	private ClassPathSqlScriptProvider(final String createSchemaFile, final String deltaFilePattern) throws IllegalArgumentException {
		if (createSchemaFile == null || createSchemaFile.trim().equals("")) {
			throw new IllegalArgumentException("The creation file name is null or empty.");
		}
		
		if (deltaFilePattern == null || deltaFilePattern.trim().equals("")) {
			throw new IllegalArgumentException("The delta file pattern is null or empty.");
		}
		
		mCreationSchemaFile = createSchemaFile;
		mDeltaFilePattern = deltaFilePattern;
	}
	
	/**
	 * @see de.zalreno.android.commons.database.SqlScriptProvider#getCreationSchema(Context, String)
	 */
	@Override
	public List<String> getCreationSchema(final Context context, final String dbName) throws DataRuntimeException {
		// The dbName token is matched as a regular expression, and '$' or '\' in dbName has
		// special meaning in the replacement.
		final String creationSchemaFile = mCreationSchemaFile.replaceAll(TOKEN_DB_NAME, dbName);		
		return loadSQL(creationSchemaFile);
	}

	/**
	 * @see de.zalreno.android.commons.database.SqlScriptProvider#getDeltaScript(Context, String, int)
	 */
	@Override
	public List<String> getDeltaScript(final Context context, final String dbName, final int version) throws DataRuntimeException {
		// Example: dbName "shop" and version 12 give "database/shop/sql/delta_12.sql" with the
		// default pattern.
		final String deltaFile = mDeltaFilePattern.replaceAll(TOKEN_DB_NAME, dbName)
												  .replaceAll(TOKEN_VERSION, String.valueOf(version));

		return loadSQL(deltaFile);
	}
}
