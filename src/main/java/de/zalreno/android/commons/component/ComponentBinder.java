package de.zalreno.android.commons.component;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bindings of the container: per type and qualifier the {@link ComponentInfo}, plus the instances of the
 * singletons created so far.
 */
final class ComponentBinder {

	private final Map<Class<?>, Map<String, ComponentInfo<?>>> mBindings = new HashMap<>();

	private final Map<ComponentInfo<?>, Object> mInstances = new ConcurrentHashMap<>();

	/**
	 * Binds the component under the type and qualifier, replacing an earlier binding of both.
	 */
	void bind(final Class<?> type, final String qualifier, final ComponentInfo<?> info) {
		Map<String, ComponentInfo<?>> qualified = mBindings.get(type);
		if (qualified == null) {
			qualified = new HashMap<>();
			mBindings.put(type, qualified);
		}
		qualified.put(qualifier, info);
	}

	/**
	 * Finds the binding of the type and qualifier. The empty qualifier with no unqualified binding takes the
	 * type's only binding.
	 *
	 * @return The binding or null if there is none.
	 */
	public ComponentInfo<?> find(final Class<?> type, final String qualifier) {
		final Map<String, ComponentInfo<?>> qualified = mBindings.get(type);
		if (qualified == null) {
			return null;
		}

		final ComponentInfo<?> info = qualified.get(qualifier);
		if (info == null && qualifier.isEmpty() && qualified.size() == 1) {
			return qualified.values().iterator().next();
		}
		return info;
	}

	/**
	 * @return The singleton instance of the binding, or null if none has been created (always for non-singletons).
	 */
	public Object findInstance(final ComponentInfo<?> info) {
		return mInstances.get(info);
	}

	/**
	 * Keeps the instance of a singleton binding; instances of other bindings are not kept.
	 */
	public void cacheInstance(final ComponentInfo<?> info, final Object instance) {
		if (info.isSingleton()) {
			mInstances.put(info, instance);
		}
	}
}
