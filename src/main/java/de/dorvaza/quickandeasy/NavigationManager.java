package de.dorvaza.quickandeasy;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps two stacks: the fragments added to the container and the back stack actions, each of which
 * undoes one navigation step.
 */
public class NavigationManager {

    private static final String TAG = "NavigationManager";

    private MainActivity activity;

    private int containerId;

    public DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    public ArrayList<Fragment> fragments;
    public Stack<BackStackAction> backStack;

    /**
     * Above this many fragments, drawerToggle.setDrawerIndicatorEnabled is passed false; at or
     * below it, true.
     */
    private final int rootLevel = 1;

    /**
     * Constructor, which requires all widgets to be passed in.
     *
     * @param activity
     *            the {@link MainActivity}
     * @param containerId
     *            the id of the framelayout, in which all fragments will be
     *            placed
     * @param drawerLayout
     *            the {@link DrawerLayout} instance
     * @param drawerToggle
     *            the {@link ActionBarDrawerToggle} instance
     */
    public NavigationManager(MainActivity activity, int containerId,
                             DrawerLayout drawerLayout, ActionBarDrawerToggle drawerToggle) {
        this.activity = activity;
        this.containerId = containerId;
        this.drawerLayout = drawerLayout;
        this.drawerToggle = drawerToggle;
        fragments = new ArrayList<Fragment>();
        backStack = new Stack<BackStackAction>();
    }

    /**
     * Pushes a given fragment onto the stack and enables/disables the
     * navigation drawer depending on the level.
     *
     * @param fragment
     *            the fragment to push on the stack
     */
    private void pushFragment(Fragment fragment) {
        fragments.add(fragment);
        drawerToggle.setDrawerIndicatorEnabled(fragments.size() > rootLevel ? false : true);
    }

    public final class BackStackAction {
        public String title = "";

        Runnable undoAction;

        /**
         * Takes its title from the current top of the back stack, so the stack must not be empty
         * here.
         */
        public BackStackAction(Runnable undoAction) {
            title = backStack.peek().title;
            this.undoAction = undoAction;
        }

        public BackStackAction(String title) {
            this.title = title;
            // By default the top fragment is removed unless only the root remains. The navigation
            // item of the new top entry is then reselected. This runs after the action was popped,
            // so peek sees the entry below it.
            undoAction = new Runnable() {
                @Override
                public void run() {
                    if (fragments.size() > rootLevel) {
                        removeFragmentAt(fragments.size() - 1);
                    }
                    activity.selectNavigationItem(backStack.peek().title);
                    drawerLayout.closeDrawers();
                }
            };
        }
    }

    /**
     * The action is popped before its undo runs, so the undo sees the previous entry. An empty
     * stack throws EmptyStackException. When a single action is left, the home screen is tracked
     * and refreshed.
     */
    public final void popBackStack() {
        BackStackAction action = backStack.pop();

        new StringBuilder("Removed BackStackAction, totalCount=").append(backStack.size());

        action.undoAction.run();
        if (backStack.size() == 1) {
            activity.trackScreen(XaverApplication.getConfiguration().general.app.appNameDisplay);
            activity.findHomeFragment().reload();
        }
    }

    /**
     * Removes the fragment at a specific index from the
     * {@link FragmentManager}, decrements stack count and manages the enabled
     * state of the drawer.
     *
     * @param index
     *            the index of the fragment to remove
     */
    public final void removeFragmentAt(int index) {
        Fragment fromFragment = fragments.get(index);
        // Index 0 has no earlier fragment to reveal.
        Fragment toFragment = index > 0 ? fragments.get(index - 1) : null;

        // animate between the fragments
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
        transaction.remove(fromFragment);
        if (toFragment != null && index == fragments.size() - 1) {
            transaction.show(toFragment);
        }
        transaction.commit();

        // remove the item from the stack and check if the navigation drawer has
        // to be enabled/disabled
        fragments.remove(index);
        drawerToggle.setDrawerIndicatorEnabled(fragments.size() > rootLevel ? false : true);
        activity.refreshUi();
    }

    /**
     * An empty title makes the new entry reuse the title of the current top entry.
     */
    public final void showFragment(Fragment fragment, Runnable undoAction) {
        showFragment(fragment, "", true, undoAction);
    }

    public final void showFragment(Fragment fragment, String title) {
        showFragment(fragment, title, true, null);
    }

    /**
     * Hides the currently shown fragment, adds the new fragment to the stack
     * and commits the transaction.
     *
     * @param fragment
     *            the {@link Fragment} to show
     * @param title
     *            the title to put on the stack for the back action
     * @param isAnimated
     *            whether or not to animate this transaction
     * @param undoAction
     *            an action that is run in order to undo this transaction if the
     *            user presses back
     */
    public final void showFragment(Fragment fragment, String title, boolean isAnimated,
                                   Runnable undoAction) {
        // animate between the fragments
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        if (isAnimated) {
            transaction.setCustomAnimations(R.animator.enter_from_right,
                    R.animator.exit_to_left);
        }
        // Only the top fragment is hidden. Older ones stay added, so removing the top shows the
        // one below without recreating it.
        if (fragments.size() > 0) {
            transaction.hide(fragments.get(fragments.size() - 1));
        }
        transaction.add(containerId, fragment);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved, accepting that it may be lost.
        transaction.commitAllowingStateLoss();

        // An empty title needs a non-empty back stack.
        if (title.equals("")) {
            title = backStack.peek().title;
        }

        // A supplied undoAction replaces the default fragment removal, and the entry's title is
        // then copied from the current top.
        BackStackAction action = undoAction == null ? new BackStackAction(title)
                : new BackStackAction(undoAction);
        activity.selectNavigationItem(title);

        // The action is pushed only after its constructor peeked, so it read the previous top's
        // title.
        pushFragment(fragment);
        backStack.add(action);

        new StringBuilder("New BackStackAction, totalCount=").append(backStack.size());
    }

    /**
     * Pops the back stack once for every fragment of a specific class on the
     * fragment stack.
     *
     * @param c
     *            the class whose fragments are popped
     */
    public final <T> void popUntilClass(Class<T> c) {
        // Iterates a copy because popBackStack can change the live list. It pops once per matching
        // fragment, and each pop undoes whatever is on top at that time.
        @SuppressWarnings("unchecked")
        ArrayList<Fragment> fragments = (ArrayList<Fragment>) this.fragments.clone();
        for (Fragment f : fragments) {
            // Only the exact class matches; subclasses are not counted.
            if (f.getClass() == c) {
                popBackStack();
            }
        }
    }

    /**
     * Gets a {@link Fragment} from the internal fragment stack.
     *
     * @param index
     *            the index of the {@link Fragment}
     * @return the {@link Fragment}
     */
    public final Fragment getFragment(int index) {
        return fragments.get(index);
    }

    /**
     * Removes all Fragments of a certain type from the fragment stack.
     *
     * @param clazz
     *            the {@link Fragment} class of which all instances should be
     *            removed
     */
    public final <T> void removeFragmentsOfClass(Class<T> clazz) {
        @SuppressWarnings("unchecked")
        ArrayList<Fragment> clones = (ArrayList<Fragment>) fragments.clone();
        for (Fragment f : clones) {
            if (f.getClass() == clazz) {
                removeFragmentAt(fragments.indexOf(f));
            }
        }
    }
}
