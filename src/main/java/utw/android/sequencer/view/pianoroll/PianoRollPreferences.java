package utw.android.sequencer.view.pianoroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Holds the piano-roll editing state as plain fields with getters and setters: current track id,
 * scroll offsets, zoom ratios, cursor tick and quantize settings. The same state can be saved and
 * restored two ways, through a private SharedPreferences file with load and commit, or through a
 * Bundle with fromBundle and putToBundle. Both routes use the same key strings and the same
 * fallback values as the field initializers, so a fresh instance, a missing key and a null bundle
 * all give identical defaults.
 */
public class PianoRollPreferences {
    /**
     * Name of the SharedPreferences file. The constants below are keys shared by that file and the
     * Bundle form, so renaming one makes previously saved values read back as defaults.
     */
    private static final String PREFERENCES_NAME = "pianoroll_editing";
    private static final String CURRENT_TRACK_ID = "current_track_id";
    private static final String OFFSET_X = "offset_x";
    private static final String OFFSET_Y = "offset_y";
    private static final String HORIZONTAL_ZOOM_RATIO = "horizontal_zoom_ratio";
    private static final String VERTICAL_ZOOM_RATIO = "vertical_zoom_ratio";
    private static final String CURSOR_TICK = "cursor_tick";
    private static final String QUANTIZE = "quantize";
    private static final String QUANTIZE_TUPPLE = "quantize_tupple";
    /**
     * Fallbacks used by the field initializers and by both load paths when the quantize keys are
     * absent.
     */
    private static int DEFAULT_QUANTIZE = 16;
    private static int DEFAULT_QUANTIZE_TUPPLE = 2;
    private int mCurrentTrackId = 0;
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private float mHorizontalZoomRatio = 1.0f;
    private float mVerticalZoomRatio = 1.0f;
    private int mCursorTick = 0;
    private int mQuantize = DEFAULT_QUANTIZE;
    private int mQuantizeTupple = DEFAULT_QUANTIZE_TUPPLE;

    public int getCurrentTrackId() { return mCurrentTrackId; }
    public void setCurrentTrackId(int id) { mCurrentTrackId = id; }
    public int getOffsetX() { return mOffsetX; }
    public void setOffsetX(int offsetX) { mOffsetX = offsetX; }
    public int getOffsetY() { return mOffsetY; }
    public void setOffsetY(int offsetY) { mOffsetY = offsetY; }
    public float getHorizontalZoomRatio() { return mHorizontalZoomRatio; }
    public void setHorizontalZoomRatio(float ratio) { mHorizontalZoomRatio = ratio; }
    public float getVerticalZoomRatio() { return mVerticalZoomRatio; }
    public void setVerticalZoomRatio(float ratio) { mVerticalZoomRatio = ratio; }
    public int getCursorTick() { return mCursorTick; }
    public void setCursorTick(int tick) { mCursorTick = tick; }
    public int getQuantize() { return mQuantize; }
    public void setQuantize(int quantize) { mQuantize = quantize; }
    public int getQuantizeTupple() { return mQuantizeTupple; }
    public void setQuantizeTupple(int tupple) { mQuantizeTupple = tupple; }

    /**
     * Builds a fresh instance and overwrites each field from the stored file. Any key never
     * written yields its default, so on first run the result equals a new PianoRollPreferences().
     */
    public static PianoRollPreferences load(Context context) {
        PianoRollPreferences prefs = new PianoRollPreferences();
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            prefs.mCurrentTrackId = sp.getInt(CURRENT_TRACK_ID, 0);
            prefs.mOffsetX = sp.getInt(OFFSET_X, 0);
            prefs.mOffsetY = sp.getInt(OFFSET_Y, 0);
            prefs.mHorizontalZoomRatio = sp.getFloat(HORIZONTAL_ZOOM_RATIO, 1.0f);
            prefs.mVerticalZoomRatio = sp.getFloat(VERTICAL_ZOOM_RATIO, 1.0f);
            prefs.mCursorTick = sp.getInt(CURSOR_TICK, 0);
            prefs.mQuantize = sp.getInt(QUANTIZE, DEFAULT_QUANTIZE);
            prefs.mQuantizeTupple = sp.getInt(QUANTIZE_TUPPLE, DEFAULT_QUANTIZE_TUPPLE);
        }
        return prefs;
    }
    /**
     * Writes all eight fields in one editor transaction. commit() writes synchronously on the
     * calling thread, and its success result is not checked.
     */
    public void commit(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit()
                    .putInt(CURRENT_TRACK_ID, mCurrentTrackId)
                    .putInt(OFFSET_X, mOffsetX)
                    .putInt(OFFSET_Y, mOffsetY)
                    .putFloat(HORIZONTAL_ZOOM_RATIO, mHorizontalZoomRatio)
                    .putFloat(VERTICAL_ZOOM_RATIO, mVerticalZoomRatio)
                    .putInt(CURSOR_TICK, mCursorTick)
                    .putInt(QUANTIZE, mQuantize)
                    .putInt(QUANTIZE_TUPPLE, mQuantizeTupple)
                    .commit();
        }
    }

    /**
     * Reads the same keys from a saved-state Bundle; a null bundle returns an all-default instance
     * instead of failing.
     */
    public static PianoRollPreferences fromBundle(Bundle bundle) {
        PianoRollPreferences prefs = new PianoRollPreferences();
        if (bundle != null) {
            prefs.mCurrentTrackId = bundle.getInt(CURRENT_TRACK_ID, 0);
            prefs.mOffsetX = bundle.getInt(OFFSET_X, 0);
            prefs.mOffsetY = bundle.getInt(OFFSET_Y, 0);
            prefs.mHorizontalZoomRatio = bundle.getFloat(HORIZONTAL_ZOOM_RATIO, 1.0f);
            prefs.mVerticalZoomRatio = bundle.getFloat(VERTICAL_ZOOM_RATIO, 1.0f);
            prefs.mCursorTick = bundle.getInt(CURSOR_TICK, 0);
            prefs.mQuantize = bundle.getInt(QUANTIZE, DEFAULT_QUANTIZE);
            prefs.mQuantizeTupple = bundle.getInt(QUANTIZE_TUPPLE, DEFAULT_QUANTIZE_TUPPLE);
        }
        return prefs;
    }
    /**
     * Writes all eight values under the keys fromBundle reads, so fromBundle(b) after
     * putToBundle(b) restores the same state; a null bundle is ignored.
     */
    public void putToBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putInt(CURRENT_TRACK_ID, mCurrentTrackId);
            bundle.putInt(OFFSET_X, mOffsetX);
            bundle.putInt(OFFSET_Y, mOffsetY);
            bundle.putFloat(HORIZONTAL_ZOOM_RATIO, mHorizontalZoomRatio);
            bundle.putFloat(VERTICAL_ZOOM_RATIO, mVerticalZoomRatio);
            bundle.putInt(CURSOR_TICK, mCursorTick);
            bundle.putInt(QUANTIZE, mQuantize);
            bundle.putInt(QUANTIZE_TUPPLE, mQuantizeTupple);
        }
    }
}
