/*
 * Switches a container between fragment pages, one visible at a time, and records which pages Back
 * can return to. show hides every other visible fragment, adds or reshows the target, then updates
 * backStack and currentFragment. back pops the top kept page and reveals the one under it. clear
 * removes pages from both the manager and the lists. Each builds one transaction and runs it
 * through commit.
 */
package com.velvibex.baselib.base.kit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page (fragment) at a time in a container and keeps the pages that Back returns to.
 * Every fragment is added with tag = its class's canonical name, so newInstance methods find it.
 * Built in the activity's constructor: the manager is only kept here, not used.
 */
public class FragBackTool {

    private final FragmentManager fragmentManager;
    private final boolean allowStateLoss;

    // pages kept for Back, the last one on top
    private final List<Fragment> backStack = new ArrayList<>();
    private Fragment currentFragment;

    /**
     * @param allowStateLoss true: transactions may run after the activity saved its state.
     */
    public FragBackTool(FragmentManager fragmentManager, boolean allowStateLoss) {
        this.fragmentManager = fragmentManager;
        this.allowStateLoss = allowStateLoss;
    }

    public void show(int containerId, Fragment fragment) {
        show(containerId, fragment, true);
    }

    /**
     * Shows the fragment and hides the others. An instance already added is shown again, not
     * added twice. isKeep true keeps the page for Back; a page shown with false is removed once
     * another page is shown.
     */
    public void show(int containerId, Fragment fragment, boolean isKeep) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Hides every visible fragment the manager holds, including ones in other containers, not
        // only pages this tool showed.
        for (Fragment added : fragmentManager.getFragments()) {
            if (added != fragment && !added.isHidden()) {
                ft.hide(added);
            }
        }
        // A page shown with isKeep false lasts only until a different page is shown: it is removed
        // here rather than hidden.
        if (currentFragment != null && currentFragment != fragment && !backStack.contains(currentFragment)) {
            ft.remove(currentFragment);
        }
        if (!fragment.isAdded()) {
            // With the class name as tag, two instances of one class share a tag.
            ft.add(containerId, fragment, fragment.getClass().getCanonicalName());
        }
        ft.show(fragment);
        commit(ft);

        // Moves a re-shown page to the top: with backStack [A, B], show(A) gives [B, A], so back()
        // from A then shows B. Shown again with isKeep false, a kept page leaves backStack.
        backStack.remove(fragment);
        if (isKeep) {
            backStack.add(fragment);
        }
        currentFragment = fragment;
    }

    /**
     * Removes every page.
     */
    public void clear() {
        clear(null);
    }

    /**
     * Removes every page but keep (which is left as it is).
     */
    public void clear(Fragment keep) {
        // Collects every fragment the manager holds plus any kept or current page, without
        // duplicates, so pages the manager does not list are removed as well.
        List<Fragment> toRemove = new ArrayList<>(fragmentManager.getFragments());
        for (Fragment fragment : backStack) {
            if (!toRemove.contains(fragment)) {
                toRemove.add(fragment);
            }
        }
        if (currentFragment != null && !toRemove.contains(currentFragment)) {
            toRemove.add(currentFragment);
        }
        // With keep null this removes nothing, so every page goes.
        toRemove.remove(keep);

        if (!toRemove.isEmpty()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment fragment : toRemove) {
                ft.remove(fragment);
            }
            commit(ft);
        }

        // keep stays in backStack only if it was already kept; currentFragment survives only when
        // it is keep, so after clear() it is null.
        boolean keepWasKept = keep != null && backStack.contains(keep);
        backStack.clear();
        if (keepWasKept) {
            backStack.add(keep);
        }
        if (currentFragment != keep) {
            currentFragment = null;
        }
    }

    /**
     * Pops the shown page when it is kept and another kept page lies below it, then shows that
     * one.
     *
     * @return false when nothing was popped (one kept page left, or the shown page is not kept)
     */
    public boolean back() {
        // Example: backStack [A, B] with B shown removes B and shows A, leaving [A]; a second call
        // returns false. A page shown with isKeep false is never the top, so Back from it returns
        // false.
        int size = backStack.size();
        if (size < 2 || currentFragment != backStack.get(size - 1)) {
            return false;
        }
        Fragment top = backStack.remove(size - 1);
        Fragment previous = backStack.get(size - 2);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(top);
        ft.show(previous);
        commit(ft);
        currentFragment = previous;
        return true;
    }

    public Fragment getCurrentShowFragment() {
        return currentFragment;
    }

    /**
     * Runs the transaction now so the page can be looked up right away. Called from inside a
     * fragment's lifecycle (the manager is then executing) it is queued instead.
     */
    private void commit(FragmentTransaction ft) {
        // commitNow throws IllegalStateException while the manager is already executing
        // transactions; the fallback then queues the same transaction, so the page is not findable
        // until it runs.
        try {
            if (allowStateLoss) {
                ft.commitNowAllowingStateLoss();
            } else {
                ft.commitNow();
            }
        } catch (IllegalStateException e) {
            if (allowStateLoss) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        }
    }
}
