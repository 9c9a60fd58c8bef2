package de.zalreno.android.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Map;

/**
 * An ObjectInputStream that reads objects of the expected classes only, besides the maps and
 * collections of java.util that hold them. A stored file that another app replaced can thus make
 * it create no object of any other class.
 */
public class CheckedObjectInputStream extends ObjectInputStream {

	private final Class<?>[] mExpected;

	/**
	 * @param expected The classes the stream holds, each with its subclasses, so that an interface
	 *                 stands for its implementations.
	 */
	public CheckedObjectInputStream(final InputStream input, final Class<?>... expected) throws IOException {
		super(input);
		mExpected = expected;
	}

	@Override
	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		final Class<?> type = super.resolveClass(desc);
		if ((Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))
				&& type.getName().startsWith("java.util.")) {
			return type;
		}
		for (final Class<?> expected : mExpected) {
			if (expected.isAssignableFrom(type)) {
				return type;
			}
		}
		throw new InvalidClassException(desc.getName(), "The class is not expected.");
	}
}
