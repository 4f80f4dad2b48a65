package cz.dorvezo.data.nrewrite;

/**
 * An action, one of several, that can be taken when the number match for all rules.
 */
public class RuleAction {
	
	/**
	 * These integers are what the XML type attribute stores, so changing one changes how saved
	 * rules read back. Type 0 from the default constructor matches none of them.
	 */
	public static final int REPLACE_WITH		= 1;
	public static final int PREPEND 			= 2;
	public static final int APPEND 				= 3;
	public static final int CONTINUE			= 4;
	public static final int OVERRIDE_DIAL_OUT_ACCOUNT = 5;
	
	/**
	 * PREPEND and APPEND share the prefix "_", so the prefix alone does not tell those two apart.
	 */
	public static final String PREFIX_REPLACE_WITH		= "~";
	public static final String PREFIX_PREPEND 			= "_";
	public static final String PREFIX_APPEND 			= "_";
	public static final String PREFIX_CONTINUE			= "next";
	public static final String PREFIX_EMPTY				= "empty"; 
	public static final String PREFIX_OVERRIDE_DIAL_OUT_ACCOUNT = "dial-out";
	
	private int mType;
	private String mParam;
	
	/**
	 * Creates a RuleAction of type 0
	 */
	public RuleAction() {
		mType = 0;
		mParam = "";
	}
	
	
	/**
	 * Creates a RuleAction of the given type and parameter
	 * @param type
	 * @param param
	 */
	public RuleAction(int type, String param) {
		mType = type;
		// A null param is stored as "", so getParam never returns null and htmlEncode always gets
		// a string.
		if (param == null) {
			param = "";
		}
		mParam = param;
	}
	
	
	/**
	 * Gets the rule action type.
	 */
	public int getType() {
		return mType;
	}
	
	
	/**
	 * Sets the rule action type.
	 * @param type
	 */
	public void setType(int type) {
		mType = type;
	}
	
	
	/**
	 * Gets the rule action parameter.
	 */
	public String getParam() {
		return mParam;
	}

	
	/**
	 * Sets the rule action parameter. If parameter given is null, it sets to empty String.
	 * @param param
	 */
	public void setParam(String param) {
		if (param == null) {
			param = "";
		}
		mParam = param;
	}
}
