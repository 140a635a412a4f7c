/*
 * Base fragment whose onCreate pulls the application's shared controllers and resource wrapper
 * from its activity. Its framework onCreateView inflates getLayoutId() and then calls the
 * subclass's onCreateView(Bundle) hook. fv looks up views in that inflated root, so it works only
 * once inflation has run.
 */
package io.tm.kpop.stream.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.tm.kpop.stream.BaseApplication;
import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.common.Util;

/**
 * Inflates getLayoutId() and exposes the application-wide controllers to subclasses.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The inflated root, set in onCreateView; fv searches it.
     */
    private View v;

    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity, and its application must be a BaseApplication, or this cast
        // throws.
        this.app = (BaseApplication) getActivity().getApplication();
        this.sp = app.getSPController();
        this.db = app.getDBController();
        this.r = app.getResourceWrapper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(getLayoutId(), container, false);
        // v is assigned before this hook so the subclass can call fv inside it.
        onCreateView(savedInstanceState);
        return v;
    }

    protected void sdf(BaseDialogFragment df) {
        Util.sdf(getFragmentManager(), df);
    }

    protected <T extends View> T fv(int id) {
        try {
            return ((T) v.findViewById(id));
        } catch (ClassCastException e) {
            return null;
        }
    }

    public interface BaseFragmentCreator<T extends BaseFragment> {
        int getFrameId();

        T create();
    }
}
