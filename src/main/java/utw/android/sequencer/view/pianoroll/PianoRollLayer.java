/*
 * Shows the notes of the current track as rectangles and turns single-finger touches into note
 * edits, note insertion or rubber-band selection. The Controller keeps the attached track, the
 * visible tick span and a cached list of note rectangles, which refreshModel rebuilds after every
 * track change, scroll, resize or edit. onDraw paints that list, then the selected notes from the
 * shared view model, then whatever the active touch command draws. Edits go through the song
 * editor as transactions that carry a PianoRollEditInfo snapshot; when the edit history changes,
 * the history observer uses that snapshot to restore the track, the selection, the scroll position
 * and the cursor. A Handler owned by the view runs the commands' delayed phase changes and replays
 * a move after each auto-scroll step, so drags keep following the content while it scrolls.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utw.android.logging.ILogger;
import utw.android.logging.LoggerFactory;
import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.EventCollection;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.NoteEventCollection;
import utw.android.sequencer.model.NoteEventCollection.Bounds;
import utw.android.sequencer.model.SelectionOption;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.SongEditActionResult;
import utw.android.sequencer.model.SongEditAdditionalInfo;
import utw.android.sequencer.model.SongEditUpdateContext;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.view.C;
import utw.android.sequencer.view.TouchCommand;
import utw.collections.UtLinkedList.Node;
import utw.function.UtConsumer;
import utw.function.UtFunction;

public class PianoRollLayer extends View {
    static final ILogger log = LoggerFactory.getLogger("MidSequer", "PianoRollLayer");
    
    private final MidSequerActivity mActivity;
    
    static final float TICK_AND_NOTE_EDIT_RATIO = 0.65f;
    
    final PianoRollViewModel mPianoRollVM;
    final PianoRollBasePane mPane;
    
    final Drawable noteRectDrawable;
    final Drawable editingNoteRectDrawable;
    private final Drawable insertingNoteDrawable;
    private final Drawable mKeyboardEdgeShadow;
    
    /**
     * Time in milliseconds a finger must stay on one snapped anchor before the insert and select
     * commands leave their first phase; any change of anchor restarts the wait.
     */
    private int mTransitionMilliSec = 540;
    
    /**
     * Checked by every preview method in the Controller and by shouldPreviewNotes, so clearing it
     * silences all note previews started from this view.
     */
    private boolean mNotePreviewEnabled = true;
    
    /**
     * Thickness in pixels of the insert command's guide bars, rounded from a dimension resource.
     */
    final int mTouchHelperHudWeight;
    /**
     * Width of the strip along the right edge of the view in which a drag starts scrolling right;
     * the other edges only scroll once the finger is past them.
     */
    private final int mAutoScrollHandleSpan;
    
    public PianoRollLayer(Context c, PianoRollBasePane basePane) {
        super(c);
        // The context must be the MidSequerActivity itself, because the cast fails for any other
        // context.
        mActivity = (MidSequerActivity)c;
        mPianoRollVM = mActivity.getPianoRollViewModel();
        
        final Resources r = c.getResources();
        mPane = basePane;
        noteRectDrawable = r.getDrawable(R.drawable.note_rect);
        editingNoteRectDrawable = r.getDrawable(R.drawable.editing_note_rect);
        insertingNoteDrawable = r.getDrawable(R.drawable.insert_note_rect);
        mKeyboardEdgeShadow = r.getDrawable(R.drawable.pianoroll_keyedge_shadow);
        mTouchHelperHudWeight = Math.round(r.getDimension(R.dimen.pianoroll_touch_helper_hud_weight));
        mAutoScrollHandleSpan = r.getDimensionPixelSize(R.dimen.hud_button_half_span);

        // The first track id that arrives attaches the track and keeps the current selection;
        // every later switch clears the selection before attaching.
        mPianoRollVM.getLiveCurrentTrackId().observe(mActivity, trackId -> {
            controller.attachTrack(mActivity.getSong().getTrack(trackId), !mIsFirstTimeTrackIdEvent);
            if (mIsFirstTimeTrackIdEvent)
                mIsFirstTimeTrackIdEvent = false;
        });

        mActivity.getWorkSpace().getHistoryStackInfo().observe(mActivity, info -> {
            log.d(()-> ">>> Edit history is updated. " + info);
            // The first history delivery is ignored; only later history changes restore state and
            // trigger a refresh.
            if (mIsFirstTimeHistoryStackEvent) {
                mIsFirstTimeHistoryStackEvent = false;
                return;
            }

            // An operation value of 0 returns early, skipping both the selection reset and the
            // redraw below.
            if (info.lastOperation == 0)
                return;

            // The selection is emptied first, so after an undo or redo only the events restored
            // below end up selected.
            mPianoRollVM.getSelectedNotes().clear();
            
            if (info.additionalInfo instanceof PianoRollEditInfo) {
                final PianoRollEditInfo editInfo = (PianoRollEditInfo)info.additionalInfo;
                // Locks on the song, the same lock executeDuplicate holds while it computes and
                // applies its copy.
                synchronized (controller.mTrack.song) {
                    // If the edit was made on another track, the current track id is switched back
                    // to that track.
                    if (editInfo.getTrackId() != controller.mTrack.id)
                        mPianoRollVM.setCurrentTrackId(editInfo.getTrackId());

                    // Only the first detail of the action result is used to rebuild the selection
                    // and choose where to scroll.
                    final SongEditActionResult.Detail detail = info.actionResult.details[0];
                    final NoteEventCollection events = NoteEventCollection.asNoteEvents(detail.affectedEvents);
                    // When the edit type is available, the affected events are selected again if
                    // the edit had recorded a selection, and the leftmost of them are played as a
                    // preview.
                    if (detail.editType.isAvailable()) {
                        if (editInfo.getAreEventsSelected())
                            mPianoRollVM.getSelectedNotes().manipulate(selEvents-> {
                                selEvents.clear();
                                for (Event e: detail.affectedEvents)
                                    selEvents.add((NoteEvent)e);
                            });
                        mActivity.previewNotes(controller.mTrack, events.getLeftEvents());
                    }

                    // The target offsets are computed from the affected events so they scroll into
                    // view; see calcHorizontalFocus and calcVerticalFocus for the rules.
                    final int targetX = controller.calcHorizontalFocus(events);
                    final int targetY = controller.calcVerticalFocus(events);
                    mPane.offsetScroller.scrollTo(targetX, targetY);

                    // Integer.MIN_VALUE marks an edit that recorded no cursor tick, so the cursor
                    // stays where it is.
                    if (editInfo.getCursorTick() != Integer.MIN_VALUE)
                        mPane.setCursorTick(editInfo.getCursorTick());
                }
            }
            
            // Runs for every history change after the first with a nonzero operation, including
            // ones without piano-roll info, so the cached rectangles match the edited track.
            controller.refreshModel();
            invalidate();
        });
    }

    private boolean mIsFirstTimeHistoryStackEvent = true;
    private boolean mIsFirstTimeTrackIdEvent = true;

    public boolean getNotePreview() {
        return true;
    }

    public void setNotePreview(boolean f) {
    }

    public void setEditStateTransitionSpan(int milliSec) {
        mTransitionMilliSec = milliSec;
    }
    
    /**
     * Converts the viewport's left edge and the new width into ticks, so refreshModel caches only
     * the notes that the resized view can show.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int left = mPane.offsetScroller.viewportLeft();
        controller.setTickSpan(mPane.util.xToTick(left), mPane.util.xToTick(left + w));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Nothing is drawn until a track is attached.
     */
    @Override
    protected void onDraw(Canvas c) {
        if (controller.mTrack == null)
            return;
        
        // The canvas is put into content coordinates, so the rectangles and the viewport positions
        // used below share one coordinate space.
        mPane.transformCanvas(c);
        
        for (DrawnEvent drawnEvent: controller.drawnEventList) {
            // Selected notes are skipped here and drawn highlighted below from the view model's
            // selection.
            if (mPianoRollVM.getSelectedNotes().contains(drawnEvent.noteEvent))
                continue;
            noteRectDrawable.setBounds(drawnEvent.bounds);
            noteRectDrawable.draw(c);
        }

        final TouchCommand commandInProgress = controller.mCurrentCommand;
        // While an EditNoteCommand is active, this loop does not draw the selected notes; only the
        // command's own draw call below draws anything for them.
        if (!(commandInProgress instanceof EditNoteCommand))
            for (NoteEvent noteEvent: mPianoRollVM.getSelectedNotes())
                drawAsSelected(controller.createNoteEventRect(noteEvent), c);

        // mCurrentCommand always refers to one of the three command fields, because it starts as
        // insertNoteCommand and is only assigned those commands.
        controller.mCurrentCommand.draw(c);
        
        // Draws a 20-pixel shadow strip along the left edge of the viewport, from the viewport top
        // down to the keyboard height.
        mKeyboardEdgeShadow.setBounds(mPane.getViewportLeft(), mPane.getViewportTop(),
                mPane.getViewportLeft() + 20, mPane.getKeyboardHeight());

        mKeyboardEdgeShadow.draw(c);
    }

    /**
     * Holds the editing state of the attached track and the touch-to-command dispatch. The tick
     * span limits which notes refreshModel caches, and mCurrentCommand is the command that
     * receives touch callbacks and draws its overlay.
     */
    public class Controller {
        private int mLeftTick;
        private int mRightTick;
        private Track mTrack;
        /**
         * The last raw touch position in view coordinates, read by the auto-scroll checks and by
         * the handler when it replays a move after scrolling.
         */
        float orgX, orgY;
        
        /**
         * Rectangles of the notes in the visible tick span, rebuilt by refreshModel and used both
         * for drawing and for hit testing.
         */
        final List<DrawnEvent> drawnEventList = new ArrayList<>(20);

        /**
         * Selects the command used when a touch lands on no note: 1 is note insertion and 2 is
         * rubber-band selection.
         */
        private int mTouchCommand = 1;
        private TouchCommand mCurrentCommand = insertNoteCommand;
        /**
         * Every touch point is shifted by these pixels, both in handleTouchEvent and when the
         * handler replays a move, so the two paths hit the same content position.
         */
        private float adjusterX = -10f;
        private float adjusterY = -10f;

        public void setCommand(int c) {
            // Values outside 1 to 2 are ignored and the previous mode is kept.
            if (1 <= c && c <= 2)
                mTouchCommand = c;
        }

        public int getCommand() {
            return mTouchCommand;
        }

        private TouchCommand getNonTouchCommand() {
            // Any value other than 1 selects the selection command, but setCommand only ever
            // stores 1 or 2.
            return mTouchCommand == 1 ? insertNoteCommand : selectEventCommand;
        }
        
        /**
         * A null track throws at once instead of leaving mTrack null. The cached rectangles are
         * rebuilt for the new track and the view is redrawn.
         */
        void attachTrack(Track newTrack, boolean clearSelection) {
            if (newTrack == null)
                throw new NullPointerException();
            mTrack = newTrack;

            if (clearSelection)
                mPianoRollVM.getSelectedNotes().clear();
            refreshModel();
            
            PianoRollLayer.this.invalidate();
        }

        int getLastEventTick() {
            return mTrack.getLastEventTick();
        }
        
        Track getTrack() {
            return mTrack;
        }
        
        /**
         * Stores the visible tick range, then rebuilds the cached rectangles for it and redraws.
         */
        void setTickSpan(int left, int right) {
            mLeftTick = left;
            mRightTick = right;
            
            refreshModel();
            
            PianoRollLayer.this.invalidate();
        }
        
        void notifyOffsetChanged(float x, float y) {
            // The offset is negative as content scrolls left, so it is negated to get the content
            // x at the viewport's left edge; for x = -300 and a width of 800, the span covers
            // content x 300 to 1100.
            setTickSpan(
                    mPane.util.xToTick(-x), mPane.util.xToTick(-x + getWidth()));
        }
        
        Rect createNoteEventRect(NoteEvent e) {
            return createNoteEventRect(e, 0, 0, 0);
        }
        
        /**
         * The left edge comes from the shifted tick and the top from the shifted note. The width
         * is the shifted duration passed through tickToX, and the height is one note row.
         */
        Rect createNoteEventRect(NoteEvent e, int deltaTick, int deltaNote, int deltaDuration) {
            final int left = mPane.util.tickToX(e.tick + deltaTick);
            final int top = mPane.util.noteToY(e.note + deltaNote);
            return new Rect(left, top,
                    left + mPane.util.tickToX(e.duration + deltaDuration),
                    top + mPane.getActualOneNoteHeight());
        }
        
        /**
         * Clears the cache first, so with no track attached the list stays empty. Every element
         * reported for the span is cast to NoteEvent.
         */
        void refreshModel() {
            drawnEventList.clear();
            if (mTrack != null) {
                log.d(()-> "refreshModel ---");
                mTrack.eachWrappedEvents(mLeftTick, mRightTick, node -> {
                    log.d(()-> "eachWrappedEvents:" + node.elem.id + " " + node.elem.tick);
                    final NoteEvent noteEvent = (NoteEvent)node.elem;
                    final Rect bounds = createNoteEventRect(noteEvent);
                    drawnEventList.add(new DrawnEvent(noteEvent, bounds));
                });
            }
        }
        
        void applyEditSelected(int deltaTick, int deltaNote, int deltaVelocity) {
            // All-zero deltas and deltas the selection refuses return before any transaction is
            // created, so neither edits history.
            if (deltaTick == 0 && deltaNote == 0 && deltaVelocity == 0)
                return;
            
            if (!mPianoRollVM.getSelectedNotes().canEdit(deltaTick, deltaNote, deltaVelocity))
                return;

            // One transaction updates every selected note by the same deltas and records the view
            // state with the selection flag set, so undo and redo can restore the selection.
            mTrack.song.getEditor().applyTransaction(mTrack.id, transaction -> {
                final SongEditUpdateContext updateContext = new SongEditUpdateContext(deltaTick, deltaNote, deltaVelocity);
                for (NoteEvent e : mPianoRollVM.getSelectedNotes())
                    transaction.update(e, updateContext);
                transaction.setAdditionalInfo(takeCurrentPianoRollEditInfo(true));
            }, result -> {
                // After the edit the selection is replaced with the affected events, so it follows
                // the edited notes.
                mPianoRollVM.getSelectedNotes().manipulate(selectionManipulator-> {
                    selectionManipulator.clear();
                    for (Event e: result.details[0].affectedEvents)
                        selectionManipulator.add((NoteEvent)e);
                });
                return takeCurrentPianoRollEditInfo(true);
            });
            
            refreshModel();
        }
        
        void selectEvent(NoteEvent e) {
            mPianoRollVM.getSelectedNotes().add(e);
        }
        
        void deselectEvent(NoteEvent e) {
            mPianoRollVM.getSelectedNotes().remove(e);
        }
        
        void deleteSelected() {
            // Removes all selected notes in one transaction, so a single undo restores them all.
            mTrack.song.getEditor().applyTransaction(mTrack.id, transaction -> {
                for (NoteEvent selected : mPianoRollVM.getSelectedNotes()) {
                    log.d(()-> "remove selected id:" + selected.id);
                    transaction.remove(selected);
                }
                transaction.setAdditionalInfo(takeCurrentPianoRollEditInfo(true));
            }, result -> takeCurrentPianoRollEditInfo(false));
            
            refreshModel();
            // The selection is cleared only after refreshModel, and the view is then redrawn.
            mPianoRollVM.getSelectedNotes().clear();
            
            invalidate();
        }
        
        void deselectAllEvents() {
            mPianoRollVM.getSelectedNotes().clear();
            
            invalidate();
        }
        
        /**
         * Returns the first cached rectangle that contains the point, so where notes overlap the
         * one earlier in drawnEventList wins. Only notes in the visible tick span can be hit.
         */
        private DrawnEvent findHit(int touchX, int touchY) {
            for (DrawnEvent e: drawnEventList) {
                if (e.isHit(touchX, touchY))
                    return e;
            }
            return null;
        }
        
        boolean handleTouchEvent(MotionEvent e) {
            // Converts the touch to content coordinates: a touch at x 100 with viewport left 2000
            // and the -10 adjustment gives 2090.
            final int touchX = Math.round(e.getX() + mPane.getViewportLeft() + adjusterX);
            final int touchY = Math.round(e.getY() + mPane.getViewportTop() + adjusterY);
            
            orgX = e.getX();
            orgY = e.getY();
            
            // A down on a note starts the edit command for that note; a down anywhere else starts
            // the command for the current mode. The pane is notified before the command begins.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                final DrawnEvent hit = findHit(touchX, touchY);
                if (hit != null) {
                    editNoteCommand.prepare(hit);
                    mCurrentCommand = editNoteCommand;
                }
                else
                    mCurrentCommand = getNonTouchCommand();
                mPane.notifyBeginTouchEvent(PianoRollLayer.this);
                mCurrentCommand.begin(touchX, touchY);
            }
            else if (e.getAction() == MotionEvent.ACTION_MOVE)
                mCurrentCommand.move(touchX, touchY);
            else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                mCurrentCommand.end(touchX, touchY);
                mCurrentCommand = getNonTouchCommand();
                mPane.notifyEndTouchEvent(PianoRollLayer.this);
            }
            
            // Other actions change no command state but still trigger a redraw, and the touch is
            // always reported as consumed.
            invalidate();
            return true;
        }
        
        /**
         * Returns false without editing when no track is attached or nothing is selected;
         * otherwise it adds shifted copies of the selection and returns true.
         */
        boolean executeDuplicate(SelectionOption optSelectBegin, SelectionOption optSelectEnd,
                                 UtFunction<SongEditActionResult, SongEditAdditionalInfo> callback) {
            if (mTrack == null || !mPianoRollVM.getSelectedNotes().hasEvent())
                return false;
            
            synchronized (mTrack.song) {
                final Bounds bounds = mPianoRollVM.getSelectedNotes().computeBounds();
                // The shift is the distance from the chosen begin point to the chosen end point;
                // with a selection spanning ticks 480 to 960 and the options BEGIN_SELECTION and
                // END_SELECTION, it is 480, so the copies start at tick 960.
                final int baseTick = calcTickDelta(mTrack.song, bounds, optSelectBegin, optSelectEnd);
                mTrack.song.getEditor().applyTransaction(mTrack.id, transaction -> {
                    for (NoteEvent e : mPianoRollVM.getSelectedNotes()) {
                        transaction.add(new NoteEvent(e.tick + baseTick, e.note, e.velocity, e.duration));
                    }
                    transaction.setAdditionalInfo(takeCurrentPianoRollEditInfo(true));
                }, result -> {
                    // The selection moves to the new copies, and the optional callback supplies
                    // the info stored with the result.
                    mPianoRollVM.getSelectedNotes().manipulate(selectionManipulator-> {
                        selectionManipulator.clear();
                        for (Event e: result.details[0].affectedEvents)
                            selectionManipulator.add((NoteEvent)e);
                    });
                    return callback != null ? callback.apply(result) : null;
                });
            }
            
            refreshModel();
            invalidate();
            
            return true;
        }
        
        NoteEventCollection copySelection() {
            // Returns null rather than an empty collection when nothing is selected.
            return mPianoRollVM.getSelectedNotes().hasEvent() ? mPianoRollVM.getSelectedNotes().toNoteEventCollection() : null;
        }
        
        /**
         * Pastes the collection so its first event lands at tick, keeping the spacing between
         * events; a negative tick is clamped to 0. An event at 1000 in a collection starting at
         * 960, pasted at tick 1920, lands at 1960.
         */
        public void paste(NoteEventCollection collection, int tick,
                          UtFunction<SongEditActionResult, SongEditAdditionalInfo> callback) {
            if (collection == null || mTrack == null)
                return;
            mTrack.song.getEditor().applyTransaction(mTrack.id, transaction -> {
                final int start = collection.getFirstTick();
                final int baseTick = tick < 0 ? 0 : tick;
                collection.forEach((UtConsumer<NoteEvent>) e -> transaction.add(e.createWithTick(e.tick - start + baseTick)));
                // The cursor tick recorded here is the unclamped tick argument, not the clamped
                // base tick.
                transaction.setAdditionalInfo(new PianoRollEditInfo(
                        this.mTrack.id,
                        PianoRollLayer.this.mPane.util.xToTick(PianoRollLayer.this.mPane.getViewportLeft()),
                        PianoRollLayer.this.mPane.util.yToNote(PianoRollLayer.this.mPane.getViewportTop()),
                        true,
                        tick));
            }, result -> {
                // The pasted events become the selection, and the optional callback supplies the
                // result info.
                mPianoRollVM.getSelectedNotes().manipulate(selectionManipulator-> {
                    selectionManipulator.clear();
                    for (Event e: result.details[0].affectedEvents)
                        selectionManipulator.add((NoteEvent)e);
                });
                return callback != null ? callback.apply(result) : null;
            });

            refreshModel();
            invalidate();
        }
        
        void previewNotes(NoteEvent[] events) {
            if (mTrack != null && mNotePreviewEnabled)
                mActivity.previewNotes(mTrack, events);
        }
        
        void startPreviewNote(int note) {
            // Preview notes sound at velocity 110. The 0 to 127 range check also rejects the
            // Integer.MIN_VALUE placeholder the insert command uses before a note is chosen.
            if (mTrack != null && mNotePreviewEnabled && 0 <= note && note < 128)
                mActivity.noteOn(mTrack, note, 110);
        }
        
        void stopPreviewNote(int note) {
            // Stopping sends a note-on with velocity 0, which MIDI treats as a note-off.
            if (mTrack != null && mNotePreviewEnabled && 0 <= note && note < 128)
                mActivity.noteOn(mTrack, note, 0);
        }
        
        void allSoundOff() {
            mActivity.allSoundOff();
        }
        
        /**
         * Previews the leftmost selected events transposed by deltaNote, so a drag can be heard at
         * its target pitch before it is applied; nothing plays when the selection is empty.
         */
        void previewSelectedLeftEvents(int deltaNote) {
            final EventCollection<NoteEvent> targetEvents = mPianoRollVM.getSelectedNotes().getLeftEvents();
            final NoteEvent[] shiftedEvents = new NoteEvent[targetEvents.size()];
            int i = 0;
            for (NoteEvent e: targetEvents)
                shiftedEvents[i++] = new NoteEvent(e.tick, e.note + deltaNote, e.velocity, e.duration);
            if (0 < shiftedEvents.length)
                previewNotes(shiftedEvents);
        }

        /**
         * Computes a vertical scroll offset that brings the events into view. The view recentres
         * on the events only when their centre is more than a quarter of the viewport height away
         * from the current centre; a viewport 800 high at top 0 with events centred at y 700 is
         * off by 300, which exceeds 200, so the offset becomes 300.
         */
        int calcVerticalFocus(NoteEventCollection events) {
            final Bounds bounds = events.computeBounds();
            final int topEdge = mPane.util.noteToY(bounds.topNote);
            final int bottomEdge = mPane.util.noteToY(bounds.bottomNote);
            
            int newOffsetY = mPane.offsetScroller.viewportTop();
            final int viewportHeight = PianoRollLayer.this.getHeight();
            final int center = newOffsetY + viewportHeight / 2;
            final int centerNote = ((bottomEdge - topEdge) / 2) + topEdge;
    
            if (viewportHeight / 4 < Math.abs(centerNote - center))
                newOffsetY = centerNote - viewportHeight / 2;
            
            // Then the top note of the leftmost events is kept inside the viewport with a one-row
            // margin above or below.
            final int firstNoteY = mPane.util.noteToY(events.getLeftEvents().computeBounds().topNote);
            final int oneNoteHeight = mPane.getActualOneNoteHeight();
            if (firstNoteY < newOffsetY)
                newOffsetY = firstNoteY - oneNoteHeight;
            else if (newOffsetY + viewportHeight - oneNoteHeight < firstNoteY)
                newOffsetY = firstNoteY - viewportHeight + oneNoteHeight * 2;
            
            // The result is clamped so the viewport stays within the content; if the content is
            // shorter than the viewport, the result is 0.
            return Math.max(0, Math.min(newOffsetY, mPane.offsetScroller.getContentHeight() - viewportHeight));
        }
        
        /**
         * Follows the same recentre rule as calcVerticalFocus, but keeps the left edge of the
         * events in view with a one-tick-width margin. The result is only clamped at 0, with no
         * limit on the right.
         */
        int calcHorizontalFocus(NoteEventCollection events) {
            final Bounds bounds = events.computeBounds();
            final int leftEdge = mPane.util.tickToX(bounds.leftTick);
            final int rightEdge = mPane.util.tickToX(bounds.rightTick);
            
            int newOffsetX = mPane.offsetScroller.viewportLeft();
            final int viewportWidth = PianoRollLayer.this.getWidth();
            final int center = newOffsetX + viewportWidth / 2;
            final int centerX = ((rightEdge - leftEdge) / 2) + leftEdge;
            
            if (viewportWidth / 4 < Math.abs(centerX - center))
                newOffsetX = centerX - viewportWidth / 2;
            
            final int oneTickWidth = mPane.getActualOneTickWidth();
            if (leftEdge < newOffsetX)
                newOffsetX = leftEdge - oneTickWidth;
            else if (newOffsetX + viewportWidth - oneTickWidth < leftEdge)
                newOffsetX = leftEdge - viewportWidth + oneTickWidth * 2;

            return Math.max(0, newOffsetX);
        }

        /**
         * No scroll starts while the scroller is still animating or when the selection is already
         * at the computed offset; the vertical scroll runs over 1000 ms.
         */
        void focusSelectedEventsVertically() {
            final int currentY = mPane.offsetScroller.viewportTop();
            final NoteEventCollection events = mPianoRollVM.getSelectedNotes().toNoteEventCollection();
            final int centerY = calcVerticalFocus(events);

            if (centerY != currentY && mPane.offsetScroller.isFinished())
                mPane.offsetScroller.scrollToY(centerY, 1000, null);
        }

        void focusSelectedEventsHorizontally() {
            final int currentX = mPane.offsetScroller.viewportLeft();
            final NoteEventCollection events = mPianoRollVM.getSelectedNotes().toNoteEventCollection();
            final int centerX = calcHorizontalFocus(events);

            if (centerX != currentX && mPane.offsetScroller.isFinished())
                mPane.offsetScroller.scrollToX(centerX);
        }

        void focusSelectedEvents() {
            final int currentX = mPane.offsetScroller.viewportLeft();
            final int currentY = mPane.offsetScroller.viewportTop();
            final NoteEventCollection events = mPianoRollVM.getSelectedNotes().toNoteEventCollection();
            final int centerX = calcHorizontalFocus(events);
            final int centerY = calcVerticalFocus(events);

            if ((centerX != currentX || centerY != currentY) && mPane.offsetScroller.isFinished())
                mPane.offsetScroller.scrollTo(centerX, centerY);
        }
        
        /**
         * This overload never records a cursor tick and stores Integer.MIN_VALUE instead.
         */
        private PianoRollEditInfo takeCurrentPianoRollEditInfo(boolean areEventsSelected) {
            return takeCurrentPianoRollEditInfo(areEventsSelected, false);
        }
        
        /**
         * Captures the track id, the tick and note at the viewport's top-left corner, and the
         * selection flag, which the history observer later uses to restore the view after an undo
         * or redo.
         */
        private PianoRollEditInfo takeCurrentPianoRollEditInfo(boolean areEventsSelected, boolean recordCursorTick) {
            return new PianoRollEditInfo(
                    mTrack.id,
                    mPane.util.xToTick(mPane.getViewportLeft()),
                    mPane.util.yToNote(mPane.getViewportTop()),
                    areEventsSelected,
                    recordCursorTick ? mPane.getCursorTick() : Integer.MIN_VALUE);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches with more than one pointer return false without reaching any command.
        if (1 < e.getPointerCount())
            return false;
        
        // handleTouchEvent always returns true, so the View fallback on the right is never called.
        return controller.handleTouchEvent(e) || PianoRollLayer.super.onTouchEvent(e);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only while the view is attached can the handler replay moves into this view's commands.
        mHandler.attachOwner(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending phase changes and scroll replays are dropped, and the owner is cleared so that
        // any later message goes to default dispatch.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.detachOwner();
    }

    final PianoRollLayerHandler mHandler = new PianoRollLayerHandler();
    /**
     * Intercepts messages whose obj is the command currently in progress. Instead of dispatching
     * them normally, it replays a move at the last raw touch point converted with the current
     * viewport, so a command keeps tracking the content after an auto-scroll step. Messages for a
     * command that is no longer current, and posted Runnables, which carry no obj, take the
     * default path.
     */
    static final class PianoRollLayerHandler extends Handler {
        private PianoRollLayer mOwner;

        @Override
        public void dispatchMessage(Message msg) {
            if (mOwner != null && msg.obj instanceof TouchCommand && msg.obj == mOwner.controller.mCurrentCommand)
                ((TouchCommand)msg.obj).move(
                        mOwner.controller.orgX + mOwner.mPane.getViewportLeft() + mOwner.controller.adjusterX,
                        mOwner.controller.orgY + mOwner.mPane.getViewportTop() + mOwner.controller.adjusterY);
            else
                super.dispatchMessage(msg);
        }

        void attachOwner(PianoRollLayer pianoRollLayer) {
            mOwner = pianoRollLayer;
        }

        void detachOwner() {
            mOwner = null;
        }
    }

    /**
     * A selected note is drawn as the plain note rectangle with the editing drawable layered on
     * top.
     */
    void drawAsSelected(Rect bounds, Canvas c) {
        noteRectDrawable.setBounds(bounds);
        noteRectDrawable.draw(c);

        editingNoteRectDrawable.setBounds(bounds);
        editingNoteRectDrawable.draw(c);
    }

    boolean shouldPreviewNotes() {
        return mNotePreviewEnabled && controller.mTrack != null;
    }

    void doAutoScroll() {
        // Skips the check while a scroll is still animating, so steps never pile up.
        if (false == mPane.offsetScroller.isFinished())
            return;

        final int deltaX, deltaY;
        boolean shouldScroll = false;
        // Beyond the right-edge strip, or left of x 0, the view scrolls one unit width. Below the
        // view or above it, it scrolls one note row. Both axes can move in the same step.
        if (getWidth() - mAutoScrollHandleSpan < controller.orgX) {
            deltaX = mPane.util.getUnitWidth();
            shouldScroll = true;
        }
        else if (controller.orgX < 0) {
            deltaX = -mPane.util.getUnitWidth();
            shouldScroll = true;
        }
        else
            deltaX = 0;

        if (getHeight() < controller.orgY) {
            deltaY = mPane.getActualOneNoteHeight();
            shouldScroll = true;
        }
        else if (controller.orgY < 0) {
            deltaY = -mPane.getActualOneNoteHeight();
            shouldScroll = true;
        }
        else
            deltaY = 0;

        if (shouldScroll)
            mPane.offsetScroller.scroll(deltaX, deltaY, 200, mHandler.obtainMessage(0, controller.mCurrentCommand));
    }

    /**
     * Returns the tick distance from a begin point chosen by optSelectBegin to an end point chosen
     * by optSelectEnd, both taken from the selection bounds. Any option not listed counts as tick
     * 0.
     */
    private static int calcTickDelta(
            Song song,
            Bounds bounds,
            SelectionOption optSelectBegin,
            SelectionOption optSelectEnd) {
        final int baseTick;
        switch (optSelectBegin) {
            case PREVIOUS_BAR:
                baseTick = song.justBeforeMeasureTick(bounds.leftTick);
                break;
            case PREVIOUS_BEAT:
                baseTick = song.prevBeatTick(bounds.leftTick);
                break;
            case BEGIN_SELECTION:
                baseTick = bounds.leftTick;
                break;
            default:
                baseTick = 0;
                break;
        }
        final int nextTick;
        switch (optSelectEnd) {
            case END_SELECTION:
                nextTick = bounds.rightTick;
                break;
            case NEXT_BEAT:
                // The beat and bar lookups start from rightTick - 1, one tick before the end of
                // the selection.
                nextTick = song.nextBeatTick(bounds.rightTick - 1);
                break;
            case NEXT_BAR:
                nextTick = song.nextMeasureTick(bounds.rightTick - 1);
                break;
            default:
                nextTick = 0;
                break;
        }
        return nextTick - baseTick;
    }

    private final EditNoteCommand editNoteCommand = new EditNoteCommand(this);

    /**
     * Inserts a note in two phases. First the finger picks a snapped start tick and a note; once
     * it holds still for mTransitionMilliSec, the command switches to sizing, where moving sets
     * the end tick and the pitch while the pitch plays as a preview. Lifting in the second phase
     * with a positive length adds the note; lifting in the first phase adds nothing.
     */
    private final TouchCommand insertNoteCommand = new TouchCommand() {
        private final PianoRollLayer owner = PianoRollLayer.this;

        private static final int DETERMINE_TICK = 0;
        private static final int DETERMINE_NOTE_AND_DURATION = 1;
        private int phase = DETERMINE_TICK;
        private int beginTick, endTick;
        private int mDeterminedNote;
        private int mPreviewedNote;
        private static final int InsertDefaultVelocity = 110;

        // Restarts the phase timer whenever the snapped tick or the note under the finger changes,
        // so the switch to sizing happens only after a steady hold.
        private void determineTick() {
            final int measureTick = mPane.util.xToMeasureOrQuantizedTickInDisplay(touchX);
            final int reportedNote = mPane.util.yToNote(touchY);
            if (measureTick != beginTick || reportedNote != mDeterminedNote) {
                mHandler.removeCallbacks(transitioner);
                mHandler.postDelayed(transitioner, mTransitionMilliSec);
                beginTick = measureTick;
                mDeterminedNote = reportedNote;
            }
        }

        private final Runnable transitioner = new Runnable() {
            @Override
            public void run() {
                // Fires after the hold delay and switches the command to sizing.
                phase = DETERMINE_NOTE_AND_DURATION;

                endTick = mPane.util.xToMeasureOrQuantizedTick(touchX);
                // An end at or before the start is pushed to the next snapped tick after the
                // start, so the first sized note always has a positive length.
                if (endTick <= beginTick)
                    endTick = mPane.util.nextMeasureOrQuantizedTick(beginTick);
                final int reportedNote = mPane.util.yToNote(touchY);
                mDeterminedNote = reportedNote;

                mPreviewedNote = mDeterminedNote;
                controller.startPreviewNote(mPreviewedNote);

                // The selection is cleared when sizing starts, so only the note being inserted is
                // highlighted.
                mPianoRollVM.getSelectedNotes().clear();

                invalidate();
            }
        };

        @Override
        protected void onBegin(float x, float y) {
            phase = DETERMINE_TICK;
            // The Integer.MIN_VALUE placeholders make the first determineTick always see a change
            // and start the timer.
            beginTick = endTick = mDeterminedNote = mPreviewedNote = Integer.MIN_VALUE;
            mHandler.removeCallbacks(transitioner);
            determineTick();
        }

        @Override
        protected void onMove(float x, float y) {
            switch (phase) {
                case DETERMINE_TICK:
                    determineTick();
                    break;

                case DETERMINE_NOTE_AND_DURATION:
                    // Dragging left of content x 0 sets the end to -1, which puts it before the
                    // start and marks the insert as cancelled.
                    if (Float.compare(touchX, 0f) < 0)
                        endTick = -1;
                    else {
                        endTick = mPane.util.xToMeasureOrQuantizedTick(touchX);
                        // Only an end equal to the start is pushed forward; an end before the
                        // start is kept so the insert can be cancelled.
                        if (endTick == beginTick)
                            endTick = mPane.util.nextMeasureOrQuantizedTick(beginTick);
                    }
                    final int reportedNote = mPane.util.yToNote(touchY);
                    // When the pitch changes, the preview of the old pitch is stopped before the
                    // new pitch is stored.
                    if (mDeterminedNote != reportedNote) {
                        controller.stopPreviewNote(mDeterminedNote);
                        mDeterminedNote = reportedNote;
                    }
                    // A cancelled range stops all sound and forgets the previewed pitch; otherwise
                    // the preview follows the finger's pitch, stopping the previous one first.
                    if (endTick < beginTick) {
                        mPreviewedNote = Integer.MIN_VALUE;
                        controller.allSoundOff();
                    }
                    else {
                        if (mPreviewedNote != reportedNote) {
                            controller.stopPreviewNote(mPreviewedNote);
                            controller.startPreviewNote(reportedNote);
                            mPreviewedNote = reportedNote;
                        }
                    }

                    // Auto-scroll rule as in doAutoScroll, but the x position is rounded first;
                    // the queued message replays onMove after each step.
                    if (mPane.offsetScroller.isFinished()) {
                        final int hOffset;
                        final int vOffset;
                        boolean shouldScroll = false;
                        final int xUnit = mPane.util.getUnitWidth();
                        final int yUnit = mPane.getActualOneNoteHeight();
                        if (getWidth() - mAutoScrollHandleSpan < Math.round(controller.orgX)) {
                            hOffset = xUnit;
                            shouldScroll = true;
                        }
                        else if (Math.round(controller.orgX) < 0) {
                            hOffset = -xUnit;
                            shouldScroll = true;
                        }
                        else
                            hOffset = 0;

                        if (getHeight() < controller.orgY) {
                            vOffset = yUnit;
                            shouldScroll = true;
                        }
                        else if (controller.orgY < 0) {
                            vOffset = -yUnit;
                            shouldScroll = true;
                        }
                        else
                            vOffset = 0;

                        if (shouldScroll)
                            mPane.offsetScroller.scroll(hOffset, vOffset, 200, mHandler.obtainMessage(0, this));
                    }
                    break;
            }
        }

        @Override
        protected void onEnd(float x, float y) {
            // Every insert gesture ends with the selection empty and no pending phase switch.
            mPianoRollVM.getSelectedNotes().clear();
            mHandler.removeCallbacks(transitioner);

            if (phase == DETERMINE_NOTE_AND_DURATION && controller.mTrack != null) {
                // The note is added only when the end tick lies after the start tick, with
                // velocity 110 and a duration equal to that distance.
                if (0 < endTick - beginTick) {
                    controller.mTrack.song.getEditor().applyTransaction(controller.mTrack.id, transaction -> {
                        transaction.add(new NoteEvent(beginTick, mDeterminedNote, InsertDefaultVelocity, endTick - beginTick));
                        transaction.setAdditionalInfo(controller.takeCurrentPianoRollEditInfo(false));
                    }, result -> controller.takeCurrentPianoRollEditInfo(false));
                    
                    controller.refreshModel();
                    // All sound is stopped once the note is added, ending the preview.
                    controller.allSoundOff();
                }
            }
        }

        private final Paint mLinePaint = new Paint();
        {
            mLinePaint.setColor(Color.parseColor("#9966CC66"));
            mLinePaint.setStrokeWidth(2f);
        }

        private final Paint mHudPaint = new Paint();
        {
            mHudPaint.setColor(Color.parseColor("#9966CC66"));
            mHudPaint.setStyle(Style.FILL);
        }

        @Override
        protected void doDraw(Canvas c) {
            // Draws guide bars at both viewport edges on the chosen note row, a line through the
            // middle of that row, and a vertical line at the start tick.
            final int oneNoteHeight = mPane.getActualOneNoteHeight();
            final int beginXInDisplay = mPane.util.tickToX(beginTick);
            final int rectTop = mPane.util.noteToY(mDeterminedNote);
            final int endXInDisplay = mPane.util.tickToX(endTick);
            final int noteYCenterInDisplay = rectTop + (oneNoteHeight >> 1);

            final int displayHeight = owner.getHeight();
            final int displayWidth = owner.getWidth();

            final int viewportLeft = mPane.getViewportLeft();
            final int viewportTop = mPane.getViewportTop();

            c.drawRect(viewportLeft, rectTop,
                    viewportLeft + mTouchHelperHudWeight, rectTop + oneNoteHeight, mHudPaint);
            c.drawRect(viewportLeft + displayWidth - mTouchHelperHudWeight, rectTop,
                    viewportLeft + displayWidth, rectTop + oneNoteHeight, mHudPaint);
            c.drawLine(viewportLeft + mTouchHelperHudWeight, noteYCenterInDisplay,
                    viewportLeft + displayWidth - mTouchHelperHudWeight, noteYCenterInDisplay, mLinePaint);

            c.drawLine(beginXInDisplay, viewportTop, beginXInDisplay, viewportTop + displayHeight, mLinePaint);
            // In the first phase, small squares mark the start at the top and bottom of the
            // viewport. While sizing, the new note is drawn from start to end, and bars span that
            // range; if the end is not right of the start, the start squares are drawn instead.
            switch (phase) {
                case DETERMINE_TICK:
                    c.drawRect(beginXInDisplay, viewportTop,
                            beginXInDisplay + mTouchHelperHudWeight, viewportTop + mTouchHelperHudWeight, mHudPaint);
                    c.drawRect(beginXInDisplay, viewportTop + displayHeight - mTouchHelperHudWeight,
                            beginXInDisplay + mTouchHelperHudWeight, viewportTop + displayHeight, mHudPaint);
                    break;

                case DETERMINE_NOTE_AND_DURATION:
                    insertingNoteDrawable.setBounds(
                            beginXInDisplay, rectTop,
                            endXInDisplay, rectTop + oneNoteHeight);

                    insertingNoteDrawable.draw(c);
                    
                    if (beginXInDisplay < endXInDisplay) {
                        c.drawLine(endXInDisplay, viewportTop, endXInDisplay, viewportTop + displayHeight, mLinePaint);
                        c.drawRect(beginXInDisplay, viewportTop,
                                endXInDisplay, viewportTop + mTouchHelperHudWeight, mHudPaint);
                        c.drawRect(beginXInDisplay, viewportTop + displayHeight - mTouchHelperHudWeight,
                                endXInDisplay, viewportTop + displayHeight, mHudPaint);
                    }
                    else {
                        c.drawRect(beginXInDisplay, viewportTop,
                                beginXInDisplay + mTouchHelperHudWeight, viewportTop + mTouchHelperHudWeight, mHudPaint);
                        c.drawRect(beginXInDisplay, viewportTop + displayHeight - mTouchHelperHudWeight,
                                beginXInDisplay + mTouchHelperHudWeight, viewportTop + displayHeight, mHudPaint);
                    }
                    break;
            }
        }
    };

    /**
     * Selects notes inside a rectangle. First the finger sets a snapped corner; after a steady
     * hold the command switches to dragging the opposite corner, and every move recomputes which
     * notes lie inside. A tap shorter than InvokeDeselecterMilliSec clears the whole selection
     * instead.
     */
    private final TouchCommand selectEventCommand = new TouchCommand() {
        private final PianoRollLayer mOwner = PianoRollLayer.this;

        // Height in pixels of all key rows; touches below it snap to this bottom edge.
        private int mPianoRollSheetHeight;

        private static final int STATE_DETERMINE_BEGIN_POINT = 0;
        private static final int STATE_DETERMINE_END_POINT   = 1;

        // Nodes this gesture selected during the latest rectangle update; they are compared with
        // the next update to find notes that have left the rectangle.
        private final NodeEventCollection mCommandSelectedEvents = new NodeEventCollection();
        // Used as a set with null values: the nodes from the previous update that have not yet
        // been found inside the current rectangle.
        private HashMap<Node<Event>, Object> mRecentSelectedEvents;

        private int mPhase = STATE_DETERMINE_BEGIN_POINT;
        private int mBeginTick;
        private int mBeginLine;
        private int mBeginLeft;
        private int mBeginTop;

        private Track.Chaser mChaser;

        private static final int InvokeDeselecterMilliSec = 200;

        // Fires after the hold delay, places the chaser at the start tick, and runs one move
        // straight away so a rectangle appears without waiting for the finger to move.
        private final Runnable transitioner = new Runnable() {
            @Override
            public void run() {
                mPhase = STATE_DETERMINE_END_POINT;

                // Following onMove method will call determineEndPoint
                mChaser.init(mBeginTick);
                onMove(touchX, touchY);
            }
        };

        // Once this fires, the gesture is no longer a tap, and lifting the finger keeps the
        // selection.
        private final Runnable deselectCanceler = new Runnable() {
            @Override
            public void run() {
                mIsDeselect = false;
            }
        };

        @Override
        protected void onBegin(float x, float y) {
            mPhase = STATE_DETERMINE_BEGIN_POINT;
            mIsDeselect = true;
            mCommandSelectedEvents.clear();
            mBeginLeft = Integer.MIN_VALUE;
            mBeginTop = Integer.MIN_VALUE;
            mPianoRollSheetHeight = mPane.getActualOneNoteHeight() * C.KEYS_COUNT;
            mBeginLine = Integer.MIN_VALUE;
            mBeginTick = Integer.MIN_VALUE;
            // A track must be attached before this command starts; a fresh chaser is taken for
            // every gesture.
            mChaser = controller.mTrack.getOverlapChaser();
            mSelectionRect.setEmpty();
            mSelectionEventRange.setEmpty();
            // Starts the tap timer; onEnd removes it if the finger lifts first.
            mHandler.postDelayed(deselectCanceler, InvokeDeselecterMilliSec);
            mRecentSelectedEvents = new HashMap<>();
            determineBeginPoint();
        }

        @Override
        protected void onMove(float x, float y) {
            switch (mPhase) {
                case STATE_DETERMINE_BEGIN_POINT:
                    determineBeginPoint();
                    break;

                case STATE_DETERMINE_END_POINT:
                    determineEndPoint();

                    if (mPane.offsetScroller.isFinished()) {
                        final int hOffset;
                        final int vOffset;
                        boolean shouldScroll = false;
                        final int xUnit = mPane.util.getUnitWidth();
                        final int yUnit = mPane.getActualOneNoteHeight();
                        if (getWidth() - mAutoScrollHandleSpan < controller.orgX) {
                            hOffset = xUnit;
                            shouldScroll = true;
                        }
                        else if (controller.orgX < 0) {
                            hOffset = -xUnit;
                            shouldScroll = true;
                        }
                        else
                            hOffset = 0;

                        if (getHeight() < controller.orgY) {
                            vOffset = yUnit;
                            shouldScroll = true;
                        }
                        else if (controller.orgY < 0) {
                            vOffset = -yUnit;
                            shouldScroll = true;
                        }
                        else
                            vOffset = 0;

                        if (shouldScroll)
                            mPane.offsetScroller.scroll(hOffset, vOffset, 100, mHandler.obtainMessage(0, this));
                    }
                    break;
            }
        }

        @Override
        protected void onEnd(float x, float y) {
            // removeMessages(0) drops every pending what-0 message on the shared handler,
            // including queued scroll replays.
            mHandler.removeCallbacks(transitioner);
            mHandler.removeCallbacks(deselectCanceler);
            mHandler.removeMessages(0);
            mCommandSelectedEvents.clear();
            mSelectionRect.setEmpty();
            // The selection is cleared only for a quick tap; a completed drag keeps what it
            // selected.
            if (mIsDeselect)
                mPianoRollVM.getSelectedNotes().clear();
            mChaser = null;
            mRecentSelectedEvents = null;
        }

        private void determineBeginPoint() {
            mBeginTick = mPane.util.xToMeasureOrQuantizedTickInDisplay(touchX);
            mBeginLine = mPane.util.yToLine(touchY);

            final int currentLeft = mPane.util.tickToX(mBeginTick);
            // The corner snaps to a tick and to a line, and the pixel top is clamped to the bottom
            // of the key rows.
            final int currentTop = mPianoRollSheetHeight < touchY ? mPianoRollSheetHeight : mPane.util.noteToY(mBeginLine);
            // The phase timer restarts only when the snapped corner moves, so small movements
            // within one cell do not delay the switch.
            if (currentLeft != mBeginLeft || currentTop != mBeginTop) {
                mHandler.removeCallbacks(transitioner);
                mHandler.postDelayed(transitioner, mTransitionMilliSec);
                mBeginLeft = currentLeft;
                mBeginTop = currentTop;
            }
        }

        private final Rect mSelectionRect = new Rect();
        private final Rect mSelectionEventRange = new Rect();
        private boolean mIsDeselect = false;
        private final SelectionTaker mSelectionTaker = new SelectionTaker();
        class SelectionTaker implements UtConsumer<Node<Event>> {
            @Override
            public void accept(Node<Event> node) {
                if (node.elem instanceof NoteEvent) {
                    final NoteEvent ne = (NoteEvent)node.elem;
                    // The note range is exclusive at the top and inclusive at the bottom: with a
                    // top of 60 and a bottom of 64, notes 61 to 64 are taken.
                    if (mSelectionEventRange.top < ne.note && ne.note <= mSelectionEventRange.bottom) {
                        controller.selectEvent((NoteEvent)node.elem);
                        mCommandSelectedEvents.add(node);
                        // Removing the node from the recent set marks it as still inside, so the
                        // sweep below keeps it selected.
                        mRecentSelectedEvents.remove(node);
                    }
                }
            }
        };

        // Builds the rectangle both in tick and line units and in pixels, sorting both so dragging
        // up or left works too. It then reselects the notes inside, in three steps: move the
        // previous nodes into the recent set, let the chaser select what overlaps the new tick
        // range, and deselect whatever is left in the recent set.
        private void determineEndPoint() {
            mSelectionEventRange.left = mBeginTick;
            mSelectionEventRange.top = mBeginLine;
            mSelectionEventRange.right = mPane.util.xToMeasureOrQuantizedTickInDisplay(touchX);
            mSelectionEventRange.bottom = mPane.util.yToLine(touchY);
            mSelectionRect.left = mBeginLeft;
            mSelectionRect.top = mBeginTop;
            mSelectionRect.right = mPane.util.tickToX(mSelectionEventRange.right);
            mSelectionRect.bottom = mPianoRollSheetHeight < touchY ? mPianoRollSheetHeight : mPane.util.noteToY(mSelectionEventRange.bottom);
            mSelectionRect.sort();
            mSelectionEventRange.sort();

            // Before the chaser exists, or after the gesture has ended, only the rectangle
            // geometry is updated.
            if (mChaser == null)
                return;

            mRecentSelectedEvents.clear();
            
            for (Node<Event> node: mCommandSelectedEvents.getList())
                mRecentSelectedEvents.put(node, null);
            mCommandSelectedEvents.clear();

            mChaser.seekTo(mSelectionEventRange.left);
            // The chaser visits events overlapping the range from its left tick for width - 1
            // further ticks.
            mChaser.eachOverlappedEvents(mSelectionEventRange.width() - 1, mSelectionTaker);

            // Events selected before but no longer inside the range
            for (Node<Event> orphan : mRecentSelectedEvents.keySet())
                controller.deselectEvent((NoteEvent)orphan.elem);
        }

        private final Paint mPaint = new Paint();
        private final Paint mLinePaint = new Paint();
        private final Paint mFillPaint = new Paint();
        {
            mPaint.setColor(Color.parseColor("#99BC9D00"));
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(2f);
            mLinePaint.setColor(Color.parseColor("#BC9D00"));
            mLinePaint.setStyle(Style.STROKE);
            mLinePaint.setStrokeWidth(1f);
            mFillPaint.setColor(Color.parseColor("#66CCCC66"));
            mFillPaint.setStyle(Style.FILL);
        }

        @Override
        protected void doDraw(Canvas c) {
            final int viewportLeft = mPane.getViewportLeft();
            final int viewportTop = mPane.getViewportTop();
            final int displayHeight = mOwner.getHeight();
            final int displayWidth = mOwner.getWidth();
            // The first phase draws crosshair lines through the start corner. While dragging, it
            // fills the rectangle, extends its four edges across the viewport, and marks the start
            // corner with a square whose half-size is a quarter of a note row.
            switch (mPhase) {
                case STATE_DETERMINE_BEGIN_POINT:
                    c.drawLine(mBeginLeft, viewportTop, mBeginLeft, viewportTop + displayHeight, mPaint);
                    c.drawLine(viewportLeft, mBeginTop, viewportLeft + displayWidth, mBeginTop, mPaint);
                    break;

                case STATE_DETERMINE_END_POINT:
                    // mLinePaint is switched to FILL for the handle at the end of each frame, so
                    // it must be set back to STROKE before the edge lines are drawn.
                    mLinePaint.setStyle(Style.STROKE);
                    if (false == mSelectionRect.isEmpty())
                        c.drawRect(mSelectionRect, mFillPaint);
                    c.drawLine(mSelectionRect.left, viewportTop, mSelectionRect.left, viewportTop + displayHeight, mLinePaint); // L
                    c.drawLine(viewportLeft, mSelectionRect.top, viewportLeft + displayWidth, mSelectionRect.top, mLinePaint); // T
                    c.drawLine(mSelectionRect.right, viewportTop, mSelectionRect.right, viewportTop + displayHeight, mLinePaint); // R
                    c.drawLine(viewportLeft, mSelectionRect.bottom, viewportLeft + displayWidth, mSelectionRect.bottom, mLinePaint); // B

                    mLinePaint.setStyle(Style.FILL);
                    final int handleHalf = mPane.getActualOneNoteHeight() >> 2;
                    c.drawRect(mBeginLeft - handleHalf, mBeginTop - handleHalf,
                            mBeginLeft + handleHalf, mBeginTop + handleHalf, mLinePaint); // handle
                    break;
            }
        }
    };

    // Created after the touch commands, which the controller refers to on construction
    public final Controller controller = new Controller();

}
