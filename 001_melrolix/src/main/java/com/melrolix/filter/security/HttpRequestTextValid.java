/*
 * Wraps an incoming servlet request in a MyRequest, or in a MultiMyRequest when
 * ParseMultipartContent reports multipart content, and calls init before returning the wrapper.
 * The wrapper receives the must-filter list and two empty arrays. The one-argument form reads that
 * list from the "must" config value.
 */
package com.melrolix.filter.security;

import com.melrolix.filter.MultiMyRequest;
import com.melrolix.filter.MyRequest;
import com.melrolix.filter.ParseMultipartContent;
import com.melrolix.filter.config.ConfigHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestTextValid implements IHttpRequestTextValid 
{
	
	private static final String[] EMPTY_STRING_ARRAY=new String[0];
	
	@Override
	public HttpServletRequest getValidatedRequest(HttpServletRequest request,String[] mustfilterList) throws IOException 
	{
		MyRequest req=null;
		if(ParseMultipartContent.isMultipartContent(request)) 
		{
			req = new MultiMyRequest(request,mustfilterList,EMPTY_STRING_ARRAY,EMPTY_STRING_ARRAY);
		}
		else
		{
			req = new MyRequest(request,mustfilterList,EMPTY_STRING_ARRAY,EMPTY_STRING_ARRAY);
		}
		req.init();
		return req;
	}

	@Override
	public HttpServletRequest getValidatedRequest(HttpServletRequest request) throws IOException 
	{
		String must=ConfigHelper.getConfigValue(null, "must");
		// Fullwidth commas become ASCII commas before splitting, and only the whole string is
		// trimmed, so "a，b, c" splits to [a, b, " c"], keeping the inner space.
		must=must.replaceAll("，", ",").trim();
		return this.getValidatedRequest(request, must.split(","));
	}
	
	
}
