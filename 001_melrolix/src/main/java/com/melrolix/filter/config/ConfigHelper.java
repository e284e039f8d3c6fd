/*
 * Looks up a named setting in three steps: the filter init parameter, then a properties file found
 * on the classpath, then a built-in default, treating a blank value as missing at each step. The
 * properties file is read again on every lookup.
 */
package com.melrolix.filter.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.FilterConfig;

/**
 * 读取配置文件内容
 * 类的作用：获取配置内容
 */
public class ConfigHelper {
	private static final String CONFIG_FILENAME = "sinoSecutity.properties";
	private static final String DEFAULT_MUSTFILTER = "[,],(,),{,},;,<,>,\\,*,\",',select,insert,update,delete,and,or,join,union,truncate,drop,alert,script,expression";
	private static final String DEFAULT_URLCODE = "ISO-8859-1";
	private static final String DEFAULT_HANDTYPE = "SBC";
	private static final String DEFAULT_INTERVALTIME = "5";
	private static final String DEFAULT_REPEATSUBMITRESULT = "Silence";
	private static final String DEFAULT_SIMPLEDATEFORMAT = "yyyy-MM-dd HH:mm:ss";


	/**
	 * 获得配置内容
	 * @param fconfig
	 * @param key
	 * @return
     */
	public static String getConfigValue(FilterConfig fconfig, String key) {

		// The result is never null, because an unknown key with nothing configured ends as the
		// empty string from defaultStr.
		String rlt = "";
		if (fconfig != null) {
			rlt = fconfig.getInitParameter(key);
		}

		if (rlt == null || "".equals(rlt.trim())) {
			// Whitespace-only init values fall through to the file, just as absent ones do.
			rlt = getConfProperties().getProperty(key);
		}

		if (rlt == null || "".equals(rlt.trim())) {
			rlt = defaultStr(key);
		}

		return rlt;
	}

	/**
	 * 获得默认配置
	 */
	private static String defaultStr(String key) {
		if ("handType".equals(key)) {
			return DEFAULT_HANDTYPE;
		}
		if ("urlCode".equals(key)) {
			return DEFAULT_URLCODE;
		}
		if ("must".equals(key)) {
			return DEFAULT_MUSTFILTER;
		}
		if ("intervalTime".equals(key)) {
			return DEFAULT_INTERVALTIME;
		}
		if ("repeatSubmitResult".equals(key)) {
			return DEFAULT_REPEATSUBMITRESULT;
		}
		if ("simpleDateFormat".equals(key)) {
			return DEFAULT_SIMPLEDATEFORMAT;
		}
		return "";
	}

	/**
	 * 获得配置文件sinoSecutity.properties的内容
	 */
	private static Properties getConfProperties() {

		URL url = null;

		ClassLoader threadContextClassLoader = Thread.currentThread()
				.getContextClassLoader();
		// 首先试着用系统线程获取文件
		if (threadContextClassLoader != null) {
			// The thread context loader is tried first; the class's own getResource then resolves
			// the bare name relative to this class's package.
			url = threadContextClassLoader.getResource(CONFIG_FILENAME);
		}

		// 用户自己的类加载器获取文件
		if (url == null) {
			url = ConfigHelper.class.getResource(CONFIG_FILENAME);
		}

		// 根据url，用拿到的文件流把属性加载进去
		Properties properties = new Properties();
		// A missing file, or an IOException while loading, yields an empty or partly filled
		// Properties rather than an error.
		if (url == null) {
			return properties;
		}
		InputStream in = null;
		try {
			in = url.openStream();
			properties.load(in);
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return properties;
	}



}
