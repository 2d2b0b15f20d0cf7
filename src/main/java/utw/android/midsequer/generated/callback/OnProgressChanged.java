/*
 * Forwards each SeekBar progress change from the data binding adapter to Listener, together with
 * the sourceId fixed at construction, so one listener can serve several seek bars. The bar, the
 * progress value and the user flag pass through unchanged.
 */
package utw.android.midsequer.generated.callback;

public final class OnProgressChanged implements androidx.databinding.adapters.SeekBarBindingAdapter.OnProgressChanged {
    final Listener mListener; final int mSourceId ;
    public OnProgressChanged(Listener listener, int sourceId) { mListener = listener; mSourceId = sourceId; }
    @Override
    public void onProgressChanged(android.widget.SeekBar callbackArg_0, int callbackArg_1, boolean callbackArg_2) {
        mListener._internalCallbackOnProgressChanged( mSourceId , callbackArg_0, callbackArg_1, callbackArg_2); 
    }
    public interface Listener { public void _internalCallbackOnProgressChanged(int sourceId , android.widget.SeekBar callbackArg_0, int callbackArg_1, boolean callbackArg_2); }
}
