/*
 * Controls the main activity's toolbar. The constructor installs the toolbar as the support action
 * bar and caches its title view, which both setTitle overloads then fill. lockAppBar and
 * unlockAppBar resize the app bar layout between a toolbar-high strip and an expanded height, and
 * each one sets the collapsed flag. Callers read that flag to decide which of the two to call
 * next. Every lookup goes through the activity's findViewById, so the object must be built after
 * the activity's content view is set.
 */
package com.brasania.flashme.models;

import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.brasania.flashme.R;
import com.brasania.flashme.ui.MainActivity;

public class AppbarWorker {

    /**
     * Set to true by unlockAppBar and to false by lockAppBar; MainActivity reads it to tell
     * whether the expanded settings view is showing.
     */
    private boolean mIsCollapsed;
    private TextView mtv_appbar_title;
    private MainActivity mMa;

    public AppbarWorker(MainActivity pMa, boolean pIsCollapsed) {

        mMa = pMa;
        Toolbar toolbar = (Toolbar) mMa.findViewById(R.id.main_toolbar);
        mMa.setSupportActionBar(toolbar);
        mIsCollapsed = pIsCollapsed;
        // The title view is found inside the toolbar once and reused by both setTitle overloads.
        mtv_appbar_title = (TextView) toolbar.findViewById(R.id.tv_appbar_title);

    }

    /**
     * Takes a string resource id and resolves it through the activity's resources before showing
     * it.
     */
    public void setTitle(int pTitle) {

        mtv_appbar_title.setText(mMa.getResources().getString(pTitle));

    }

    public void setTitle(String pTitle) {

        mtv_appbar_title.setText(pTitle);

    }

    public void lockAppBar() {

        setmIsCollapsed(false);
        AppBarLayout appBarLayout = (AppBarLayout) mMa.findViewById(R.id.main_appbar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
        int statusBarHeight = 0;

        // From Lollipop on, the height includes the status bar; e.g. a 24 px status bar plus a 56
        // px toolbar gives 80 px. Earlier releases use the toolbar height alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarHeight = getStatusBarHeight();
        }
        int actionBarHeight = mMa.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        layoutParams.height = statusBarHeight + actionBarHeight;
        // Changing layoutParams.height does not resize the view by itself; requestLayout makes the
        // new height take effect.
        appBarLayout.requestLayout();

    }

    protected int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, so the result then stays 0.
        int resourceId = mMa.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mMa.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void unlockAppBar() {

        setmIsCollapsed(true);
        AppBarLayout appBarLayout = (AppBarLayout) mMa.findViewById(R.id.main_appbar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();

        // The expanded height is taken directly from toolbar_expand_height, with no status bar
        // term added.
        layoutParams.height = mMa.getResources().getDimensionPixelSize(R.dimen.toolbar_expand_height);
        appBarLayout.requestLayout();

    }

    public boolean getmIsCollapsed() {

        return mIsCollapsed;

    }

    public void setmIsCollapsed(boolean pFlag) {

        mIsCollapsed = pFlag;

    }

}
