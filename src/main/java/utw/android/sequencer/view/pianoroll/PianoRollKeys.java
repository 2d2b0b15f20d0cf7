/*
 * Draws a vertical piano keyboard beside the piano roll, from note 108 at the top down one row per
 * note, and turns touches on it into note previews, vertical scrolling and two-finger zooming.
 * Drawing and hit-testing share mWhiteKeyBottomMap: onDraw rebuilds it with the content-space
 * bottom edge of each visible white key, and the touch code looks notes up in it. A single-finger
 * down in the right half or second quarter starts mPreviewNoteCommand, which sounds notes through
 * the activity and auto-scrolls one row at a time when the finger leaves the view, re-entering
 * itself through PianoRollKeyHandler. Other touches reach the scroller via onDown, onScroll and
 * onFling. Pinch gestures pass through a small timed state machine driven by mFlagDowner that
 * settles on horizontal or vertical zoom. setBasePane must be called before the view draws or
 * receives touches, since most methods read mBasePane.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;

import java.util.Map;
import java.util.TreeMap;

import utw.android.common.view.GestureDetectableView;
import utw.android.common.view.ScaleMotionDetector;
import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.view.C;
import utw.android.sequencer.view.OffsetScroller;
import utw.android.sequencer.view.TouchCommand;

/** 
 *  ピアノロールの鍵盤です。
 *  PianoRollBasePane に使用されます。
 * 
 */
public class PianoRollKeys extends GestureDetectableView {

    /** 画面ズームのモード(ズームしていない) */
    private static final int MODE_NONE= 0;

    /** 画面ズームのモード(オートトレーキング) */
    private static final int MODE_TRACKING= 1;

    /** 画面ズームのモード(水平方向ズーミング) */
    private static final int MODE_HORIZONTAL_SCALING= 2;

    /** 画面ズームのモード(垂直方向ズーミング) */
    private static final int MODE_VERTICAL_SCALING= 3;


    /** トラッキングの間隔指定(ミリ秒) */
    private static final int TRACKING_TIME_SPAN_MSEC= 30;

    /** スケーリングモードを抜ける間隔指定(ミリ秒) */
    private static final int RELEASE_SCALING_MODE_MSEC= 200;

    /** 
     *  開始から RELEASE_SCALING_MODE_MSEC 間の、
     *  ユーザーコントロールの終点。 
     */
    private float mFinalTrackingSpanX;

    /** 
     *  開始から RELEASE_SCALING_MODE_MSEC 間の、
     *  ユーザーコントロールの終点。 
     */
    private float mFinalTrackingSpanY;

    /** 
     *  開始ユーザーコントロールの始点。 
     */
    private float mInitialTrackingSpanX;

    /** 
     *  開始ユーザーコントロールの始点。 
     */
    private float mInitialTrackingSpanY;

    /** 
     *  ユーザーが、画面スケーリングやトラッキングを
     *  試みているかを判断するモード変数。
     */
    private int mScalingMode;
    
    /** 前回イベントの Y 座標点 */
    private float mPreviousFocusY;
    
    /** 白鍵のテキスト描写用の Paint インスタンス */
    private final Paint mTextPaint= new Paint();

    /** マウスオーバー時の Paint インスタンス */
    private final Paint mDownKeyPaint= new Paint();
    {
        // 半透明のサーフェイスを持たせる Paint。
        mDownKeyPaint.setARGB(96, 0, 0, 0);
    }
    
    /** 下端の背景部分 の Paint インスタンス */
    private final Paint marginPaint = new Paint();
    {
        marginPaint.setColor(Color.LTGRAY);
    }
    
    /** 鍵盤セパレーター の Paint インスタンス */
    private final Paint mKeyEdgePaint= new Paint();
    {
        // 白鍵
        int color= Color.parseColor("#dddddd");
        mKeyEdgePaint.setColor(color);
    }
    
