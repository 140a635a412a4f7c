/*
 * Builds a reusable message dialog with an optional title, message, notice line, progress spinner
 * and up to two buttons. Each setter stores its value in a field and, once the views exist, also
 * pushes it into the views. If the setters ran before onCreateView looked the views up,
 * initializeViews replays the stored values. The six fields are written to the saved-instance
 * bundle and read back in onCreate, so the content survives recreation. Button clicks call the
 * matching positive or negative listener, if one is set, with this dialog and its tag, and then
 * dismiss.
 */
package io.tm.kpop.stream.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseDialogFragment;
import io.tm.kpop.stream.common.Util;

public class MessageDialog extends BaseDialogFragment {
    public static final String TAG = "MessageDialog";
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_POSITIVE_LABEL = "positive_label";
    private static final String TAG_NEGATIVE_LABEL = "negative_label";
    private static final String TAG_SHOW_PROGRESS = "show_progress";
    private static final String TAG_NOTI = "noti";

    private View buttonLayout;
    private TextView titleText;
    private TextView messageText;
    private TextView notiText;
    private ProgressBar progressBar;
    private Button positiveButton;
    private Button negativeButton;
    private LinearLayout titleLayout;

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    private String noti;
    private boolean showProgress;

    public static MessageDialog newInstance(String tag) {
        MessageDialog frag = new MessageDialog();
        frag.createArguments(tag);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_message;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false, false);
        // On recreation, all six values come from the bundle written by onSaveInstanceState. A key
        // missing from the bundle reads back as null, or as false for showProgress.
        if(savedInstanceState != null) {
            title = savedInstanceState.getString(TAG_TITLE);
            message = savedInstanceState.getString(TAG_MESSAGE);
            positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
            negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
            showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
            noti = savedInstanceState.getString(TAG_NOTI);
        } else {
            // Setters may already have stored a title before onCreate runs, so only an unset title
            // is replaced. The empty default keeps titleText visible but hides titleLayout in
            // setTitle.
            if(title == null) {
                title = "";
            }
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        titleText = fv(R.id.text_dlg_title);
        titleLayout = fv(R.id.layout_dlg_title);
        messageText = fv(R.id.text_message);
        progressBar = fv(R.id.progress);
        buttonLayout = fv(R.id.layout_button);
        positiveButton = fv(R.id.button_positive);
        negativeButton = fv(R.id.button_negative);
        notiText = fv(R.id.text_noti);

        // The views are looked up first, so isViewCreated is true by the time initializeViews runs
        // the setters.
        initializeViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Util.isTablet(getActivity())) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Phones get 80% of the screen width, a little narrower than the 85% used by the other
            // dialogs. For example, 1080 pixels gives 864.
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAG_TITLE, title);
        outState.putString(TAG_MESSAGE, message);
        outState.putString(TAG_POSITIVE_LABEL, positiveLabel);
        outState.putString(TAG_NEGATIVE_LABEL, negativeLabel);
        outState.putBoolean(TAG_SHOW_PROGRESS, showProgress);
        outState.putString(TAG_NOTI, noti);
    }

    /**
     * A null title hides both titleText and titleLayout. An empty string shows titleText but hides
     * titleLayout, so only a non-empty title shows the header. Before the views exist, only the
     * field changes. The setter returns this so calls can be chained.
     */
    public MessageDialog setTitle(String title) {
        this.title = title;
        if(!isViewCreated()) {
            return this;
        }

        if(title != null) {
            titleText.setText(title);
        }

        titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        titleLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        if(!isViewCreated()) {
            return this;
        }
        // Unlike the other setters, a null message never hides the view; it only clears the text.
        messageText.setText(message != null ? message : "");

        return this;
    }

    public MessageDialog setNoti(String noti) {
        this.noti = noti;
        if(!isViewCreated()) {
            return this;
        }

        if(noti != null) {
            notiText.setText(noti);
        }

        // A null notice hides the line but leaves the earlier text in the view.
        notiText.setVisibility(noti != null ? View.VISIBLE : View.GONE);

        return this;
    }

    public MessageDialog setPositiveLabel(String label) {
        this.positiveLabel = label;
        if(!isViewCreated()) {
            return this;
        }

        if(positiveLabel != null) {
            positiveButton.setText(positiveLabel);
        }

        // A null label hides this button. setButtonLayout then hides the whole button row only
        // when both labels are null.
        positiveButton.setVisibility(positiveLabel != null ? View.VISIBLE : View.GONE);
        setButtonLayout();

        return this;
    }

    public MessageDialog setNegativeLabel(String label) {
        this.negativeLabel = label;
        if(!isViewCreated()) {
            return this;
        }

        if(negativeLabel != null) {
            negativeButton.setText(negativeLabel);
        }

        negativeButton.setVisibility(negativeLabel != null ? View.VISIBLE : View.GONE);
        setButtonLayout();

        return this;
    }

    public MessageDialog showProgress(boolean show) {
        showProgress = show;
        if(!isViewCreated()) {
            return this;
        }

        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

        return this;
    }

    private void initializeViews() {
        // The listener runs before dismiss. The dialog is dismissed whether or not a listener is
        // set.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(positiveListener != null) {
                    positiveListener.onDialogPositive(MessageDialog.this, tag);
                }
                MessageDialog.this.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(negativeListener != null) {
                    negativeListener.onDialogNegative(MessageDialog.this, tag);
                }
                MessageDialog.this.dismiss();
            }
        });

        // Replays every stored value through the public setters, which now pass the isViewCreated
        // check. This way, values set before showing or restored from the bundle reach the views.
        setTitle(title);
        setMessage(message);
        setPositiveLabel(positiveLabel);
        setNegativeLabel(negativeLabel);
        showProgress(showProgress);
        setNoti(noti);
    }

    private boolean isViewCreated() {
        // negativeButton is assigned in onCreateView, so a non-null reference is the sign every
        // setter checks before it touches a view.
        return negativeButton != null;
    }

    private void setButtonLayout() {
        buttonLayout.setVisibility(positiveLabel != null || negativeLabel != null ? View.VISIBLE : View.GONE);
    }
}
