/*
 * Inflates the subclass's layout, then calls the subclass's onCreateView(Bundle) so it can find
 * views through fv. Dismiss, positive and negative listeners come from the setters or, at attach
 * time, from the target fragment or the activity; the dismiss listener receives the dialog's tag
 * and the byCloseButton flag. A back-press flag, kept in the saved state across recreation,
 * decides whether Back is also passed to the activity. Before the dialog is dismissed or
 * cancelled, the keyboard is hidden for the edit texts that a subclass returns.
 */
package io.tm.kpop.stream.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.tm.kpop.stream.BaseApplication;
import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.common.Util;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Argument key under which createArguments stores the tag.
     */
    protected static final String DIALOG_TAG = "DIALOG_TAG";
    private View v;
    protected String tag;
    protected boolean byCloseButton = false;
    /**
     * Set by both setCancelable overloads and restored in onCreate from the saved state.
     */
    private boolean dispatchToActivityOnBackPressed = false;
    private static final String DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED = "dispatch_to_activity_on_back_pressed";

    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    public interface DialogDismissListener {
        void onDialogDismiss(BaseDialogFragment d, String tag, boolean byCloseButton);
    }

    public interface DialogPositiveListener {
        void onDialogPositive(BaseDialogFragment d, String tag);
    }

    public interface DialogNegativeListener {
        void onDialogNegative(BaseDialogFragment d, String tag);
    }

    private boolean softCancel;
    protected DialogDismissListener dismissListener;
    protected DialogPositiveListener positiveListener;
    protected DialogNegativeListener negativeListener;

    protected View dialogCloseButton;
    protected TextView dialogTitleText;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment takes priority, and the activity is only consulted when there is none;
        // listeners already set through the setters are kept.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {

            if (targetFragment instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) targetFragment;
            }
            if (targetFragment instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) targetFragment;
            }
            if (targetFragment instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) targetFragment;
            }

        } else {

            if (activity instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) activity;
            }
            if (activity instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) activity;
            }
            if (activity instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) activity;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is available here because onCreate runs after onAttach.
        this.app = (BaseApplication) getActivity().getApplication();
        this.sp = app.getSPController();
        this.db = app.getDBController();
        this.r = app.getResourceWrapper();

        // The tag comes back from the arguments when the dialog is recreated.
        if (getArguments() != null) tag = getArguments().getString(DIALOG_TAG);

        if (savedInstanceState != null) {
            dispatchToActivityOnBackPressed =
                    savedInstanceState.getBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v must be set before the subclass hook runs, since fv searches inside it.
        v = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before the dialog's content is set; the
        // transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves the key to the dialog, so a cancelable dialog still
                // closes as well.
                // Only the key's release counts, so one press reaches the activity once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && dispatchToActivityOnBackPressed) {
                    getActivity().onBackPressed();
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED,
                dispatchToActivityOnBackPressed);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // tag is set by createArguments and read back from the arguments on recreation;
            // without them the listener receives null.
            dismissListener.onDialogDismiss(this, tag, byCloseButton);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The keyboard is hidden before the base class handles the cancel.
        hideKeyboard();
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        // Exceptions from the base dismissal are caught and dropped, so the call returns quietly
        // when dismissing fails.
        try {
            super.dismiss();
        }catch (Exception e){
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Sets the window width to 600 raw pixels, not scaled by density; this runs in onStart,
        // once the dialog window exists.
        params.width = 600;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void dismissAllowingStateLoss() {
        hideKeyboard();
        try {
            super.dismissAllowingStateLoss();
        }catch (Exception e) {
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // A dialog that can't be cancelled passes Back on instead: setCancelable(false) makes the
        // key listener call the activity's onBackPressed when the key is released.
        dispatchToActivityOnBackPressed = !cancelable;
    }

    /**
     * Sets the two behaviours independently, for example a cancelable dialog that also forwards
     * Back.
     */
    public void setCancelable(boolean cancelable, boolean dispatchToActivityOnBackPressed) {
        super.setCancelable(cancelable);
        this.dispatchToActivityOnBackPressed = dispatchToActivityOnBackPressed;
    }

    public void setPositiveListener(DialogPositiveListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(DialogNegativeListener listener) {
        negativeListener = listener;
    }

    public void setDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }

    public String getDialogTag() {
        return tag;
    }

    protected Bundle createArguments(String tag) {
        // Without a tag, the subclass's simple class name is used, which is the same name that log
        // uses.
        this.tag = (tag != null) ? tag : getDefaultTag();

        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TAG, this.tag);
        setArguments(bundle);

        return bundle;
    }

    protected <T extends BaseFragment> T ff(String tag) {
        // These helpers use getFragmentManager, the manager this dialog belongs to, while
        // BaseActivity's helpers use the support manager.
        return ((T) Util.ff(getFragmentManager(), tag));
    }

    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return ((T) Util.fdf(getFragmentManager(), tag));
    }

    protected void hdf(String tag) {
        Util.hdf(getFragmentManager(), tag);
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

    protected void log(String msg) {
        LogUtil.log(getDefaultTag(), msg);
    }

    protected void log(Throwable t) {
        LogUtil.log(getDefaultTag(), t);
    }

    private String getDefaultTag() {
        return getClass().getSimpleName();
    }

    private void hideKeyboard() {
        EditText [] edits = getEditTexts();
        if (edits != null) {
            for (EditText et : edits) {
                if (et != null) {
                    Util.hideKeyBoard(et);
                }
            }
        }
    }

    /**
     * Returns null here, so no keyboard is hidden unless a subclass overrides this with its edit
     * texts; null entries in the array are skipped.
     */
    protected EditText[] getEditTexts() {
        return null;
    }

    /**
     * BaseActivity.addf passes this to Util.addf together with the fragment manager and tag;
     * create returns the fragment instance.
     */
    public interface BaseFragmentCreator<T extends BaseFragment> {
        int getFrameId();

        T create();
    }
}
