/*
 * ArrayAdapter base whose subclasses build a view holder in initView and fill it in setView.
 * getView inflates rows, stores the holder as the view tag and updates its position on every bind.
 * The view first bound to position 0 is remembered and never reused for another position, so that
 * row keeps its own view. notifyDataSetChanged forgets it, so the next position-0 bind picks a new
 * one.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class AbstractArrayAdapter<T> extends ArrayAdapter<T> {
    private View dummyView;
    private int layoutId;

    public abstract static class AbstractViewHolder {
        int position;
    }

    public abstract AbstractViewHolder initView(View convertView);

    public abstract void setView(AbstractViewHolder holder, int position, T item);

    public AbstractArrayAdapter(Context context, int layoutId, List<T> objects) {
        super(context, layoutId, objects);
        this.layoutId = layoutId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || (position != 0 && dummyView == convertView)) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
            convertView.setTag(initView(convertView));
        }

        if (position == 0 && dummyView == null) {
            dummyView = convertView;
        }

        // The cast relies on every view here having come through the inflation branch above, which
        // always sets the tag.
        AbstractViewHolder holder = (AbstractViewHolder) convertView.getTag();
        holder.position = position;
        setView(holder, position, getItem(position));
        return convertView;
    }

    public void notifyDataSetChanged() {
        dummyView = null;
        super.notifyDataSetChanged();
    }
}
