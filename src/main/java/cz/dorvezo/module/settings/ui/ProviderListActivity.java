/*
 * Shows a list of account providers, downloaded as XML by a background task, under a fixed header
 * row for a generic SIP account, with a search box that filters the list by title. QueryTask
 * parses the account elements into ProviderItems and hands them to bindProviderList, which feeds
 * ProviderAdapter. The adapter loads icons lazily on a thread pool owned by the current list and
 * posts the scaled bitmaps back through a Handler. Across configuration changes the task is kept
 * if it is still running, otherwise the loaded list is kept, and onCreate reattaches whichever it
 * gets. A click maps the filtered row back to its index in the full list and opens the account
 * form with the XML child at that index.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;
import cz.dorvezo.module.settings.account.data.PreconfiguredProviders;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity which lets the user pick an account provider from a downloaded list, or a generic SIP account.
 */
public final class ProviderListActivity extends SoftphoneListActivity {

  public static final String CREATE_PROVIDERS_ACTIVITY  = "CreateProvidersActivity";

  /**
   * The icon holds null (no icon), a URL while not yet loaded, or the loaded Bitmap afterwards;
   * bindView throws on any other type.
   */
  private static final class ProviderItem {

    public String title;
    public Object icon;

  }

  /**
   * A list of items that also owns the icon loader: initIconLoader must run before loadIcon, since
   * the executor and handler stay null until then, and setData always calls it.
   */
  private static final class ProviderList extends ArrayList<ProviderItem> {

    /**
     * The worker thread fills bitmap before posting the listener, so run reads the finished bitmap
     * on the handler's thread.
     */
    public static abstract class OnIconLoadedListener implements Runnable {

      public Bitmap bitmap;

    }

    private static final long serialVersionUID = 5512728157918228351L;

    private Handler mHandler;
    private ThreadPoolExecutor mThreadPoolExecutor;
    private float mDensity;

    public void initIconLoader(float density) {
      // At most 16 loads wait in the queue; once 4 threads are busy and the queue is full,
      // DiscardOldestPolicy drops the oldest waiting load, and that row shows its spinner until it
      // is bound again.
      final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(16);
      final ThreadFactory factory = new ThreadFactory() {

        public Thread newThread(Runnable r) {
          final Thread thread = new Thread(r);
          thread.setPriority(Thread.MIN_PRIORITY);
          return thread;
        }

      };

      // Two core threads, growing to four only when the queue is full; the extra threads end after
      // 5 seconds idle.
      mThreadPoolExecutor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, queue, factory, new ThreadPoolExecutor.DiscardOldestPolicy());
      // The Handler binds to the looper of the calling thread; setData is called from the main
      // thread, so the listeners run there and may touch views.
      mHandler = new Handler();
      mDensity = density;
    }

