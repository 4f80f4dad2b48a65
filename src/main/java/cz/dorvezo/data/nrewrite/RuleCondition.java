package cz.dorvezo.data.nrewrite;

/**
 * A condition, one of several (depending on type), which number is check to comply with.
 */
public class RuleCondition {

	/**
	 * These integers are what the XML type attribute stores, so changing one changes how saved
	 * rules read back. Type 0 from the default constructor matches none of them.
	 */
	public static final int STARTS_WITH				= 1;
	public static final int DOES_NOT_START_WITH		= 2;
	public static final int EQUALS					= 3;
	public static final int LENGTH_EQUALS			= 4;
	public static final int SHORTER_THAN			= 5;
	public static final int LONGER_THAN				= 6;
	
	/**
	 * PREFIX_EQUALS is the first character of PREFIX_LENGTH_EQUALS, so any text starting with "=="
	 * also starts with "=".
	 */
	public static final String PREFIX_STARTS_WITH			= "^";
	public static final String PREFIX_DOES_NOT_START_WITH	= "!^";
	public static final String PREFIX_EQUALS 				= "=";
	public static final String PREFIX_LENGTH_EQUALS			= "==";
	public static final String PREFIX_SHORTER_THAN			= "<";
	public static final String PREFIX_LONGER_THAN 			= ">";
	public static final String PREFIX_EMPTY					= "empty";
	
	private int mType;
	private String mParam;
	
	
	/**
	 * Creates a RuleCondition of type 0
	 */
	public RuleCondition () {
		mType = 0;
		mParam = "";
	}
	
	/**
	 * Creates a RuleCondition of the given type and parameter
	 * @param type
	 * @param param
	 */
	public RuleCondition(int type, String param) {
		mType = type;
		// A null param is stored as "", so getParam never returns null.
		if (param == null) {
			param = "";
		}
		mParam = param;
	}
	
	
	/**
	 * Gets the rule condition type.
	 */
	public int getType() {
		return mType;
	}
	
	
	/**
	 * Sets the rule condition type.
	 * @param type
	 */
	public void setType(int type) {
		mType = type;
	}
	
	
	/**
	 * Gets the rule parameter.
	 */
	public String getParam() {
		return mParam;
	}

	
	/**
	 * Sets the rule parameter. If parameter given is null, it sets to empty String.
	 * @param param
	 */
	public void setParam(String param) {
		if (param == null) {
			param = "";
		}
		mParam = param;
	}
}
