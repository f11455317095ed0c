/*
 * Handles back presses for a RootFragment that hosts child fragments. The first child gets the
 * press first. If it declines, the parent's child back stack is popped, and the parent is resumed
 * again and logged as a screen.
 */
package cyrotec.behoppy.utils;

import android.support.v4.app.FragmentManager;

public class BackPressImpl implements OnBackPressListener {

    private RootFragment parentFragment;

    public BackPressImpl(RootFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public RootFragment getLastChild(){
        // With an empty child back stack, the parent itself is the deepest level. Otherwise the
        // first fragment in the child manager's list is returned.
        RootFragment level = null;

        if(parentFragment == null){
            level = null;
        }else{
            int count = parentFragment.getChildFragmentManager().getBackStackEntryCount();

            if (count == 0) {
                level = parentFragment;
            } else {
                FragmentManager childFm = parentFragment.getChildFragmentManager();
                level = (RootFragment) childFm.getFragments().get(0);
            }
        }
        return level;
    }

    @Override
    public boolean onBackPressed() {

        boolean backHandled = false;

        if(parentFragment == null){
            backHandled = false;
        }else{
            int count = parentFragment.getChildFragmentManager().getBackStackEntryCount();

            if (count == 0) {
                backHandled = false;
            } else {

                FragmentManager childFm = parentFragment.getChildFragmentManager();
                OnBackPressListener childFragment = (OnBackPressListener) childFm.getFragments().get(0);

                // A non-empty child back stack always counts as handled, even if the pop below
                // throws.
                backHandled = true;

                if (!childFragment.onBackPressed()) {

                    try {
                        childFm.beginTransaction();
                        childFm.popBackStackImmediate();
                        // onResume is invoked by hand so the parent reacts to being visible again,
                        // and then the screen view is logged.
                        parentFragment.onResume();

                        AnalyticsUtil.trackScreen(parentFragment);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return backHandled;
    }
}
