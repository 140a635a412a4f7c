package io.tm.kpop.stream.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Selected and enabled state of a list item. Subclasses write their fields after this state and
 * read them after super(in).
 */
public class Selectable implements Parcelable {
    private boolean selected = false;
    private boolean enabled = true;

    public Selectable() {
    }

    public Selectable(Parcel in) {
        selected = in.readInt() == 1;
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
