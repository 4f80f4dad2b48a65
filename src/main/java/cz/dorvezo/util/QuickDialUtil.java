/*
 * Keeps quick-dial entries in app-private storage, as one XML file with the id, name, label and
 * number of each entry plus one PNG per entry named after its id. load parses the XML and attaches
 * each entry's photo. save writes the whole list and then rebuilds a static number-to-entry map,
 * which queryByNumber also builds on its first call if it is still null. The list helpers find,
 * replace or remove entries by id and pick an unused id. saveInOnActivityResult loads the list,
 * gives the new entry a free id, appends it and saves.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * QuickDial class to manager the QuickDial.
 */
public class QuickDialUtil {
	private static final String ID = "id";

	private static final String NAME = "name";

	private static final String LABEL = "label";

	private static final String NUMBER = "number";

	private static final String ITEMS = "items";

	private static final String ITEM = "item";

	/**
	 * A map to query contact in a list. Key is number display and value is
	 * QuickDialItem object.
	 */
	private static Map<String, QuickDialItem> sContactMatchMap = null;

	/**
	 * The real storage filename of the text record.
	 */
	private static final String FILEXML = "QuickDial.xml";

	/**
	 * The prefix filename of the photo storage.
	 */
	private static final String FILEPHOTO = "QuickDial.";

	/**
	 * For example, id 3 maps to the file "QuickDial.3" in the app's files directory.
	 */
	private static String getPhotoFile(int id) {
		return FILEPHOTO + id;
	}

