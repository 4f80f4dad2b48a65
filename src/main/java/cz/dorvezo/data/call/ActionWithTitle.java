package cz.dorvezo.data.call;

/**
 * Call Action with the title that offers it to the user
 */
public class ActionWithTitle {

	private final Action mAction;
	private final String mTitle;

	public ActionWithTitle(Action action, String title) {
		mAction = action;
		mTitle = title;
	}

	public Action action() {
		return mAction;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
