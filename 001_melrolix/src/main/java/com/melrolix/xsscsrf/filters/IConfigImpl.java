/*
 * Builds a new hard-coded configuration map on each call, so changes by one caller never reach
 * another.
 */
package com.melrolix.xsscsrf.filters;

import com.melrolix.filter.config.IConfig;

import java.util.HashMap;
import java.util.Map;

public class IConfigImpl implements IConfig
{
	@Override
	public  Map<String,String> getConfig()
	{
		//写自己的config取值方法，没值可以设置为null
		Map<String,String> map =new HashMap<String,String>();
		// The value is one comma-separated string naming two hosts.
		map.put("trust", "127.0.0.1,localhost");
		map.put("redirect_url", "redirect_url");
		map.put("notfilter", "notfilter");
		map.put("isStartFilter", "isStartFilter");
		return map;
	}
}
