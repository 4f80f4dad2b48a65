package cz.dorvezo.ali;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XML element tree: a name, a text value, attributes in order and ordered children. It holds
 * accounts, provisioning, plists, rewriting rules and push payloads. toString writes XML that
 * parse reads back.
 */
public class XMLTree implements Cloneable {
    private final String mName;
    private String mValue;
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
    private final List<XMLTree> mChildren = new ArrayList<XMLTree>();

    /**
     * An element without value, attributes and children; a null name makes an empty tree, which
     * writes as "".
     */
    public XMLTree(String name) {
        this(name, "");
    }

    private XMLTree(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * Parses an XML document into a tree of its root element. Text between child elements that
     * is only white space is dropped. Returns null if the text is not well-formed XML.
     */
    public static XMLTree parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Deque<XMLTree> open = new ArrayDeque<XMLTree>();
            XMLTree root = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XMLTree node = new XMLTree(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        node.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    if (open.isEmpty())
                        root = node;
                    else
                        open.peek().mChildren.add(node);
                    open.push(node);
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    open.peek().mValue += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    XMLTree node = open.pop();
                    if (!node.mChildren.isEmpty() && node.mValue.trim().length() == 0)
                        node.mValue = "";
                }
            }
            return root;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A tree named rootName with one child per bundle entry (key as name, value as text).
     */
    public static XMLTree fromBundle(String rootName, Bundle b) {
        XMLTree tree = new XMLTree(rootName);
        for (String key : b.keySet()) {
            Object value = b.get(key);
            tree.mChildren.add(new XMLTree(key, value == null ? "" : value.toString()));
        }
        return tree;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The first child of that name, or null.
     */
    public XMLTree getChild(String name) {
        for (XMLTree child : mChildren) {
            if (child.mName.equals(name))
                return child;
        }
        return null;
    }

    /**
     * The value of the first child of that name, or null if there is no such child.
     */
    public String getChildValue(String name) {
        XMLTree child = getChild(name);
        return child == null ? null : child.mValue;
    }

    public List<XMLTree> getChildren() {
        return mChildren;
    }

    public XMLTree getFirstChildWithAttribute(String childName, String attrName, String attrValue) {
        for (XMLTree child : mChildren) {
            if (child.mName.equals(childName) && child.hasAttributeWithValue(attrName, attrValue))
                return child;
        }
        return null;
    }

    /**
     * The value of the first element, in document order, at a '/' separated path of element
     * names below this one ("a/b" is a child b of a child a), or null if there is none.
     */
    public String getFirstValueAtPath(String path) {
        XMLTree node = find(path.split("/"), 0);
        return node == null ? null : node.mValue;
    }

    private XMLTree find(String[] names, int index) {
        if (index == names.length)
            return this;
        if (names[index].length() == 0)
            return find(names, index + 1);
        for (XMLTree child : mChildren) {
            if (child.mName.equals(names[index])) {
                XMLTree found = child.find(names, index + 1);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public boolean hasAttributeWithValue(String name, String value) {
        return value.equals(mAttributes.get(name));
    }

    /**
     * Sets the first child of that name to a plain element with the value, or appends one.
     */
    public void addOrReplaceChild(String name, String value) {
        addOrReplaceChild(new XMLTree(name, value));
    }

    /**
     * Puts child in place of the first child of the same name, or appends it.
     */
    public void addOrReplaceChild(XMLTree child) {
        for (int i = 0; i < mChildren.size(); i++) {
            if (mChildren.get(i).mName.equals(child.mName)) {
                mChildren.set(i, child);
                return;
            }
        }
        mChildren.add(child);
    }

    /**
     * A deep copy.
     */
    @Override
    public XMLTree clone() {
        XMLTree copy = new XMLTree(mName, mValue);
        copy.mAttributes.putAll(mAttributes);
        for (XMLTree child : mChildren)
            copy.mChildren.add(child.clone());
        return copy;
    }

    /**
     * The element as XML, e.g. {@code <account id="1"><title>Work</title></account>}; an element
     * without value and children is written as {@code <name/>}, an empty tree as "".
     */
    @Override
    public String toString() {
        if (mName == null)
            return "";
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"");
            escape(sb, attribute.getValue());
            sb.append('"');
        }
        if (mValue.length() == 0 && mChildren.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sb, mValue);
        for (XMLTree child : mChildren)
            child.write(sb);
        sb.append("</").append(mName).append('>');
    }

    /**
     * Control characters are written as character references so that line breaks and tabs
     * survive in attribute values too.
     */
    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default:
                if (c < ' ')
                    sb.append("&#").append((int) c).append(';');
                else
                    sb.append(c);
            }
        }
    }
}
