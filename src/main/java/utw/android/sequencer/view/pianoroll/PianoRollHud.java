/*
 * Builds the HUD overlay from a layout and wires its buttons to pane commands: selection moves,
 * timeline and note zoom, and a note-value picker. A static map links picker item ids to note
 * values in both directions. Picking an item sets the pane's edit unit, and repaint reads the unit
 * back to update the button glyph and the menu highlight. Two constraint sets cloned after
 * inflation switch the selection buttons on and off with an animated transition.
 */
package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import utw.android.midsequer.R;
import utw.android.sequencer.view.HorizontalHudMenuView;
import utw.android.sequencer.view.HudMenuItem;
import utw.musical.NoteValue;

/**
 * Represents HUD on the PianoRollView.<br />
 * <p><br />
 * Provides user interface to:
 * <pre>
 *     ・Select a note value for edit unit.
 *     ・"Selection Manipulator" that can manipulate selection via click
 *     ・Zooming commands
 * </pre>
 *
 * See also:
 * <ol>
 *     <li>{@link HudMenuItem} the menu items that this owns</li>
 *     <li>{@link HorizontalHudMenuView} contains the above</li>
 * </ol>
 */
public class PianoRollHud extends ConstraintLayout {

    private final PianoRollBasePane mBasePane;
    private final Button mHorizontalHudMenuButton;
    private final HorizontalHudMenuView mHorizontalHudMenu;

    private final Button mBtnSelectionUp;
    private final Button mBtnSelectionDown;
    private final Button mBtnSelectionLeft;
    private final Button mBtnSelectionRight;

    /**
     * Both sets are captured from the inflated layout; the manipulator set differs only in making
     * groupSelectionButtons visible.
     */
    private final ConstraintSet mNormalConstraint = new ConstraintSet();
    private final ConstraintSet mShowManipulatorButtonsConstraint = new ConstraintSet();


    /**
     * Shared by every instance; it holds five entries. Lookup by value uses indexOfValue, which
     * compares by identity and works for enum constants.
     */
    private static final SparseArray<NoteValue> mMenuIdNoteValueMap = new SparseArray<>();

    static {
        mMenuIdNoteValueMap.append(R.id.hud_menu_1_8, NoteValue.EIGHTH);
        mMenuIdNoteValueMap.append(R.id.hud_menu_1_8T, NoteValue.EIGHTH_TRIPLET);
        mMenuIdNoteValueMap.append(R.id.hud_menu_1_16, NoteValue.SIXTEENTH);
        mMenuIdNoteValueMap.append(R.id.hud_menu_1_16T, NoteValue.SIXTEENTH_TRIPLET);
        mMenuIdNoteValueMap.append(R.id.hud_menu_1_32, NoteValue.THIRTY_SECOND);
    }

