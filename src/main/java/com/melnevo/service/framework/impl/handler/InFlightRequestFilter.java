package com.melnevo.service.framework.impl.handler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Counts the requests in progress and can block new ones (answered with 503 Service Unavailable), e.g. to wait
 * until the server is idle.
 */
/* package */ class InFlightRequestFilter implements Filter {

	/** Guards the fields. */
	private final Object lock = new Object();

	/** The number of requests in progress. */
	private int activeRequests = 0;

	/** Whether new requests are refused. */
	private boolean blocked = false;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Check and increment share the lock. A request is either refused or counted before a
		// waiter can see zero.
		synchronized (lock) {
			if (blocked) {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
						"The server does not accept requests at the moment.");
				return;
			}
			activeRequests++;
		}
		try {
			chain.doFilter(request, response);
		} finally {
			synchronized (lock) {
				activeRequests--;
				lock.notifyAll();
			}
		}
	}

	/** Refuses new requests from now on. */
	/* package */ void blockNewRequests() {
		synchronized (lock) {
			blocked = true;
		}
	}

	/** Accepts new requests again. */
	/* package */ void unblockNewRequests() {
		synchronized (lock) {
			blocked = false;
		}
	}

	/** Waits until no request is in progress. */
	/* package */ void waitForActiveRequestsToComplete() throws InterruptedException {
		synchronized (lock) {
			while (activeRequests > 0) {
				// Looping rechecks the count, because notifyAll fires after every finished
				// request, not only the last.
				lock.wait();
			}
		}
	}
}
