/*
 * Holds one video's metadata and channel details as a Parcelable row object that extends
 * TableObject. An item can be built empty, from a JSON object that fills only four fields, by
 * copying a FavoriteVideoItem or TodayVideoItem field for field, or from a Parcel written by
 * writeToParcel. Setters return this so calls can be chained. Equality and hashing rest on index
 * alone.
 */
package io.tm.kpop.stream.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.tm.kpop.stream.common.Util;

import org.json.JSONObject;

public class VideoItem extends TableObject {
    /**
     * Only the Parcel constructor and setRowId assign the row id, so every other constructor
     * leaves it at 0.
     */
    private long id;
    /**
     * This is the sole key of equals and hashCode, so two items with the same index compare equal
     * whatever their other fields hold.
     */
    private int index;
    private String kind;
    private String etag;
    private String videoId;
    private String channelId;
    private String channelTitle;
    private String channelThumbnail;
    private int channelCategory;
    private String title;
    private String description;
    private String thumbnail;
    private String duration;
    private long publishedAt;
    private long historyAt;
    private int viewCount;

    public VideoItem() {
    }

    /**
     * Reads video_id, title, thumbnail and duration through Util.optString. Every other field
     * keeps its Java default (null, 0 or 0L).
     */
    public VideoItem(JSONObject jsonObject) {
        videoId = Util.optString(jsonObject,"video_id");
        title = Util.optString(jsonObject,"title");
        thumbnail = Util.optString(jsonObject,"thumbnail");
        duration = Util.optString(jsonObject,"duration");
    }

    /**
     * Copies every field except the row id, so a copied item has row id 0 until setRowId is
     * called.
     */
    public VideoItem(FavoriteVideoItem item){
        this.index = item.getIndex();
        this.kind = item.getKind();
        this.etag = item.getEtag();
        this.videoId = item.getVideoId();
        this.channelId = item.getChannelId();
        this.channelTitle = item.getChannelTitle();
        this.channelThumbnail = item.getChannelThumbnail();
        this.channelCategory = item.getChannelCategory();
        this.title = item.getTitle();
        this.description = item.getDescription();
        this.thumbnail = item.getThumbnail();
        this.duration = item.getDuration();
        this.publishedAt = item.getPublishedAt();
        this.historyAt = item.getHistoryAt();
        this.viewCount = item.getViewCount();
    }

    /**
     * Copies the same fields as the favorite constructor, taking them from a TodayVideoItem; the
     * row id again stays 0.
     */
    public VideoItem(TodayVideoItem item){
        this.index = item.getIndex();
        this.kind = item.getKind();
        this.etag = item.getEtag();
        this.videoId = item.getVideoId();
        this.channelId = item.getChannelId();
        this.channelTitle = item.getChannelTitle();
        this.channelThumbnail = item.getChannelThumbnail();
        this.channelCategory = item.getChannelCategory();
        this.title = item.getTitle();
        this.description = item.getDescription();
        this.thumbnail = item.getThumbnail();
        this.duration = item.getDuration();
        this.publishedAt = item.getPublishedAt();
        this.historyAt = item.getHistoryAt();
        this.viewCount = item.getViewCount();
    }

    /**
     * super(in) must run first because writeToParcel writes TableObject's data before this class's
     * fields. The reads below follow the write order exactly, so reordering or adding a field on
     * one side only shifts every later value.
     */
    public VideoItem(Parcel in) {
        super(in);
        id = in.readLong();
        index = in.readInt();
        kind = in.readString();
        etag = in.readString();
        videoId = in.readString();
        channelId = in.readString();
        channelTitle = in.readString();
        channelThumbnail = in.readString();
        channelCategory = in.readInt();
        title = in.readString();
        description = in.readString();
        thumbnail = in.readString();
        duration = in.readString();
        publishedAt = in.readLong();
        historyAt = in.readLong();
        viewCount = in.readInt();
    }

    /**
     * Lets Android rebuild items, and arrays of them, from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent's state before this class's sixteen fields, which the Parcel
        // constructor reads back in this exact order.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeInt(index);
        dest.writeString(kind);
        dest.writeString(etag);
        dest.writeString(videoId);
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(channelThumbnail);
        dest.writeInt(channelCategory);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(thumbnail);
        dest.writeString(duration);
        dest.writeLong(publishedAt);
        dest.writeLong(historyAt);
        dest.writeInt(viewCount);
    }

    @Override
    public boolean equals(Object obj) {
        // For example, two items with index 5 but different video ids are equal, which affects
        // hash-based collections and list lookups by equality. Instances of a subclass also pass
        // the instanceof test.
        return obj instanceof VideoItem && index == ((VideoItem) obj).index;
    }

    @Override
    public int hashCode() {
        // Returns index itself, consistent with equals, so equal items share a hash.
        return index;
    }

    public long getRowId() {
        return id; }
    /**
     * Setters return this; for example, new VideoItem().setIndex(3).setTitle(t) builds an item in
     * one expression.
     */
    public VideoItem setRowId(long id) {
        this.id = id;
        return this; }

    public int getIndex() {
        return index; }
    public VideoItem setIndex(int index) {
        this.index = index;
        return this; }

    public String getKind() {
        return kind; }
    public VideoItem setKind(String kind) {
        this.kind = kind;
        return this; }

    public String getEtag() {
        return etag; }
    public VideoItem setEtag(String etag) {
        this.etag = etag;
        return this; }

    public String getVideoId() {
        return videoId; }
    public VideoItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this; }

    public String getChannelId() {
        return channelId; }
    public VideoItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this; }

    public String getChannelTitle() {
        return channelTitle; }
    public VideoItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this; }

    public String getChannelThumbnail() {
        return channelThumbnail; }
    public VideoItem setChannelThumbnail(String channelThumbnail) {
        this.channelThumbnail = channelThumbnail;
        return this; }

    public int getChannelCategory() {
        return channelCategory; }
    public VideoItem setChannelCategory(int channelCategory) {
        this.channelCategory = channelCategory;
        return this; }

    public String getTitle() {
        return title; }
    public VideoItem setTitle(String title) {
        this.title = title;
        return this; }

    public String getDescription() {
        return description; }
    public VideoItem setDescription(String description) {
        this.description = description;
        return this; }

    public String getThumbnail() {
        return thumbnail; }
    public VideoItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this; }

    public String getDuration() {
        return duration; }
    public VideoItem setDuration(String duration) {
        this.duration = duration;
        return this; }

    public long getPublishedAt() {
        return publishedAt; }
    public VideoItem setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
        return this; }

    public long getHistoryAt() {
        return historyAt; }
    public VideoItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;
        return this; }

    public int getViewCount() {
        return viewCount; }
    public VideoItem setViewCount(int viewCount) {
        this.viewCount = viewCount;
        return this; }
}
