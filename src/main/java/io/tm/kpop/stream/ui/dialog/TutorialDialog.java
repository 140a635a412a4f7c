/*
 * Walks the user through three tutorial pages in one dialog, moving forward with a single button.
 * currentStep holds the page. Each click advances it and calls setData, which sets the message,
 * image, indicator dots, checkbox visibility and button label for that page. On the last page the
 * button dismisses the dialog, first calling sp.setShowTutorial(false) if the box is checked.
 * onResume re-applies the current page.
 */
package io.tm.kpop.stream.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseDialogFragment;
import io.tm.kpop.stream.common.Util;

public class TutorialDialog extends BaseDialogFragment {
    public static final String TAG = "TutorialDialog";

    /**
     * Page indexes in display order. The button handler only moves forward, from STEP_ADD to
     * STEP_RECOMMEND to STEP_RECOMMEND_LIST.
     */
    public static final int STEP_ADD = 0;
    public static final int STEP_RECOMMEND = 1;
    public static final int STEP_RECOMMEND_LIST = 2;

    ImageView guideImage;
    TextView messageText;
    ImageView stepImage1;
    ImageView stepImage2;
    ImageView stepImage3;
    CheckBox checkBox;
    Button positiveButton;

    /**
     * Not written to the saved-state bundle, so a recreated dialog starts again from the first
     * page.
     */
    int currentStep = STEP_ADD;

    public static TutorialDialog newInstance(String tag) {
        TutorialDialog frag = new TutorialDialog();
        frag.createArguments(tag);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_tutorial;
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
        // Same phone-only sizing as the guide dialog, 85% of the screen width. It is applied on
        // every resume, before setData redraws the current page.
        if (!Util.isTablet(getActivity())) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.85f);
            getDialog().getWindow().setAttributes(params);
        }

        setData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        guideImage = fv(R.id.image_guide);
        messageText = fv(R.id.text_message);

        stepImage1 = fv(R.id.image_page1);
        stepImage2 = fv(R.id.image_page2);
        stepImage3 = fv(R.id.image_page3);

        checkBox = fv(R.id.check_tutorial);

        positiveButton = fv(R.id.button_positive);
        positiveButton.setOnClickListener((v) -> {
            // Any step other than the first two, including an unexpected value, counts as the last
            // page and closes the dialog.
            if(currentStep == STEP_ADD) {
                currentStep = STEP_RECOMMEND;
                setData();
            } else if(currentStep == STEP_RECOMMEND) {
                currentStep = STEP_RECOMMEND_LIST;
                setData();
            } else {
                if(checkBox.isChecked()) sp.setShowTutorial(false);
                dismiss();
            }
        });
    }

    private void setData() {
        boolean first = currentStep == STEP_ADD;
        boolean second = currentStep == STEP_RECOMMEND;
        boolean third = currentStep == STEP_RECOMMEND_LIST;

        // The defaults cover STEP_ADD, so the switch only overrides them for the two later pages.
        // Any other value also shows the first page's text and image.
        String msg = r.s(R.string.tutorial_add_guide);
        int resId = R.drawable.img_tutorial_channel_232;
        switch (currentStep) {
            case STEP_ADD:
                msg = r.s(R.string.tutorial_add_guide);
                break;
            case STEP_RECOMMEND:
                msg = r.s(R.string.tutorial_recommend_guide1);
                resId = R.drawable.img_tutorial_thumbs_up_player_232;
                break;
            case STEP_RECOMMEND_LIST:
                msg = r.s(R.string.tutorial_recommend_guide2);
                resId = R.drawable.img_tutorial_thumbs_up_list_232;
                break;
        }

        messageText.setText(msg);
        guideImage.setImageResource(resId);

        // The opt-out checkbox appears only on the last page, where the button reads ok instead of
        // next. INVISIBLE keeps the checkbox's space, so the layout does not shift between pages.
        checkBox.setVisibility(third ? View.VISIBLE : View.INVISIBLE);
        positiveButton.setText(r.s(third ? R.string.ok : R.string.next));

        // For a valid step, exactly one of the three dots is selected. For example, step 1 selects
        // stepImage2 and leaves the other two at the default.
        if(stepImage1 != null) stepImage1.setImageResource(first ? R.drawable.dot_indicator_selected : R.drawable.dot_indicator_default);
        if(stepImage2 != null) stepImage2.setImageResource(second ? R.drawable.dot_indicator_selected : R.drawable.dot_indicator_default);
        if(stepImage3 != null) stepImage3.setImageResource(third ? R.drawable.dot_indicator_selected : R.drawable.dot_indicator_default);
    }
}
