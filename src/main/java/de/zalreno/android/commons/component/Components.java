package de.zalreno.android.commons.component;

import android.app.Application;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The component container of an app. {@link #init(Application)} binds every class named in the class-path
 * resource {@value #COMPONENT_LIST} (one fully qualified class name a line; every resource of that name is
 * read), then {@link #getComponents()} gives the container to take components from.
 */
public final class Components {

	static final String COMPONENT_LIST = "de/zalreno/android/commons/component/components.list";

	private static volatile Components sComponents;

	private final Injector mInjector;

	/**
	 * Creates a fresh container: the application is bound under {@link Application} and its own class, and each
	 * listed class under the types of its {@link Component} and its own class, qualified by its {@link Named}
	 * value (the empty qualifier without one). Classes whose {@link ApiVersion} is above the device's API level
	 * are left out.
	 *
	 * @throws ComponentException If the list cannot be read or names an unknown class.
	 */
	public static void init(final Application application) throws ComponentException {
		final ComponentBinder binder = new ComponentBinder();

		final ComponentInfo<?> appInfo = new ComponentInfo<>(application.getClass(), true);
		binder.bind(Application.class, "", appInfo);
		binder.bind(application.getClass(), "", appInfo);
		binder.cacheInstance(appInfo, application);

		final ClassLoader loader = Components.class.getClassLoader();
		try {
			final Enumeration<URL> lists = loader.getResources(COMPONENT_LIST);
			while (lists.hasMoreElements()) {
				try (final BufferedReader reader = new BufferedReader(
						new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (!line.isEmpty()) {
							bind(binder, Class.forName(line, false, loader));
						}
					}
				}
			}
		}
		catch (final IOException | ClassNotFoundException e) {
			throw new ComponentException("Unable to read the component list: " + e.getMessage(), e);
		}

		sComponents = new Components(new Injector(binder));
	}

	private static void bind(final ComponentBinder binder, final Class<?> componentClass) {
		final ApiVersion apiVersion = componentClass.getAnnotation(ApiVersion.class);
		if (apiVersion != null && apiVersion.value() > Build.VERSION.SDK_INT) {
			return;
		}

		final Named named = componentClass.getAnnotation(Named.class);
		final String qualifier = named == null ? "" : named.value();
		final ComponentInfo<?> info = new ComponentInfo<>(componentClass, componentClass.isAnnotationPresent(Singleton.class));

		final Component component = componentClass.getAnnotation(Component.class);
		if (component != null) {
			for (final Class<?> type : component.value()) {
				binder.bind(type, qualifier, info);
			}
		}
		binder.bind(componentClass, qualifier, info);
	}

	/**
	 * @return The container of the last {@link #init(Application)}, or null before the first.
	 */
	public static Components getComponents() {
		return sComponents;
	}

	private Components(final Injector injector) {
		mInjector = injector;
	}

	/**
	 * Returns the component bound under the type with the empty qualifier.
	 *
	 * @throws ComponentException If there is no such binding or the component cannot be created.
	 */
	public <T> T getInstance(final Class<T> type) throws ComponentException {
		return mInjector.getInstance("", type);
	}

	/**
	 * Returns the component bound under the type and qualifier, creating it with its dependencies if needed.
	 *
	 * @throws ComponentException If there is no such binding or the component cannot be created.
	 */
	public <T> T getInstance(final String qualifier, final Class<T> type) throws ComponentException {
		return mInjector.getInstance(qualifier, type);
	}
}
