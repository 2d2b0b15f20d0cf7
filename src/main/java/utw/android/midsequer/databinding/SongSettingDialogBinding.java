/*
 * Declares the binding for the song settings dialog layout. It exposes its five views as final
 * fields and holds two bindable variables: the dialog fragment that handles events and the view
 * model that supplies tempo and time signature. The static inflate and bind methods delegate to
 * ViewDataBinding with the layout id. The abstract setters are implemented by
 * SongSettingDialogBindingImpl, which turns variable changes into view updates.
 */
package utw.android.midsequer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import utw.android.midsequer.R;
import utw.android.sequencer.view.dialog.SongSettingsDialogFragment;
import utw.android.sequencer.view.dialog.SongSettingsDialogViewModel;

public abstract class SongSettingDialogBinding extends ViewDataBinding {

    @NonNull
    public final Button songSettingInitialTimeSignatureBeatUnit;
    @NonNull
    public final Button songSettingInitialTimeSignatureBeats;
    @NonNull
    public final SeekBar songSettingTempoSeekbar;
    @NonNull
    public final TextView songSettingTempoText;
    @NonNull
    public final TextView textView1;

    /**
     * Receives the click and seek-bar events in the implementation. While it is null, those events
     * do nothing.
     */
    @Bindable
    protected SongSettingsDialogFragment mHandler;

    /**
     * Its tempo, beats and beat-unit LiveData supply the texts and the seek-bar position.
     */
    @Bindable
    protected SongSettingsDialogViewModel mSongSettings;

    /**
     * _localFieldCount is the number of observed LiveData slots. The implementation passes 3:
     * beats, beat unit and tempo.
     */
    protected SongSettingDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button songSettingInitialTimeSignatureBeatUnit,
            Button songSettingInitialTimeSignatureBeats, SeekBar songSettingTempoSeekbar,
            TextView songSettingTempoText, TextView textView1) {
        super(_bindingComponent, _root, _localFieldCount);
        this.songSettingInitialTimeSignatureBeatUnit = songSettingInitialTimeSignatureBeatUnit;
        this.songSettingInitialTimeSignatureBeats = songSettingInitialTimeSignatureBeats;
        this.songSettingTempoSeekbar = songSettingTempoSeekbar;
        this.songSettingTempoText = songSettingTempoText;
        this.textView1 = textView1;
    }

    public abstract void setHandler(@Nullable SongSettingsDialogFragment handler);

    @Nullable
    public SongSettingsDialogFragment getHandler() {
        return mHandler;
    }

    public abstract void setSongSettings(@Nullable SongSettingsDialogViewModel songSettings);

    @Nullable
    public SongSettingsDialogViewModel getSongSettings() {
        return mSongSettings;
    }

    @NonNull
    public static SongSettingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component, which the deprecated overload otherwise takes
        // explicitly.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static SongSettingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the dialog layout and returns the binding built for it.
        return ViewDataBinding.<SongSettingDialogBinding>inflateInternal(inflater, R.layout.song_setting_dialog, root, attachToRoot, component);
    }
    @NonNull
    public static SongSettingDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, for callers that add the root view
        // themselves.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static SongSettingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<SongSettingDialogBinding>inflateInternal(inflater, R.layout.song_setting_dialog, null, false, component);
    }
    public static SongSettingDialogBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SongSettingDialogBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for a view already inflated from the dialog layout.
        return (SongSettingDialogBinding)bind(component, view, R.layout.song_setting_dialog);
    }
}
