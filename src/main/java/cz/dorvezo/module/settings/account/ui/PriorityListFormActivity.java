/*
 * Shows one priority list as two drag-and-drop lists, one of enabled items and one of disabled
 * items. createMainView loads the form and builds its table, then wraps the table in a DragLayer
 * run by a single DragController that both list views share. createPriorityListInfo builds the
 * enabled list from a config without Complement and stores its account key. For a config with
 * Complement it builds the disabled list from that same key, so the enabled entry has to come
 * first. The drag callbacks send each start, move and drop to whichever list accepts it.
 */
package cz.dorvezo.module.settings.account.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.dragdrop.OnDragListener;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.settings.account.data.ArrayFormElement;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.account.data.StringValue;
import cz.dorvezo.module.settings.account.data.Value;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * アカウント設定画面で、CodecList等の項目を押下したときに表示される画面の基底クラス<br>
 * <br><br>
 * ドラッグ&ドロップの設定，有効無効，優先順位に対応したアカウント設定値の反映を担う基底クラス<br>
 * <br><br>
 *
 */
public class PriorityListFormActivity extends AccountFormActivity implements OnDragListener {
	
	/**
	 * ドラッグ&ドロップレイヤーの配置設定（上, 右, 左, 下の順序）<br>
	 * 単位はdip
	 */
    private final static int MARGIN_DRAG_LAYER_TOP		= 5;
    private final static int MARGIN_DRAG_LAYER_RIGHT	= 0;
    private final static int MARGIN_DRAG_LAYER_LEFT		= 0;
    private final static int MARGIN_DRAG_LAYER_BOTTOM	= 5;
    
    /**
     * Created in createMainView and handed to the DragLayer and to both list views, so every drag
     * on this screen goes through this one controller.
     */
    private DragController mDragController = null;
    
    private DragScrollView mScrollView = null;
    
    private DragLayer mDragLayer = null;
    
    /**
     * Assigned by createPriorityListInfo for the config without Complement; createMainView and the
     * drag callbacks use it without a null check.
     */
    private PriorityListFormView mEnabledListView = null;
    
    private PriorityListFormView mDisabledListView = null;
    
    /**
     * Key of the enabled list's stored value; stays null until a non-complement config is
     * processed, and the complement branch reads it.
     */
    private String mPriorityListAccountKey = null;
    
    @Override
	protected View decorateMainView(View mainView) {
    	
		mScrollView = new DragScrollView(this);
		mScrollView.addView(mainView);
		mScrollView.setBackgroundColor(Color.WHITE);
		mScrollView.setClickable(false);
		return mScrollView;
		
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}

	/**
     * レイアウトの構築
     */
	@Override
	protected View createMainView() {
		
		mFormRoot = loadForm();
		
		clearAllElements();
		
		TableLayout layout = new TableLayout(this);
		
		Value itemArray = mFormRoot.getValue("PreferenceSpecifiers");
		
		if (itemArray != null) {
			
			FormElement plistParams = (FormElement) mFormRoot.getValue("Params");

			loadPreferenceSpecifiers(layout, (ArrayFormElement) itemArray, plistParams);
		
		}

		PlistSettingsActivity.ElementRecord okCancel = createOkCancelButtonElement();
		if (okCancel != null) {
			
			appendToForm(okCancel, layout);
			
		}
		
		mProgressBar = new ProgressBar(this);
		mProgressBar.setVisibility(View.INVISIBLE);
		LinearLayout linearLayoutProcessBar = new LinearLayout(this);
		linearLayoutProcessBar.setGravity(Gravity.CENTER);
		linearLayoutProcessBar.addView(mProgressBar);
		
		mDragLayer = new DragLayer(this);
		mDragLayer.addView(layout);
		mDragLayer.addView(linearLayoutProcessBar);
		
		// Padding is given in dip and scaled to pixels; with density 2.0 the top and bottom become
		// 10 px and the sides 0.
		float desity = getResources().getDisplayMetrics().density;
		mDragLayer.setPadding((int)(MARGIN_DRAG_LAYER_LEFT * desity),
								(int)(MARGIN_DRAG_LAYER_TOP * desity),
								(int)(MARGIN_DRAG_LAYER_RIGHT * desity),
								(int)(MARGIN_DRAG_LAYER_BOTTOM * desity));
		
		mDragController = new DragController(this);
		mDragController.setAlphaBg(208);
		mDragController.setDrawBg(false);
		// Registering this activity as listener routes drag events to onDragStart, onDragging and
		// onDragEnd below.
		mDragController.setDragListener(this);
		
		mDragLayer.setDragController(mDragController);
		
		mDragLayer.applyDragView(layout);
		
		// Both list views are dereferenced here, so loading the specifiers must already have
		// created the enabled and the disabled list through createPriorityListInfo.
		mEnabledListView.setDragController(mDragController);
		mDisabledListView.setDragController(mDragController);
				
		return mDragLayer;
		
	}
	
