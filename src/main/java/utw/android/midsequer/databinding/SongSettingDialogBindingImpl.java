/*
 * Implements the dialog binding with a dirty-flag bitmask: each setter or observed LiveData change
 * sets a bit and requests a rebind. executeBindings then reads and clears the mask under a lock
 * and recomputes only the parts whose bits are set. Those parts are the tempo text and seek-bar
 * position, the beats text and the beat-unit text. It also re-registers observers on the view
 * model's three LiveData fields. The click and progress listeners are created once in the
 * constructor, each with a numeric id. They route back into the _internalCallback methods, which
 * forward to the current handler if it is set.
 */
package utw.android.midsequer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.SeekBarBindingAdapter;

import utw.android.midsequer.BR;
import utw.android.midsequer.R;

public class SongSettingDialogBindingImpl extends SongSettingDialogBinding implements utw.android.midsequer.generated.callback.OnClickListener.Listener, utw.android.midsequer.generated.callback.OnProgressChanged.Listener {

    /**
     * Both null: the layout has no included layouts and no views that need only an id. All six
     * views come from the bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * Kept so its tag can be cleared, but it receives no bound values.
     */
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    // callback
    @Nullable
    private final SeekBarBindingAdapter.OnProgressChanged mCallback2;
    // callback
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    // callback
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // callback
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public SongSettingDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects 6 views. Index 0 is the root FrameLayout, and indexes 1 to 5 are
        // passed to the superclass in the next constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private SongSettingDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 observer slots match the cases in onFieldChange: 0 is beats, 1 is beat unit and 2
        // is tempo.
        super(bindingComponent, root, 3
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[4]
            , (android.widget.SeekBar) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.songSettingInitialTimeSignatureBeatUnit.setTag(null);
        this.songSettingInitialTimeSignatureBeats.setTag(null);
        this.songSettingTempoSeekbar.setTag(null);
        this.songSettingTempoText.setTag(null);
        this.textView1.setTag(null);
        // The cleared tags show the views are mapped. The root tag links the root view to this
        // binding so bind can find it later.
        setRootTag(root);
        // listeners
        mCallback4 = new utw.android.midsequer.generated.callback.OnClickListener(this, 4);
        mCallback2 = new utw.android.midsequer.generated.callback.OnProgressChanged(this, 2);
        mCallback3 = new utw.android.midsequer.generated.callback.OnClickListener(this, 3);
        mCallback1 = new utw.android.midsequer.generated.callback.OnClickListener(this, 1);
        // Forces the first full bind, which attaches the listeners and reads any values already
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs 0x20. Every mask tested in executeBindings (0x34, 0x31,
                // 0x32 and 0x20) contains that bit, so the next bind recomputes everything.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for an unknown variable id, so the caller can tell this layout has no such
        // variable.
        boolean variableSet = true;
        if (BR.handler == variableId) {
            setHandler((utw.android.sequencer.view.dialog.SongSettingsDialogFragment) variable);
        }
        else if (BR.songSettings == variableId) {
            setSongSettings((utw.android.sequencer.view.dialog.SongSettingsDialogViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHandler(@Nullable utw.android.sequencer.view.dialog.SongSettingsDialogFragment Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // No mask in executeBindings includes 0x8, so a new handler triggers a rebind pass
            // that changes no view. The callbacks read mHandler when an event arrives, so the new
            // handler still takes effect.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }
    public void setSongSettings(@Nullable utw.android.sequencer.view.dialog.SongSettingsDialogViewModel SongSettings) {
        this.mSongSettings = SongSettings;
        synchronized(this) {
            // 0x10 is part of the 0x34, 0x31 and 0x32 masks. A new view model therefore re-reads
            // all three LiveData fields and moves the observers to them.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.songSettings);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration. Returning true reports
        // that a dirty bit was set, so the base class schedules a rebind. Unknown slots return
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeSongSettingsBeats((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeSongSettingsBeatUnit((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeSongSettingsTempo((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSongSettingsBeats(androidx.lifecycle.LiveData<java.lang.Integer> SongSettingsBeats, int fieldId) {
        // Only the whole-value notification, BR._all, marks the field dirty; other field ids are
        // ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSongSettingsBeatUnit(androidx.lifecycle.LiveData<java.lang.Integer> SongSettingsBeatUnit, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSongSettingsTempo(androidx.lifecycle.LiveData<java.lang.Integer> SongSettingsTempo, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a change that arrives during this pass
            // sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        utw.android.sequencer.view.dialog.SongSettingsDialogFragment handler = mHandler;
        androidx.lifecycle.LiveData<java.lang.Integer> songSettingsTempo = null;
        java.lang.String songSettingsTempoGetValueInt = null;
        androidx.lifecycle.LiveData<java.lang.Integer> songSettingsBeats = null;
        java.lang.Integer songSettingsTempoGetValue = null;
        java.lang.Integer songSettingsBeatsGetValue = null;
        java.lang.String javaLangStringSongSettingDialogLabelBeatUnitSongSettingsBeatUnitGetValue = null;
        utw.android.sequencer.view.dialog.SongSettingsDialogViewModel songSettings = mSongSettings;
        androidx.lifecycle.LiveData<java.lang.Integer> songSettingsBeatUnit = null;
        int songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt = 0;
        int songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt0 = 0;
        java.lang.Integer songSettingsBeatUnitGetValue = null;

        // Runs when the tempo LiveData (0x4), the view model (0x10) or a full invalidate (0x20) is
        // dirty.
        if ((dirtyFlags & 0x34L) != 0) {



                // read songSettings != null
                boolean songSettingsJavaLangObjectNull = false;
                // read songSettings.tempo
                songSettingsTempo = null;
                // read songSettings
                songSettingsJavaLangObjectNull = (songSettings) != (null);
                if (songSettingsJavaLangObjectNull) {



                    songSettingsTempo = songSettings.getTempo();
                }
                // Registering even a null value drops the observer on a previous view model's
                // tempo.
                updateLiveDataRegistration(2, songSettingsTempo);


                if (songSettingsTempo != null) {
                    // read songSettings.tempo.getValue()
                    songSettingsTempoGetValue = songSettingsTempo.getValue();
                }


                // read @string/song_settings_dialog_label_bpm with songSettings.tempo.getValue()
                songSettingsTempoGetValueInt = this.songSettingTempoText.getResources().getString(R.string.song_settings_dialog_label_bpm, songSettingsTempoGetValue);
                // read songSettings.tempo.getValue().intValue()
                songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt = androidx.databinding.ViewDataBinding.safeUnbox(songSettingsTempoGetValue);
                // read songSettings.tempo.getValue().intValue() - 40
                songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt0 = (songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt) - (40);
        }
        // The beats block runs for masks 0x1, 0x10 or 0x20. Slot 0 is re-registered the same way
        // as tempo.
        if ((dirtyFlags & 0x31L) != 0) {



                if (songSettings != null) {
                    // read songSettings.beats
                    songSettingsBeats = songSettings.getBeats();
                }
                updateLiveDataRegistration(0, songSettingsBeats);


                if (songSettingsBeats != null) {
                    // read songSettings.beats.getValue()
                    songSettingsBeatsGetValue = songSettingsBeats.getValue();
                }
        }
        // The beat-unit block runs for masks 0x2, 0x10 or 0x20. Its formatted label is computed
        // here and written further down.
        if ((dirtyFlags & 0x32L) != 0) {



                if (songSettings != null) {
                    // read songSettings.beatUnit
                    songSettingsBeatUnit = songSettings.getBeatUnit();
                }
                updateLiveDataRegistration(1, songSettingsBeatUnit);


                if (songSettingsBeatUnit != null) {
                    // read songSettings.beatUnit.getValue()
                    songSettingsBeatUnitGetValue = songSettingsBeatUnit.getValue();
                }


                // read @string/song_settings_dialog_label_beat_unit with songSettings.beatUnit.getValue()
                javaLangStringSongSettingDialogLabelBeatUnitSongSettingsBeatUnitGetValue = this.songSettingInitialTimeSignatureBeatUnit.getResources().getString(R.string.song_settings_dialog_label_beat_unit, songSettingsBeatUnitGetValue);
        }

        // Listeners and fixed settings are applied only on a full invalidate, so later rebinds do
        // not reattach them.
        if ((dirtyFlags & 0x20L) != 0) {

            this.songSettingInitialTimeSignatureBeatUnit.setOnClickListener(mCallback4);
            this.songSettingInitialTimeSignatureBeats.setOnClickListener(mCallback3);
            // With the 40 offset, a maximum of 320 covers tempos 40 to 360. A tempo of 360 sets a
            // progress of 320.
            this.songSettingTempoSeekbar.setMax(320);
            // Only the progress-changed listener is set. With no inverse listener, moving the bar
            // does not write the view model; the handler receives the value instead.
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.songSettingTempoSeekbar, (SeekBarBindingAdapter.OnStartTrackingTouch)null, (SeekBarBindingAdapter.OnStopTrackingTouch)null, mCallback2, (androidx.databinding.InverseBindingListener)null);
            this.songSettingTempoText.setOnClickListener(mCallback1);
            // The tempo label is formatted with the fixed range bounds 40 and 360, matching the
            // seek bar's offset and maximum.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView1, this.textView1.getResources().getString(R.string.song_settings_dialog_label_tempo, 40, 360));
        }
        if ((dirtyFlags & 0x32L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.songSettingInitialTimeSignatureBeatUnit, javaLangStringSongSettingDialogLabelBeatUnitSongSettingsBeatUnitGetValue);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.songSettingInitialTimeSignatureBeats, this.songSettingInitialTimeSignatureBeats.getResources().getString(R.string.song_settings_dialog_label_beats, songSettingsBeatsGetValue));
        }
        if ((dirtyFlags & 0x34L) != 0) {

            // The seek bar shows the tempo minus 40, as computed above.
            SeekBarBindingAdapter.setProgress(this.songSettingTempoSeekbar, songSettingsTempoGetValueUnboxSongSettingsTempoGetValueInt0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.songSettingTempoText, songSettingsTempoGetValueInt);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // handler != null;
        boolean handlerJavaLangObjectNull = false;
        // handler
        utw.android.sequencer.view.dialog.SongSettingsDialogFragment handler = mHandler;



        // Id 1 is the tempo text, 3 the beats button and 4 the beat-unit button. Id 2 belongs to
        // the seek bar, so it and any other id do nothing here.
        switch(sourceId) {
            case 1: {
                // handler
                handlerJavaLangObjectNull = (handler) != (null);
                // handler != null
                if (handlerJavaLangObjectNull) {



                    handler.showTempoInputDialog();
                }
                break;
            }
            case 3: {
                // handler != null
                handlerJavaLangObjectNull = (handler) != (null);
                // handler != null
                if (handlerJavaLangObjectNull) {



                    handler.showBeatSelectDialog();
                }
                break;
            }
            case 4: {
                // handler != null
                handlerJavaLangObjectNull = (handler) != (null);
                // handler != null
                if (handlerJavaLangObjectNull) {



                    handler.showBeatUnitSelectDialog();
                }
                break;
            }
        }
    }
    public final void _internalCallbackOnProgressChanged(int sourceId , android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // localize variables for thread safety
        // handler
        utw.android.sequencer.view.dialog.SongSettingsDialogFragment handler = mHandler;
        // handler != null
        boolean handlerJavaLangObjectNull = false;



        // The sourceId is not checked, because the seek bar is the only progress source.
        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {



            // progress is the raw seek-bar value from 0 to 320. The 40 offset is not added here.
            handler.onProgressChangedTempoSeekBar(progress, fromUser);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): songSettings.beats
        flag 1 (0x2L): songSettings.beatUnit
        flag 2 (0x4L): songSettings.tempo
        flag 3 (0x8L): handler
        flag 4 (0x10L): songSettings
        flag 5 (0x20L): null
    flag mapping end*/
}
