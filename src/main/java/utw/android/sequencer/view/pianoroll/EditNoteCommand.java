/*
 * Handles one touch gesture on a piano-roll note, which either selects or deletes, moves the
 * selected notes in time and pitch, or changes their length. prepare names the touched note before
 * the gesture starts. onBegin arms a short timer, and when the timer fires, or the finger reaches
 * another cell on an unselected note, the runnable selects the note, snapshots the selection as
 * drawn rectangles and chooses move or resize from where the touch began. onMove keeps only deltas
 * the selection accepts, onEnd applies them through the controller, and doDraw paints the dragged
 * rectangles and guide lines.
 */
package utw.android.sequencer.view.pianoroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import utw.android.logging.ILogger;
import utw.android.logging.LoggerFactory;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.view.TouchCommand;

public class EditNoteCommand extends TouchCommand {
    private static final ILogger log = LoggerFactory.getLogger("MidSequer", "EditNoteCommand");
    /**
     * Gesture phase: it starts at SELECT_OR_DELETE and moves to one of the other two only inside
     * runSelectOrDeletePhase.
     */
    private static final int SELECT_OR_DELETE = 0;
    private static final int DETERMINE_TICK_AND_NOTE = 1;
    private static final int DETERMINE_DURATION = 2;
    /**
     * Delay after touch-down before a held press is treated as a drag rather than a tap.
     */
    private static final int InvokeDeleteTrapMilliSec = 120; // 0.12 sec
    private final PianoRollLayer mOwner;
    private final List<DrawnEvent> mGrabbedDrawnEventList = new ArrayList<>(20);
    private DrawnEvent mEditingPivotEvent;
    private int mPivotEventTick;
    private int mPivotEventEndTick;
    private int mDeterminedNote;
    private int mDeterminedTick;
    /**
     * Distances from the touch-down point to the pivot's start x, note row y and end x, added to
     * each later touch so the note keeps its offset from the finger.
     */
    private float editXOffset;
    private float editYOffset;
    private float editXRightOffset;
    private boolean isPivotEventSelected;
    private int phase;
    /**
     * Pitch the preview currently tracks; MIN_VALUE means nothing has been previewed yet in this
     * gesture.
     */
    private int mPreviewNote = Integer.MIN_VALUE;
    /**
     * Grabbed notes that start on the pivot's tick; only these are sounded as previews.
     */
    private ArrayList<NoteEvent> mTargetPreviewNotes = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Paint mEditHudPaint;
    private int mDeterminedEndTick;

    // last accepted deltas for moving and resizing.
    private int determinedNoteDelta;
    private int determinedTickDelta;
    private int determinedDurationDelta;
    private final Runnable runSelectOrDeletePhase = new Runnable() {
        @Override
        public void run() {
            log.d(() -> "run::SELECT_OR_DELETE trap has passed. " + mEditingPivotEvent.noteEvent.id);
            mOwner.controller.selectEvent(mEditingPivotEvent.noteEvent);
            initGrabbedDrawnEvents();

            // The threshold is 65% of the note's width: with left 100 and width 40 it is 126, so a
            // touch that began at x 120 moves the notes and one that began at 130 resizes them.
            float pivotEventEndX = mEditingPivotEvent.bounds.left + mEditingPivotEvent.bounds.width() * 0.65f;
            if (beginX < pivotEventEndX) {
                // 移動
                updateEditParams();
                phase = DETERMINE_TICK_AND_NOTE;
            } else {
                // Resize case: the end tick follows the finger plus the right-edge offset, and a
                // rejected change falls back to the last accepted delta, which is still zero at
                // this point.
                mDeterminedEndTick = mOwner.mPane.util.xToMeasureOrQuantizedTick(touchX + editXRightOffset, mPivotEventEndTick);
                int durationDelta = mDeterminedEndTick - mPivotEventEndTick;
                if (mOwner.mPianoRollVM.getSelectedNotes().canEdit(0, 0, durationDelta)) {
                    refreshGrabbedDrawnEvents(0, 0, durationDelta);
                    determinedDurationDelta = durationDelta;
                } else {
                    mDeterminedEndTick = determinedDurationDelta + mPivotEventEndTick;
                }
                phase = DETERMINE_DURATION;
            }
            // Sounds the grabbed notes on the pivot's tick at their current pitch; onMove later
            // stops them and restarts them shifted by the note delta.
            if (mOwner.shouldPreviewNotes()) {
                NoteEvent mPivotEvent = mEditingPivotEvent.noteEvent;
                mTargetPreviewNotes.clear();
                if (phase == DETERMINE_TICK_AND_NOTE) {
                    if (mPreviewNote != mDeterminedNote) {
                        mPreviewNote = mPivotEvent.note;
                        fetchTargetPreviewNotes(mPivotEvent.tick, mTargetPreviewNotes);
                    }
                } else if (phase == DETERMINE_DURATION) {
                    mPreviewNote = mPivotEvent.note;
                    fetchTargetPreviewNotes(mPivotEvent.tick, mTargetPreviewNotes);
                }
                for (NoteEvent ne : mTargetPreviewNotes) {
                    mOwner.controller.startPreviewNote(ne.note);
                }
            }
            mOwner.invalidate();

        }
    };

