/*
 * Builds and wires component objects by reflection, using the binder to look up a registration per
 * type and qualifier and to reuse cached instances. Requests enter through getInstance or inject.
 * resolveInstance either returns a cached object or calls createInstance, which picks a
 * constructor, resolves its parameters recursively, caches the result and then fills @Inject
 * fields and setters, which can recurse again. One stack of classes under construction is threaded
 * through a whole request so that circular construction is detected.
 */
package de.zalreno.android.commons.component;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Named;

final class Injector {

	private final ComponentBinder mBinder;
	
	Injector(final ComponentBinder binder) {
		mBinder = binder;
	}
	
	public ComponentBinder getComponentBinder() {
		return mBinder;
	}
	
	/**
	 * The cast is unchecked: the runtime type is whatever the binder registered for this type and
	 * qualifier. Every failure, including a missing registration, comes back wrapped in a
	 * ComponentException.
	 */
	public <T> T getInstance(final String qualifier, final Class<T> type) throws ComponentException {
		try {
			return (T)resolveInstance(type, qualifier, new Stack<Class<?>>());
		}
		catch (Exception e) {
			throw new ComponentException("Unable to instantiate component: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Fields are filled before setters, and both share one visited stack.
	 */
	public void inject(final Object parent) throws ComponentException {
		try {
			final Stack<Class<?>> visited = new Stack<Class<?>>();
			
			injectMembers(parent, visited);
			injectSetters(parent, visited);
		}
		catch (Exception e) {
			throw new ComponentException("Unable to inject components: " + e.getMessage(), e);
		}
	}
	
	private void injectMembers(final Object parent, final Stack<Class<?>> visited) throws InstantiationException, IllegalAccessException, InvocationTargetException, ComponentException {
		Class<?> modelClass = parent.getClass();
		
		do {
			for (final Field field : modelClass.getDeclaredFields()) {
				// Final fields are never written, and fields already holding a value are left
				// alone, so a second inject call keeps earlier results.
				if (Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				
				field.setAccessible(true);
				if (field.get(parent) != null) {
					continue;
				}
				
				if (field.isAnnotationPresent(Inject.class)) {
					final Class<?> type = field.getType();
					
					final Named named = field.getAnnotation(Named.class);
					
					field.set(parent, resolveInstance(type, named == null ? "" : named.value(), visited));
				}
			}
			
			// Walks up to but not including Object, so private fields declared in superclasses are
			// injected too.
			modelClass = modelClass.getSuperclass();			
		} while (!modelClass.equals(Object.class));
	}
	
	private void injectSetters(final Object parent, final Stack<Class<?>> visited) throws InstantiationException, IllegalAccessException, InvocationTargetException, ComponentException {
		// getMethods lists only public methods, inherited ones included; an @Inject method without
		// parameters is skipped below.
		for (final Method method : parent.getClass().getMethods()) {
			if (!method.isAnnotationPresent(Inject.class)) {
				continue;
			}
			
			final Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes.length <= 0) {
				continue;
			}
			
			final Object[] paramValues = resolveParameterValues(paramTypes, method.getParameterAnnotations(), visited);
			
			method.setAccessible(true);
			method.invoke(parent, paramValues);
		}
	}
	
	private Object[] resolveParameterValues(final Class<?>[] paramTypes, final Annotation[][] paramAnnotations, final Stack<Class<?>> visited) throws InstantiationException, IllegalAccessException, InvocationTargetException, ComponentException {
		final Object[] paramValues = new Object[paramTypes.length];
		
		for (int i = 0; i < paramTypes.length; i++) {
			final Class<?> type = paramTypes[i];
			
			// Only the first @Named on a parameter counts; a parameter without one resolves with
			// qualifier "", as fields do.
			String qualifier = null;
			for (final Annotation annotation : paramAnnotations[i]) {
				if (annotation.annotationType().equals(Named.class)) {
					qualifier = ((Named)annotation).value();
					break;
				}
			}
			if (qualifier == null) qualifier = "";
			
			paramValues[i] = resolveInstance(type, qualifier, visited);
		}
		
		return paramValues;
	}
	
	private Object resolveInstance(final Class<?> type, final String qualifier, final Stack<Class<?>> visited) throws InstantiationException, IllegalAccessException, InvocationTargetException, ComponentException {
		final ComponentInfo<?> info = mBinder.find(type, qualifier);
		
		if (info == null) {
			throw new ComponentException("No component for '" + type + "' and qualifier '" + qualifier + "' found.");
		}
		
		// Locking the registration serialises the cache lookup and creation for that component
		// across threads.
		synchronized (info) {
			Object instance = mBinder.findInstance(info);
			
			if (instance != null) {
				return instance;
			}
			
			return createInstance(info, visited);
		}
	}
	
	private Object createInstance(final ComponentInfo<?> info, final Stack<Class<?>> visited) throws InstantiationException, IllegalAccessException, InvocationTargetException, ComponentException {
		final Class<? extends Object> modelClass = info.getComponentClass();
		
		// A class already on the stack means its construction led back to itself, e.g. A's
		// constructor needs B and B's constructor needs A.
		if (visited.contains(modelClass)) {
			throw new ComponentException("Circular dependency injection for component '" + modelClass + "'.");
		}
		
		// At first we have to check if a constructur exists that uses the "Inject" annotation.
		Constructor<?> constructor = null;
		
		for (final Constructor<?> ctr : modelClass.getDeclaredConstructors()) {
			if (ctr.isAnnotationPresent(Inject.class)) {
				if (constructor == null) {
					constructor = ctr;
				}
				else {
					throw new ComponentException("Ambiguous constrcutor definition for component '" + modelClass + "' (only one constructur with inject annotation expected).");
				}
			}
		}
		
		// Without an @Inject constructor, the declared no-argument constructor is used whatever
		// its visibility; more than one @Inject constructor was rejected above.
		if (constructor == null) {
			try {
				constructor = modelClass.getDeclaredConstructor();
			}
			catch (NoSuchMethodException e) {
				throw new ComponentException("No default constrcutor and no inject annotated constructor available for component '" + modelClass + "'.", e);
			}
		}
		
		constructor.setAccessible(true);
		
		visited.push(modelClass);
		
		// Now we have to resolve the parameter values for construction.
		final Object[] parameterValues = resolveParameterValues(
			constructor.getParameterTypes(),
			constructor.getParameterAnnotations(),
			visited
		);
		
		// Now create the component instance and store it in the cache
		constructor.setAccessible(true);
		Object instance = constructor.newInstance(parameterValues);
		// The instance is cached before its fields and setters are filled.
		mBinder.cacheInstance(info, instance);

		// An now we have to inject the members and setter dependencies
		if (info.isSingleton()) {
			visited.pop();
		}
		
		injectMembers(instance, visited);
		injectSetters(instance, visited);
		
		if (!info.isSingleton()) {
			visited.pop();
		}
		
		return instance;
	}
}
