package de.zalreno.android.commons.database;

/**
 * The parameter sets of a batch statement, one per execution (see {@link SqlHelper#executeBatch}).
 */
public interface SqlBatch {

	/**
	 * @return True if another parameter set follows.
	 */
	boolean hasNext();

	/**
	 * @return The next parameter set, its values in the order of the statement's place holders.
	 */
	Object[] next();
}
