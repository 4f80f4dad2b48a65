package cz.dorvezo.module.settings.account.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered key/value pairs from a plist dict. Lookups scan in order, so the first of any duplicate
 * keys wins.
 */
public class FormElement extends Value {

    public List<KeyValue> mAttrs = new ArrayList<KeyValue>();

    /**
     * Value starts as null until setValue is called; addKey and setValue must alternate.
     */
    public void addKey(String string) {
        mAttrs.add(new KeyValue(string, null));
    }

    /**
     * Fills the most recently added key. Calling it before any addKey fails with an index error on
     * the empty list.
     */
    public void setValue(Value value) {
        mAttrs.get(mAttrs.size() - 1).setValue(value);
    }

    /**
     * Try to get as ArrayString
     *
     * @param key of value
     * @return return null if not exists or not value is not ArrayString
     */
    public List<String> getArrayStringValue(final String key) {
        // Returns the element's own list, so changes to it show up in the element.
        List<String> result = null;

        Value v = getValue(key);
        if (v != null && v instanceof ArrayString) {
            result = ((ArrayString) v).mElements;
        }
        return result;
    }

    /**
     * Try to get as String
     *
     * @param key of value
     * @return return null if not exists or not value is not String
     */
    public String getStringValue(final String key) {
        String result = null;
        Value v = getValue(key);
        if (v != null && v instanceof StringValue) {
            result = ((StringValue) v).getString();
        }

        return result;
    }

    /**
     * Try to get as int
     *
     * @param key of value
     * @return return null if not exists or not value is not int
     */
    public Integer getIntValue(final String key) {
        Integer result = null;

        Value value = getValue(key);

        if (value != null && value instanceof IntValue) {
            result = ((IntValue) value).getInt();
        }

        return result;
    }

    /**
     * Try to get as boolean
     *
     * @param key of value
     * @return return null if not exists or not value is not boolean
     */
    public Boolean getBooleanValue(final String key) {
        Boolean result = null;
        Value v = getValue(key);
        // A value of any other type gives null, the same as a missing key.
        if (v != null) {
            if (v instanceof TrueValue) {
                result = true;
            } else if (v instanceof FalseValue) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Try to get as boolean
     *
     * @param key          of value
     * @param defaultValue if value not exists return this
     * @return boolean value
     */
    public boolean getBooleanValueDefault(final String key, final boolean defaultValue) {
        // The default also applies when the key holds a non-boolean value.
        boolean result = defaultValue;

        Boolean value = getBooleanValue(key);
        if (value != null) {
            result = value;
        }

        return result;
    }

    public Value getValue(final String key) {
        Value retVal = null;

        for (int i = 0; i < mAttrs.size(); i++) {
            KeyValue keyValue = mAttrs.get(i);

            // A stored null key would throw here. A key mapped to null returns null, the same as
            // an absent one.
            if (keyValue.getKey().equals(key)) {
                retVal = keyValue.getValue();
                break;
            }
        }

        return retVal;
    }
}
