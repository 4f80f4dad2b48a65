/*
 * Lays out six children as two rows of three. Each row's visible buttons are spread evenly across
 * the screen width, and the rows evenly across the height left free. Hidden buttons are collapsed
 * to an empty rectangle. onLayout needs at least six children, since allignLine reads indices up
 * to 5.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.util.Util;

public class Call6ButtonsLayout extends FrameLayout {

	public static final int COLLS = 3; 
	public static final int ROWS  = 2;

	public Call6ButtonsLayout(Context context) {
		super(context);
	}
	
    public Call6ButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
	/**
	 * Subtracts the height of the first child in each row (indices 0 and 3) from the measured
	 * height.
	 */
	public int getFreeSpaceHeight(){
		int free = getMeasuredHeight();
		for(int i=0;i<getChildCount();i+=COLLS){
			free -= getChildAt(i).getMeasuredHeight();
		}
		
		return free;
	}
	
	private void allignLine(int first, int row, int l, int t, int r, int b){
		int x=0;
		int y=0;
		int content_width = Util.getScreenWidth();
		int empty_buttons=0;
		
		for(int i=first;i<first+COLLS;i++){
			View child = getChildAt(i);
			if(child.getVisibility() == VISIBLE) content_width -= child.getMeasuredWidth();
			else empty_buttons++;
		}
		if(empty_buttons == COLLS) return;
		// The visible buttons plus one gap share the leftover width; e.g. a 720-pixel screen with
		// three 200-pixel buttons gives 120/4 = 30, placing them at x 30, 260 and 490.
		int dividir = COLLS-empty_buttons+1;
		int horizontal_space = content_width/dividir;
		int vertical_space = getFreeSpaceHeight()/(ROWS+1);
		x = horizontal_space;
		y = vertical_space + row*(vertical_space +  getChildAt(first).getMeasuredHeight());
		
		for(int i=first;i<first+COLLS;i++){
			View child = getChildAt(i);
			
			int child_height = child.getMeasuredHeight();
			int child_width = child.getMeasuredWidth();
			
			if(child.getVisibility() == VISIBLE){
				child.layout(x,y,x+child_width,y+child_height);
				x+= child_width + horizontal_space;
			}else{
				child.layout(0, 0,0, 0);
			}

		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		allignLine(0,0,  l, t, r, b);
		allignLine(COLLS, 1,l,t,r,b);
	}
	
	
}
