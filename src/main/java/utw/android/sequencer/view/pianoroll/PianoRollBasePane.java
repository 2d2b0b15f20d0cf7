/*
 * Hosts the piano-roll editor and ties its child views to one shared scroll position and zoom
 * state. The constructor inflates the layout, hands itself to the conductor, keys, locator tools
 * and indicator views, and stacks a grid, a note layer and a HUD in one frame. The OffsetScroller
 * holds the viewport, and each offset change repaints the children and notifies the working
 * layer's controller. Zoom ratios become whole-pixel sizes per tick and per note, cached until the
 * zoom changes, and the inner util class converts between pixels and ticks or notes with them.
 * Copy, paste, duplicate and selection moves go through the working layer's controller, after
 * which the view may jump so the result is visible.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import utw.android.common.view.FocusableTouchEventLayout;
import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.MidSequerApplication;
import utw.android.midsequer.R;
import utw.android.midsequer.Workspace;
import utw.android.sequencer.model.MBT;
import utw.android.sequencer.model.NoteEventCollection;
import utw.android.sequencer.model.SelectionOption;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.OffsetScroller;
import utw.android.sequencer.view.dialog.InstrumentSelectDialogFragment;
import utw.musical.NoteValue;

public class PianoRollBasePane extends FocusableTouchEventLayout {

    static final int BOTTOM_MARGIN_SHADOW_PX = 24;

    public static final int COMMAND_INSERT_NOTE = 1;
    public static final int COMMAND_SELECTION = 2;

    /**
     * Default insert-command adjustment offsets, in the same units on both axes.
     */
    static final float DEFAULT_INSERT_COMMAND_ADJUSTER_X = -10.0f;
    static final float DEFAULT_INSERT_COMMAND_ADJUSTER_Y = -10.0f;

    /**
     * Holds the edit unit (quantize value), and any change to it repaints the whole pane through
     * the listener set in the constructor.
     */
    final PianoRollEditContext mEditContext = new PianoRollEditContext();

    private float mVZoomRatio = 1.0f;
    private float mHZoomRatio = 1.0f;
    private int mBottomMargin = 0;
    /**
     * True between notifyBeginTouchEvent and notifyEndTouchEvent, and while set the selection
     * observer leaves the HUD manipulator hidden.
     */
    private boolean mIsTouchCommandActivated;

    private static final float MAX_H_ZOOM_RATIO = 2.0f;
    private static final float MIN_H_ZOOM_RATIO = 0.5f;

    public interface OnSelectionStateChangedListener {
        void onSelectionStateChanged(boolean selected);
    }

    /**
     * Cached pixel sizes derived from the zoom ratios, where null means stale, and the zoom
     * setters clear them so the getters recompute lazily.
     */
    private Integer mActualOneTickWidth;
    private Integer mActualOneNoteHeight;
    private boolean allowAutoScroll = true;

    final PianoRollBasePaneUtil util = new PianoRollBasePaneUtil();
    /**
     * Shared by every child that scrolls: it owns viewport left, top and size and reports offset
     * changes to onOffsetChanged.
     */
    final OffsetScroller offsetScroller = new OffsetScroller(getContext());
    final MidSequerActivity mActivity;
    private final MidSequerApplication mApp;
    private final PianoRollViewModel mPianoRollViewModel;
    private final float OneTickWidth;
    private final float OneNoteHeight;
    private final PianoRollConductor mPianoRollConductor;
    private final PianoRollKeysFrame mPianoRollKey;
    private final PianoRollGrid mGrid;
    private final PianoRollIndicatorLayer mIndicatorLayer;
    private final PianoRollHud mPianoRollHud;

    /**
     * Layer that receives edit commands and offset notifications, and it must be set before the
     * scroller can call onOffsetChanged.
     */
    private PianoRollLayer mWorkingLayer;

    public PianoRollBasePane(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a MidSequerActivity, or this cast throws and the view cannot be
        // inflated.
        mActivity = (MidSequerActivity)context;
        mApp = (MidSequerApplication)mActivity.getApplication();
        mPianoRollViewModel = mActivity.getPianoRollViewModel();
        final Resources resources = context.getResources();
        OneTickWidth = resources.getDimension(R.dimen.one_tick_width);
        OneNoteHeight = resources.getDimension(R.dimen.one_note_height);

        LayoutInflater.from(context).inflate(R.layout.pianoroll_base_pane, this);

        final Button trackSettingsButton = findViewById(R.id.pianoroll_track_settings_button);
        trackSettingsButton.setTypeface(
                Typeface.createFromAsset(context.getAssets(), "mdsq.ttf"));
        // Opens the instrument dialog for the track of whichever layer is working when the button
        // is pressed, not when the pane was built.
        trackSettingsButton.setOnClickListener((v) -> {
            InstrumentSelectDialogFragment newFragment =
                    InstrumentSelectDialogFragment.newInstance(
                            mWorkingLayer.controller.getTrack().id);
            newFragment.show(mActivity.getSupportFragmentManager(),
                    "InstrumentSelectDialogFragment");
        });

        mPianoRollConductor = findViewById(R.id.pianoroll_conductor);
        mPianoRollConductor.setBasePane(this);

        mPianoRollKey = findViewById(R.id.pianoroll_keys);
        mPianoRollKey.setBasePane(this);

        PianoRollLocatorToolsView locatorToolsView =
                findViewById(R.id.pianoroll_locator_tools);
        locatorToolsView.setBasePane(this);

        final FrameLayout layerstackView =
                findViewById(R.id.pianoroll_layer_stack_view_frame);

        // FrameLayout draws its children in the order they are added, so the grid is at the
        // bottom, notes sit above it and the HUD is on top.
        mGrid = new PianoRollGrid(context, this);
        layerstackView.addView(mGrid);

        PianoRollLayer noteFrame = new PianoRollLayer(context, this);
        layerstackView.addView(noteFrame);

        mIndicatorLayer = findViewById(R.id.pianoroll_indicator);
        mIndicatorLayer.setBasePane(this);

        mPianoRollHud = new PianoRollHud(context, this);
        layerstackView.addView(mPianoRollHud);

        // Assigned before the scroller listener is registered below, because onOffsetChanged and
        // repaintAll dereference mWorkingLayer.
        mWorkingLayer = noteFrame;

        // Horizontal content has no practical end, so the timeline can scroll right indefinitely,
        // while the height is set from the keyboard size in onSizeChanged.
        offsetScroller.setContentWidth(Integer.MAX_VALUE);
        offsetScroller.setViewport(mGrid);
        offsetScroller.setOnOffsetChangedListener(this::onOffsetChanged);
        mEditContext.setOnValueChangedListener(this::repaintAll);

        // Shows the selection manipulator whenever the selection has events, but not during a
        // touch command, and notifyEndTouchEvent redoes this check when the touch ends.
        mPianoRollViewModel.getSelectedNotes().observe(mActivity, v -> {
            if (!mIsTouchCommandActivated) {
                mPianoRollHud.setSelectionManipulatorVisibility(
                        v.hasEvent() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    Song getSong() { return mActivity.getSong(); }

    Workspace getWorkSpace() { return mActivity.getWorkSpace(); }

    /**
     * Lazily rounds the base tick width times the horizontal ratio. For example, a base of 1.5 px
     * at ratio 1.25 gives round(1.875) = 2 px per tick.
     */
    int getActualOneTickWidth() {
        Integer intWidth = mActualOneTickWidth;
        if (intWidth == null) mActualOneTickWidth = intWidth = calcOneTickWidth(mHZoomRatio);
        return intWidth;
    }

    private int calcOneTickWidth(float ratio) {
        return Math.round(OneTickWidth * ratio);
    }

    public void zoomInTimeline() { setHorizontalZoomRatio(mHZoomRatio + 0.25f); }

    public void zoomOutTimeline() { setHorizontalZoomRatio(mHZoomRatio - 0.25f); }

    public float getHZoomRatio() { return mHZoomRatio; }

    public float getVZoomRatio() { return mVZoomRatio; }

    public int getPianoRollKeysWidth() {
        return mPianoRollKey.getWidth();
    }

    /**
     * Clamps to 0.5..2.0, and on a real change keeps the tick at the left edge in place. It reads
     * that tick before the cache is cleared and converts it back to x afterwards at the new width.
     */
    public void setHorizontalZoomRatio(float ratio) {
        if (ratio < MIN_H_ZOOM_RATIO) {
            ratio = MIN_H_ZOOM_RATIO;
        } else if (MAX_H_ZOOM_RATIO < ratio) {
            ratio = MAX_H_ZOOM_RATIO;
        }
        if (ratio != mHZoomRatio) {
            int centerTick = getLeftTick();

            mHZoomRatio = ratio;
            mActualOneTickWidth = null;

            offsetScroller.setViewportLeft(util.tickToX(centerTick));
        }
    }

    /**
     * Used for gesture zooming and does not move the viewport. It returns true only when the
     * rounded pixel width per tick actually changes: at base 1 px, going from ratio 1.0 to 1.2
     * rounds to 1 both times, so it returns false even though the ratio was stored.
     */
    public boolean multiplyHorizontalZoomRatio(float factor) {
        float ratio = mHZoomRatio * factor;
        if (ratio < MIN_H_ZOOM_RATIO) {
            ratio = MIN_H_ZOOM_RATIO;
        } else if (MAX_H_ZOOM_RATIO < ratio) {
            ratio = MAX_H_ZOOM_RATIO;
        }
        if (Float.compare(ratio, mHZoomRatio) != 0) {
            int previousWidth = getActualOneTickWidth();
            int nextWidth = calcOneTickWidth(ratio);
            mHZoomRatio = ratio;
            mActualOneTickWidth = null;
            return previousWidth != nextWidth;
        }
        return false;
    }

    /**
     * Same lazy rounding as the tick width, using the vertical ratio.
     */
    int getActualOneNoteHeight() {
        Integer intHeight = mActualOneNoteHeight;
        if (intHeight == null) mActualOneNoteHeight = intHeight = calcOneNoteHeight(mVZoomRatio);
        return intHeight;
    }

    int calcOneNoteHeight(float ratio) {
        return Math.round(OneNoteHeight * ratio);
    }

    public void zoomInNote() { setVerticalZoomRatio(mVZoomRatio + 0.25f); }

    public void zoomOutNote() { setVerticalZoomRatio(mVZoomRatio - 0.25f); }

    /**
     * Clamped with the same 0.5..2.0 bounds as the horizontal ratio. The content height is resized
     * before the viewport top is reapplied, so the scroller can limit the top against the new
     * height.
     */
    private void setVerticalZoomRatio(float ratio) {
        if (ratio < MIN_H_ZOOM_RATIO) {
            ratio = MIN_H_ZOOM_RATIO;
        } else if (MAX_H_ZOOM_RATIO < ratio) {
            ratio = MAX_H_ZOOM_RATIO;
        }
        if (ratio != mVZoomRatio) {
            mVZoomRatio = ratio;
            mActualOneNoteHeight = null;

            int nextHeight = calcLogicalHeight();
            offsetScroller.setContentHeight(nextHeight);
            offsetScroller.setViewportTop(getViewportTop());
        }
    }

    /**
     * Keeps the note under pivotY fixed while zooming. The note is read at the old height, then
     * its new y minus the rounded pivotRatio becomes the viewport top. It returns true only when
     * the whole-pixel note height changes, and only then is the scroller updated.
     */
    public boolean multiplyVerticalZoomRatio(float factor, float pivotY, float pivotRatio) {
        float ratio = mVZoomRatio * factor;
        if (ratio < MIN_H_ZOOM_RATIO) {
            ratio = MIN_H_ZOOM_RATIO;
        } else if (MAX_H_ZOOM_RATIO < ratio) {
            ratio = MAX_H_ZOOM_RATIO;
        }
        if (Float.compare(ratio, mVZoomRatio) != 0) {
            int centerNote = util.yToNote(pivotY + offsetScroller.viewportTop());

            int previousHeight = getActualOneNoteHeight();
            int nextHeight = calcOneNoteHeight(ratio);

            mVZoomRatio = ratio;
            mActualOneNoteHeight = null;

            if (nextHeight != previousHeight) {
                nextHeight = calcLogicalHeight();
                offsetScroller.setContentHeight(nextHeight);

                int viewportTop = util.noteToY(centerNote);

                offsetScroller.setViewportTop(
                        viewportTop - Math.round(pivotRatio));

                return true;
            }
        }
        return false;
    }

    /**
     * Total scrollable height: the full keyboard plus the bottom margin, so the lowest keys can
     * scroll above the HUD buttons.
     */
    private int calcLogicalHeight() {
        return getKeyboardHeight() + mBottomMargin;
    }

    /**
     * Eighty-eight rows, one per piano key, matching the 21..108 range used by yToNote.
     */
    int getKeyboardHeight() {
        return getActualOneNoteHeight() * 88;
    }

    int getBottomMargin() {
        return mBottomMargin;
    }

    /**
     * The margin depends on the view height, so it and the content height are recomputed whenever
     * the view is resized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        determineBottomMargin();
        offsetScroller.setContentHeight(calcLogicalHeight());
    }

    /**
     * Takes the larger of the HUD arrow button height plus 4 and the space left below a keyboard
     * drawn at ratio 0.5. For example, with a 20 px note height and a 1000 px view, that space is
     * 1000 - 880 = 120 px.
     */
    public void determineBottomMargin() {
        mBottomMargin = Math.max(
                Math.round(getContext().getResources().getDimension
                        (R.dimen.hud_arrow_buttons_height)) + 4,
                getHeight() - Math.round(OneNoteHeight * 0.5f * 88.0f)
        );
    }

    /**
     * Called by the scroller on every scroll step. The keys get a full repaint and the other
     * children are only invalidated, and the controller receives the new offsets.
     */
    void onOffsetChanged(float offsetX, float offsetY) {
        mPianoRollKey.repaintAll();
        mPianoRollConductor.invalidate();
        mIndicatorLayer.invalidate();
        mGrid.invalidate();

        mWorkingLayer.controller.notifyOffsetChanged(offsetX, offsetY);
    }

    /**
     * Used when edit settings change. Unlike onOffsetChanged, it also repaints the HUD, and it
     * passes the scroller's current offsets to the controller.
     */
    public void repaintAll() {
        mPianoRollKey.invalidate();
        mPianoRollConductor.invalidate();
        mIndicatorLayer.invalidate();
        mGrid.invalidate();

        mWorkingLayer.controller.notifyOffsetChanged(offsetScroller.getOffsetX(),
                offsetScroller.getOffsetY());

        mPianoRollHud.repaint();
    }

    public void setAllowAutoScroll(boolean allow) {
        allowAutoScroll = allow;
    }

    /**
     * Follows playback only if auto-scroll is allowed and no scroll animation is running, and only
     * once the playing tick leaves the visible tick range. The target is the player x floored to a
     * measure boundary, or the player x itself when it is within one measure of the left edge. For
     * example, with 2 px per tick and 480-tick measures the width is 960, so player x 2000 gives a
     * target of 1920 and, from left 0, an amount of -1920. The indicator is always updated, even
     * when t is null.
     */
    public void updatePlayingTick(MBT t) {
        if (allowAutoScroll && t != null && offsetScroller.isFinished()) {
            final int viewportLeft = getViewportLeft();
            final int viewportRight = viewportLeft + offsetScroller.viewportWidth();

            final int leftTick = util.xToTick(viewportLeft);
            final int rightTick = util.xToTick(viewportRight);

            if (t.totalTicks < leftTick || rightTick < t.totalTicks) {
                if (offsetScroller.isFlingWorking()) {
                    offsetScroller.stopFling();
                }
                int playerX = util.tickToX(t.totalTicks);

                Song song = mActivity.getSong();
                int measureTicks = song.getInitialTimeSignature().measureTicks(song.getTimeBase());
                int width = getActualOneTickWidth() * measureTicks;

                // Integer division floors playerX to the start of its measure in pixels.
                int nextLeft = playerX / width * width;

                int amount;
                if (viewportLeft + width < playerX) {
                    amount = viewportLeft - nextLeft;
                } else {
                    amount = viewportLeft - playerX;
                }
                offsetScroller.scrollByDistanceX(amount);
            }
        }
        mIndicatorLayer.updatePlayingTick(t);
    }

    /**
     * Lets a child draw in content coordinates, and the single-axis variants serve children that
     * follow scrolling on one axis only.
     */
    void transformCanvas(Canvas canvas) {
        canvas.translate(
                offsetScroller.getOffsetX(),
                offsetScroller.getOffsetY());
    }

    void transformCanvasVertically(Canvas canvas) {
        canvas.translate(0, offsetScroller.getOffsetY());
    }

    void transformCanvasHorizontally(Canvas canvas) {
        canvas.translate(offsetScroller.getOffsetX(), 0);
    }

    public int getViewportLeft() { return offsetScroller.viewportLeft(); }
    public int getViewportTop() { return offsetScroller.viewportTop(); }

    /**
     * Negative ticks are ignored, so the sentinel Integer.MIN_VALUE from calcLastMeasureTick never
     * causes a jump.
     */
    public void jumpToTick(int tick) {
        if (tick >= 0) {
            offsetScroller.scrollToX(util.tickToX(tick));
        }
    }

    public void jumpToHead() {
        jumpToTick(0);
    }

    /**
     * Jumps to the measure start that precedes the working track's last event.
     */
    public void jumpLast() {
        int lastEventTick = mWorkingLayer.controller.getLastEventTick();
        jumpToTick(mActivity.getSong().justBeforeMeasureTick(lastEventTick));
    }

    public void jumpNextMeasure() {
        jumpToTick(mActivity.getSong().nextMeasureTick(getLeftTick()));
    }

    public void jumpPrevMeasure() {
        jumpToTick(mActivity.getSong().prevMeasureTick(getLeftTick()));
    }

    /**
     * Finds a measure-aligned left tick, keeping the current window width, at which the view
     * reaches the right end of the bounds. It returns Integer.MIN_VALUE when the bounds are null
     * or empty, or already end inside the view. Example: view 0..1920, 480-tick measures and
     * bounds 1000..2500 step the start to 480 and then 960, whose window ends at 2880, past 2500,
     * so the result is 960.
     */
    public int calcLastMeasureTick(NoteEventCollection.Bounds bounds) {
        if (bounds == null || bounds.duration() == 0) return Integer.MIN_VALUE;

        Song song = mActivity.getSong();
        int measureTicks = song.getInitialTimeSignature().measureTicks(song.getTimeBase());
        int rightBound = getRightTick();
        int leftBound = getLeftTick();
        int windowW = rightBound - leftBound;

        int nextTick = leftBound;
        boolean proceed = false;
        // If the bounds lie entirely left of the view, restart from the measure that contains
        // their left edge.
        if (bounds.rightTick < leftBound) {
            nextTick = bounds.leftTick / measureTicks * measureTicks;
            rightBound = nextTick + windowW;
            proceed = true;
        }

        // The first step snaps the current left tick up to the next measure, and later steps add
        // whole measures until the window's right edge passes the bounds.
        while (rightBound <= bounds.rightTick) {
            if (!proceed) {
                nextTick = nextTick / measureTicks * measureTicks + measureTicks;
                proceed = true;
            } else {
                nextTick = nextTick + measureTicks;
            }
            rightBound = nextTick + windowW;
        }

        // If the chosen start is at or past the end of the bounds, step back one window so the
        // bounds stay on screen.
        if (bounds.rightTick <= nextTick) {
            nextTick = nextTick - windowW;
        }
        return proceed ? nextTick : Integer.MIN_VALUE;
    }

    /**
     * Applies the same search as calcLastMeasureTick to the current selection, and scrolls only
     * when a new position was found.
     */
    public void jumpSelectedEventLastMeasure() {
        NoteEventCollection.Bounds bounds = mPianoRollViewModel.getSelectedNotes().computeBounds();
        if (bounds == null) return;

        Song song = mActivity.getSong();
        int measureTicks = song.getInitialTimeSignature().measureTicks(song.getTimeBase());
        int rightBound = getRightTick();
        int leftBound = getLeftTick();
        int windowW = rightBound - leftBound;

        int nextTick = leftBound;
        boolean proceed = false;
        if (bounds.rightTick < leftBound) {
            nextTick = bounds.leftTick / measureTicks * measureTicks;
            rightBound = nextTick + windowW;
            proceed = true;
        }

        while (rightBound <= bounds.rightTick) {
            if (!proceed) {
                nextTick = nextTick / measureTicks * measureTicks + measureTicks;
                proceed = true;
            } else {
                nextTick = nextTick + measureTicks;
            }
            rightBound = nextTick + windowW;
        }

        if (bounds.rightTick <= nextTick) {
            nextTick = nextTick - windowW;
        }

        if (proceed) jumpToTick(nextTick);
    }

    public void setViewportLocation(int x, int y) {
        offsetScroller.setViewportLocation(x, y);
    }

    /**
     * Horizontal zoom first, because it repositions the viewport from the left tick.
     */
    public void setZoomRatio(float horizontal, float vertical) {
        setHorizontalZoomRatio(horizontal);
        setVerticalZoomRatio(vertical);
    }

    /**
     * Stores the copied notes in the application-wide buffer, then moves the cursor to the grid
     * position next to the end of the copy, ready for a paste. It returns false when the
     * controller produced no buffer.
     */
    public boolean executeCopy() {
        NoteEventCollection buffer = mWorkingLayer.controller.copySelection();
        if (buffer != null) {
            mApp.setCopyNoteBuffer(buffer);
            int nextTick = getSong().nextQuantize(buffer.getLastTick() - 1,
                    mEditContext.getEditUnit());
            mIndicatorLayer.setCursorTick(nextTick);
            return true;
        }
        return false;
    }

    /**
     * Pastes at the cursor and moves the cursor to the quantized position after the pasted span,
     * computed before the paste from the buffer duration. The callback scrolls to the affected
     * events and reports the track, the view's left tick (the jump target when there is one), the
     * top visible note and the new cursor tick.
     */
    public void executePaste() {
        NoteEventCollection buffer = mApp.getCopyNoteBuffer();
        if (buffer != null && buffer.size() > 0) {
            int startTick = mIndicatorLayer.getCursorTick();
            int copyDuration = buffer.getDuration();
            int nextTick = getSong().nextQuantize(startTick + copyDuration - 1, mEditContext.getEditUnit());
            mWorkingLayer.controller.paste(buffer, startTick, (result) -> {
                int nextOffsetX = calcLastMeasureTick(NoteEventCollection
                        .asNoteEvents(result.details[0].affectedEvents).computeBounds());

                if (nextOffsetX != Integer.MIN_VALUE) jumpToTick(nextOffsetX);

                return new PianoRollEditInfo(
                        result.details[0].trackId,
                        nextOffsetX == Integer.MIN_VALUE ? util.xToTick(getViewportLeft()) : nextOffsetX,
                        util.yToNote(getViewportTop()),
                        true,
                        nextTick);
            });

            mIndicatorLayer.setCursorTick(nextTick);
        }
    }

    /**
     * Like paste, but without a cursor tick: after duplicating, it scrolls to the first detail's
     * affected events and reports the resulting view position.
     */
    public boolean executeDuplicate(SelectionOption options, SelectionOption to) {

        return mWorkingLayer.controller.executeDuplicate(options, to, (result) -> {
            int nextOffsetX = calcLastMeasureTick(NoteEventCollection
                    .asNoteEvents(result.details[0].affectedEvents).computeBounds());

            if (nextOffsetX != Integer.MIN_VALUE) jumpToTick(nextOffsetX);

            return new PianoRollEditInfo(
                    result.details[0].trackId,
                    nextOffsetX == Integer.MIN_VALUE ? util.xToTick(getViewportLeft()) : nextOffsetX,
                    util.yToNote(getViewportTop()),
                    true);
        });
    }

    public void setCursorTick(int t) {
        mIndicatorLayer.setCursorTick(t);
    }

    public int getCursorTick() {
        return mIndicatorLayer.getCursorTick();
    }

    public void setFingerX(int x) { mIndicatorLayer.setFingerX(x); }

    public void setNotePreview(boolean isPreview) {
        mWorkingLayer.setNotePreview(isPreview);
    }

    public boolean getNotePreview() {
        return mWorkingLayer.getNotePreview();
    }

    public void setTouchCommandMode(int command) {
        mWorkingLayer.controller.setCommand(command);
    }

    public int getTouchCommandMode() {
        return mWorkingLayer.controller.getCommand();
    }

    public void setEditStateTransitionSpan(int duration) {
        mWorkingLayer.setEditStateTransitionSpan(duration);
    }

    public void setEditUnit(NoteValue val) {
        mEditContext.setEditUnit(val);
    }

    public int getLeftTick() {
        return util.xToTick(offsetScroller.viewportLeft());
    }

    public int getRightTick() {
        return util.xToTick(offsetScroller.viewportRight());
    }

    /**
     * During a touch command the selection manipulator stays hidden, even if the selection
     * changes.
     */
    void notifyBeginTouchEvent(PianoRollLayer layer) {
        mIsTouchCommandActivated = true;
        mPianoRollHud.setSelectionManipulatorVisibility(View.INVISIBLE);
    }

    void notifyEndTouchEvent(PianoRollLayer layer) {
        mIsTouchCommandActivated = false;
        PianoRollSelectionViewModel selectViewModel = mPianoRollViewModel.getSelectedNotes();
        mPianoRollHud.setSelectionManipulatorVisibility(
                selectViewModel.hasEvent() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shifts the selection by time, pitch and a third delta, and does nothing if the selection
     * view model rejects the change. After a pure time move the view refocuses horizontally only,
     * when the moved notes' top edge is still within the vertical viewport. After a pure pitch
     * move it refocuses vertically only, when their left edge is still within the horizontal
     * viewport. Otherwise it refocuses on both axes, and a combined or all-zero move causes no
     * refocus.
     */
    private void editSelection(int dt, int dp, int dv) {
        if (!mPianoRollViewModel.getSelectedNotes().canEdit(dt, dp, dv)) return;

        mWorkingLayer.controller.previewSelectedLeftEvents(dp);
        mWorkingLayer.controller.applyEditSelected(dt, dp, dv);
        NoteEventCollection collection = NoteEventCollection.asNoteEvents(
                mWorkingLayer.mPianoRollVM.getSelectedNotes().getLeftEvents());
        NoteEventCollection.Bounds leftBounds = collection.computeBounds();
        Rect leftBoundsRect = util.boundsToRect(leftBounds);
        if (dt != 0 && dp == 0) {
            if (offsetScroller.viewportTop() <= leftBoundsRect.top &&
                    leftBoundsRect.top <= offsetScroller.viewportBottom()) {
                mWorkingLayer.controller.focusSelectedEventsHorizontally();
            } else {
                mWorkingLayer.controller.focusSelectedEvents();
            }
        } else if (dt == 0 && dp != 0) {
            if (offsetScroller.viewportLeft() <= leftBoundsRect.left &&
                    leftBoundsRect.left <= offsetScroller.viewportRight()) {
                mWorkingLayer.controller.focusSelectedEventsVertically();
            } else {
                mWorkingLayer.controller.focusSelectedEvents();
            }
        }
        mWorkingLayer.invalidate();
    }

    /**
     * Pitch steps are one semitone, and a larger note number is higher on screen because noteToY
     * decreases as the note rises.
     */
    void moveSelectionUp() {
        editSelection(0, 1, 0);
    }

    void moveSelectionDown() {
        editSelection(0, -1, 0);
    }

    /**
     * Moves by the distance from the selection's left edge to the previous grid position under the
     * current edit unit, and does nothing if there is no selection or the distance is zero.
     */
    void moveSelectionLeft() {
        PianoRollSelectionViewModel selection = mPianoRollViewModel.getSelectedNotes();
        NoteEventCollection.Bounds bounds = selection.computeBounds();

        if (bounds != null) {
            int prev = getSong().prevQuantize(bounds.leftTick, mEditContext.getEditUnit());

            int dt = prev - bounds.leftTick;
            if (dt != 0) editSelection(dt, 0, 0);
        }
    }

    /**
     * Moves by the distance from the selection's left edge to the next grid position, and does
     * nothing if there is no selection.
     */
    void moveSelectionRight() {
        PianoRollSelectionViewModel selection = mPianoRollViewModel.getSelectedNotes();
        NoteEventCollection.Bounds bounds = selection.computeBounds();

        if (bounds != null) {
            int next = getSong().nextQuantize(bounds.leftTick, mEditContext.getEditUnit());

            int dt = next - bounds.leftTick;
            editSelection(dt, 0, 0);
        }
    }

    /**
     * Resets the cursor, scroll position, edit unit and HUD for an empty project.
     */
    public void onNewProject() {
        setCursorTick(0);
        jumpToHead();
        mEditContext.setEditUnit(NoteValue.SIXTEENTH);
        mPianoRollHud.setSelectionManipulatorVisibility(View.INVISIBLE);
    }

    /**
     * Captures the view state so restorePreferences can rebuild it, with the quantize stored as
     * the reciprocal of the edit unit.
     */
    public PianoRollPreferences getPreference() {
        PianoRollPreferences preferences = new PianoRollPreferences();

        preferences.setCurrentTrackId(mPianoRollViewModel.getCurrentTrackId());
        preferences.setOffsetX(getViewportLeft());
        preferences.setOffsetY(getViewportTop());
        preferences.setHorizontalZoomRatio(mHZoomRatio);
        preferences.setVerticalZoomRatio(mVZoomRatio);
        preferences.setCursorTick(mIndicatorLayer.getCursorTick());
        preferences.setQuantize(mEditContext.getEditUnit().reciprocal);

        return preferences;
    }

    /**
     * Zoom is applied before the viewport location, because changing the zoom repositions the
     * viewport, and the saved pixel offsets only match once the saved zoom is back in place.
     */
    public void restorePreferences(PianoRollPreferences pref) {
        if (pref != null) {
            setZoomRatio(pref.getHorizontalZoomRatio(), pref.getVerticalZoomRatio());
            setViewportLocation(pref.getOffsetX(), pref.getOffsetY());
            mIndicatorLayer.setCursorTick(pref.getCursorTick());
            NoteValue quantize = NoteValue.fromReciprocal(pref.getQuantize());
            mEditContext.setEditUnit(quantize);
        }
    }

    /**
     * Utility
     */
    final class PianoRollBasePaneUtil {
        private PianoRollBasePaneUtil() {}

        int getUnitTick() {
            return mEditContext.unitTick(mActivity.getSong().getTimeBase());
        }

        /**
         * Pixel width of one edit-unit step at the current zoom.
         */
        int getUnitWidth() {
            return mEditContext.unitTick(mActivity.getSong().getTimeBase()) *
                    getActualOneTickWidth();
        }

        /**
         * Row 0 is note 108 and each row below is one note lower, clamped to 21..108. With a 20 px
         * note height, y = 410 rounds 20.5 up to 21, giving note 87.
         */
        int yToNote(float yposition) {
            int v = (108 - Math.round(yposition / getActualOneNoteHeight()));
            if (v < 21) {
                v = 21;
            } else if (108 < v) {
                v = 108;
            }
            return v;
        }

        /**
         * Same as yToNote, except the lower clamp is 20, which allows the line one row below the
         * lowest key.
         */
        int yToLine(float yposition) {
            int v = (108 - Math.round(yposition / getActualOneNoteHeight()));
            if (v < 20) {
                v = 20;
            } else if (108 < v) {
                v = 108;
            }
            return v;
        }

        int noteToY(int note) {
            return (108 - note) * getActualOneNoteHeight();
        }

        /**
         * Rounds to the nearest tick and clamps negative x to tick 0, so 10 px at 3 px per tick
         * gives tick 3.
         */
        int xToTick(float xposition) {
            int v = (Math.round(xposition / getActualOneTickWidth()));
            return v < 0 ? 0 : v;
        }

        int tickToX(int tick) {
            return tick * getActualOneTickWidth();
        }

        /**
         * Larger notes have smaller y, so topNote maps to the rectangle's top and bottomNote to
         * its bottom.
         */
        Rect boundsToRect(NoteEventCollection.Bounds b) {
            return new Rect(
                    tickToX(b.leftTick),
                    noteToY(b.topNote),
                    tickToX(b.rightTick),
                    noteToY(b.bottomNote));
        }

        int xToMeasureOrQuantizedTick(float xposition) {
            return getSong().quantize(xToTick(xposition), mEditContext.getEditUnit());
        }

        /**
         * Quantizes the tick under x, but never lets the result fall below nextOffsetXTicks once x
         * has passed it. For example, if the tick is 1100, the minimum is 1000 and quantizing
         * yields 960, the result is 1000.
         */
        int xToMeasureOrQuantizedTick(float xposition, int nextOffsetXTicks) {
            int xTick = xToTick(xposition);
            int result = measureOrQuantizedTick(xTick);

            if (nextOffsetXTicks <= xTick && result < nextOffsetXTicks) {
                result =  nextOffsetXTicks;
            }
            return result;
        }

        /**
         * Advances the quantized tick one grid step at a time until it is no longer left of the
         * visible left tick.
         */
        int xToMeasureOrQuantizedTickInDisplay(float xposition) {
            int leftBoundTick = getLeftTick();
            int measureTick = xToMeasureOrQuantizedTick(xposition);

            while (measureTick < leftBoundTick) {
                measureTick = nextMeasureOrQuantizedTick(measureTick);
            }
            return measureTick;
        }

        int measureOrQuantizedTick(int xTick) {
            return getSong().quantize(xTick, mEditContext.getEditUnit());
        }

        int nextMeasureOrQuantizedTick(int xTick) {
            return getSong().nextQuantize(xTick, mEditContext.getEditUnit());
        }
    }
}