    EditNoteCommand(PianoRollLayer owner) {
        paint.setColor(Color.parseColor("#66FF6666"));
        paint.setStrokeWidth(2);

        mEditHudPaint = new Paint();
        mEditHudPaint.setColor(Color.parseColor("#66FF6666"));
        mEditHudPaint.setStyle(Paint.Style.FILL);
        this.mOwner = owner;
    }


    /**
     * Converts the touch plus the touch-down offsets into the pivot's new start tick and note row.
     */
    private void updateEditParams() {
        this.mDeterminedTick = this.mOwner.mPane.util.xToMeasureOrQuantizedTick(this.touchX + editXOffset);
        this.mDeterminedNote = this.mOwner.mPane.util.yToNote(this.touchY + editYOffset);
    }
    /**
     * Prepare to edit mPivot event
     * @param mPivot the event to edit
     */
    public void prepare(DrawnEvent mPivot) {
        log.d(() -> "prepare() id:" + mPivot.noteEvent.id);
        // onBegin reads the pivot and these cached ticks, so prepare must run before every
        // gesture; the ticks stay fixed as the origin that all deltas are measured from.
        this.mEditingPivotEvent = mPivot;
        this.mPivotEventTick = this.mEditingPivotEvent.noteEvent.tick;
        this.mPivotEventEndTick = this.mEditingPivotEvent.noteEvent.endTick;
    }

    @Override
    protected void onBegin(float beginX, float beginY) {
        this.phase = SELECT_OR_DELETE;

        // MAX_VALUE marks the targets as not yet determined for this gesture.
        this.mDeterminedEndTick = mDeterminedTick = mDeterminedNote = Integer.MAX_VALUE;
        this.mPreviewNote = Integer.MIN_VALUE;
        this.mTargetPreviewNotes.clear();

        this.determinedTickDelta = 0;
        this.determinedNoteDelta = 0;
        this.determinedDurationDelta = 0;

        // beginX and beginY hold the touch-down point; for example, a pivot start at x 200 touched
        // at x 212 gives an offset of -12.
        this.editXOffset = mOwner.mPane.util.tickToX(mPivotEventTick) - this.beginX;
        this.editXRightOffset = mOwner.mPane.util.tickToX(mPivotEventEndTick) - this.beginX;
        this.editYOffset = mOwner.mPane.util.noteToY(mEditingPivotEvent.noteEvent.note) - this.beginY;
        // Captured at touch-down: a tap on an already selected note deletes the selection in
        // onEnd, and a tap on any other note selects it.
        this.isPivotEventSelected = mOwner.mPianoRollVM.getSelectedNotes().contains(mEditingPivotEvent.noteEvent);


        initGrabbedDrawnEvents();


        // Removes any run still pending from an earlier gesture before arming the new one.
        mOwner.mHandler.removeCallbacks(runSelectOrDeletePhase);
        mOwner.mHandler.postDelayed(runSelectOrDeletePhase, InvokeDeleteTrapMilliSec);

    }

