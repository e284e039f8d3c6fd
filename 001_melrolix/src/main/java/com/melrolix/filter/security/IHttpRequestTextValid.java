/*
 * Contract that takes an incoming HttpServletRequest and returns a validated request, possibly
 * throwing IOException.
 */
package com.melrolix.filter.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface IHttpRequestTextValid{
	public HttpServletRequest getValidatedRequest(HttpServletRequest request) throws IOException;
	/**
	 * Overload that also receives a string array, whose handling is left to each implementation.
	 */
	public HttpServletRequest getValidatedRequest(HttpServletRequest request, String[] mustfilterList)  throws IOException;
}
