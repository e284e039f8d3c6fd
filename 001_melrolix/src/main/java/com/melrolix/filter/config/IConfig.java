/*
 * Declares one accessor that returns configuration as a string-to-string map.
 */
package com.melrolix.filter.config;

import java.util.Map;

public interface IConfig {
	Map<String,String> getConfig();
}
