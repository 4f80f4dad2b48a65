package cz.dorvezo.data.nrewrite;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML data representation of number rewriting to let the application work with rules.
 */
public class NRewriting {
	
	/** Preferences file name for storing number rewrites */
	public static final String PREFS_NREWRITING = "NumberRewriting";
	/** Preferences file name for storing number rewrites for the main context */
	public static final String PREFS_NREWRITING_MAIN = "MainRewriting";
	
	private static final String REWRITING = "rewriting";
	private static final String RULE = "rule";
	private static final String CONDITIONS = "conditions";
	private static final String CONDITION = "condition";
	private static final String ACTIONS = "actions";
	private static final String ACTION = "action";
	private static final String ATT_TYPE = "type";
	private static final String ATT_PARAM = "param";
	
	/** Extra information for starting rule editing */
	public static final String EXTRA_INDEX_RULE_EDIT = "edit_rule"; 
	
	
	private List<Rule> mRules = new ArrayList<Rule>();
	
	/**
	 * Automatically parses the xml the rules into rules. 
	 * If xml is null or empty, creates an empty list.
	 * @param xml
	 */
	public NRewriting(String xml) {
		try {
			// Null, empty and the literal "</>" all skip parsing and leave the rule list empty.
			if(!TextUtils.isEmpty(xml) && !xml.equals("</>")) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
		
				// The handler appends straight into mRules, so parsed rules fill this object's own
				// list.
				reader.setContentHandler(new NRewritingHandler(mRules));
				// never resolve external entities
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(xml));
				
				reader.parse(inputSource);
			}
		} catch (Exception ex) {
			// Any parser failure, including a non-numeric type attribute, surfaces as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(ex);
		}
	}
	

	/**
	 * Returns the XML representation of a list of rules.
	 */
	public String getRulesXml() {
		// This writes the same element and attribute names that NRewritingHandler reads, so the
		// output parses back into equal rules. Params are HTML-encoded so that quotes and angle
		// brackets stay inside the attribute. Types are ints and need no encoding. With no rules
		// the result is "<rewriting></rewriting>".
		StringBuilder xml = new StringBuilder();
		
		xml.append("<" + REWRITING + ">"); // open header
		
		for (Rule rule : mRules) { // write content
			xml.append("<" + RULE + ">");
			xml.append("<" + CONDITIONS + ">");
			for (RuleCondition condition : rule.getConditions()) {
				xml.append("<" + CONDITION + " " + ATT_TYPE 
						+ "=\"" + condition.getType() + "\" " 
						+ ATT_PARAM + "=\"" + TextUtils.htmlEncode(condition.getParam()) +"\"/>");
			}
			xml.append("</" + CONDITIONS + ">");
			xml.append("<" + ACTIONS + ">");
			for (RuleAction action : rule.getActions()) {
				xml.append("<" + ACTION + " " + ATT_TYPE
						+ "=\"" + action.getType() + "\" "
						+ ATT_PARAM + "=\"" + TextUtils.htmlEncode(action.getParam()) +"\"/>");
			}
			xml.append("</" + ACTIONS + ">");
			xml.append("</" + RULE + ">");
		}
		
		xml.append("</" + REWRITING + ">"); // close header
		
		return xml.toString();
	}
	
	
	/**
	 * Gets the number of rules in this number rewriting.
	 */
	public int getRuleCount() {
		return mRules.size();
	}
	
	
	/**
	 * Gets the rule at the given index.
	 * @param index
	 */
	public Rule getRuleAt(int index) {
		return mRules.get(index);
	}
	
	
	/**
	 * Removes a rule at a given index.
	 * @param index
	 */
	public void removeRuleAt(int index) {
		// An index outside the list is ignored instead of throwing.
		if(index < mRules.size() && index >= 0) {
			mRules.remove(index);
		}
	}
	
	
	/**
	 * Appends a given rule to the other rules
	 * @param rule
	 */
	public void addRule(Rule rule) {
		// A null rule throws IllegalArgumentException, so the list never holds null.
		if(rule != null)
			mRules.add(rule);
		else {
			throw new IllegalArgumentException("Can not add a not null rule!");
		}
	}


	/**
	 * @return  	true		if in the list of rules is any rule with override dial out account action,
	 * 				false 		otherwise
	 */
	public boolean isOverrideDial() {
		// Returns true as soon as any action of any rule has type OVERRIDE_DIAL_OUT_ACCOUNT. An
		// empty list or rules without actions give false.
		if( mRules.size() == 0)
			return false;
		for (Rule rule : mRules) {
			if( rule.getActions().size() == 0 )
				continue;
			for (RuleAction  action: rule.getActions()) {
				if ( action.getType() == RuleAction.OVERRIDE_DIAL_OUT_ACCOUNT )
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads data from the xml file and populates the parsed rules list.
	 */
	private class NRewritingHandler extends DefaultHandler {
		private List<Rule> mRules;
		private List<RuleCondition> mConditions;
		private List<RuleAction> mActions;
		
		/**
		 * The given list is filled in place, not copied.
		 */
		NRewritingHandler(List<Rule> rules) {
			super();
			mRules = rules;
		}
		
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
		}
		
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			// A rule is added only on a closing rule tag that follows an opening one. The lists
			// are handed over as they are, and the next opening tag replaces them with new ones,
			// so rules never share lists.
			if ((mConditions != null) && (mActions != null) && localName.equalsIgnoreCase(RULE)) {
				Rule rule = new Rule();
				rule.setConditions(mConditions);
				rule.setActions(mActions);
				mRules.add(rule);
			}
		}
		
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Element names match on the local name, ignoring case. A condition or action that
			// appears before the first rule is skipped, because the lists are still null then.
			if (localName.equalsIgnoreCase(RULE)) {
				mConditions = new ArrayList<RuleCondition>();
				mActions = new ArrayList<RuleAction>();
			} else if ((mConditions != null) && localName.equalsIgnoreCase(CONDITION)) {
				RuleCondition condition = new RuleCondition();
				// A missing or non-numeric type attribute throws NumberFormatException. A missing
				// param becomes "" through setParam.
				condition.setType(Integer.parseInt(attributes.getValue(ATT_TYPE)));
				condition.setParam(attributes.getValue(ATT_PARAM));
				mConditions.add(condition);
			} else if ((mActions != null) && localName.equalsIgnoreCase(ACTION)) {
				RuleAction action = new RuleAction();
				action.setType(Integer.parseInt(attributes.getValue(ATT_TYPE)));
				action.setParam(attributes.getValue(ATT_PARAM));
				mActions.add(action);
			}
		}
	}
}
