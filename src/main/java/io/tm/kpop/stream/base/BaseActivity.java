/*
 * Styles the status bar before creation, then copies the app-wide SPController, DBController and
 * ResourceWrapper from BaseApplication into fields for subclasses. Fragment and dialog helpers
 * pass the support fragment manager on to Util, and log calls tag their messages with the
 * subclass's simple name.
 */
package io.tm.kpop.stream.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.tm.kpop.stream.BaseApplication;
import io.tm.kpop.stream.R;
import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.common.Util;

public class BaseActivity extends FragmentActivity {

    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Above KitKat the window draws the status bar itself in opaque white. On KitKat, where
        // setStatusBarColor does not exist, the bar is made translucent. Older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white_a100));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The light status bar flag asks for dark icons so they stay visible on the white bar; it
        // only takes effect from Android 6.0.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        super.onCreate(savedInstanceState);
        // These fields are set only after super.onCreate, so subclasses can use them once their
        // own call to super.onCreate returns.
        this.app = (BaseApplication) getApplication();
        this.sp = app.getSPController();
        this.db = app.getDBController();
        this.r = app.getResourceWrapper();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected <T extends BaseFragment> T addf(String tag, BaseFragment.BaseFragmentCreator<T> creator) {
        return Util.addf(getSupportFragmentManager(), tag, creator);
    }

    protected <T extends BaseFragment> T ff(String tag) {
        return ((T) Util.ff(getSupportFragmentManager(), tag));
    }

    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return ((T) Util.fdf(getSupportFragmentManager(), tag));
    }

    protected void hdf(String tag) {
        Util.hdf(getSupportFragmentManager(), tag);
    }

    protected void sdf(BaseDialogFragment df) {
        Util.sdf(getSupportFragmentManager(), df);
    }

    protected <T extends View> T fv(int id) {
        try {
            return ((T) findViewById(id));
        } catch (ClassCastException e) {
            return null;
        }
    }

    protected void log(String msg) {
        LogUtil.log(getClass().getSimpleName(), msg);
    }

    protected void log(Throwable t) {
        LogUtil.log(getClass().getSimpleName(), t);
    }
}
