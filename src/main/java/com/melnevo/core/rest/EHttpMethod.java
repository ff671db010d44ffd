package com.melnevo.core.rest;

/** The HTTP request methods. */
public enum EHttpMethod {
	/** GET */
	GET,
	/** HEAD */
	HEAD,
	/** POST */
	POST,
	/** PUT */
	PUT,
	/** DELETE */
	DELETE,
	/** CONNECT */
	CONNECT,
	/** OPTIONS */
	OPTIONS,
	/** TRACE */
	TRACE,
	/** PATCH */
	PATCH
}