    /** 鍵盤セパレーター の Paint インスタンス */
    private final Paint mKeyEdgePaintDarker= new Paint();
    {
        // 白鍵
        int color= Color.parseColor("#aaaaaa");
        mKeyEdgePaintDarker.setColor(color);
    }
    
    /** マウスオーバー時の鍵盤の Rect インスタンス */
    private final Rect mDownKeyBounds= new Rect();

    /** 白鍵の底辺ノート番号 */
    private final TreeMap<Integer, Integer> mWhiteKeyBottomMap 
        = new TreeMap<Integer, Integer>();
    
    /** マウスオーバー状態の鍵盤のノート番号 */
    private int mPreviewedNote= -1;
    
    /** 白鍵の描写用Drawable */
    private final Drawable mPianoKeyWhite;
    
    /** 黒鍵の描写用Drawable */
    private final Drawable mPianoKeyBlack;
    
    /** 下端の罫線 */
    private final Drawable mBottomMarginDrawable;
    
    /** テキストのサイズ */
    private final float mMaxTextSize;

    /** 送出イベント取扱ハンドラ */
    private final PianoRollKeyHandler mHandler= new PianoRollKeyHandler();
    
    /**
     * Set by the enclosing frame and handed to the scroller on each fling, so that the frame
     * learns when the fling has finished.
     */
    private OffsetScroller.ScrollerCallback mScrollerCallback;
 
    
    ///////////////////////////////////////////////////////////////////////////////////////
    /** 所有しているけど初期化されるまで null */
    private PianoRollBasePane mBasePane;
    
    /**
     * Host activity, obtained by casting the context; the preview code uses it to send note-on
     * messages for the current track.
     */
    private final MidSequerActivity mActivity;

    private float adjusterX = -10f;
    private float adjusterY = -10f;

    /**
     * Supplies the id of the track that previewed notes are sent to.
     */
    private final PianoRollViewModel mPianoRollViewModel;

    //======================================================================
    
    /** コンストラクタ */
    public PianoRollKeys(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // This cast throws ClassCastException unless the view is created with a MidSequerActivity
        // as its context.
        mActivity = (MidSequerActivity) context;
        mPianoRollViewModel = mActivity.getPianoRollViewModel();
        Resources res= context.getResources();
        mPianoKeyBlack= ResourcesCompat.getDrawable(res, R.drawable.pianokey_black, null);
        mPianoKeyWhite= ResourcesCompat.getDrawable(res, R.drawable.pianokey_white, null);
        mBottomMarginDrawable= ResourcesCompat.getDrawable(res, R.drawable.pianoroll_margin_background, null);
        // Upper bound for the octave label size, 1.25 times the nominal row height; onDraw uses
        // the smaller of this and the zoomed row height.
        mMaxTextSize= res.getDimension(R.dimen.one_note_height) * 1.25f;

        // テキスト描写の初期化
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(Color.LTGRAY);
        mTextPaint.setAntiAlias(true);
        
        // The keys only scroll vertically, and long-press detection in the gesture base class is
        // turned off.
        setHorizontalScrollable(false);
        setIsLongpressEnabled(false);
    }
    
