/*
 * Wraps a String-keyed map in a Serializable holder so it can be put into an Intent; serialization
 * succeeds only if every value in the map is itself serializable.
 */
package com.dorranix.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入 Intent 的 Map 包装
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
