package com.melnevo.core.cdi;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.CDIProvider;
import jakarta.enterprise.util.TypeLiteral;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides {@link CDI#current()} for code that looks up beans by class, as no CDI container runs in this server:
 * selecting a class without qualifiers yields one instance of it per process, created with its constructor without
 * parameters. Bean managers, qualifiers and type literals are not supported; as there is no bean manager, other
 * libraries see no CDI container. Registered through {@code META-INF/services}.
 */
public class SingletonCdiProvider implements CDIProvider {

	/** The instances by class. */
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	/** The root of the lookups. */
	private static final SingletonCdi<Object> CDI_ROOT = new SingletonCdi<>(Object.class);

	@Override
	public CDI<Object> getCDI() {
		// All lookups start from one shared root, which stands for Object.
		return CDI_ROOT;
	}

	/** The lookup of the beans of a class. */
	private static final class SingletonCdi<T> extends CDI<T> {

		/** The class looked up. */
		private final Class<T> beanClass;

		private SingletonCdi(Class<T> beanClass) {
			this.beanClass = beanClass;
		}

		@Override
		public BeanManager getBeanManager() {
			throw new UnsupportedOperationException("No CDI container runs in this server");
		}

		@Override
		public Instance<T> select(Annotation... qualifiers) {
			if (qualifiers.length > 0) {
				throw new UnsupportedOperationException("Qualifiers are not supported");
			}
			// Without qualifiers the lookup is this same class again.
			return this;
		}

		@Override
		public <U extends T> Instance<U> select(Class<U> subtype, Annotation... qualifiers) {
			// Any qualifiers are checked by the new lookup's select.
			return new SingletonCdi<>(subtype).select(qualifiers);
		}

		@Override
		public <U extends T> Instance<U> select(TypeLiteral<U> subtype, Annotation... qualifiers) {
			throw new UnsupportedOperationException("Type literals are not supported");
		}

		@Override
		public T get() {
			Object instance = INSTANCES.get(beanClass);
			if (instance == null) {
				Object created = create(beanClass);
				// Two threads may both create an instance, but only the first stored is kept and
				// returned to both. The other is dropped, so constructors must tolerate running
				// more than once.
				Object previous = INSTANCES.putIfAbsent(beanClass, created);
				instance = previous != null ? previous : created;
			}
			return beanClass.cast(instance);
		}

		private static Object create(Class<?> beanClass) {
			try {
				// Only a public constructor without parameters is found. Others fail with
				// NoSuchMethodException.
				return beanClass.getConstructor().newInstance();
			} catch (InvocationTargetException | InstantiationException | IllegalAccessException
					| NoSuchMethodException e) {
				throw new IllegalStateException("Cannot create a bean of " + beanClass.getName(), e);
			}
		}

		@Override
		public Iterator<T> iterator() {
			// Always exactly one element, created on demand.
			return List.of(get()).iterator();
		}

		@Override
		public boolean isUnsatisfied() {
			// Always satisfied. A class that cannot be built fails only in get().
			return false;
		}

		@Override
		public boolean isAmbiguous() {
			return false;
		}

		@Override
		public void destroy(T instance) {
			// Removes only if this exact instance is held, so destroying another object keeps the
			// singleton. After removal the next get() creates a new one.
			INSTANCES.remove(beanClass, instance);
		}

		@Override
		public Handle<T> getHandle() {
			throw new UnsupportedOperationException("Handles are not supported");
		}

		@Override
		public Iterable<? extends Handle<T>> handles() {
			throw new UnsupportedOperationException("Handles are not supported");
		}
	}
}
