package de.zalreno.android.commons.database;

import android.content.Context;
import android.util.AndroidRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Loads SQL scripts from the app's assets. File names are built from patterns containing {dbName}
 * and {version} tokens.
 */
public final class AssetsSqlScriptProvider implements SqlScriptProvider {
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
	 * This method returns the default assets SQL script provider, which uses "database/{dbName}/sql/schema.sql" as 
	 * default file name for the CREATE file and "database/{dbName}/sql/delta_{version}.sql" for DELTA files.
	 * 
	 * @return This method returns the default SQL SCRIPT provider implementation.
	 */
	public static SqlScriptProvider getDefaultAssetsSqlScriptProvider() {
		// The shared default provider is created once, under the class lock, on first request.
		synchronized (AssetsSqlScriptProvider.class) {
			if (defaultProvider == null) {
				defaultProvider = new AssetsSqlScriptProvider(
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
	 * @return This method returns the assets SQL script provider instance.
	 * @throws IllegalArgumentException Will be thrown if at least one of the arguments are null or empty.
	 */
	public static SqlScriptProvider getAssetsSqlScriptProvider(final String createSchemaFile, final String deltaFilePattern) throws IllegalArgumentException {
		return new AssetsSqlScriptProvider(createSchemaFile, deltaFilePattern);
	}
	
	private final String mCreationSchemaFile;
	
	private final String mDeltaFilePattern;
	
	/**
	 * Reads the whole file into memory, decodes it as UTF-8 and splits it at every ';', including
	 * one inside a string literal. Trailing empty parts are dropped, but trailing whitespace is
	 * kept: "A;B;\n" gives ["A", "B", "\n"]. The returned list is fixed-size. Any failure, such as
	 * a missing file, becomes a DataRuntimeException.
	 */
	private static List<String> loadSQL(final Context context, final String filename) throws DataRuntimeException {		
		try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			try (final InputStream in = context.getAssets().open(filename)) {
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
			throw new DataRuntimeException("Error while reading SQL data from assets file '" + filename + "': " + e.getMessage(), e);
		}
	}
	
	private AssetsSqlScriptProvider(final String createSchemaFile, final String deltaFilePattern) throws IllegalArgumentException {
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
	public List<String> getCreationSchema(final Context context, final String dbName) throws AndroidRuntimeException {
		// The tokens are regular expressions and dbName is used as a replacement string, so '$'
		// and '\' in dbName are treated specially.
		final String creationSchemaFile = mCreationSchemaFile.replaceAll(TOKEN_DB_NAME, dbName);		
		return loadSQL(context, creationSchemaFile);
	}

	/**
	 * @see de.zalreno.android.commons.database.SqlScriptProvider#getDeltaScript(Context, String, int)
	 */
	@Override
	public List<String> getDeltaScript(final Context context, final String dbName, final int version) throws AndroidRuntimeException {
		// Example: dbName "shop" and version 3 with the default pattern give
		// "database/shop/sql/delta_3.sql".
		final String deltaFile = mDeltaFilePattern.replaceAll(TOKEN_DB_NAME, dbName)
												  .replaceAll(TOKEN_VERSION, String.valueOf(version));

		return loadSQL(context, deltaFile);
	}
}
