/*
 * Result of applying an edit: one Detail per affected track, each with the track id, the edit type
 * and a mutable collection of affected events. The static factories build Add, Remove or Update
 * details, and Void is a shared result that has no details.
 */
package utw.android.sequencer.model;

/**
 * {@link SongEditAction} の実行結果を保持するクラスです。
 */
public class SongEditActionResult {

    public static class Detail {

        public final int trackId;
        public final SongEditType editType;
        /**
         * Declared as EventCollection but created as a MutableEventCollection, which is what lets
         * actions add events to it after construction.
         */
        public final EventCollection<Event> affectedEvents = new MutableEventCollection<>();

        Detail(final int trackId, final SongEditType editType) {
            this.trackId = trackId;
            this.editType = editType;
        }
    }

    static Detail createAddDetail(final int trackId) {
        return new Detail(trackId, SongEditType.Add);
    }

    static Detail createRemoveDetail(final int trackId) {
        return new Detail(trackId, SongEditType.Remove);
    }

    static Detail createUpdateDetail(final int trackId) {
        return new Detail(trackId, SongEditType.Update);
    }

    /**
     * SongEditAction の実行結果に対する情報を保持します。
     */
    public final Detail[] details;

    /**
     * SongEditAction の実行結果に影響がない場合はこの {@link #Void} を利用してください。
     */
    static final SongEditActionResult Void = new SongEditActionResult(new Detail[0]);

    SongEditActionResult(final Detail[] details) {
        // Keeps the given array itself; create(Detail[]) passes the caller's array through without
        // copying it.
        this.details = details;
    }

    static SongEditActionResult create(final Detail detail) {
        // Wraps a single detail in a one-element array, which SongEditMultiUpdateAction reads as
        // details[0].
        return new SongEditActionResult(new Detail[] {detail});
    }

    static SongEditActionResult create(final Detail[] details) {
        return new SongEditActionResult(details);
    }
}
