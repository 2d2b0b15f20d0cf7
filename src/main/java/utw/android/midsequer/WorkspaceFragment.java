package utw.android.midsequer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Retain Workspace instance during configuration change.
 *   Before using this fragment, call FragmentManager.enableDebugLogging(true) if you want to print the fragment lifecycle in logcat.
 *
 * onCreate() -> onCreateView() ->onViewCreated() -> onActivityCreated() -> onStart() -> onResume()
 * -> onPause() -> onStop() -> onDestroyView() -> onDestroy()
 */
public class WorkspaceFragment extends Fragment {

    /**
     * Created once per fragment. Because the instance is retained, the workspace and its engines
     * survive rotation.
     */
    final Workspace workspace = new Workspace();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining of this object during Activity rotation
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        workspace.onPause(activity.isFinishing(), isOrientationChanging(activity));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Engines are released only when the retained fragment itself is destroyed, not on each
        // rotation.
        workspace.onDestroy();
    }

    private boolean isOrientationChanging(FragmentActivity activity) {
        // True only when orientation is part of the pending configuration change and the Activity
        // is not finishing. A finishing Activity always takes the full stop path.
        return ((activity.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) && !activity.isFinishing();
    }
}
