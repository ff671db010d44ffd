package com.melnevo.service.base;

import jakarta.ws.rs.NotFoundException;

import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the services that keep a list of named elements (e.g. storage backends) with permissions per
 * element: the subclass stores, reads and removes the elements and their permissions, this class keeps both in step.
 *
 * @param <T> the elements as the service exchanges them
 */
public abstract class ElementListServiceBase<T> extends ApiBase {

	/** Returns the element with the name; answers 404 if there is none. */
	protected T getElementWithExistsCheck(String elementName) throws StorageException {
		T element = getElement(elementName);
		// A null from the subclass is turned into 404, naming the requested element.
		if (element == null) {
			throw new NotFoundException("'%s' does not exist.".formatted(elementName));
		}
		return element;
	}

	/** Stores the new element and then its permissions; a failed creation creates no permissions. */
	protected void createElementAndPermissions(T newElement) throws StorageException {
		// The element is stored first: if that throws, for example on an invalid element, no
		// permissions are created for it.
		createElement(newElement);
		createPermissions(newElement);
	}

	/** Removes the element and then its permissions. */
	protected void deleteElementAndPermissions(T element) throws StorageException {
		// The element is removed before its permissions; if removing the permissions fails, the
		// element is already gone and its permissions remain.
		deleteElement(element);
		deletePermissions(element);
	}

	/** Returns the element with the name, or {@code null}. */
	protected abstract @Nullable T getElement(String elementName) throws StorageException;

	/** Stores the new element; fails (e.g. with a bad request) if it is invalid. */
	protected abstract void createElement(T newElement) throws StorageException;

	/** Creates the permissions of the new element. */
	protected abstract void createPermissions(T newElement) throws StorageException;

	/** Replaces the old element by the updated one. */
	protected abstract void updateElement(T oldElement, T updatedElement) throws StorageException;

	/** Removes the element. */
	protected abstract void deleteElement(T element) throws StorageException;

	/** Removes the permissions of the element. */
	protected abstract void deletePermissions(T element) throws StorageException;
}
