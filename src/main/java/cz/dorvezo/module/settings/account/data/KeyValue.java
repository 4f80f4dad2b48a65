package cz.dorvezo.module.settings.account.data;

/**
 * One key of a plist dict with its value (null until set).
 */
public class KeyValue {

    private final String mKey;
    private Value mValue;

    public KeyValue(String key, Value value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Value getValue() {
        return mValue;
    }

    public void setValue(Value value) {
        mValue = value;
    }
}