    public void loadIcon(final URL url, final OnIconLoadedListener onIconLoadedListener) {
      mThreadPoolExecutor.execute(new Runnable() {

        public void run() {
          // When asBitmap returns null nothing is posted, so the row keeps its spinner.
          final Bitmap bitmap = url.asBitmap();
          if (bitmap != null) {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            // The bounding box is 60 by 40 dp in pixels; at density 2 it is 120 by 80, so a 240 by
            // 100 bitmap gets scale min(0.5, 0.8) = 0.5 and becomes 120 by 50, keeping its aspect
            // ratio.
            final float iconMaxW = 60.0f * mDensity;
            final float iconMaxH = 40.0f * mDensity;

            if (w > iconMaxW || h > iconMaxH) {
              final Matrix matrix = new Matrix();
              final float scale = Math.min(iconMaxW / (float) w, iconMaxH / (float) h);
              matrix.postScale(scale, scale);
              onIconLoadedListener.bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

            } else {
              onIconLoadedListener.bitmap = bitmap;
            }

            mHandler.post(onIconLoadedListener);
          }
        }
      });
    }

  }

  private static final class ProviderAdapter extends BaseAdapter {

    private final WindowManager mWindowManager;
    private final LayoutInflater mLayoutInflater;

    private ProviderList mList;
    private int mLayout;

    public ProviderAdapter(Context context, int layout) {
      mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mLayout = layout;
    }

    public ProviderList getData() {
      return mList;
    }

    /**
     * Each list set here gets a fresh icon loader using the display density; the previous list's
     * executor is shut down first, which stops it accepting new loads.
     */
    public void setData(ProviderList list) {
      final DisplayMetrics metrics = new DisplayMetrics();
      mWindowManager.getDefaultDisplay().getMetrics(metrics);

      if (mList != null && mList.mThreadPoolExecutor != null) {
        mList.mThreadPoolExecutor.shutdown();
      }
      mList = list;
      mList.initIconLoader(metrics.density);

      notifyDataSetChanged();
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
      return mList != null ? mList.size() : 0;
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
      return mList.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
      return position;
    }

    /**
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

      final ProviderItem item = mList.get(position);

      if (convertView == null) {
        convertView = newView(parent, item);
      }

      bindView(convertView, item);

      return convertView;
    }

    private static final class ViewHolder {

      public ProgressBar loading;

      public ImageView icon;

      public TextView title;

    }

    /**
     * The child lookups are cached in the row's tag on its first bind, so recycled rows skip
     * findViewById.
     */
    private static ViewHolder getViewHolder(View convertView) {
      ViewHolder holder = (ViewHolder) convertView.getTag();

      if (holder == null) {
        holder = new ViewHolder();
        holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        holder.title = (TextView) convertView.findViewById(R.id.title);

        convertView.setTag(holder);         
      }

      return holder;
    }

    private View newView(ViewGroup parent, ProviderItem item) {
      return mLayoutInflater.inflate(mLayout, parent, false);
    }

    private void bindView(View convertView, final ProviderItem item) {
      final ViewHolder holder = getViewHolder(convertView);

      // The icon view is tagged with its item so the async callback can check whether the row
      // still shows the same item.
      holder.icon.setTag(item);
      if (item.icon == null) {
        holder.icon.setVisibility(View.GONE);
        holder.loading.setVisibility(View.GONE);

      } else if (item.icon instanceof Bitmap) {
        holder.icon.setImageBitmap((Bitmap) item.icon);
        holder.icon.setVisibility(View.VISIBLE);
        holder.loading.setVisibility(View.GONE);

      } else if (item.icon instanceof URL) {
        holder.icon.setVisibility(View.GONE);
        holder.loading.setVisibility(View.VISIBLE);
        // A row whose item still holds a URL starts a new download on every bind until the
        // callback has stored the bitmap.
        mList.loadIcon((URL) item.icon, new ProviderList.OnIconLoadedListener() {

          public void run() {
            // The bitmap is stored in the item even when the row was recycled, so the next bind
            // shows it without downloading.
            item.icon = bitmap;

            // The view may have been recycled for another item meanwhile
            if (holder.icon.getTag() == item) {
              holder.icon.setImageBitmap(bitmap);
              holder.icon.setVisibility(View.VISIBLE);
              holder.loading.setVisibility(View.GONE);
            }
          }
        });

      } else {
        throw new ClassCastException("Invalid icon type");
      }

      holder.title.setText(item.title);
      processTextSize(holder.title);
    }

  }

  /**
   * Downloads and parses the provider XML off the main thread; the activity reference is swapped
   * through attach and detach across recreation, and results are dropped while detached.
   */
  private static final class QueryTask extends AsyncTask<URL, Void, ProviderList> {

    private ProviderListActivity mActivity;

    public QueryTask(ProviderListActivity activity) {
      attach(activity);
    }

    public void attach(ProviderListActivity activity) {
      mActivity = activity;
    }

    public void detach() {
      mActivity = null;
    }

    @Override
    protected ProviderList doInBackground(URL... params) {
      ProviderList item = null;
      if (params.length == 1) {
        item = new ProviderList();
        // The parsed tree goes into a static field that startNewAccountActivity later indexes;
        // clearing it first leaves null after a failed download.
        PreconfiguredProviders.preconfiguredProvidersTree = null;
        PreconfiguredProviders.preconfiguredProvidersTree = params[0].asXML();
        if (PreconfiguredProviders.preconfiguredProvidersTree != null) {
          for (final XMLTree account : PreconfiguredProviders.preconfiguredProvidersTree.getChildren()) {
            // Only children named account become items, but the other children still take up
            // indices in the tree that startNewAccountActivity reads.
            if (account.getName().equals("account")) {
              final ProviderItem provider = new ProviderItem();
              for (final XMLTree attr : account.getChildren()) {
                final String attrName = attr.getName();
                if (attrName.equals("icon")) {
                  provider.icon = new URL(attr.getValue());
                } else if (attrName.equals("title")) {
                  // An item is listed only once a title element is seen; an icon found later still
                  // lands on the same object.
                  item.add(provider);
                  provider.title = attr.getValue();
                }

                if (provider.title != null && provider.icon != null) {
                  break;
                }
              }

              // Cancellation is checked once per account, so a cancelled task stops between
              // accounts.
              if (isCancelled()) {
                break;
              }
            }
            
          }

        } else {
          // Null signals failure to onPostExecute, which shows a toast instead of binding.
          item = null;
        }
      }

      return item;
    }

    @Override
    protected void onPostExecute(ProviderList result) {
      // Nothing happens when the activity was detached or is finishing, so a destroyed instance is
      // never touched.
      if (mActivity != null && !mActivity.isFinishing()) {
        mActivity.mListView.removeFooterView(mActivity.mLoading);
        if (result != null) {
          mActivity.bindProviderList(result);

        } else {
          Toast.makeText(mActivity, mActivity.getResources().getText(R.string.can_not_read_providers), Toast.LENGTH_LONG).show();
        }
      }
    }

  }

  private QueryTask mQueryTask;
  private ProviderList mList;

  private ListView mListView;
  private ProviderAdapter mAdapter;
  private View mLoading;
  private EditText mSearchInput;
  private String mSearchedEntry = null;
  private ProviderList mResultQueryList;

  @Override
  public Object onRetainNonConfigurationInstance() {
    // A running task is handed to the next instance so it reattaches instead of downloading again.
    // Otherwise the full provider list is kept.
    return mQueryTask != null && mQueryTask.getStatus() != AsyncTask.Status.FINISHED ? mQueryTask : mList;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setContentView(R.layout.provider_list);

    mListView = getListView();
    
    final View item = layoutInflater.inflate(R.layout.provider_item, mListView, false);
    item.findViewById(R.id.loading).setVisibility(View.GONE);
    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.generic);

    final TextView titleView = ((TextView) item.findViewById(R.id.title));
    titleView.setText(R.string.new_sip_account);
    processTextSize(titleView);

    mListView.addHeaderView(item, null, true);

    mAdapter = new ProviderAdapter(this, R.layout.provider_item);

    // Null means a fresh start and triggers a download; a retained task is reattached, a retained
    // list is shown at once.
    final Object data = getLastNonConfigurationInstance();
    if (data == null) {
      mQueryTask = new QueryTask(this);
      mQueryTask.execute(new URL("https://providers.vendor.example/api/accounts"));
    } else if (data instanceof QueryTask) {
      mQueryTask = (QueryTask) data;
      mQueryTask.attach(this);
    } else if (data instanceof ProviderList) {
      mList = (ProviderList) data;
      mAdapter.setData(mList);
    } else {
      throw new ClassCastException("Invalid retained type");
    }

    // The loading footer is added only when a task was started or reattached, and onPostExecute
    // removes it.
    if (mQueryTask != null) {
      mLoading = layoutInflater.inflate(R.layout.provider_item, mListView, false);
      mLoading.findViewById(R.id.icon).setVisibility(View.GONE);

      final TextView titleViewLoading = ((TextView) mLoading.findViewById(R.id.title));
      titleViewLoading.setText(R.string.loading_account_types);
      processTextSize(titleViewLoading);
      
      mListView.addFooterView(mLoading, null, false);
    }

    setListAdapter(mAdapter);
    
    mSearchInput = (EditText) findViewById(R.id.search);
    processTextSize(mSearchInput);
    mSearchInput.addTextChangedListener(new TextWatcher() {
      
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
      
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      
      // Every edit filters and rebinds the adapter; clearing the text restores the full list.
      public void afterTextChanged(Editable s) {
        mSearchedEntry = s.toString();
        mResultQueryList = query(mSearchedEntry);
        mAdapter.setData(mResultQueryList);
      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Detaching keeps a late result away from this instance; the task is cancelled only when
    // leaving for good, since on a configuration change it is handed to the next instance.
    if (mQueryTask != null) {
      mQueryTask.detach();
      if (isFinishing()) {
        mQueryTask.cancel(false);
      }
    }
    if (mAdapter.getData() != null) {
      mAdapter.getData().mThreadPoolExecutor.shutdown();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Position 0 is the generic SIP header, so list rows are offset by one.
    if (position != 0) {
      // Before any search the clicked row indexes the full list.
      if (mResultQueryList == null) {
        mResultQueryList = mList;        
      }
      final String providerClicked = mResultQueryList.get(position - 1).title;

      // Map the filtered position back to the index in the full list
      for (int z = 0; z < mList.size(); z++) {
        // The first item with an equal title wins, so of two items with the same title the earlier
        // one is opened.
        if (mList.get(z).title.equals(providerClicked)) {
          startNewAccountActivity(z + 1);
          return;
        }
      }
    } else {
      startNewAccountActivity(0);
    }
  }

  /**
   * Returns a new empty list when nothing is loaded, the full list itself for empty search text,
   * otherwise a new list of items whose lower-cased title contains the lower-cased text; "net"
   * matches "MyNetwork".
   */
  private ProviderList query(String search) {
    if (mList == null) {
      return new ProviderList();
    }

    if (TextUtils.isEmpty(search) || mList.size() == 0) {
      return mList;
    }

    {
      final ProviderList result = new ProviderList();
      final String up = search.toLowerCase(Locale.getDefault());

      String title;
      for (ProviderItem tag : mList) {
        title = tag.title == null ? null : tag.title.toLowerCase(Locale.getDefault());
        if (title != null && title.contains(up)) {
          result.add(tag);
        }
      }

      return result;
    }
  }

  private void bindProviderList(ProviderList list) {
    // The search box is enabled once data has arrived.
    mSearchInput.setEnabled(true);
    mList = list;
    mAdapter.setData(mList);
  }

  /**
   * Choice 0 opens an empty new-account form; any other choice passes the text of tree child
   * choice - 1 as template data.
   */
  private void startNewAccountActivity(int choice) {
    Intent intent = new Intent(this, Settings.formActivity);
    intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");
    if (choice != 0) {
      intent.putExtra("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA", 
          PreconfiguredProviders.preconfiguredProvidersTree.getChildren().get(choice - 1).toString());
    }
    startActivity(intent);
    finish();
  }

  private static void processTextSize(final TextView textView) {
    // TEXT_MEDIUM_SIZE is applied as raw pixels.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
  }
  
}
