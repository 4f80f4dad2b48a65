package cz.dorvezo.standin;

import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.softphone.theme.ThemeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the theme store (ThemeManager), see EngineThemes. */
@Implements(ThemeManager.class)
public class ShadowThemeManager {
	/** Adds the theme file at the path; its id, or "" when it could not be added. */
	@Implementation
	protected static String addTheme(String xsl) {
		return EngineThemes.add(xsl);
	}

	@Implementation
	protected static boolean removeTheme(String id) {
		return EngineThemes.remove(id);
	}

	@Implementation
	protected static String getThemeId(int idx) {
		return EngineThemes.id(idx);
	}

	@Implementation
	protected static int getThemeCount() {
		return EngineThemes.count();
	}

	@Implementation
	protected static Theme getThemeValues(String id) {
		return EngineThemes.values(id);
	}
}