    @Override
    protected void onMove(float x, float y) {
        switch (phase) {
            case SELECT_OR_DELETE:
                updateEditParams();
                // On an unselected note a drag starts as soon as the finger reaches another tick
                // or note, without waiting; on a selected note the timer is awaited, so a quick
                // tap can still delete.
                if (!isPivotEventSelected) {
                    if (mDeterminedTick != mEditingPivotEvent.noteEvent.tick ||
                        mDeterminedNote != mEditingPivotEvent.noteEvent.note) {
                        // Cancels the timer first so the runnable does not run a second time.
                        mOwner.mHandler.removeCallbacks(runSelectOrDeletePhase);
                        runSelectOrDeletePhase.run();
                    }
                }
                break;
            case DETERMINE_TICK_AND_NOTE:
                updateEditParams();
                // Recomputes the tick with the pivot's original tick passed as the second
                // argument, replacing the value from updateEditParams.
                this.mDeterminedTick = this.mOwner.mPane.util.xToMeasureOrQuantizedTick(touchX + editXOffset, mPivotEventTick);
                int tickDelta = this.mDeterminedTick - this.mPivotEventTick;
                int noteDelta = this.mDeterminedNote - this.mEditingPivotEvent.noteEvent.note;
                // canEdit is asked about the full delta from the starting positions, because the
                // grabbed rectangles are rebuilt from the unchanged notes on every move.
                if (mOwner.mPianoRollVM.getSelectedNotes().canEdit(tickDelta, noteDelta, 0)) {
                    refreshGrabbedDrawnEvents(tickDelta, noteDelta, 0);
                    if (mOwner.shouldPreviewNotes() && mPreviewNote != mDeterminedNote) {
                        for (NoteEvent ne : mTargetPreviewNotes) {
                            // These stops use the previous determinedNoteDelta, so they must run
                            // before that field is updated below.
                            mOwner.controller.stopPreviewNote(ne.note + this.determinedNoteDelta);
                        }
                        this.mPreviewNote = mDeterminedNote;
                        fetchTargetPreviewNotes(mEditingPivotEvent.noteEvent.tick, mTargetPreviewNotes);
                        for (NoteEvent ne : mTargetPreviewNotes) {
                            mOwner.controller.startPreviewNote(ne.note + noteDelta);
                        }
                    }
                    determinedTickDelta = tickDelta;
                    determinedNoteDelta = noteDelta;
                } else {
                    // When a move is rejected, for example because a note would fall below the
                    // lowest pitch, the targets snap back to the last accepted deltas so that
                    // drawing and onEnd use a valid state.
                    mDeterminedTick = determinedTickDelta + mPivotEventTick;
                    mDeterminedNote = determinedNoteDelta + this.mEditingPivotEvent.noteEvent.note;
                }
                mOwner.doAutoScroll();
                break;
            case DETERMINE_DURATION:
                this.mDeterminedEndTick = this.mOwner.mPane.util.xToMeasureOrQuantizedTick(touchX + editXRightOffset, mPivotEventEndTick);
                int durationDelta = this.mDeterminedEndTick - mPivotEventEndTick;
                if (mOwner.mPianoRollVM.getSelectedNotes().canEdit(0, 0, durationDelta)) {
                    refreshGrabbedDrawnEvents(0, 0, durationDelta);
                    determinedDurationDelta = durationDelta;
                } else {
                    this.mDeterminedEndTick = determinedDurationDelta + mPivotEventEndTick;
                }
                mOwner.doAutoScroll();
                break;
        }
    }

