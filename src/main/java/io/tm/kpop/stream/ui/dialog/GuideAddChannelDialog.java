/*
 * Shows a fixed guide layout in a dialog whose one positive button just closes it. onCreate calls
 * the base class's two-argument setCancelable, onCreateView wires the button, and onResume sets
 * the window width on phones.
 */
package io.tm.kpop.stream.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseDialogFragment;
import io.tm.kpop.stream.common.Util;

public class GuideAddChannelDialog extends BaseDialogFragment {
    public static final String TAG = "GuideAddChannelDialog";

    Button positiveButton;

    public static GuideAddChannelDialog newInstance(String tag) {
        GuideAddChannelDialog frag = new GuideAddChannelDialog();
        frag.createArguments(tag);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_guide_add_channel;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setCancelable(false, false);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On phones, each resume sets the window width to 85% of the screen's pixel width; tablets
        // keep the width from the layout. For example, a 1080-pixel screen gives 1080 × 0.85 = 918
        // pixels after the int cast.
        if (!Util.isTablet(getActivity())) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.85f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        positiveButton = fv(R.id.button_positive);
        // Dismissing is the only action, so no listener is told which button closed the dialog.
        positiveButton.setOnClickListener((v) -> dismiss());
    }
}