	/**
	 * Priorityleveljを格納したリストを取得する
	 * 
	 * @param params Params要素
	 * @return Priorityleveljリスト
	 */
	protected List<String> getPriorityListValues(FormElement params) {
		// Reads the Values array of the group element, one entry per list item, lined up index by
		// index with getPriorityListTitles; subclasses may supply values from elsewhere.
		return params.getArrayStringValue("Values");
	}

	/**
	 * Priorityのタイトルを格納したリストを取得する
	 * 
	 * @param params Params要素
	 * @return Priorityのタイトルリスト
	 */
	protected List<String> getPriorityListTitles(FormElement params) {
		return params.getArrayStringValue("Titles");
	}

	/**
	 * 項目のロック状態を返す
	 * @param value ロック状態を確認する項目の値
	 * @return ロック状態 trueでロック
	 */
	public boolean isItemLocked(String value) {
		// By default nothing is locked, so checkLockedValues moves no items unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * Priority Listを格納したリスト2種類を構築する
	 * 
	 * @param keyValues PriorityList読み込み後の要素格納用リスト
	 * @param values Priorityleveljリスト
	 * @param titles Priorityのタイトルリスト
	 */
	private void fillPriorityLists(final List<KeyValue> keyValues, final List<String> values, final List<String> titles) {
		
		// The list is cleared and refilled with one item per index: values [a, b] with titles [A,
		// B] give KeyValue(a, A) and KeyValue(b, B), while two values and one title throw before
		// anything is added.
		keyValues.clear();
		
		if (values.size() != titles.size()) {

			throw new RuntimeException("Invalid priority list data - the title and value array must contain the same number of elements");

		}

		for (int i = 0; i < values.size(); i++) {

			keyValues.add(new KeyValue(values.get(i), new StringValue(titles.get(i))));

		}
		
	}
	
	/**
	 * PriorityListを作成する
	 * 
	 * @param config Config要素
	 * @param params Params要素
	 * @return ドラッグ&ドロップ可能なPriorityListのView
	 */
	@Override
	protected final PriorityListFormView createPriorityListInfo(FormElement config, FormElement params) {
		
		PriorityListFormView priorityListFormView = null;
		
		FormElement priorityListDetailElement;
		
		try {
			
			// If PriorityListData is missing or is not a FormElement, the method returns null, and
			// it does the same when Group is missing below.
			priorityListDetailElement = (FormElement) params.getValue("PriorityListData");
			if(priorityListDetailElement == null) return null;
			
		} catch (ClassCastException e) {
			
			return priorityListFormView;
			
		}
		
		String groupTagName = config.getStringValue("Group");
		if(groupTagName == null) return null;
		
		try {
			
			priorityListDetailElement = (FormElement) priorityListDetailElement.getValue(groupTagName);
			
		} catch (ClassCastException e) {
			
			return priorityListFormView;
			
		}
		
		String titleTagName = config.getStringValue("Key");
		// Complement defaults to false and decides whether this config builds the enabled or the
		// disabled list.
		boolean complementFlag = config.getBooleanValueDefault("Complement", false);
		
		// 項目の優先順番を格納するリスト<KeyValue>
		List<KeyValue> keyValues = new ArrayList<KeyValue>();
		
		List<String> values = getPriorityListValues(priorityListDetailElement);
		List<String> titles = getPriorityListTitles(priorityListDetailElement);
		
		fillPriorityLists(keyValues, values, titles);
		
		String priorityList;
		
		if(!complementFlag) {
			
			mPriorityListAccountKey = titleTagName;
			priorityList = loadFormValue(mPriorityListAccountKey);
			
		} else {
			
			// The disabled list has no stored value of its own; it passes all values and the
			// enabled list's stored value to Util.getComplementValues, which needs
			// mPriorityListAccountKey from the earlier enabled call.
			priorityList = Util.getComplementValues(values, loadFormValue(mPriorityListAccountKey));
			
		}
		
		String minCount = config.getStringValue("MinCount");
		boolean priorityEnabled = false;
		try {
			
			// A MinCount above zero turns priority ordering on: "2" gives true and "0" false. A
			// missing or non-numeric MinCount makes parseInt throw NumberFormatException, which is
			// logged and leaves it false.
			priorityEnabled = 0 < Integer.parseInt(minCount);
			
		} catch (NumberFormatException e) {

			JNI.log2("Error: fillPriorityListInfo, MinCount = " + minCount);
			
		}
		
		priorityListFormView = new PriorityListFormView(this, titleTagName, keyValues, priorityEnabled, config);
		priorityListFormView.setValue(priorityList);
		
		if(!complementFlag) {
			
			mEnabledListView = priorityListFormView;
			
			mEnabledListView.setEnabledType(true);
			
		} else {
			
			mDisabledListView = priorityListFormView;
			
			mDisabledListView.setEnabledType(false);
			
		}
		
		priorityListFormView.fillData();
		
		// Called after each list is built, but it only acts once both lists exist, so locked items
		// move when the second list is created.
		checkLockedValues();
		
		return priorityListFormView;
		
	}
	
	/**
	 * Moves each enabled item whose StringValue text isItemLocked accepts to the front of the
	 * disabled list. After remove(i) the next item shifts into index i, so i-- makes the loop
	 * check it. For enabled [A, L1, B, L2], the disabled list starts with L2, L1. Both lists are
	 * refilled only if something moved.
	 */
	private void checkLockedValues() {

		if ((mEnabledListView != null) && (mDisabledListView != null)) {
			boolean movedLocked = false;
			List<KeyValue> list = mEnabledListView.getListData();
			for (int i = 0; i < list.size(); ++i) {
				KeyValue v = list.get(i);
				String data = ((StringValue)v.getValue()).getString();
				if (isItemLocked(data)) {
					mDisabledListView.add(0, v);
					mEnabledListView.remove(i);
					i--;
					movedLocked = true;
				}				
			}
			if (movedLocked) {
				mEnabledListView.fillData();
				mDisabledListView.fillData();
			}
		}

	}

	/**
	 * 画面をスクロールさせるかどうか
	 * @param scrollable スクロールさせるか
	 */
	@Override
	public void setScrollableRootView(boolean scrollable) {
		
		mScrollView.setScrollable(scrollable);
		mScrollView.setClickable(scrollable);
		
	}

	/**
	 * @see cz.dorvezo.dragdrop.OnDragListener.onDragStart()
	 */
	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		
		// The disabled list is asked only when the enabled list reports that it did not handle the
		// start.
		if(!mEnabledListView.updateChildViewInDragStart((KeyValue)info)) {
			
			mDisabledListView.updateChildViewInDragStart((KeyValue)info);
			
		}
		
	}

	/**
	 * @see cz.dorvezo.dragdrop.OnDragListener.onDragging()
	 */
	@Override
	public void onDragging(int x, int y) {
		
		mEnabledListView.updateChildViewInDragging(x, y);
		
		mDisabledListView.updateChildViewInDragging(x, y);
		
	}
	
	/**
	 * @see cz.dorvezo.dragdrop.OnDragListener.onDragEnd()
	 */
	@Override
	public void onDragEnd(Object info) {
		
		setScrollableRootView(true);
		
		if(!mEnabledListView.updateChildViewInDragEnd((KeyValue)info)) {
			
			// ListViewの境界以外での動きを戻す
			if(!mDisabledListView.updateChildViewInDragEnd((KeyValue)info)) {
				
				// Neither list took the drop, so the item is put back, trying the enabled list
				// first.
				if(!mEnabledListView.undoDrag((KeyValue)info)) {
					
					mDisabledListView.undoDrag((KeyValue)info);
					
				}
				
			}
			
		}
		
		/**
		 * 有効 -> 無効の順番でChildViewの再配置
		 */
		mEnabledListView.fillData();
		
		mDisabledListView.fillData();
		
	}
	
}