	/**
	 * Returns null when no photo file exists for the id, so callers fall back to a default image.
	 */
	public static Bitmap loadPhoto(Context ctx, int id) {
		Bitmap photo = null;
		try {
			FileInputStream stream = ctx.openFileInput(getPhotoFile(id));
			photo = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (FileNotFoundException e) {
			// Don't need because when don't found file photo it will use photo
			// default.
		} catch (IOException e) {
			e.printStackTrace();
		}
		return photo;
	}

	public static void savePhoto(Context ctx, Bitmap photo, int id) {
		try {
			FileOutputStream stream = ctx.openFileOutput(getPhotoFile(id),
					Context.MODE_PRIVATE);
			// PNG is lossless, so the quality argument has no effect on the output.
			photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void removePhoto(Context ctx, int id) {
		// The boolean result is ignored, so removing a photo that was never saved is silently a
		// no-op.
		new File(ctx.getFilesDir(), getPhotoFile(id)).delete();
	}

	/**
	 * Save the list QuickDialItem to the XML file (id, name, label and number
	 * of each item).
	 * 
	 * @param ctx
	 *            the Context use to save.
	 * @param items
	 *            the List of QuickDialItem for save
	 */
	public static void save(Context ctx, List<QuickDialItem> items) {
		FileOutputStream stream = null;
		try {
			stream = ctx.openFileOutput(FILEXML, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(stream, "utf-8");
			serializer.startDocument("utf-8", null);
			serializer.startTag(null, ITEMS);
			for (int i = 0; i < items.size(); i++) {
				QuickDialItem quickDialItem = items.get(i);
				serializer.startTag(null, ITEM);
				serializer.attribute(null, ID,
						String.valueOf(quickDialItem.getId()));
				serializer.startTag(null, NAME);
				serializer.text(quickDialItem.getName());
				serializer.endTag(null, NAME);
				serializer.startTag(null, LABEL);
				// A null label is written as an empty element rather than passed to the
				// serializer.
				String label = quickDialItem.getLabel() == null ? ""
						: quickDialItem.getLabel();
				serializer.text(label);
				serializer.endTag(null, LABEL);
				serializer.startTag(null, NUMBER);
				serializer.text(quickDialItem.getNumber());
				serializer.endTag(null, NUMBER);
				serializer.endTag(null, ITEM);
			}
			serializer.endTag(null, ITEMS);
			serializer.endDocument();
			stream.close();
			// Reloads the file just written, through the application instance, so that
			// queryByNumber sees the new numbers.
			loadContactMap();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream a second time if an exception skipped the close above.
			Util.closeQuietly(stream);
		}
	}

	/**
	 * Load the list QuickDialItem from the file which have stored before.
	 * 
	 * @param ctx
	 *            the Context use for load.
	 * @return a list QuickDialItem
	 */
	public static List<QuickDialItem> load(Context ctx) {
		List<QuickDialItem> items = new ArrayList<QuickDialItem>();

		FileInputStream stream = null;
		try {
			stream = ctx.openFileInput(FILEXML);
			XmlPullParser parser = Xml.newPullParser();
			String tagName = null;
			QuickDialItem quickDialItem = null;
			parser.setInput(stream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// tagName remembers the latest opening tag, and the TEXT branch below uses it
					// to decide which field the text fills.
					tagName = parser.getName();
					if (tagName.equals(ITEM)) {
						// If the id attribute is missing or not numeric, parseInt throws, and the
						// generic catch returns only the items parsed before that point.
						quickDialItem = new QuickDialItem(Integer.parseInt(parser.getAttributeValue(null, ID)));
					}
					break;
				case XmlPullParser.TEXT:
					if (quickDialItem != null) {
						if (tagName.equals(LABEL)) {
							quickDialItem.setLabel(parser.getText());
						} else if (tagName.equals(NAME)) {
							quickDialItem.setName(parser.getText());
						} else {
							quickDialItem.setNumber(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (quickDialItem != null) {
						tagName = parser.getName();
						// An entry joins the list only at its closing tag, after its photo has
						// been attached, so a truncated last entry is dropped.
						if (tagName.equals(ITEM)) {
							quickDialItem.setBitmapAvatar(QuickDialUtil
									.loadPhoto(ctx, quickDialItem.getId()));
							items.add(quickDialItem);
							quickDialItem = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
			stream.close();
		} catch (FileNotFoundException e) {
			// No problem
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeQuietly(stream);
		}
		return items;
	}

	/**
	 * Linear search that returns the first entry with the id, or null if none has it; null slots
	 * are skipped.
	 */
	public static QuickDialItem getValueWithId(List<QuickDialItem> list, int id) {
		QuickDialItem value = null;

		for (int i=0; i < list.size(); i++) {
			QuickDialItem item = list.get(i);
			if (item != null && item.getId() == id) {
				value = item;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Replaces an entry with the same id in place, keeping its position; otherwise appends.
	 */
	public static void addToList(List<QuickDialItem> list, QuickDialItem value) {
		int index = -1;
		for (int i=0; i < list.size(); i++) {
			QuickDialItem item = list.get(i);
			if (item != null && item.getId() == value.getId()) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			list.add(value);
		} else {
			list.set(index, value);
		}
	}
	
	/**
	 * Removes only the first entry with a matching id.
	 */
	public static void removeId(List<QuickDialItem> list, int id) {		
		for (int i=0; i < list.size(); i++) {
			QuickDialItem item = list.get(i);
			if (item != null && item.getId() == id) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns the lowest id in 0..size-1 that no entry uses, or size if all are taken. Ids
	 * {0,1,3}: 0 and 1 are found and 2 is not, giving 2. Ids {0,1,2} give 3, and an empty list
	 * gives 0.
	 */
	public static int getFirstFreeSlot(List<QuickDialItem> list) {
		int i;
		for (i = 0; list.size() > 0; i++) {
			if (i == list.size()) {
				break;
			} else {
				if (getValueWithId(list, i) == null) {
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Only a RESULT_OK result with data whose item is valid is stored, and the item is appended
	 * without checking whether its number already exists.
	 */
	public static void saveInOnActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			QuickDialItem item = QuickDialItem.getFromIntent(data);
			if (item != null && item.isValid()) {
				List<QuickDialItem> array = load(SoftphoneApplication.sInstance);
				int result = QuickDialUtil.getFirstFreeSlot(array);
				// The copy receives the free id found above, so the stored entry does not reuse a
				// taken id.
				QuickDialItem itemTemp = item.copy(result);
				array.add(itemTemp);						
				QuickDialUtil.save(SoftphoneApplication.sInstance, array);
			}
		}
	}
	
	private static void loadContactMap () {
		List<QuickDialItem> array = load(SoftphoneApplication.sInstance);
        sContactMatchMap = new HashMap<String, QuickDialItem>();
        for (int i = 0; i < array.size(); i++) {
        	QuickDialItem item = array.get(i);
	        sContactMatchMap.put(item.getNumber(), item);
        }
	}
	
	/**
	 * Matches by exact string equality on the stored number and returns null when no entry has it.
	 */
	public static QuickDialItem queryByNumber (String number) {
		if (sContactMatchMap == null) {
			loadContactMap();
		}
		return sContactMatchMap.get(number);
	}
}
