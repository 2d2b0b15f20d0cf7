/*
 * Button that paints 16 lamps in two rows of eight. The lamp whose index equals the current track
 * id from the activity's PianoRollViewModel is drawn red and the rest black. A forever-observer on
 * that id is attached only while the view is visible, and it stores each new id and triggers a
 * redraw.
 */
package utw.android.sequencer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import utw.android.midsequer.R;
import utw.android.sequencer.view.pianoroll.PianoRollViewModel;

public class TrackSelectorView extends AppCompatButton {

	private final Rect mLedBounds = new Rect();
	private final Drawable mRedDrawable;
	private final Drawable mBlackDrawable;

	private final PianoRollViewModel mViewModel;
    
    private int mTrackNumber = 0;
    
    private final Observer<Integer> mTrackObserver = new Observer<Integer>() {

		@Override
		public void onChanged(Integer integer) {
			// The Integer is unboxed here, so a null value throws.
			mTrackNumber = integer;
			invalidate();
		}
	};
        
	public TrackSelectorView(Context context, AttributeSet attrset) {
		super(context, attrset);
        
		Resources res = getResources();
		mRedDrawable = res.getDrawable(R.drawable.track_select_red_lamp);
		mBlackDrawable = res.getDrawable(R.drawable.track_select_black_lamp);
        
		// The context must be a FragmentActivity, or the cast throws. The view model is scoped to
		// that activity.
		mViewModel = ViewModelProviders.of((FragmentActivity)context).get(PianoRollViewModel.class);
	}

	@Override
	protected void onVisibilityChanged(View v, int visibility) {
		super.onVisibilityChanged(v, visibility);
		
		// observeForever ignores lifecycle, so the observer is removed whenever the view stops
		// being visible or leaves its window to avoid lingering updates.
		if (visibility == VISIBLE) {
			mViewModel.getLiveCurrentTrackId().observeForever(mTrackObserver);
		} else {
			mViewModel.getLiveCurrentTrackId().removeObserver(mTrackObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mViewModel.getLiveCurrentTrackId().removeObserver(mTrackObserver);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so the button's text is not drawn, and the black fill covers
		// its background.
		canvas.drawColor(0xFF000000);

		// Integer division: a width of 805 gives 100 per lamp and leaves 5 pixels of black at the
		// right.
		int width = getWidth() / 8;
		int heightHalf = getHeight() / 2;
        
        // 2 rows of 8 lamps, one per track; the current track is lit red
        int track_number = 0;
        for (int j = 0 ; j < 2 ; ++j) {
        	for (int i = 0 ; i < 8 ; ++i) {
	            mLedBounds.set(width * i, heightHalf * j, width + width * i, heightHalf + heightHalf * j);
	            // A 2-pixel inset on each side leaves a 4-pixel gap between neighbouring lamps.
	            mLedBounds.inset(2, 2);
	            // A track id outside 0 to 15 lights no lamp.
	            if (track_number == mTrackNumber) {
	            	mRedDrawable.setBounds(mLedBounds);
	            	mRedDrawable.draw(canvas);
	            } else {
	            	mBlackDrawable.setBounds(mLedBounds);
	            	mBlackDrawable.draw(canvas);
				}
	            track_number++;
        	}
		}
        
	}
	
}
