/*
 * Provides a vertical view with a title and a list for browsing the app's private files directory
 * and, when readable, external storage. The root list holds these start directories. Tapping a
 * directory replaces the list with an "up" entry followed by its children. Tapping the "up" entry
 * from a top directory returns to the root list. Tapping a plain file passes it to the registered
 * listener. FileAdapter's root flag tells it whether row 0 is that "up" entry.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerView extends LinearLayout {

	/**
	 * A sentinel that stands for "back to the root list". It is matched by identity (==), so no
	 * real File equals it.
	 */
	private static final File ROOT_FILE = new File("");
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * Static, so the color is shared by every instance and is read only when a ViewHolder is
	 * built; rows made earlier keep their old color.
	 */
	private static int sTextColor;
	private TextView mTitleView;
	/**
	 * Built once in init and handed to the adapter as is; the adapter keeps this same list, not a
	 * copy.
	 */
	private List<File> mRootDir = new ArrayList<File>();
	private OnFileSelectedListener mListener;

	public static interface OnFileSelectedListener {
		public void onFileSelected(File file);
	}

	public FileExplorerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FileExplorerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FileExplorerView(Context context) {
		super(context);
		init(context);
	}

	public void setOnFileSelectedListener(OnFileSelectedListener listener) {
		mListener = listener;
	}

	public void setTitle(final String title) {
		mTitleView.setText(title);
	}

	public void setTitle(final int resId) {
		mTitleView.setText(resId);
	}

	public void setTextColor(int color) {
		sTextColor = color;
	}

	private void createLayout(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// Create free standing layout.
		final ViewGroup layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.file_explorer_view, null);

		// Add children of created layout to current dialog.
		while (layout.getChildCount() > 0) {
			final View view = layout.getChildAt(0);
			layout.removeView(view);
			addView(view);
		}
	}

	private void init(Context context) {
		createLayout(context);
		mTitleView = (TextView)findViewById(R.id.title);

		final ListView listView = (ListView)findViewById(R.id.list);
		final FileAdapter adapter = new FileAdapter(context);
		listView.setAdapter(adapter);

		mRootDir.add(context.getFilesDir());
		if (Util.isExternalStorageReadable()) {
			mRootDir.add(Environment.getExternalStorageDirectory());
		}

		adapter.changeData(mRootDir, true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final File file = (File)adapter.getItem(i);

				// Row 0 of a directory listing is either ROOT_FILE, for a top directory, or the
				// real parent directory, so going up reuses the isDirectory branch.
				if (file == ROOT_FILE) {
					adapter.changeData(mRootDir, true);
				} else if (file.isDirectory()) {
					final List<File> list = new ArrayList<File>();
					if (isFileAtRootDir(file)) {
						list.add(ROOT_FILE);
					} else {
						list.add(file.getParentFile());
					}

					// listFiles returns null for unreadable directories; such a directory then
					// shows only the "up" row.
					final File[] files = file.listFiles();
					if (files != null && files.length > 0) {
						for (File f : files) {
							list.add(f);
						}
					}

					adapter.changeData(list, false);
				} else {
					if (mListener != null) {
						mListener.onFileSelected(file);
					}
				}
			}
		});
	}

	/**
	 * Matches by path string, so a File built separately for the same root path still counts as a
	 * root.
	 */
	private boolean isFileAtRootDir(File file) {
		for (File f : mRootDir) {
			if (f.getPath().equals(file.getPath())) {
				return true;
			}
		}

		return false;
	}

	private static class FileAdapter extends BaseAdapter {

		private List<File> mData = new ArrayList<File>();
		private Context mContext;
		private boolean isRootDir;

		public FileAdapter(Context context) {
			mContext = context;
		}

		public void changeData(List<File> data, boolean rootDir) {
			mData = data;
			this.isRootDir = rootDir;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return isRootDir ? 1: 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.file_explorer_item, null);
			}

			ViewHolder holder = (ViewHolder)convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder(convertView);
			}

			// Outside the root list, position 0 is the "up" entry and is drawn as "..." with no
			// icon, whatever File it holds.
			if (!isRootDir && position == 0) {
				holder.populateView(null);
			} else {
				File file = (File)getItem(position);
				holder.populateView(file);
			}

			return convertView;
		}

		static class ViewHolder {

			final ImageView icon;
			final TextView name;

			public ViewHolder(View view) {
				icon = (ImageView)view.findViewById(R.id.icon);
				name = (TextView)view.findViewById(R.id.name);
				name.setTextColor(sTextColor);
			}

			public void populateView(File file) {
				if (file == null) {
					name.setText("...");
					icon.setVisibility(GONE);
				} else {
					int resId;
					String name = file.getName();
					if (file.isDirectory()) {
						// Unreadable directories, where listFiles gives null, get the same
						// empty-folder icon as empty ones.
						if (file.listFiles() == null || file.listFiles().length == 0) {
							resId = R.drawable.folder_empty;
						} else {
							resId = R.drawable.folder_full;
						}
					} else if (name.toLowerCase().endsWith(ZIP_EXTENSION)) {
						resId = R.drawable.zip;
					} else {
						resId = R.drawable.file;
					}

					this.name.setText(file.getName());
					this.icon.setImageResource(resId);
					this.icon.setVisibility(VISIBLE);
				}
			}
		}
	}
}
