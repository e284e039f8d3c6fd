/*
 * Servlet filter that checks each request's URI, parameters and headers against comma-separated
 * word lists, which init reads once into static fields shared by every instance. doFilter can
 * first drop URL-based sessions, then answers 403 for any URI that matches the forbidden list,
 * then lets URIs on the exclusion list pass. In FORBID mode, non-multipart requests are scanned
 * and refused on the first hit, and multipart ones are checked through MultiMyRequest. In the
 * default SBC mode the request is wrapped in MyRequest or MultiMyRequest and passed on, with init
 * called before use and destroy after the chain returns.
 */
package com.melrolix.filter;

import org.apache.commons.lang.StringUtils;
import com.melrolix.filter.config.ConfigHelper;
import com.melrolix.filter.security.TextValidTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet Filter implementation class XssFilter
 * 
 */
public class XssFilter implements Filter {
	private static final Log log = LogFactory.getLog(XssFilter.class);

	/**
	 * True unless the enableUrlSession setting is "false" in any letter case; when false, every
	 * response is wrapped by disableUrlSession.
	 */
	private static boolean enableUrlSession = true;
	private static String[] mustfilterList = null;
	private static String[] headerMustfilterList = null;
	private static String[] notfilterUrlList = null;
	private static String[] forbidenList = null;
	/**
	 * After init this is always FORBID or SBC, because any other configured value is turned into
	 * SBC.
	 */
	private static String handType = null;
	private static String urlCode = null;
	private static boolean disableRepeatSubmit = false;
	/**
	 * Lower-cased header names to scan; when null, every request header is scanned.
	 */
	private static String[] headerNeedFilterList = null;

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest reqt, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) reqt;
		HttpServletResponse response = (HttpServletResponse) resp;

		String url = request.getRequestURI();

		if (!enableUrlSession) {
			// The response is replaced before anything is sent, so later sendError calls and the
			// chain all go through the wrapper.
			response = this.disableUrlSession(request, response);
		}

		// This runs before the exclusion check, so a URI on the notfilter list is still refused
		// when it matches the forbidden list.
		if (!this.isLegalUrl(url)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// 扫描前处理：整体sql注入防护扫描
		if (this.needFilter(url)) {
			if ("FORBID".equalsIgnoreCase(handType)) {
				// 普通Request无法处理流数据
				if (!ParseMultipartContent.isMultipartContent(request)) {
					// Tools are built per request: parameter names are checked with the
					// forbidden-resource list, values with the must list and headers with the
					// header list.
					TextValidTool mustTool = new TextValidTool(mustfilterList);
					TextValidTool urlTool = new TextValidTool(forbidenList);
					TextValidTool headerMustTool = new TextValidTool(
							headerMustfilterList);
					Map param = request.getParameterMap();
					Entry e = null;
					Set entrySet = param.entrySet();
					Iterator it = entrySet.iterator();
					String[] value = null;
					// 扫描各类输入数据
					while (it.hasNext()) {
						e = (Entry) it.next();
						value = (String[]) e.getValue();
						// The key is checked as one string and the value as its whole array; any
						// hit stops the scan and answers 403 without reaching the chain.
						if (urlTool.hasEspecialChar((String) e.getKey())
								|| mustTool.hasEspecialChar(value)) {
							log.info(url + ",敏感字符检测参数有敏感字符,禁止请求该资源.");
							response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

					Enumeration enu = request.getHeaderNames();
					while (enu.hasMoreElements()) {
						String paraName = (String) enu.nextElement();
						if (headerNeedFilterList != null) {
							List<String> headerList = Arrays
									.asList(headerNeedFilterList);
							// This match works because init lower-cases headerNeed, so a
							// configured "Referer" matches a request header named "referer".
							if (headerList.contains(paraName.toLowerCase())) {
								if (headerMustTool.hasEspecialChar(request
										.getHeader(paraName))) {
									log.info(request.getHeader(paraName)
											+ ",header敏感字符检测参数值有敏感字符,禁止请求该资源.");
									response.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								}
							}
						} else {
							if (headerMustTool.hasEspecialChar(request
									.getHeader(paraName))) {
								log.info(request.getHeader(paraName)
										+ ",header敏感字符检测参数值有敏感字符,禁止请求该资源.");
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						}
					}
					// The original request goes on, since this mode only rejects input and never
					// rewrites it.
					chain.doFilter(reqt, response);
				} else {// 多流表单提交
					MultiMyRequest req = new MultiMyRequest(request,
							mustfilterList, forbidenList, headerMustfilterList);
					// init must run before isHasEspecialChar is read; destroy then follows on the
					// 403 path and after the chain returns.
					req.init();
					if (req.isHasEspecialChar()) {
						log.info(url + ",敏感字符检测参数有敏感字符,禁止请求该资源.");
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						req.destroy();
						return;
					}
					chain.doFilter(req, response);
					req.destroy();
				}
			} else {
				//SBC类型
				MyRequest req = null;
				// Both wrapper types get the same lists, and the chain sees the wrapper rather
				// than the original request.
				if (ParseMultipartContent.isMultipartContent(request)) {
					req = new MultiMyRequest(request, mustfilterList,
							forbidenList, headerMustfilterList);
				} else {
					req = new MyRequest(request, mustfilterList, forbidenList,
							headerMustfilterList);
				}
				req.init();
				chain.doFilter(req, response);
				req.destroy();
			}
		}else{
			// Excluded URIs pass on unchecked, apart from the forbidden-URI test that already ran.
			chain.doFilter(reqt, response);
		}
	}

	/**
	 * 禁用URLSESSION
	 * 
	 * @param httpRequest
	 * @param httpResponse
	 * @return
	 */
	public HttpServletResponseWrapper disableUrlSession(
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// Only a session whose id arrived in the URL is invalidated; cookie-based sessions are
		// left alone.
		if (httpRequest.isRequestedSessionIdFromURL()) {
			HttpSession session = httpRequest.getSession();
			log.info("RequestedSessionIdFromURL, invalidate session.SessionID:"
					+ (session.getId()));
			if (session != null) {
				session.invalidate();
			}
		}
		// Returning URLs unchanged keeps the container from adding a session id to links and
		// redirects.
		HttpServletResponseWrapper wrappedResponse = new HttpServletResponseWrapper(
				httpResponse) {
			public String encodeRedirectUrl(String url) {
				return url;
			}

			public String encodeRedirectURL(String url) {
				return url;
			}

			public String encodeUrl(String url) {
				return url;
			}

			public String encodeURL(String url) {
				return url;
			}
		};
		return wrappedResponse;
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		if ("false".equalsIgnoreCase(ConfigHelper.getConfigValue(config,
				"enableUrlSession"))) {
			enableUrlSession = false;
		}
		// 不需过滤的URL集合
		String notfilter = ConfigHelper.getConfigValue(config, "notfilter");
		if (notfilter != null && !"".equals(notfilter)) {
			// Full-width commas also count as separators, and only the whole string is trimmed, so
			// "a，b, c" splits into "a", "b" and " c".
			notfilter = notfilter.replaceAll("，", ",").trim();
			notfilterUrlList = notfilter.split(",");
		}

		// 构造敏感字符串
		String mustfilter = ConfigHelper.getConfigValue(config, "must");
		// must falls back to a built-in list in ConfigHelper, so mustfilterList is set after every
		// init; the other lists stay null when unset.
		if (StringUtils.isNotBlank(mustfilter)) {
			mustfilter = mustfilter.replaceAll("，", ",").trim();
			log.info("**********System init with xss filter words： "
					+ mustfilter);
			mustfilterList = mustfilter.split(",");
		}

		// 构造Header敏感字符串
		String headerMustfilter = ConfigHelper.getConfigValue(config,
				"headerMust");
		if (StringUtils.isNotBlank(headerMustfilter)) {
			headerMustfilter = headerMustfilter.replaceAll("，", ",").trim();
			log.info("**********System init with xss filter headerMustwords： "
					+ headerMustfilter);
			headerMustfilterList = headerMustfilter.split(",");
		}

		// 禁止访问的URL列表
		String forbidenRes = ConfigHelper.getConfigValue(config, "forbidenRes");
		if (forbidenRes != null && !"".equals(forbidenRes)) {
			forbidenRes = forbidenRes.replaceAll("，", ",").trim();
			log.info("**********System init forbiden URL:" + forbidenRes);

			forbidenList = forbidenRes.split(",");
		}

		// 处理类型
		handType = ConfigHelper.getConfigValue(config, "handType");
		if (!"FORBID".equalsIgnoreCase(handType)) {
			// 默认安全过滤
			handType = "SBC";
		}
		// 表单提交解码
		urlCode = ConfigHelper.getConfigValue(config, "urlCode");

		// 是否禁止重复提交
		if ("true".equalsIgnoreCase(ConfigHelper.getConfigValue(config,
				"disableRepeatSubmit"))) {
			disableRepeatSubmit = true;
		}

		// 构造HeaderkEY
		String headerFilters = ConfigHelper.getConfigValue(config, "headerNeed");

		if (headerFilters != null && !"".equals(headerFilters)) {
			// Lower-cased here so doFilter can compare these names with lower-cased request header
			// names.
			headerFilters = headerFilters.replaceAll("，", ",").trim()
					.toLowerCase();
			log.info("**********System init headNeed KEY:" + headerFilters);
			headerNeedFilterList = headerFilters.split(",");
		}

	}

	/**
	 * This is a plain substring test on the URI: with notfilter "/static", "/app/static/a.js" is
	 * excluded, and an empty entry, as from "a,,b", matches every URI.
	 */
	private boolean needFilter(String url) {
		if (notfilterUrlList != null) {
			// 不需验证及安全过滤的URL
			for (int i = 0; i < notfilterUrlList.length; i++) {
				if (url.indexOf(notfilterUrlList[i]) != -1) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	private boolean isLegalUrl(String url) {
		String decoder = url;
		try {
			// Decoding first lets percent-encoded forms match, so "%3C" becomes "<"; a malformed
			// escape such as a trailing "%" throws IllegalArgumentException, and then the raw URI
			// is checked instead.
			decoder = URLDecoder.decode(url, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			log.warn("URL解编异常", e);
		} catch (IllegalArgumentException e) {
			log.warn("URL解编异常", e);
		}

		// With no forbidenRes configured, every URI counts as legal.
		if (forbidenList != null) {
			TextValidTool tool = new TextValidTool(forbidenList);
			if (tool.hasEspecialChar(decoder)) {
				return false;
			}
		}
		return true;
	}

}
