// Stand-in for the AndroidX data-binding runtime (androidx.databinding:databinding-runtime),
// which no registry here serves. Only the members that the project's generated binding classes
// call. A rebind runs at once on the calling thread, where the real runtime posts it to the next
// frame.
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;

public abstract class ViewDataBinding {
    private final View mRoot;
    private final LiveData<?>[] mLocalFieldObservers;

    /** Layouts included with &lt;include&gt;; the project's layouts include none. */
    protected static class IncludedLayouts {
    }

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservers = new LiveData<?>[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * Unlike the real runtime, a rebind requested while bindings execute runs nested here instead
     * of being deferred.
     */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected void requestRebind() {
        executePendingBindings();
    }

    /** Property callbacks can't be registered with this stand-in (the project registers none). */
    public void notifyPropertyChanged(int fieldId) {
    }

    /**
     * Keeps the LiveData read for a field. As in the real runtime, a LiveData is only observed
     * while a lifecycle owner is set, and the project sets none: its dialog rebinds with
     * invalidateAll.
     */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
        boolean changed = mLocalFieldObservers[localFieldId] != observable;
        mLocalFieldObservers[localFieldId] = observable;
        return changed;
    }

    /**
     * Sets the view's plain tag, replacing any it had; the real runtime keys it with
     * R.id.dataBinding.
     */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    public static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Collects the views of a bound layout: the root tagged "layout/..._0" at index 0, views
     * tagged "binding_N" at N, and views whose id viewsWithIds names at the index it gives.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        if (isRoot && tag instanceof String && ((String) tag).startsWith("layout")) {
            bindings[0] = view;
        } else if (tag instanceof String && ((String) tag).startsWith("binding_")) {
            bindings[Integer.parseInt(((String) tag).substring("binding_".length()))] = view;
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
