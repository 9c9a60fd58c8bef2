package de.zalreno.android.commons.component;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the container creates. It is bound under the types given here and under its own class;
 * a {@link javax.inject.Named} on the class gives the qualifier of these bindings.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {

	/**
	 * The types the component is bound to; empty binds the class only under itself.
	 */
	Class<?>[] value() default {};
}
