package edu.melvatix.dasu.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An object whose JSON form holds its public fields (those of its superclasses too), each under
 * its name. Subclasses add private values or remove public ones by overriding toJSON.
 */
public abstract class Jsonizable {

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		for (Field field : getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				json.put(field.getName(), toJSONValue(field.get(this)));
			} catch (IllegalAccessException e) {
				// public fields of a public class can always be read
			}
		}
		return json;
	}

	/**
	 * A value json-simple writes as valid JSON: numbers, strings, booleans and null as they are;
	 * enums by name; collections and arrays as arrays; maps as objects; Jsonizables by their
	 * toJSON; anything else by its toString.
	 */
	public static Object toJSONValue(Object value) {
		if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Jsonizable) {
			return ((Jsonizable) value).toJSON();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				json.put(String.valueOf(e.getKey()), toJSONValue(e.getValue()));
			}
			return json;
		}
		if (value instanceof Collection || value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			if (value instanceof Collection) {
				for (Object o : (Collection<?>) value) {
					array.add(toJSONValue(o));
				}
			} else {
				for (int i = 0; i < Array.getLength(value); i++) {
					array.add(toJSONValue(Array.get(value, i)));
				}
			}
			return array;
		}
		return value.toString();
	}
}
