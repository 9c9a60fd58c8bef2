/*
 * Tests the component container that Components.init builds from the test components: singleton
 * sharing, injection through constructors, fields and setters with @Named qualifiers, and the
 * failures for a lookup with no matching component and for a constructor cycle. setUp calls init
 * again before each test. The first test expects a call to init to hand out new singletons
 * afterwards.
 */
package de.zalreno.android.commons.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import de.zalreno.android.tommy.picture.PictureService;
import de.zalreno.android.tommy.picture.PictureServiceApi1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The container, through Components.init; the test components below are listed in the test class path's
 * components.list.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	/**
	 * Part has two named components, and the test expects an unqualified lookup of Part to fail
	 * with "No component".
	 */
	interface Part { }

	@Component(Part.class) @Named("left") @Singleton
	static class LeftPart implements Part { }

	@Component(Part.class) @Named("right")
	static class RightPart implements Part { }

	interface Motor { }

	@Component(Motor.class) @Named("v8") @Singleton
	static class V8 implements Motor { }

	/**
	 * Car is not a singleton, so each lookup builds a new Car. Its Motor resolves to the V8
	 * singleton and its Application to the one passed to init.
	 */
	@Component
	static class Car {
		final Motor mMotor;
		final Application mApp;
		@Inject @Named("left") Part mLeft;
		Part mRight;

		@Inject
		Car(final Motor motor, final Application app) {
			mMotor = motor;
			mApp = app;
		}

		@Inject
		public void setRight(@Named("right") final Part right) {
			mRight = right;
		}
	}

	/**
	 * Hen and Rooster are singletons that refer to each other through fields. The test expects
	 * hen.mMate.mMate to be the same Hen.
	 */
	@Component @Singleton
	static class Hen { @Inject Rooster mMate; }

	@Component @Singleton
	static class Rooster { @Inject Hen mMate; }

	/**
	 * Chicken and Egg each need the other in their constructors. The test expects this cycle to
	 * fail with "Circular".
	 */
	@Component
	static class Chicken { @Inject Chicken(final Egg egg) { } }

	@Component
	static class Egg { @Inject Egg(final Chicken chicken) { } }

	/**
	 * The test expects a lookup of this class to fail with "No component".
	 */
	@Component @ApiVersion(10000)
	static class Future { }

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Components.init(mApp);
	}

	@Test
	public void buildsServiceGraphWithOneSingletonPerClass() {
		final PictureService service = Components.getComponents().getInstance(PictureService.class);

		// The service singleton is shared between lookups by its interface and by its
		// implementation class.
		assertSame(service, Components.getComponents().getInstance(PictureServiceApi1.class));
		Components.init(mApp);
		assertNotSame(service, Components.getComponents().getInstance(PictureService.class));
	}

	@Test
	public void injectsConstructorFieldsAndSetters() {
		final Components components = Components.getComponents();
		final Car car = components.getInstance(Car.class);

		assertSame(mApp, car.mApp);
		assertSame(components.getInstance(Motor.class), car.mMotor);
		assertSame(components.getInstance("left", Part.class), car.mLeft);
		assertTrue(car.mRight instanceof RightPart);

		final Car other = components.getInstance(Car.class);
		assertNotSame(car, other);
		assertSame(car.mMotor, other.mMotor);
		assertNotSame(car.mRight, other.mRight);

		// Singletons may refer to each other through fields.
		final Hen hen = components.getInstance(Hen.class);
		assertSame(hen, hen.mMate.mMate);
	}

	@Test
	public void reportsMissingBindingAndCycle() {
		assertFails(Part.class, "No component");
		assertFails(Future.class, "No component");
		assertFails(Chicken.class, "Circular");
	}

	/**
	 * The exception message is passed as the assertion text, so a failure shows the message that
	 * was actually thrown.
	 */
	private static void assertFails(final Class<?> type, final String message) {
		try {
			Components.getComponents().getInstance(type);
			fail(type + " created");
		}
		catch (final ComponentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
