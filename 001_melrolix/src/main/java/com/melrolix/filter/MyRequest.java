/*
 * Request wrapper that filters what callers read. Parameter names, the request URI and the URL go
 * through urlTool, built from forbidenList. Parameter values, the query string and cookie values
 * go through mustTool, built from master, always with the request's character encoding. With
 * isMultipart false, every getter filters the wrapped request's data on each call. A subclass that
 * sets isMultipart must fill parasMap and inputStream in init; the parameter getters and
 * getInputStream then answer from them. The base init does nothing.
 */
package com.melrolix.filter;

import com.melrolix.filter.security.TextValidTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyRequest extends HttpServletRequestWrapper {
	protected static final Log log = LogFactory.getLog(MyRequest.class);
	/**
	 * Holds a List per name while being filled and a String[] afterwards, since the multipart
	 * getters cast to String[].
	 */
	protected Map parasMap;
	protected ServletInputStream inputStream;
	protected boolean isMultipart = false;
	protected TextValidTool mustTool;//过滤必须字符
	protected TextValidTool urlTool;//网址过滤
	protected TextValidTool headerMustTool;//header过滤必须字符

	public MyRequest(HttpServletRequest request, String[] master, String[] forbidenList,String[] headerMaster) {
		super(request);
		this.mustTool = new TextValidTool(master);
		this.urlTool = new TextValidTool(forbidenList);
		this.headerMustTool = new TextValidTool(headerMaster);
	}

	public void init() throws IOException {

	}

	protected HttpServletRequest getHttpServletRequest() {
		return (HttpServletRequest) super.getRequest();
	}

	/**
	 * Appends to a per-name list so a repeated field keeps every value in order.
	 */
	protected void putParaValue(String key, String value) {
		List list = (List) parasMap.get(key);
		if (list == null) {
			list = new ArrayList(2);
			parasMap.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Only drops the stream reference; parasMap is left as it is.
	 */
	public void destroy() {
		inputStream = null;
	}

	public ServletInputStream getInputStream() throws IOException {
		if (isMultipart) {
			return inputStream;
		} else {
			return super.getInputStream();
		}
	}

	public Map getParameterMap() {
		if (isMultipart) {
			return parasMap;
		} else {
			// A new map is built on every call. Its keys are filtered by urlTool, so a key can
			// differ from the name later passed to getParameter.
			Map map = super.getParameterMap();
			Map cleanMap = new HashMap();
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String name = (String) e.getKey();
				String cleanName = urlTool.filterValue(name, this.getCharacterEncoding());
				String[] value = (String[]) e.getValue();
				String[] cleanValues = new String[value.length];
				for (int j = 0; j < value.length; j++) {
					String cleanValue = mustTool.filterValue(value[j], this.getCharacterEncoding());
					cleanValues[j] = cleanValue;
				}
				cleanMap.put(cleanName, cleanValues);
			}
			return cleanMap;
		}
	}

	public String getParameter(String name) {
		if (isMultipart) {
			String[] ar = (String[]) parasMap.get(name);
			if (ar != null && ar.length > 0) {
				return ar[0];
			}
			return null;
		} else {
			// The name is looked up unfiltered; only the value is filtered.
			return mustTool.filterValue(super.getParameter(name), this.getCharacterEncoding());
		}
	}

	public String[] getParameterValues(String name) {
		if (isMultipart) {
			return (String[]) (parasMap.get(name));
		} else {
			String[] values = super.getParameterValues(name);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					// Filtered values are written back into the array the wrapped request
					// returned.
					values[i] = mustTool.filterValue(values[i], this.getCharacterEncoding());
				}
				return values;
			}
			return values;
		}
	}

	public String getQueryString() {
		return mustTool.filterValue(super.getQueryString(), this.getCharacterEncoding());
	}

	public Cookie[] getCookies() {
		Cookie[] ckfilter = super.getCookies();
		if (ckfilter != null) {
			for (int i = 0; i < ckfilter.length; i++) {
				Cookie ck = ckfilter[i];
				// Each Cookie's value is replaced in place.
				ck.setValue(mustTool.filterValue(ck.getValue(), this.getCharacterEncoding()));
				ckfilter[i] = ck;
			}
			return ckfilter;
		}
		return ckfilter;
	}

	public String getRequestURI() {
		return urlTool.filterValue(super.getRequestURI(), this.getCharacterEncoding());
	}

	public StringBuffer getRequestURL() {
		if (super.getRequestURL() != null) {
			return new StringBuffer(urlTool.filterValue(super.getRequestURL().toString(), this.getCharacterEncoding()));
		}
		return super.getRequestURL();
	}
}