    /** スクローラーコールバックインスタンスを設定する。 */
    public void setScrollerCallback(OffsetScroller.ScrollerCallback callback){
        mScrollerCallback= callback;
    }
    
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // The handler replays auto-scroll messages into this view only while it is attached; after
        // detachOwner they fall through to default Handler dispatch.
        mHandler.attachOwner(this);
    }
    
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        mHandler.detachOwner();
    }

    void setBasePane(PianoRollBasePane pane) {
    	// Until this is called mBasePane is null, so it must come before the first draw or touch.
    	mBasePane= pane;
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
        // The loops below draw at content-space y values (pos 0 is the top of note 108) and
        // compare them with the viewport top, which relies on this vertical transform of the
        // canvas.
        mBasePane.transformCanvasVertically(canvas);
        // Cleared on every frame, so the map only holds keys drawn in this pass and touch lookups
        // only find keys near the visible area.
        mWhiteKeyBottomMap.clear();
        canvas.drawColor(Color.rgb(140, 140, 140));
        
        int oneNoteHeight= mBasePane.getActualOneNoteHeight();
        // Height of the whole 88-key range in content pixels, used below to detect when the end of
        // the keyboard is on screen.
        int fullHeight= oneNoteHeight * 88;
        
        // White keys are taller than one row. With a 10px row, B, A and G are 18px (17.5 rounded)
        // and E and D are 17px (16.6 rounded); F and C take whatever is left down to the bottom of
        // their own row.
        int cBlackKeyHeight= Math.round(oneNoteHeight*1.75f);
        int whiteKeyHeight= Math.round(oneNoteHeight*1.66f);
        
        int width= getWidth();
        int drawTop= mBasePane.getViewportTop();
        // Adds one extra row below the visible bottom, so a partly visible last key is still
        // drawn.
        int drawBottom= drawTop + getHeight() + oneNoteHeight;
        
        // テキストサイズの設定
        {
            float fontHeight= mBasePane.getActualOneNoteHeight();
            float fontHeightActual=
                fontHeight < mMaxTextSize? fontHeight : mMaxTextSize; 
            mTextPaint.setTextSize(fontHeightActual);
        }
        
        // pos is the top of the current note's row, moving down from note 108, and prevBottom
        // carries the bottom of the previous white key so the next one starts exactly there. Its
        // start value, whiteKeyHeight minus two rows, puts the top of the first C above 0 (-3 with
        // a 10px row).
        for(int pos= 0, note= 108, prevBottom= whiteKeyHeight - oneNoteHeight * 2; 
                pos < drawBottom; note--, pos+= oneNoteHeight)
        {
            // 鍵盤の白い部分を描写する。
            int top= 0;
            int bottom= 0;
            boolean isC= false;

            // Traced with 10px rows from note 108: C spans -3..10, B 10..28, A 28..46, G 46..64, F
            // 64..80 (the end of its row), E 80..97, D 97..114, and C 96 spans 114..130. Each
            // octave's white keys therefore tile 120px with no gaps. Black-key notes match no case
            // and leave top, bottom and prevBottom unchanged.
            switch(note%12) {
                case 11: // B
                    top= pos;
                    bottom= pos + cBlackKeyHeight; 
                    prevBottom= bottom;
                    break;
                
                case 9: // A
                case 7: // G
                    top= prevBottom;
                    bottom= prevBottom + cBlackKeyHeight;
                    prevBottom= bottom;
                    break;
                
                case 5: // F
                    top= prevBottom;
                    bottom= pos + oneNoteHeight;
                    break;
                    
                case 4: // E
                    top= pos;
                    bottom= pos + whiteKeyHeight;
                    prevBottom= bottom;
                    break;
                    
                case 2: // D
                    top= prevBottom;
                    bottom= prevBottom + whiteKeyHeight;
                    prevBottom= bottom;
                    break;
                    
                case 0: // C
                    top= prevBottom;
                    bottom= pos + oneNoteHeight;
                    isC= true;
                    break;
            }

            // 白鍵を描写する。
            if(prevBottom >= drawTop - whiteKeyHeight) {
                // Stopping 2px short on the right and bottom lets the darker background show as a
                // separator between adjacent keys.
                mPianoKeyWhite.setBounds(0, top, width - 2, bottom - 2);
                mPianoKeyWhite.draw(canvas);
                // 白鍵の底辺ノート番号をマップに登録; black keys, whose bottom stays 0, are not.
                if(bottom != 0)
                    mWhiteKeyBottomMap.put(bottom, note);
                
                if(isC) {
                    // テキストを描写する。
                    StringBuilder sb= new StringBuilder(3);
                    sb.append("C");
                    // The octave number is note/12 - 1, so note 108 is labelled C8 and note 60 C4.
                    sb.append(note/12 - 1);
                    String str= sb.toString();
                    
                    // The label is right-aligned with a 4px margin, and its baseline sits 4px
                    // above the key's bottom edge.
                    float xOffset= width - (mTextPaint.measureText(str) + 4);
                    float yOffset= bottom - 4;
                    canvas.drawText(str, xOffset, yOffset, mTextPaint);
                }
            }
        }
        
        // 鍵盤の黒い部分を描写する。
        int halfWidth= (width >> 1);
        // Black keys are drawn after every white key so they overlap them. This loop also stops at
        // the content height and below note 0.
        for(int pos= 0, note= 108; 
            pos < mBasePane.offsetScroller.getContentHeight() && 
            pos < drawBottom && note >= 0;
            note--, pos+= oneNoteHeight) 
        {
            // Skips rows well above the viewport, using the same one-white-key margin as the
            // white-key loop.
            if(pos >= drawTop - whiteKeyHeight) {
                if(C.isBlackKey(note)) {
                    // A black key covers only the left half of the view and exactly one row, so
                    // the right half of a black-key row shows the neighbouring white keys.
                    mPianoKeyBlack.setBounds(0, pos, halfWidth, 
                            pos + oneNoteHeight);
                    mPianoKeyBlack.draw(canvas);
                }
            }
        }
        
        // 途中にパディングする余白
        if( (fullHeight - drawTop) < getHeight() ) {
            // Reached only when the end of the keyboard (fullHeight) lies inside the visible
            // height. It draws a light-grey pad of getBottomMargin() pixels, then a 24px drawable
            // along the boundary.
            canvas.drawRect(
                0,
                fullHeight, 
                width, 
                fullHeight + mBasePane.getBottomMargin(),
                marginPaint
            );
            
            // 余白との境界に罫線を描写する。
            mBottomMarginDrawable.setBounds(
                0,
                fullHeight,
                width, 
                fullHeight + 24
            );
            mBottomMarginDrawable.draw(canvas);
        }
        
        // 半透明のマウスオーバー状態の描写
        if(mPreviewedNote >= 0 && mPreviewedNote <= 127) { 
            // The overlay covers the previewed note's whole row across the full width, whatever
            // the white-key shape, inset 4px on every side.
            int viewportTop= mBasePane.util.noteToY(mPreviewedNote);
            mDownKeyBounds.set(
                0,
                viewportTop,
                getWidth(), 
                viewportTop + mBasePane.getActualOneNoteHeight()
            );
            mDownKeyBounds.inset(4, 4);
            canvas.drawRect(mDownKeyBounds, mDownKeyPaint);
        }
    }

    @Override
    protected boolean onScroll(
        int downX, int downY, int currX, int currY, 
        float dx, float dy) 
    {
        // Drags that the preview command did not take move the scroller, which tracks the pointer
        // from the point beginManualOperating recorded in onDown.
        return mBasePane.offsetScroller.updateManualOperatingPointer(
            currX, currY);
    }

    @Override
    protected boolean onFling(
        int downX, int downY, int currX, int currY,
        float velocityX, float velocityY) 
    {
        // A fling first ends any sounding preview, then passes the vertical velocity to the
        // scroller, which reports completion through mScrollerCallback.
        endPreviewNote();
        
        mBasePane.offsetScroller.startFlingY(
            Math.round(velocityY), mScrollerCallback);
        return true;
    }

    @Override
    protected boolean onDown(int touchX, int touchY) {
        // A touch during a fling stops it before a new manual drag begins.
        if(mBasePane.offsetScroller.isFlingWorking()) {
            mBasePane.offsetScroller.stopFling();
        }
        
        return mBasePane.offsetScroller.beginManualOperating(touchX, touchY);
    }

    private void beginPreviewNote(int notenum) {
        if(notenum >= 0 && notenum <= 127) {
            // The old note is released first, without a redraw, so at most one preview note
            // sounds; the single invalidate below covers both changes.
            endPreviewNote(false);
            mPreviewedNote = notenum;
            // Velocity 100 starts the note; endPreviewNote sends the same note with velocity 0.
            mActivity.noteOn(mActivity.getSong().getTrack(mPianoRollViewModel.getCurrentTrackId()),mPreviewedNote, 100);
            invalidate();
        }
    }
    
    private void endPreviewNote() {
        endPreviewNote(true);
    }
    
    private void endPreviewNote(boolean doInvalidate) {
        if(mPreviewedNote >= 0 && mPreviewedNote <= 127) {
            mActivity.noteOn(mActivity.getSong().getTrack(mPianoRollViewModel.getCurrentTrackId()),mPreviewedNote, 0);
            mPreviewedNote = -1;
        }
        // Reset even when no note was previewed.
        mDownKeyBounds.setEmpty();
        if(doInvalidate) {
            invalidate();
        }
    }
    

    @Override
    protected boolean onSingleTapUp(float touchX, float touchY) {
        // Ends any preview still sounding when a tap is recognised.
        endPreviewNote();
        return super.onSingleTapUp(touchX, touchY);
    }

    @Override
    protected boolean onScaleBegin(
        ScaleMotionDetector detector, MotionEvent event) 
    {
        // 開始の焦点位置を得る。
        mPreviousFocusY = detector.getFocusY();
        
        return true;
    }

    @Override
    protected boolean onScale(
        ScaleMotionDetector detector, MotionEvent event) 
    {
        float focusY = detector.getFocusY();
        // The pinch state machine shared with mFlagDowner starts here. In NONE it records the
        // spans and enters TRACKING. After TRACKING_TIME_SPAN_MSEC, mFlagDowner compares how far
        // the X and Y spans moved and picks one zoom axis. Each successful zoom step then pushes
        // the return to NONE another RELEASE_SCALING_MODE_MSEC away.
        if( mScalingMode == MODE_NONE) {
            // ユーザーがあるアクションを行った瞬間の状態を
            // 取っておく。
            mInitialTrackingSpanX = detector.getSpanX();
            mInitialTrackingSpanY = detector.getSpanY();
            mFinalTrackingSpanX = detector.getSpanX();
            mFinalTrackingSpanY = detector.getSpanY();
            
            // トラッキングモードに移行し、
            // 毎tickごとにユーザーの状態を調べるチェッカーを登録する
            mScalingMode = MODE_TRACKING;
            postDelayed(mFlagDowner, TRACKING_TIME_SPAN_MSEC);
            
        }else if(MODE_TRACKING == mScalingMode) {
                // トラッキングを指定の時間間隔で行う
                mFinalTrackingSpanX = detector.getSpanX();
                mFinalTrackingSpanY = detector.getSpanY();
            
        }else if(MODE_HORIZONTAL_SCALING == mScalingMode) {
            // Horizontal zoom is skipped while the scroller auto-scrolls in X.
            if(!mBasePane.offsetScroller.isAutoScrollingX()) {

                // 水平方向ズームモードの場合
                // 画面の左上の座標を取得
                int tickLeft= mBasePane.util.xToTick(
                    mBasePane.offsetScroller.viewportLeft());
                
                // スケールを拡大
                boolean scaled= mBasePane.multiplyHorizontalZoomRatio(
                    detector.getScaleFactorX());
                
                if(scaled) {
                    // スケールした場合、スクロール位置を更新する。
                    int scrollX= mBasePane.util.tickToX(tickLeft);
                    // The saved tick is converted back to x with the new ratio, so the left edge
                    // stays on the same tick through the zoom.
                    mBasePane.offsetScroller.setViewportLeft(scrollX);
                    removeCallbacks(mFlagDowner);
                    // Restarting the timer keeps horizontal mode while zoom steps keep succeeding;
                    // 200ms without one lets mFlagDowner return to NONE.
                    postDelayed(mFlagDowner, RELEASE_SCALING_MODE_MSEC);
                    return true;
                }
            }

        }else if(MODE_VERTICAL_SCALING == mScalingMode) {
            // Vertical zoom receives both the previous and the current focus Y, so focus movement
            // between events is passed along with the scale factor.
            boolean scaled= mBasePane.multiplyVerticalZoomRatio(
                detector.getScaleFactorY(), mPreviousFocusY, focusY);
            
            mPreviousFocusY = focusY;
            if(scaled) {
                removeCallbacks(mFlagDowner);
                postDelayed(mFlagDowner, RELEASE_SCALING_MODE_MSEC);
                return true;
            }
        }
        // Every other path updates the focus here, so vertical zoom always compares against the
        // focus of the previous event.
        mPreviousFocusY = focusY;
        return true;    // 常に true を返す。
    }

    @Override
    protected void onScaleEnd(
        ScaleMotionDetector detector, MotionEvent event) 
    {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Worked example for the span below: a 400px view gives 50, and an 800px view gives 100,
        // which is capped to 72. The division by 8 is integer division before the conversion to
        // float.
        super.onLayout(changed, l, t, r, b);
        // スケール操作とみなす最小の指の間隔を、ビューの高さに合わせて設定する。
        setMinimumScaleMotionSpan(Math.min(getHeight() / 8, 72.0f));
    }
    
    /** 
     *  ユーザーが、画面スケーリングやトラッキングを
     *  試みているかを判定するのに使われます。
     */
    private final Runnable mFlagDowner= new Runnable() {
        public void run() {
            switch(mScalingMode) {
                case MODE_TRACKING:
                    // トランキングを行っている最中の場合、
                    // 開始時の状態と現在の状態を比較して、
                    // そのユーザーが行ったアクションを調べる
                    float dx= Math.abs(
                        mFinalTrackingSpanX - mInitialTrackingSpanX);
                    float dy= Math.abs(
                        mFinalTrackingSpanY - mInitialTrackingSpanY); 
                    // Example: spans start at 100×100 and are 110×140 when the timer fires, so dx
                    // 10 < dy 40 selects vertical zoom. Equal changes go to the horizontal branch,
                    // which is refused while the scroller auto-scrolls, leaving the mode at
                    // TRACKING.
                    if( Float.compare(dx, dy) < 0){
                        mScalingMode = MODE_VERTICAL_SCALING;
                    }else if(!mBasePane.offsetScroller.isAutoScrolling()) {
                        mScalingMode = MODE_HORIZONTAL_SCALING;
                    }
                    // ユーザーの入力がまだ終了していないので、
                    // 再びユーザーがスケーリングのアクションを行っているかを調べる
                    postDelayed(this, RELEASE_SCALING_MODE_MSEC);
                    // Because of the re-post above, an undecided TRACKING state is examined again
                    // every 200ms, and a chosen zoom mode is dropped unless a zoom step restarts
                    // the timer first.
                    break;
                    
                // A zoom mode that reaches this point had no zoom step restart the timer for
                // RELEASE_SCALING_MODE_MSEC, so the gesture is treated as finished.
                case MODE_HORIZONTAL_SCALING:
                    // スケーリングモードを無効にする。
                    mScalingMode= MODE_NONE;
                    break;
                    
                case MODE_VERTICAL_SCALING:
                    // スケーリングモードを無効にする。
                    mScalingMode= MODE_NONE;
                    break;
                    
                case MODE_NONE:
                default:
                    mScalingMode= MODE_NONE;
                    break;
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////
    
    /** 現在処理中のコマンドのインスタンス */
    private TouchCommand mCurrentCommand= TouchCommand.EMPTY_COMMAND;
    
    /** プレビューのみを行うコマンドのインスタンス */
    private final TouchCommand mPreviewNoteCommand= new TouchCommand() {
        // mPrevY is the previous content y. mDirection keeps the sign of the last non-zero
        // vertical movement, where positive means downward, toward lower notes.
        float mPrevY;
        float mDirection;

        protected void onBegin(float viewX, float viewY) {
            mPrevY= viewY;
            mDirection= 0;
        }
        
        protected void onMove(float viewX, float viewY) {
            // X位置が右半分にある場合のみ、プレビューを反映する。
            int viewRight= getWidth();
            // Left edge of the right half, where white keys are hit by their drawn shape rather
            // than by row.
            int viewColumnMin= viewRight>>1;
            // 進行方向を判定する
            float ddy = (viewY - mPrevY);
            // Zero movement keeps the old direction, so a finger that pauses does not reset it.
            if (Float.compare(ddy, 0) != 0) {
            	mDirection = ddy;
            }
            int nextNote;
            // X軸が真ん中より右にあり、
            // プレビュー中の鍵盤が黒鍵でない場合
            if( viewColumnMin <= viewX && viewX <= viewRight &&
                !C.isBlackKey(mPreviewedNote))
            {
                // Negative y is clamped to 0. higherEntry then finds the first white key whose
                // bottom lies strictly below y, which is the white key under the finger.
                int noteCandidateEntryY= (Float.compare(viewY, 0) < 0)? 
                    0 : Math.round(viewY); 
                
                // 白鍵の範囲内なら計算する。
                Map.Entry<Integer, Integer> e= 
                    mWhiteKeyBottomMap.higherEntry(noteCandidateEntryY);
                // When no bottom lies below y, the finger is past the lowest key in the map, so
                // the lowest drawn white key is used.
                if(e==null) {
                    // もし null なら、最後まで行き過ぎたということ。
                    e= mWhiteKeyBottomMap.lastEntry();
                }
                nextNote= C.adjustNoteInRange(e.getValue());
            }else {
                // 白鍵以外の範囲は鍵盤一個単位で計算する
                nextNote= mBasePane.util.yToNote(viewY);
            }
            
            // A candidate that runs against the drag direction is discarded: moving down must not
            // select a higher note, and moving up must not select a lower one. This keeps the
            // previewed note changing in one direction with the drag.
            int diff = (nextNote - mPreviewedNote);
            if( (diff > 0 && mDirection >0) || (diff < 0 && mDirection <0) ){
                nextNote = -1;
            }
            
            // ONで新しい音名がPreviewedNoteとして更新されていく
            if(nextNote != -1 && nextNote != mPreviewedNote) {
                beginPreviewNote(nextNote);
            }
            
            mPrevY= viewY;
            
            // Auto-scroll runs only once the previous scroll has finished, and only while the raw
            // finger y (mCurrY, view coordinates) is below the bottom or above the top. Each step
            // moves one row over RELEASE_SCALING_MODE_MSEC.
            if(mBasePane.offsetScroller.isFinished()) {
                boolean scroll= false;
                int viewHeight= getHeight();

                int distance= mBasePane.getActualOneNoteHeight();
                if(viewHeight < mCurrY)
                {
                    scroll= true;
                }else if(mCurrY < 0) {
                    distance= -distance;
                    scroll= true;
                }
                // The message carries this command. When PianoRollKeyHandler dispatches it and the
                // command is still current, the handler calls move again at the last finger
                // position, so this check repeats while the finger stays outside the view.
                if(scroll) mBasePane.offsetScroller.scroll(
                    0, distance, RELEASE_SCALING_MODE_MSEC,
                    mHandler.obtainMessage(
                        PianoRollKeyHandler.H_SCROLLER,this));
            }
        }
        
        // Lifting or cancelling releases the sounding note.
        protected void onEnd(float viewX, float viewY) {
            endPreviewNote();
        }
        protected void doDraw(Canvas canvas) { }
    };
    
    
    /**
     * mCurrX and mCurrY keep raw view coordinates for the auto-scroll check and the handler.
     * touchY adds the viewport top to get content coordinates, which mWhiteKeyBottomMap and
     * yToNote use.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        this.mCurrX = ev.getX();
        this.mCurrY = ev.getY();
        
        int touchX= Math.round(ev.getX());
        int touchY= Math.round(ev.getY()) + mBasePane.getViewportTop();

        // Every new gesture starts with the empty command; only a single-finger down can switch to
        // the preview command.
        if( ev.getAction() == MotionEvent.ACTION_DOWN) {
            mCurrentCommand= TouchCommand.EMPTY_COMMAND;
            
            if( ev.getPointerCount() == 1 ){
                int guessedNote = -1;
                int viewWidth = getWidth();
                float viewerMiddleX = viewWidth >> 1;
                // In the right half, ceilingEntry picks the first white key whose bottom is at or
                // below touchY. In the second quarter, the row under the finger is used, which may
                // be a black key. The leftmost quarter starts no preview.
                if( viewerMiddleX < ev.getX() ) {
                    // 白鍵の範囲内なら計算する。
                    Map.Entry<Integer, Integer> e= mWhiteKeyBottomMap.ceilingEntry(touchY);
                    if(e != null) {
                        guessedNote = e.getValue().intValue();
                    }
                }else if( (viewWidth/4) < ev.getX()  && viewerMiddleX >= ev.getX() ) {
                    guessedNote = mBasePane.util.yToNote(touchY);
                }
                // When a preview starts, the event is consumed here and never reaches the gesture
                // base class.
                if(guessedNote != -1) {
                    beginPreviewNote(guessedNote);
                    this.mCurrentCommand = mPreviewNoteCommand;
                    mCurrentCommand.begin(touchX, touchY);
                    return true;
                }
            }
            // 現在処理中のアクションを開始する。
            this.mCurrentCommand.begin(touchX, touchY);
        } else if( ev.getAction() == MotionEvent.ACTION_MOVE) { 
            // 現在処理中のアクションを処理する。
            mCurrentCommand.move(touchX, touchY);
            // Moves that belong to a preview are not passed to the gesture base class.
            if (mCurrentCommand == mPreviewNoteCommand) return true;
        } else if( ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // 現在処理中のアクションを処理する。
            mCurrentCommand.end(touchX, touchY);
            // Resetting after end means a late auto-scroll message no longer matches
            // mCurrentCommand and is not replayed.
            mCurrentCommand = TouchCommand.EMPTY_COMMAND;
        }
        return super.onTouchEvent(ev);
    }

    //======================================================================

    private static final class PianoRollKeyHandler extends Handler {
        /**
         * The only message type used; it is sent with the preview command as its obj.
         */
        private static final int H_SCROLLER= 0;
        private PianoRollKeys mOwner;
        
        /**
         * A message whose obj is the owner's current command becomes a move at the last finger
         * position, with y converted to content space. Any other message, or any message while the
         * handler is detached, takes the normal Handler path.
         */
        public void dispatchMessage(Message msg) {
            if( mOwner != null &&
                msg.obj instanceof TouchCommand &&
                msg.obj == mOwner.mCurrentCommand)
            {
                ((TouchCommand)msg.obj).move(
                    mOwner.mCurrX, 
                    mOwner.mCurrY + mOwner.mBasePane.getViewportTop());
            }else {
                super.dispatchMessage(msg);
            }
        }
        
        void attachOwner(PianoRollKeys me) {
            mOwner= me;
        }
        
        void detachOwner() {
            mOwner= null;
        }
    }
    
    /**
     * Last raw pointer position in view coordinates, updated at the start of every onTouchEvent.
     */
    private float mCurrX;
    private float mCurrY;
}
