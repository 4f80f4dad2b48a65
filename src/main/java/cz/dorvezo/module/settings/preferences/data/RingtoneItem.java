package cz.dorvezo.module.settings.preferences.data;

/**
 * A ringtone offered in the ringtone list: an engine ringtone handle (String) or a device
 * ringtone (Uri), shown by its title.
 */
public class RingtoneItem {

    private final String mTitle;
    private final Object mResource;

    public RingtoneItem(String title, Object resource) {
        mTitle = title;
        mResource = resource;
    }

    public Object getResource() {
        return mResource;
    }

    public String getResourceAsString() {
        return mResource.toString();
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
