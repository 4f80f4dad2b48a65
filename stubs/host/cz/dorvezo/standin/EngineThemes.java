package cz.dorvezo.standin;

import android.graphics.Color;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.theme.Theme;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native engine's theme store (ThemeManager natives). A theme file is the XML of
 * assets/theme/theme.xml (the default theme, Theme.getDefaultXML): elements and attributes named
 * after the fields of Theme; a Theme.Bitmap or int colour is an attribute (a URL or #AARRGGBB), a
 * StatefulBitmap or StatefulColor an element with "active" and "inactive", any other object a child
 * element. What an added theme leaves out comes from the default theme. Added themes are kept as
 * files under files/themes.
 */
public final class EngineThemes {
	private static final Map<String, XMLTree> themes = new LinkedHashMap<String, XMLTree>();

	private EngineThemes() {
	}

	static void reset() {
		themes.clear();
	}

	private static File dir() {
		return new File(Engine.context().getFilesDir(), "themes");
	}

	/** The added themes kept in the files dir (Instance2.init). */
	static void load() {
		File[] files = dir().listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			XMLTree theme = read(file);
			if (theme != null)
				themes.put(theme.getAttribute("id"), theme);
		}
	}

	private static XMLTree read(File file) {
		try {
			return XMLTree.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}

	/** Adds the theme file at path; its id, or "" when it is no theme. */
	static String add(String path) {
		XMLTree theme = path == null ? null : read(new File(path));
		if (theme == null || !theme.getName().equals("theme")) {
			Engine.log("addTheme: no theme in " + path);
			return "";
		}
		String id = theme.getAttribute("id");
		for (int n = themes.size() + 1; Engine.empty(id) || id.equals("default") || themes.containsKey(id); n++)
			id = "theme" + n;
		theme.setAttribute("id", id);
		try {
			dir().mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir(), id + ".xml"));
			out.write(theme.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			Engine.log("addTheme: " + e);
			return "";
		}
		themes.put(id, theme);
		return id;
	}

	static boolean remove(String id) {
		if (themes.remove(id) == null)
			return false;
		new File(dir(), id + ".xml").delete();
		return true;
	}

	static int count() {
		return themes.size();
	}

	static String id(int index) {
		List<String> ids = new ArrayList<String>(themes.keySet());
		return index < 0 || index >= ids.size() ? null : ids.get(index);
	}

	/** The theme with that id (null, "" or "default": the default theme), or null when unknown. */
	static Theme values(String id) {
		XMLTree defaultTheme = XMLTree.parse(Theme.getDefaultXML());
		XMLTree theme = Engine.empty(id) || id.equals("default") ? defaultTheme : themes.get(id);
		if (theme == null)
			return null;
		XMLTree fallback = theme == defaultTheme ? null : defaultTheme;
		Object colors = build(Theme.Colors.class, child(theme, "colors"), child(fallback, "colors"), "colors");
		Object images = build(Theme.Images.class, child(theme, "images"), child(fallback, "images"), "images");
		return ReflectionHelpers.callConstructor(Theme.class,
				ClassParameter.from(String.class, theme.getAttribute("id")),
				ClassParameter.from(String.class, attribute(theme, fallback, "name")),
				ClassParameter.from(String.class, attribute(theme, fallback, "description")),
				ClassParameter.from(Theme.Colors.class, colors),
				ClassParameter.from(Theme.Images.class, images));
	}

	private static XMLTree child(XMLTree node, String name) {
		return node == null ? null : node.getChild(name);
	}

	private static String attribute(XMLTree node, XMLTree fallback, String name) {
		String value = node == null ? null : node.getAttribute(name);
		return value != null || fallback == null ? value : fallback.getAttribute(name);
	}

	/** An object of a Theme part, its fields filled from the element (and the fallback element). */
	private static Object build(Class<?> type, XMLTree node, XMLTree fallback, String path) {
		try {
			Constructor<?> constructor = type.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			Object[] args = new Object[constructor.getParameterTypes().length];
			for (int i = 0; i < args.length; i++)
				args[i] = constructor.getParameterTypes()[i] == int.class ? Integer.valueOf(0) : null;
			Object object = constructor.newInstance(args);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
					continue;
				field.setAccessible(true);
				String name = field.getName();
				Class<?> t = field.getType();
				if (t == Theme.Bitmap.class)
					field.set(object, bitmap(attribute(node, fallback, name), path + "/" + name));
				else if (t == int.class)
					field.setInt(object, Color.parseColor(attribute(node, fallback, name)));
				else if (t == Theme.StatefulBitmap.class)
					field.set(object, new Theme.StatefulBitmap(
							bitmap(attribute(child(node, name), child(fallback, name), "active"), path + "/" + name + "/active"),
							bitmap(attribute(child(node, name), child(fallback, name), "inactive"), path + "/" + name + "/inactive")));
				else if (t == Theme.StatefulColor.class)
					field.set(object, ReflectionHelpers.callConstructor(Theme.StatefulColor.class,
							ClassParameter.from(int.class, Color.parseColor(attribute(child(node, name), child(fallback, name), "active"))),
							ClassParameter.from(int.class, Color.parseColor(attribute(child(node, name), child(fallback, name), "inactive")))));
				else
					field.set(object, build(t, child(node, name), child(fallback, name), path + "/" + name));
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Theme part " + path, e);
		}
	}

	private static Theme.Bitmap bitmap(String url, String path) {
		if (url == null) {
			Engine.log("Theme has no image " + path);
			return null;
		}
		return new Theme.Bitmap(new URL(url));
	}
}
