/*
 * Lets the user pick one of six categories for a channel item and reports the choice through
 * RecommendDialogListener. initView looks up the views and wires the buttons and radios. A radio
 * click stores the category in selectedCategory, closes the pop-up list and calls setData, which
 * refreshes the message with the item's title and the selector text. onResume also calls setData,
 * so an item passed to setItem before showing appears on resume.
 */
package io.tm.kpop.stream.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseDialogFragment;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.ChannelItem;

/**
 * Asks the user to pick a category for item. onRecommendChannel receives the chosen
 * Common.CATEGORY_* value.
 */
public class RecommendDialog extends BaseDialogFragment {
    public static final String TAG = "RecommendDialog";

    private TextView messageText;
    private TextView selectText;
    private Button cancelButton;
    private Button okButton;

    private LinearLayout selLayout;
    private LinearLayout popLayout;
    private RadioButton agencyRadio;
    private RadioButton channelRadio;
    private RadioButton danceRadio;
    private RadioButton reactionRadio;
    private RadioButton lyricsRadio;
    private RadioButton othersRadio;

    private ChannelItem item;
    private RecommendDialogListener listener;
    /**
     * -1 means nothing has been chosen. The OK button only shows a toast while the value stays
     * negative.
     */
    private int selectedCategory = -1;

    public static RecommendDialog newInstance(String tag) {
        RecommendDialog frag = new RecommendDialog();
        frag.createArguments(tag);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_recommend;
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

    private void initView() {
        messageText = fv(R.id.text_message);
        selectText = fv(R.id.text_recommend);

        cancelButton = fv(R.id.button_cancel);
        // onCancelRecommend runs before dismiss. Without a listener the dialog still closes.
        cancelButton.setOnClickListener(v -> {
            if(listener != null) {
                listener.onCancelRecommend();
            }
            dismiss();
        });

        okButton = fv(R.id.button_ok);
        okButton.setOnClickListener(v -> {

            // A negative value means no radio has been clicked yet. The dialog stays open with a
            // toast instead of reporting a category.
            if(selectedCategory < 0) {
                Util.showToast(getActivity(), r.s(R.string.message_no_category), true);
            } else {
                if(listener != null) {
                    listener.onRecommendChannel(selectedCategory);
                }

                dismiss();
            }
        });

        selLayout = fv(R.id.layout_recommend_sel);
        // The lambda reads popLayout at click time, so assigning it on the next lines is early
        // enough. The pop-up starts INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        selLayout.setOnClickListener(v -> popLayout.setVisibility(View.VISIBLE));

        popLayout = fv(R.id.layout_select_pop);
        popLayout.setVisibility(View.INVISIBLE);

        agencyRadio = fv(R.id.radio_category_agency);
        agencyRadio.setOnClickListener(radioClickListener);

        channelRadio = fv(R.id.radio_category_channel);
        channelRadio.setOnClickListener(radioClickListener);

        danceRadio = fv(R.id.radio_category_cover_dance);
        danceRadio.setOnClickListener(radioClickListener);

        reactionRadio = fv(R.id.radio_category_reaction);
        reactionRadio.setOnClickListener(radioClickListener);

        lyricsRadio = fv(R.id.radio_category_lyrics);
        lyricsRadio.setOnClickListener(radioClickListener);

        othersRadio = fv(R.id.radio_category_others);
        othersRadio.setOnClickListener(radioClickListener);

    }

    /**
     * A field initializer, so it is set when the instance is built, before initView attaches it to
     * the six radios. It maps the clicked view's id to a Common category constant. A view with any
     * other id leaves selectedCategory unchanged.
     */
    View.OnClickListener radioClickListener = v -> {
        switch (v.getId()) {
            case R.id.radio_category_agency:
                selectedCategory = Common.CATEGORY_AGENCY;
                break;
            case R.id.radio_category_channel:
                selectedCategory = Common.CATEGORY_CHANNEL;
                break;
            case R.id.radio_category_cover_dance:
                selectedCategory = Common.CATEGORY_COVER_DANCE;
                break;
            case R.id.radio_category_reaction:
                selectedCategory = Common.CATEGORY_REACTION;
                break;
            case R.id.radio_category_lyrics:
                selectedCategory = Common.CATEGORY_LYRICS;
                break;
            case R.id.radio_category_others:
                selectedCategory = Common.CATEGORY_OTHERS;
                break;
        }

        // Closes the pop-up and refreshes selectText. For example, clicking the dance radio stores
        // CATEGORY_COVER_DANCE and shows the tv_cover_dance string.
        popLayout.setVisibility(View.INVISIBLE);
        setData();
    };

    private void setData() {
        // The message is set only when both the view and the item exist; otherwise the layout's
        // own text stays. The item's title fills the message_recommend format string.
        if(messageText != null && item != null) {
            messageText.setText(String.format(r.s(R.string.message_recommend), item.getTitle()));
        }

        String selStr;
        switch (selectedCategory) {
            case Common.CATEGORY_AGENCY:
                selStr = r.s(R.string.tv_agency);
                break;
            case Common.CATEGORY_CHANNEL:
                selStr = r.s(R.string.tv_channel);
                break;
            case Common.CATEGORY_COVER_DANCE:
                selStr = r.s(R.string.tv_cover_dance);
                break;
            case Common.CATEGORY_REACTION:
                selStr = r.s(R.string.tv_reaction);
                break;
            case Common.CATEGORY_LYRICS:
                selStr = r.s(R.string.tv_lyrics);
                break;
            case Common.CATEGORY_OTHERS:
                selStr = r.s(R.string.tv_others);
                break;
            default:
                // Any other value, including -1, shows the guide prompt instead of a category.
                selStr = r.s(R.string.guide_recommend);
                break;
        }

        selectText.setText(selStr);
    }

    /**
     * Only stores the item. The message updates at the next setData, which runs on resume and on
     * each radio click.
     */
    public void setItem(ChannelItem item) {
        this.item = item;
    }

    /**
     * Replaces any earlier listener. With null, both buttons only dismiss, and OK still requires a
     * category.
     */
    public void setListener(RecommendDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks run just before the dialog dismisses itself: onCancelRecommend from the
     * cancel button, and onRecommendChannel from OK once a category is chosen.
     */
    public interface RecommendDialogListener {
        void onCancelRecommend();
        void onRecommendChannel(int category);
    }
}
