/*
 * Lists search keywords with their date and a delete button, and passes row clicks and delete
 * clicks to the listener given at construction. Each holder wires both handlers once in
 * onCreateViewHolder, and binding only sets the two texts. Delete clicks need the listener to
 * implement KeywordAdapterListener, because the delete handler casts to it. Nothing in the adapter
 * removes a keyword; the listener decides what to change.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.KeywordItem;

import java.util.ArrayList;

public class KeywordAdapter extends ReSelectableAdapter<KeywordItem, KeywordAdapter.KeywordHolder> {
    private Context context;
    private ArrayList<KeywordItem> items = new ArrayList<>();

    public KeywordAdapter(Context context, int layoutId, ArrayList<KeywordItem> items , ReOnItemClickListener listener) {
        super(layoutId, items, context);

        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public void onBindViewHolder(KeywordHolder holder, int position) {
        KeywordItem item = items.get(position);

        holder.keyword.setText(item.getKeywordKey());
        // keywordAt is turned into display text by Util.getFullDateString.
        holder.date.setText(Util.getFullDateString(item.getKeywordAt()));
    }

    @Override
    public KeywordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        KeywordHolder holder = new KeywordHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.keyword = holder.fv(R.id.text_keyword);
        holder.date = holder.fv(R.id.text_date);

        holder.deleteButton = holder.fv(R.id.button_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    // A click on no position (-1) or past the end of the list is dropped.
                    if (position >= 0 && items.size() > position) {
                        listener.OnItemClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });
        // This only reports the click with the position and item. The list and the shown rows
        // change only if the listener changes them.
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    if (position >= 0 && items.size() > position) {
                        ((KeywordAdapterListener)listener).onDeleteButtonClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id stays with the slot in the list, not with a keyword.
        return position;
    }

    public class KeywordHolder extends ReAbstractViewHolder {

        TextView keyword;
        TextView date;

        ImageButton deleteButton;

        public KeywordHolder(View itemView) {
            super(itemView);

        }

        private OnItemViewClickListener deleteButtonClickListener;
        public void setOnDeleteButtonClickListener(OnItemViewClickListener clickListener){
            deleteButtonClickListener = clickListener;
            if (deleteButtonClickListener != null && deleteButton != null) {
                // The position is read when the click happens, so it is current after inserts or
                // removals and is -1 for a row already gone; the adapter's handler drops that
                // case.
                deleteButton.setOnClickListener(v -> deleteButtonClickListener.onItemViewClick(getAdapterPosition(), KeywordHolder.this));
            }
        }
    }

    /**
     * Required of the constructor's listener once delete clicks occur; any other listener makes
     * the cast throw ClassCastException.
     */
    public interface KeywordAdapterListener extends ReOnItemClickListener<KeywordItem> {
        void onDeleteButtonClick(int position, KeywordItem item);
    }


}
