/*
 * Declares a string-keyed cache with interval-based add, lookup and membership.
 */
package com.melrolix.filter.config;

public interface ICache {
	public boolean add(String key, String value,int intervalTime);
	public String get(String key);
	public boolean contains(String key);
}