    @Override
    protected void onEnd(float x, float y) {
        switch (phase) {
            case SELECT_OR_DELETE:
                // The finger was released before the drag started, so the gesture counts as a tap.
                if (this.isPivotEventSelected) {
                    mOwner.controller.deleteSelected();
                } else {
                    mOwner.controller.selectEvent(mEditingPivotEvent.noteEvent);
                }
                break;
            case DETERMINE_TICK_AND_NOTE:
                // Only the last accepted deltas are applied, never a rejected raw position.
                mOwner.controller.applyEditSelected(determinedTickDelta, determinedNoteDelta, 0);
                break;
            case DETERMINE_DURATION:
                mOwner.controller.applyEditSelected(0, 0, determinedDurationDelta);
                break;
        }
        if (mOwner.shouldPreviewNotes()) {
            for (NoteEvent ne : mTargetPreviewNotes) {
                // Stops each preview with the same note delta it was last started with.
                mOwner.controller.stopPreviewNote(ne.note +  this.determinedNoteDelta);
            }
        }
        // A release within the delay must not let the timer select the note afterwards.
        mOwner.mHandler.removeCallbacks(runSelectOrDeletePhase);
        // Clearing the pivot also stops doDraw from painting after the gesture ends.
        this.mEditingPivotEvent = null;
        mGrabbedDrawnEventList.clear();
    }

    /**
     * Collects grabbed notes that start at pivotTick, such as the notes of a chord containing the
     * pivot; null notes are skipped.
     */
    void fetchTargetPreviewNotes(int pivotTick, ArrayList<NoteEvent> result) {
        result.clear();

        for (DrawnEvent de : mGrabbedDrawnEventList) {
            NoteEvent ne = de.noteEvent;
            if (ne == null) continue;
            if (ne.tick == pivotTick) result.add(ne);
        }

    }


    /**
     * Rebuilds the grabbed list from the current selection, with each rectangle at its note's
     * unedited position.
     */
    void initGrabbedDrawnEvents() {
        this.mGrabbedDrawnEventList.clear();
        for (NoteEvent ne : mOwner.mPianoRollVM.getSelectedNotes()) {
            this.mGrabbedDrawnEventList.add(new DrawnEvent(ne, mOwner.controller.createNoteEventRect(ne)));
        }
    }

    /**
     * Moves each rectangle in place to where its note would be under the given total deltas; the
     * notes themselves are not modified here.
     */
    void refreshGrabbedDrawnEvents(int tickDelta, int noteDelta, int durationDelta) {
        for (DrawnEvent de : this.mGrabbedDrawnEventList) {
            de.bounds.set(mOwner.controller.createNoteEventRect(de.noteEvent, tickDelta, noteDelta, durationDelta));
        }
    }

