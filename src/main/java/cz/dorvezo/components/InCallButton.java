/*
 * Checkable in-call button built from three overlaid children: an LED image in the top-left
 * corner, a centred icon and a single-line label at the bottom. Its size is fixed in initView from
 * the screen size and always reported in onMeasure and onLayout. Callers register drawable arrays
 * for the active and inactive states with addState, and setStateDrawable applies one of them.
 * Touch handling shows the active look while pressed and toggles the checked state when the finger
 * lifts inside the button, notifying the optional listener.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class InCallButton extends FrameLayout implements Checkable {

	/**
	 * Positions inside each state's drawable array. Arrays passed to addState need at least three
	 * entries, and a null entry leaves that part unchanged.
	 */
	public static final int BACKGROUND_DRAWABLE_INDEX	= 0;
	public static final int LED_DRAWABLE_INDEX			= 1;
	public static final int ICON_DRAWABLE_INDEX			= 2;
	
	public static final int STATE_INACTIVE	= 0;
	public static final int STATE_ACTIVE	= 1;
	
	
	private AutoAdjustFontTextView mTextViewText;
	private ImageView mImageViewIcon;
	private ImageView mViewLED;

	private Drawable[] mActiveDrawables;
	private Drawable[] mInactiveDrawables;
	
	private boolean mChecked;
	private boolean mCheckable;
	
	private OnCheckedChangeListener mOnCheckedChangeListener;
	private int width;
	private int height;

	public InCallButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public InCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public InCallButton(Context context) {
		super(context);
		initView();
	}
	
	private void initView() {
		Context context = getContext();
		
		mViewLED = new ImageView(context);
		mImageViewIcon = new ImageView(context);
		mTextViewText = new AutoAdjustFontTextView(context);
		mTextViewText.setTextHeightCoefficient(.9f);
		mTextViewText.setSingleLine();
		mTextViewText.setEllipsize(TextUtils.TruncateAt.END);
		
		mTextViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// The content description comes from XML attributes read by the superclass constructor, so
		// only the attribute-taking constructors can select this top-button shape. Example on a
		// 720-pixel screen: a top button is 240 wide and 8% of the app height tall, with no label;
		// any other button is a 180×180 square.
		if (context.getResources().getString(R.string.theme_incall_top_button).equals(getContentDescription())){
			width = Util.getScreenWidth()/3;
			height = Util.getApplicationHeight()*8/100;
			mTextViewText.setVisibility(View.GONE);
		}
		else{
			width = Util.getScreenWidth()/4;
			height = width;
		}
		
		// Paddings and label size are percentages of the button: for 180×180 the LED inset is 12,
		// the icon bottom padding 18, and the label height 32 with a bottom margin of 12.
		int x = width>height?width*7/100:height*7/100;
		mViewLED.setPadding(x, x, 0, 0);
		LayoutParams ledLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(mViewLED, ledLP);
		
		int y = height*10/100;
		mImageViewIcon.setPadding(0, 0, 0, y);
		LayoutParams iconLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(mImageViewIcon, iconLP);
		
		y = height*18/100;
		LayoutParams textLP = new LayoutParams(LayoutParams.WRAP_CONTENT, y, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		y = height*7/100;
		textLP.bottomMargin= y;
		addView(mTextViewText, textLP);
		

		mChecked = false;
		mCheckable = true;
		mActiveDrawables = null;
		mInactiveDrawables = null;
		
		mOnCheckedChangeListener = null;
	} 
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The superclass measures the children, but the button's own size ignores the parent's
		// constraints.
		setMeasuredDimension(width,height);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are laid out inside the fixed size rather than the bounds the parent assigned.
		super.onLayout(changed, left, top, left+width, top+height);
	}

	public interface OnCheckedChangeListener{
		public void onCheckedChanged(InCallButton caller, boolean checked);
	}

	public void addState(int state, Drawable[] stateDrawables){
		switch(state) {
		case STATE_ACTIVE:
			mActiveDrawables = stateDrawables;
			break;
			
		case STATE_INACTIVE:
			mInactiveDrawables = stateDrawables;
			break;
		}
	}
	
	public void setText(String text){
		mTextViewText.setText(text);
	}
	
	public void setText(int resource){
		mTextViewText.setText(resource);
	}

	public String getText(){
		return (mTextViewText != null)?mTextViewText.getText().toString():null;
	}
	
	
	public void setStateDrawable(boolean isActive){
		if (isActive){
			mTextViewText.setTextColor(Color.BLACK);

			if(mActiveDrawables != null){
				if(mActiveDrawables[BACKGROUND_DRAWABLE_INDEX] != null){
					Util.setBackgroundDrawable(this, mActiveDrawables[BACKGROUND_DRAWABLE_INDEX]);
				}
				if(mActiveDrawables[LED_DRAWABLE_INDEX] != null){
					mViewLED.setImageDrawable(mActiveDrawables[LED_DRAWABLE_INDEX]);
				}
				if(mActiveDrawables[ICON_DRAWABLE_INDEX] != null){
					mImageViewIcon.setImageDrawable(mActiveDrawables[ICON_DRAWABLE_INDEX]);
				}
			}
		}else{
			mTextViewText.setTextColor(Color.WHITE);
			if(mInactiveDrawables != null){
				if(mInactiveDrawables[BACKGROUND_DRAWABLE_INDEX] != null){
					Util.setBackgroundDrawable(this, mInactiveDrawables[BACKGROUND_DRAWABLE_INDEX]);
				}
				if(mInactiveDrawables[LED_DRAWABLE_INDEX] != null){
					mViewLED.setImageDrawable(mInactiveDrawables[LED_DRAWABLE_INDEX]);
				}
				if(mInactiveDrawables[ICON_DRAWABLE_INDEX] != null){
					mImageViewIcon.setImageDrawable(mInactiveDrawables[ICON_DRAWABLE_INDEX]);
				}
			}
			
		}
	}
	
	public boolean isChecked() {
		return isCheckable() && mChecked;
	}

	public void setChecked(boolean checked) {
		if(isCheckable()){
			// Redraws only on a real change, but the listener is called even when the state is
			// unchanged; nothing happens at all while the button is not checkable.
			if(mChecked != checked){
				mChecked = checked;
				setStateDrawable(mChecked);
			}
			if(mOnCheckedChangeListener != null){
				mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
			}
		}
	}

	public void toggle() {
		if(isCheckable())  setChecked(!mChecked);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down, up and cancel always return true so the button keeps receiving the gesture; super
		// still runs so normal click handling takes place.
		boolean ret = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setStateDrawable(true);
			super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			float y = event.getY();

			// Lifting inside the bounds toggles, which redraws and notifies through setChecked;
			// lifting outside, or while not checkable, restores the look for the current state.
			if(isCheckable() && x >= 0 && y >=0 && x < getWidth() && y < getHeight()){
				toggle();
			}else{
				setStateDrawable(mChecked);
			}
			super.onTouchEvent(event);
			break;
			
		case MotionEvent.ACTION_CANCEL:
			setStateDrawable(mChecked);
			super.onTouchEvent(event);
			break;
			
			
		default:
			ret = super.onTouchEvent(event); 
			break;
		}
		
		return ret;
		
	}
	public void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener) {
		// Ignored while not checkable, so calling setCheckable(false) before this call drops the
		// listener.
		if(isCheckable())
			mOnCheckedChangeListener = onCheckedChangeListener;
	}


	public boolean isCheckable() {
		return mCheckable;
	}

	public void setCheckable(boolean checkable) {
		this.mCheckable = checkable;
	}

}
