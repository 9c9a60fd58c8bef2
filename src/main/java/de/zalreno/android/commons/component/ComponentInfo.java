package de.zalreno.android.commons.component;

/**
 * The binding of one component class. It is shared by all types and qualifiers the class is bound under.
 */
final class ComponentInfo<T> {

	private final Class<? extends T> mComponentClass;

	private final boolean mSingleton;

	ComponentInfo(final Class<? extends T> componentClass, final boolean singleton) {
		mComponentClass = componentClass;
		mSingleton = singleton;
	}

	public Class<? extends T> getComponentClass() {
		return mComponentClass;
	}

	/**
	 * @return True if one instance is created and then reused.
	 */
	public boolean isSingleton() {
		return mSingleton;
	}
}