    @Override
    protected void doDraw(Canvas canvas) {
        // There is nothing to draw outside a gesture, because onEnd clears the pivot.
        if (this.mEditingPivotEvent == null) return;

        for (DrawnEvent de : mGrabbedDrawnEventList) {
            mOwner.drawAsSelected(de.bounds, canvas);
        }

        NoteEvent editingPivotNoteEvent = mEditingPivotEvent.noteEvent;


        int leftTickX =  mOwner.mPane.util.tickToX(editingPivotNoteEvent.tick);
        int rightTickX =  mOwner.mPane.util.tickToX(editingPivotNoteEvent.endTick);
        int canvasHeight = mOwner.getHeight();
        int canvasWidth = mOwner.getWidth();
        // Guide coordinates are offset by the viewport's left and top so that the lines span the
        // visible area.
        int viewPortLeft = mOwner.mPane.getViewportLeft();
        int viewPortTop = mOwner.mPane.getViewportTop();

        switch (phase) {
            case SELECT_OR_DELETE:
                // Tap phase: draws the pivot at its own bounds plus a highlight grown by half its
                // height on every side, for example 10 px around a note 20 px tall.
                this.mOwner.noteRectDrawable.setBounds(mEditingPivotEvent.bounds);
                this.mOwner.noteRectDrawable.draw(canvas);

                int editingNoteInset = Math.round(mEditingPivotEvent.bounds.height() * 0.5f);

                Rect viewRect = mEditingPivotEvent.bounds;
                this.mOwner.editingNoteRectDrawable.setBounds(
                        viewRect.left - editingNoteInset,
                        viewRect.top - editingNoteInset,
                        viewRect.right + editingNoteInset,
                        viewRect.bottom + editingNoteInset);
                this.mOwner.editingNoteRectDrawable.draw(canvas);
                return;
            case DETERMINE_TICK_AND_NOTE: {
                int draggingTickX = mOwner.mPane.util.tickToX(editingPivotNoteEvent.tick + this.determinedTickDelta);
                int draggingY = mOwner.mPane.util.noteToY(editingPivotNoteEvent.note + this.determinedNoteDelta);

                int oneNoteHeight = mOwner.mPane.getActualOneNoteHeight();

                // A thin line marks the original start; thick lines mark the dragged start and the
                // middle of the target note row.
                this.paint.setStrokeWidth(1);
                canvas.drawLine(leftTickX, viewPortTop,
                        leftTickX, viewPortTop + canvasHeight, this.paint);

                this.paint.setStrokeWidth(2);
                canvas.drawLine(viewPortLeft + mOwner.mTouchHelperHudWeight,
                        draggingY + (oneNoteHeight >> 1),
                        viewPortLeft + canvasWidth - mOwner.mTouchHelperHudWeight,
                        draggingY + (oneNoteHeight >> 1), this.paint);

                canvas.drawLine(draggingTickX, viewPortTop,
                        draggingTickX, viewPortTop + canvasHeight, this.paint);


                // Filled blocks mTouchHelperHudWeight wide mark the target row at the left and
                // right edges and the dragged start at the top and bottom edges.
                canvas.drawRect(viewPortLeft, draggingY,
                        viewPortLeft + mOwner.mTouchHelperHudWeight, draggingY + oneNoteHeight,
                        this.mEditHudPaint);

                canvas.drawRect(viewPortLeft + canvasWidth - mOwner.mTouchHelperHudWeight,
                        draggingY,
                        viewPortLeft + canvasWidth,
                        draggingY + oneNoteHeight,
                        this.mEditHudPaint);

                canvas.drawRect(draggingTickX, viewPortTop,
                        draggingTickX + mOwner.mTouchHelperHudWeight, viewPortTop + mOwner.mTouchHelperHudWeight,
                        this.mEditHudPaint);

                canvas.drawRect(draggingTickX,  viewPortTop + canvasHeight - mOwner.mTouchHelperHudWeight,
                        draggingTickX + mOwner.mTouchHelperHudWeight,  viewPortTop + canvasHeight,
                        this.mEditHudPaint);
                return;
            }
            case DETERMINE_DURATION: {

                // Draws a thin line at the original end, thick lines at the dragged end and at the
                // start, and bars along the top and bottom spanning the new length.
                int draggingEndTickX = Math.round(mOwner.mPane.util.tickToX(mDeterminedEndTick));

                this.paint.setStrokeWidth(1);
                canvas.drawLine(rightTickX, viewPortTop,
                                rightTickX, viewPortTop + canvasHeight, this.paint);

                this.paint.setStrokeWidth(2);
                canvas.drawLine(draggingEndTickX, viewPortTop,
                        draggingEndTickX, viewPortTop + canvasHeight, this.paint);

                canvas.drawLine(leftTickX, viewPortTop,
                        leftTickX, viewPortTop + canvasHeight, this.paint);

                canvas.drawRect(leftTickX, viewPortTop,
                        draggingEndTickX, viewPortTop + mOwner.mTouchHelperHudWeight,
                        this.mEditHudPaint);

                canvas.drawRect(leftTickX, viewPortTop + canvasHeight - mOwner.mTouchHelperHudWeight,
                        draggingEndTickX, viewPortTop + canvasHeight,
                        this.mEditHudPaint);
                return;
            }
        }
    }


}
