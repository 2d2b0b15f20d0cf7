package utw.android.sequencer.model;

/**
 * {@link SongEditAction} に付随する付加情報を格納するインターフェースです。
 */
public interface SongEditAdditionalInfo {
}
