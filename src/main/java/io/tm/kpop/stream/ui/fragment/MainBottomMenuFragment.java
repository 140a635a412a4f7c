/*
 * Keeps track of which of three bottom tabs is selected and repaints the icon and label of each
 * tab to match. A click maps the tapped layout's id to a Common.MAIN_MENU_* value, repaints the
 * bar, and then reports the value to the listener. setCurrentMenu lets the host change the
 * selection, which repaints the bar without notifying the listener. Every repaint writes to views
 * that initView looks up, so initView has to run before any repaint.
 */
package io.tm.kpop.stream.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Common;

/**
 * Bottom bar with three tabs (Common.MAIN_MENU_*). The selected tab is drawn violet and the
 * others gray.
 */
public class MainBottomMenuFragment extends BaseFragment {

    LinearLayout menuIdolLayout;
    ImageView menuIdolImage;
    TextView menuIdolText;

    LinearLayout menuTVLayout;
    ImageView menuTVImage;
    TextView menuTVText;

    LinearLayout menuLibraryLayout;
    ImageView menuLibraryImage;
    TextView menuLibraryText;

    /**
     * The selected tab, one of Common.MAIN_MENU_*. Any other value leaves every tab gray.
     */
    int currentMenu = Common.MAIN_MENU_IDOL;
    /**
     * Called only from the click handler, never from setCurrentMenu; while it is null, clicks only
     * repaint the bar.
     */
    MainBottomMenuListener listener;

    public interface MainBottomMenuListener{
        public void onSelectedMenu(int menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    /**
     * The body is empty, so visibility changes neither repaint nor reload the bar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_menu;
    }

    /**
     * Each of the three layouts shares menuClickListener, which tells the tabs apart by view id.
     */
    private void initView(){

        menuIdolLayout = fv(R.id.layout_menu_idol);
        menuIdolLayout.setOnClickListener(menuClickListener);
        menuIdolImage = fv(R.id.image_menu_idol);
        menuIdolText = fv(R.id.text_menu_idol);

        menuTVLayout = fv(R.id.layout_menu_tv);
        menuTVLayout.setOnClickListener(menuClickListener);
        menuTVImage = fv(R.id.image_menu_tv);
        menuTVText = fv(R.id.text_menu_tv);

        menuLibraryLayout = fv(R.id.layout_menu_library);
        menuLibraryLayout.setOnClickListener(menuClickListener);
        menuLibraryImage = fv(R.id.image_menu_library);
        menuLibraryText = fv(R.id.text_menu_library);

        setBottomMenu();

    }
    View.OnClickListener menuClickListener = v ->{
        // An id outside the three cases leaves currentMenu unchanged, but the bar is still
        // repainted and the listener still receives the current value.
        switch(v.getId()){
            case R.id.layout_menu_idol:
                currentMenu = Common.MAIN_MENU_IDOL;
                break;
            case R.id.layout_menu_tv:
                currentMenu = Common.MAIN_MENU_TV;
                break;
            case R.id.layout_menu_library:
                currentMenu = Common.MAIN_MENU_LIBRARY;
                break;
        }

        // The bar is repainted before the listener runs, so it already shows the new tab when the
        // host reacts.
        setBottomMenu();
        if (listener != null) {
            listener.onSelectedMenu(currentMenu);
        }
    };
    /**
     * Each tab is tested on its own against currentMenu; for example, with MAIN_MENU_TV the
     * television icon and label turn violet while the idol and library tabs turn gray.
     */
    private void setBottomMenu(){
        //My Idol
        boolean selected = currentMenu == Common.MAIN_MENU_IDOL;
        int imageId = selected ? R.drawable.ic_idol_violet_24: R.drawable.ic_idol_gray_24;
        menuIdolImage.setImageResource(imageId);

        int colorId = selected? R.color.violet_a100: R.color.gray4_a100;
        // ContextCompat.getColor turns the color resource into a color value, which needs the
        // fragment to be attached to an activity.
        menuIdolText.setTextColor(ContextCompat.getColor(getActivity(), colorId));
        //TV
        selected = currentMenu == Common.MAIN_MENU_TV;
        imageId = selected ? R.drawable.ic_television_violet_24: R.drawable.ic_television_gray_24;
        menuTVImage.setImageResource(imageId);

        colorId = selected? R.color.violet_a100: R.color.gray4_a100;
        menuTVText.setTextColor(ContextCompat.getColor(getActivity(), colorId));

        //Library
        selected = currentMenu == Common.MAIN_MENU_LIBRARY;
        imageId = selected ? R.drawable.ic_library_violet_24: R.drawable.ic_library_gray_24;
        menuLibraryImage.setImageResource(imageId);
        colorId = selected ? R.color.violet_a100: R.color.gray4_a100;
        menuLibraryText.setTextColor(ContextCompat.getColor(getActivity(), colorId));
    }

    /**
     * Repaints right away, so it needs initView to have run first; the listener is not called.
     */
    public void setCurrentMenu(int currentMenu){
        this.currentMenu = currentMenu;
        setBottomMenu();
    }

    public void setListener(MainBottomMenuListener listener) {
        this.listener = listener;
    }
}