    public PianoRollHud(Context ctx, PianoRollBasePane basePane) {
        super(ctx);

        // notes supplies note-value glyphs for the picker; icons supplies glyphs for the arrow and
        // zoom buttons.
        final Typeface notes = Typeface.createFromAsset(ctx.getAssets(), "notes.ttf");
        final Typeface icons = Typeface.createFromAsset(ctx.getAssets(), "mdsq.ttf");


        mBasePane = basePane;

        final LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(R.layout.pianoroll_hud2, this);

        // Cloning must follow inflate so that the sets capture the inflated children.
        mNormalConstraint.clone(this);
        mShowManipulatorButtonsConstraint.clone(this);
        mShowManipulatorButtonsConstraint.setVisibility(R.id.groupSelectionButtons, ConstraintSet.VISIBLE);

        ((PianoRollFlickLocator)findViewById(R.id.hud_right_side_shadow_flicklocator)).setBasePane(mBasePane);

        mBtnSelectionUp = findViewById(R.id.hud_selection_up);
        mBtnSelectionDown = findViewById(R.id.hud_selection_down);
        mBtnSelectionLeft = findViewById(R.id.hud_selection_left);
        mBtnSelectionRight = findViewById(R.id.hud_selection_right);

        final View backgroundView = findViewById(R.id.hud_selection_buttons_back);
        final View leftSideZoomButtons = findViewById(R.id.hud_timeline_zoom_buttons);

        mHorizontalHudMenuButton = findViewById(R.id.horizontal_hud_menu_button);
        mHorizontalHudMenu = findViewById(R.id.horizontal_hud_menu);

        mBtnSelectionUp.setTypeface(icons);
        mBtnSelectionDown.setTypeface(icons);
        mBtnSelectionLeft.setTypeface(icons);
        mBtnSelectionRight.setTypeface(icons);
        // One listener serves all four arrows and tells them apart by reference comparison.
        OnClickListener btnClickListener = (View v) -> {
            if (v == mBtnSelectionUp) {
                mBasePane.moveSelectionUp();
            } else if (v == mBtnSelectionDown) {
                mBasePane.moveSelectionDown();
            } else if (v == mBtnSelectionLeft) {
                mBasePane.moveSelectionLeft();
            } else if (v == mBtnSelectionRight) {
                mBasePane.moveSelectionRight();
            }
        };
        mBtnSelectionUp.setOnClickListener(btnClickListener);
        mBtnSelectionDown.setOnClickListener(btnClickListener);
        mBtnSelectionLeft.setOnClickListener(btnClickListener);
        mBtnSelectionRight.setOnClickListener(btnClickListener);
        // Returning true consumes every touch, so touches on these areas are not handled by views
        // beneath them.
        OnTouchListener emptyTouchListener = (v, event) -> true;
        backgroundView.setOnTouchListener(emptyTouchListener);
        backgroundView.setVisibility(View.INVISIBLE);
        leftSideZoomButtons.setOnTouchListener(emptyTouchListener);

        Button zoomInBtn = findViewById(R.id.hud_timeline_zoomIn);
        zoomInBtn.setTypeface(icons);
        zoomInBtn.setOnClickListener((View v) -> mBasePane.zoomInTimeline());

        Button zoomOutBtn = findViewById(R.id.hud_timeline_zoomOut);
        zoomOutBtn.setTypeface(icons);
        zoomOutBtn.setOnClickListener((View v) -> mBasePane.zoomOutTimeline());

        Button nzInBtn = findViewById(R.id.hud_note_zoomIn);
        nzInBtn.setTypeface(icons);
        nzInBtn.setOnClickListener((View v) -> mBasePane.zoomInNote());

        Button nzOutBtn = findViewById(R.id.hud_note_zoomOut);
        nzOutBtn.setTypeface(icons);
        nzOutBtn.setOnClickListener((View v) -> mBasePane.zoomOutNote());

        mHorizontalHudMenuButton.setTypeface(notes);
        // Press-and-drag picker: down toggles the menu, moves are ignored until the finger first
        // comes within the menu's width and are then forwarded, and up commits only if the finger
        // got there.
        mHorizontalHudMenuButton.setOnTouchListener(new OnTouchListener() {
            private boolean isOverSelectorView = false;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                // Adding this to ev.getX() measures the finger from the menu's left edge, e.g.
                // button left 900, menu left 100 and finger x 20 give 820.
                float x_topRight = v.getLeft() - mHorizontalHudMenu.getLeft();

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mHorizontalHudMenu.isShown()) {
                            mHorizontalHudMenu.hide();
                        } else {
                            mHorizontalHudMenu.showWithAnim();
                        }
                        isOverSelectorView = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!isOverSelectorView) {
                            // While the finger is still right of the menu's width the move is
                            // swallowed; once inside, the flag stays set for the rest of the
                            // gesture.
                            if (ev.getX() + x_topRight > mHorizontalHudMenu.getWidth()) {
                                return true;
                            } else {
                                isOverSelectorView = true;
                            }
                        }
                        mHorizontalHudMenu.onMove(ev.getX() + x_topRight, ev.getY());
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isOverSelectorView) {
                            mHorizontalHudMenu.onActionUp(ev.getX(), ev.getY());
                        }
                        // Up and any other action fall through to return false.
                        break;
                }
                return false;
            }
        });

        // Sixteenth is highlighted until repaint syncs the menu with the pane.
        mHorizontalHudMenu.selectMenuItem(noteValueToMenuId(NoteValue.SIXTEENTH));
        mHorizontalHudMenu.setMenuItemTypeface(notes);
        mHorizontalHudMenu.setOnItemSelectedListener((v, item, index) -> {
            // Ids missing from the map fall back to SIXTEENTH.
            NoteValue nv = menuIdToNoteValue(item.getId());
            mBasePane.setEditUnit(nv);
        });
    }

    private NoteValue menuIdToNoteValue(int menuId) {
        return mMenuIdNoteValueMap.get(menuId, NoteValue.SIXTEENTH);
    }

    private int noteValueToMenuId(NoteValue noteValue) {
        // Returns -1 for values with no menu entry, such as WHOLE or QUARTER.
        int index = mMenuIdNoteValueMap.indexOfValue(noteValue);
        if (index >= 0) {
            return mMenuIdNoteValueMap.keyAt(index);
        } else {
            return -1;
        }
    }


    /**
     * Maps a note value to its glyph string resource, or -1 for values without one.
     */
    private int selectNoteSymbolId(NoteValue noteValue) {
        switch (noteValue) {
            case WHOLE:
                return R.string.ico_note_whole;
            case QUARTER:
                return R.string.ico_note_1_4;
            case EIGHTH_TRIPLET:
                return R.string.ico_note_1_8T;
            case EIGHTH:
                return R.string.ico_note_1_8;
            case SIXTEENTH_TRIPLET:
                return R.string.ico_note_1_16T;
            case SIXTEENTH:
                return R.string.ico_note_1_16;
            case THIRTY_SECOND:
                return R.string.ico_note_1_32;
            default:
                return -1;
        }
    }

    /**
     * Syncs the button and menu with the pane's current edit unit; the button text is left
     * unchanged when no glyph exists.
     */
    void repaint() {
        NoteValue noteValue = mBasePane.mEditContext.getEditUnit();
        int id = selectNoteSymbolId(noteValue);
        if (id > 0) {
            mHorizontalHudMenuButton.setText(getResources().getString(id));
        }

        id = noteValueToMenuId(noteValue);
        // An unmapped unit passes -1 here.
        mHorizontalHudMenu.selectMenuItem(id);
    }

    void setSelectionManipulatorVisibility(int visibility) {
        // Must be called before applyTo so the constraint change animates.
        TransitionManager.beginDelayedTransition(this);

        if (visibility == View.VISIBLE) {
            mShowManipulatorButtonsConstraint.applyTo(this);
        } else {
            mNormalConstraint.applyTo(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // the sub-menu is hidden when the HUD is touched
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mHorizontalHudMenu.isShown()) {
                mHorizontalHudMenu.hide();
            }
        }

        return super.onTouchEvent(event);
    }
}
