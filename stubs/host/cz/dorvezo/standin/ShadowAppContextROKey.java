package cz.dorvezo.standin;

import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.preferences.PreferencesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * Stands in for the native engine: typed keys (AppContext.ROKey) over the option store, under the
 * key's name; a Boolean key reads "1"/"on" as true and writes "1"/"0".
 */
@Implements(AppContext.ROKey.class)
public class ShadowAppContextROKey {
	@RealObject
	protected AppContext.ROKey<?> key;

	/** Whether the owner's field holding the key is declared with Boolean. */
	static boolean isBoolean(AppContext.ROKey<?> key) {
		try {
			for (Field field : AppContext.class.getFields())
				if (field.get(key.getOwner()) == key)
					return ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == Boolean.class;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("Key " + key.name + " is no field of AppContext");
	}

	static String text(AppContext.ROKey<?> key, Object value) {
		return isBoolean(key) ? ((Boolean) value ? "1" : "0") : (String) value;
	}

	@Implementation
	protected Object get() {
		String value = Engine.option(key.name);
		return isBoolean(key) ? (Object) PreferencesUtil.string2Boolean(value) : value;
	}

	@Implementation
	protected void overrideDefault(Object val) {
		Engine.overrideDefault(key.name, text(key, val));
	}
}
