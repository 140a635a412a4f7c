/*
 * Adds selection to a RecyclerView adapter: each item carries its own selected flag, and
 * selectedList keeps the selected items in the order they were picked, so its last entry is the
 * most recent. select applies the mode set by setSelectMode and refreshes changed rows, while
 * updateSelectedItems rebuilds the list from the flags after items were changed elsewhere. Several
 * methods synchronize on the list itself while reading or changing it.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;

import io.tm.kpop.stream.data.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class ReSelectableAdapter<T extends Selectable, VH extends ReAbstractViewHolder>
        extends ReAdapter<T, VH> {

    protected boolean checkMode = false;

    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;

    /**
     * Defaults to 0, which is CHOICE_SINGLE.
     */
    private int selectMode;

    private List<T> selectedList;

    public ReSelectableAdapter(int layoutId, List<T> items, Context context) {
        super(layoutId, items, context);
        selectedList = new ArrayList<>();
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public List<T> getSelectedList() {
        return selectedList;
    }

    public T getLastSelectedItem() {
        synchronized (selectedList) {
            if (selectedList.size() > 0) {
                return selectedList.get(selectedList.size() - 1);
            } else {
                return null;
            }
        }
    }

    public void clearSelection() {
        synchronized (selectedList) {
            for (T c : selectedList) {
                c.setSelected(false);
                // The row is found with indexOf, so the item's equals decides which row is
                // refreshed.
                notifyItemChanged(items.indexOf(c));
            }
            selectedList.clear();
        }
    }

    public void setAllSelection() {
        selectedList.clear();
        for (T c : items) {
            c.setSelected(true);
            selectedList.add(c);
        }
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. Selecting an item that is already selected does nothing
     * in CHOICE_SINGLE and deselects it in the other two modes; selecting a new item first clears
     * the others unless the mode is CHOICE_MULTIPLE. Example in CHOICE_SINGLE_ENABLE_OFF with A
     * selected: select(B) unflags A and refreshes its row, and the list becomes [B].
     */
    public void select(int pos) {
        T it;
        try {
            it = items.get(pos);
        } catch (Exception e) {
            return;
        }

        synchronized (selectedList) {
            if (selectedList.contains(it)) { // 이미 포함되어 있으면
                if (selectMode == CHOICE_SINGLE) {
                    return;
                }
                it.setSelected(false);
                selectedList.remove(it);
            } else { // 포함되어 있지 않으면
                if (selectMode != CHOICE_MULTIPLE) {
                    clearSelection();
                }
                it.setSelected(true);
                selectedList.add(it);
            }
        }
        // Only the tapped row is refreshed here, and only if its item is enabled; rows cleared
        // above were already refreshed by clearSelection.
        if (it != null && it.isEnabled()) {
            notifyItemChanged(pos);
        }
    }

    public void updateSelectedItems() {
        for (T item : items) {
            updateSelectedItem(item);
        }
        notifyDataSetChanged();
    }

    private void updateSelectedItem(T item) {
        synchronized (selectedList) {
            boolean contains = selectedList.contains(item);
            if (item.isSelected() && !contains) {
                selectedList.add(item);
            } else if (!item.isSelected() && contains) {
                selectedList.remove(item);
            }
        }
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list.
     */
    public boolean isSelectedAll() {
        for (Selectable s : items) {
            if (s.isSelected() == false) {
                return false;
            }
        }
        return true;
    }
}
