/*
 * Builds an in-app ad entry from a key/value map and carries it between components as a
 * Parcelable. The map constructor copies the text fields directly. It then starts Firebase Storage
 * lookups that replace the icon and image references with download URLs once each task finishes,
 * so those two fields change after construction. Messages are copied into an array, and getMessage
 * picks one at random per call. Two entries are equal when their package names match.
 */
package io.tm.kpop.stream.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AdInfoItem extends TableObject {
    private String title;
    private String packageName;
    private String longTitle;
    private String icon;
    private String[] message;
    private String image;

    public AdInfoItem() {
    }

    /**
     * The title, package and icon keys must be present, since get returns null for a missing key
     * and calling toString on it throws a NullPointerException; title_long, image and message are
     * optional and leave their fields null when absent.
     */
    public AdInfoItem(HashMap<String, Object> adInfo) {
        super();

        title       = adInfo.get("title").toString();
        if (adInfo.containsKey("title_long")) {
            longTitle = adInfo.get("title_long").toString();
        }

        packageName = adInfo.get("package").toString();
        icon        = adInfo.get("icon").toString();

        if (adInfo.containsKey("image")) {
            String imageUrl = adInfo.get("image").toString();

            // The listeners run after the task completes, so image stays null right after
            // construction and becomes either the resolved URL or null later.
            FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl).getDownloadUrl()
                    .addOnSuccessListener(uri -> {
                        image = uri.toString();
                    })
                    .addOnFailureListener( e -> {
                        image = null;
                    });
        }

        // Until its lookup finishes, icon keeps the raw reference string from the map; an empty
        // string skips the lookup and stays empty, while a finished lookup sets the URL on success
        // or null on failure.
        String iconFile = adInfo.get("icon").toString();

        if (!TextUtils.isEmpty(iconFile)) {

            FirebaseStorage.getInstance().getReferenceFromUrl(iconFile).getDownloadUrl()
                    .addOnSuccessListener(uri -> {
                        icon = uri.toString();
                    })
                    .addOnFailureListener( e -> {
                        icon = null;
                    });
        }

        // Unchecked cast: the value must be a List of Strings; a three-item list gives an array of
        // length 3, and a missing key leaves message null.
        List<String> messages  = (List<String>) adInfo.get("message");

        if (messages != null) {
            message = new String[messages.size()];
            int i = 0;
            for (String msg : messages) {
                message[i] = msg;
                ++i;
            }
        }
    }

    public static final Parcelable.Creator<AdInfoItem> CREATOR = new Parcelable.Creator<AdInfoItem>() {
        public AdInfoItem createFromParcel(Parcel in) {
            return new AdInfoItem(in);
        }

        public AdInfoItem[] newArray(int size) {
            return new AdInfoItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    public AdInfoItem(Parcel in) {
        super(in);
        title        = in.readString();
        packageName  = in.readString();
        longTitle    = in.readString();
        icon         = in.readString();
        image        = in.readString();

        message = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(packageName);
        dest.writeString(longTitle);
        dest.writeString(icon);
        dest.writeString(image);
        dest.writeStringArray(message);
    }

    /**
     * Identity is the package name alone, so two entries with the same package but different
     * titles are equal, and two null package names also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AdInfoItem)) {
            return false;
        } else {
            return TextUtils.equals(packageName, ((AdInfoItem) o).packageName);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, with 0 for a null package name.
        return packageName == null ? 0 : packageName.hashCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String[] getMessageList() {
        return message;
    }

    public void setMessageList(String[] message) {
        this.message = message;
    }

    /**
     * With three messages, nextInt(3) yields index 0, 1 or 2, so repeated calls can return
     * different text; null or empty arrays give the fixed fallback.
     */
    public String getMessage() {
        if (this.message == null || this.message.length < 1)
            return "no Message";

        Random randomGenerator = new Random(); //Random Object

        // Retrieve random index (0 to length - 1)
        final int randomIndex = randomGenerator.nextInt(this.message.length);

        return this.message[randomIndex];
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
