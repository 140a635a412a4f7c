/*
 * Builds a home screen of seven horizontal carousels: six rows of channels read from the local
 * database by category, and one row of trending videos scraped from a playlist web page.
 * onCreateView calls initView, which binds each RecyclerView to a horizontal LinearLayoutManager
 * and an adapter, then fills the channel rows with refreshList and the video row with
 * refreshTrending. Channel rows are reshuffled on every fill, and tapping a channel opens its
 * detail screen. The video row is filled by GetTrendingListTask, which downloads the page off the
 * main thread, extracts the JSON embedded in a script tag and copies the parsed items into
 * trendList on the main thread.
 */
package io.tm.kpop.stream.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.ChannelVideoAdapter;
import io.tm.kpop.stream.adapter.MyIDolChannelAdapter;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainTVFragment extends BaseFragment {
    /**
     * Callback for the host screen; it receives the trending video the user tapped so the host can
     * open a player for it.
     */
    public interface MainTVFragmentListener {
        void onOpenPlayer(VideoItem item);
    }

    /**
     * Stays null until setListener is called; while it is null, taps on trending videos are
     * ignored.
     */
    MainTVFragmentListener listener = null;

    /**
     * Each carousel uses four fields: its view, its adapter, its backing list and its layout
     * manager. The list object given to the adapter is later cleared and refilled in place rather
     * than replaced.
     */
    RecyclerView coverLv;
    MyIDolChannelAdapter coverAdapter;
    ArrayList<ChannelItem> coverList;
    LinearLayoutManager coverManager;

    RecyclerView lyricsLv;
    MyIDolChannelAdapter lyricsAdapter;
    ArrayList<ChannelItem> lyricsList;
    LinearLayoutManager lyricsManager;

    RecyclerView agencyLv;
    MyIDolChannelAdapter agencyAdapter;
    ArrayList<ChannelItem> agencyList;
    LinearLayoutManager agencyManager;

    RecyclerView channelLv;
    MyIDolChannelAdapter channelAdapter;
    ArrayList<ChannelItem> channelList;
    LinearLayoutManager channelManager;

    RecyclerView reactionLv;
    MyIDolChannelAdapter reactionAdapter;
    ArrayList<ChannelItem> reactionList;
    LinearLayoutManager reactionManager;

    RecyclerView othersLv;
    MyIDolChannelAdapter othersAdapter;
    ArrayList<ChannelItem> othersList;
    LinearLayoutManager othersManager;

    /**
     * Unlike the six channel rows, this row holds VideoItem entries and uses ChannelVideoAdapter
     * with the item_trend_video layout.
     */
    RecyclerView trendLv;
    ChannelVideoAdapter trendAdapter;
    ArrayList<VideoItem> trendList;
    LinearLayoutManager trendManager;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_tv;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // All view binding and the first data load happen here, so every list and adapter exists
        // before any refresh runs.
        initView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to the superclass; a change in visibility triggers no reload.
        super.setUserVisibleHint(isVisibleToUser);
    }


    public void setListener(MainTVFragmentListener l){
        listener = l;
    }

    /**
     * Tapping a channel opens ChannelDetailActivity with the item under Common.INTENT_CHANNEL_ITEM.
     * Long-click, recommend, delete and drag do nothing on this screen.
     */
    MyIDolChannelAdapter.MyIDolChannelAdapterListener iDolChannelAdapterListener = new MyIDolChannelAdapter.MyIDolChannelAdapterListener() {
        @Override
        public void OnItemClick(int position, ChannelItem item) {
            // The whole ChannelItem travels as an extra, so putExtra needs it to be Serializable
            // or Parcelable.
            Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
            intent.putExtra(Common.INTENT_CHANNEL_ITEM, item);
            startActivity(intent);
        }

        @Override
        public void OnItemLongClick(int position, ChannelItem item) {

        }

        @Override
        public void onRecommendButtonClick(int position, ChannelItem item) {

        }

        @Override
        public void onDeleteButtonClick(int position, ChannelItem item) {

        }

        @Override
        public void onStartDrag(ReAbstractViewHolder viewHolder) {

        }

    };

    /**
     * Rebuilds the six channel rows with the same steps for each category: create the list if it
     * is null, otherwise clear it; append what db returns for that category; shuffle; then notify
     * the adapter. If db is null, every row ends up empty but its adapter is still notified. A
     * null or empty query result also leaves its row empty. Because of the shuffle, each call
     * shows a new order; for example, stored channels A, B and C may appear as C, A, B.
     */
    private void refreshList() {
        if(coverList == null){
            coverList = new ArrayList<>();
        }else {
            coverList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_COVER_DANCE);
            if(tmp != null && tmp.size() > 0) {
                coverList.addAll(tmp);
            }
            // Shuffles coverList, which is a separate ArrayList, so tmp keeps the order db
            // returned it in.
            Collections.shuffle(coverList);
        }

        // The null check lets the list be prepared even when no adapter has been created yet.
        if(coverAdapter != null)
            coverAdapter.notifyDataSetChanged();

        if(reactionList == null){
            reactionList = new ArrayList<>();
        }else {
            reactionList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_REACTION);
            if(tmp != null && tmp.size() > 0) {
                reactionList.addAll(tmp);
            }
            Collections.shuffle(reactionList);
        }

        if(reactionAdapter != null)
            reactionAdapter.notifyDataSetChanged();

        if(lyricsList == null){
            lyricsList = new ArrayList<>();
        }else {
            lyricsList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_LYRICS);
            if(tmp != null && tmp.size() > 0) {
                lyricsList.addAll(tmp);
            }
            Collections.shuffle(lyricsList);
        }

        if(lyricsAdapter != null)
            lyricsAdapter.notifyDataSetChanged();

        if(agencyList == null){
            agencyList = new ArrayList<>();
        }else {
            agencyList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_AGENCY);
            if(tmp != null && tmp.size() > 0) {
                agencyList.addAll(tmp);
            }
            Collections.shuffle(agencyList);
        }

        if(agencyAdapter != null)
            agencyAdapter.notifyDataSetChanged();

        if(channelList == null){
            channelList = new ArrayList<>();
        }else {
            channelList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_TV_CHANNEL);
            if(tmp != null && tmp.size() > 0) {
                channelList.addAll(tmp);
            }
            Collections.shuffle(channelList);
        }

        if(channelAdapter != null)
            channelAdapter.notifyDataSetChanged();

        if(othersList == null){
            othersList = new ArrayList<>();
        }else {
            othersList.clear();
        }

        if(db != null){
            List<ChannelItem> tmp = db.getChannelItemsByCategory(ChannelItem.CATEGORY_OTHERS);
            if(tmp != null && tmp.size() > 0) {
                othersList.addAll(tmp);
            }
            Collections.shuffle(othersList);
        }

        if(othersAdapter != null)
            othersAdapter.notifyDataSetChanged();
    }
    /**
     * Set on the background thread in doInBackground to record which script marker matched, and
     * read in onPostExecute for a debug toast. It is never cleared, so a later run that matches
     * nothing still shows the earlier value.
     */
    String debug_message_init = "";
    /**
     * Binds all seven carousels and then loads them. The six channel rows share
     * iDolChannelAdapterListener and the item_channel_tv layout, while the trending row has its
     * own adapter and listener.
     */
    private void initView(){
        coverLv = fv(R.id.lv_dance_cover);
        coverList = new ArrayList<>();
        // HORIZONTAL orientation with reverseLayout set to false makes the row scroll sideways,
        // starting from its first item.
        coverManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        coverLv.setLayoutManager(coverManager);
        coverAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, coverList, iDolChannelAdapterListener);
        coverLv.setAdapter(coverAdapter);

        reactionLv = fv(R.id.lv_reaction);
        reactionList = new ArrayList<>();
        reactionManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        reactionLv.setLayoutManager(reactionManager);
        reactionAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, reactionList, iDolChannelAdapterListener);
        reactionLv.setAdapter(reactionAdapter);

        lyricsLv = fv(R.id.lv_lyrics);
        lyricsList = new ArrayList<>();
        lyricsManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        lyricsLv.setLayoutManager(lyricsManager);
        lyricsAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, lyricsList, iDolChannelAdapterListener);
        lyricsLv.setAdapter(lyricsAdapter);

        agencyLv = fv(R.id.lv_agency);
        agencyList = new ArrayList<>();
        agencyManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        agencyLv.setLayoutManager(agencyManager);
        agencyAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, agencyList, iDolChannelAdapterListener);
        agencyLv.setAdapter(agencyAdapter);

        channelLv = fv(R.id.lv_channel);
        channelList = new ArrayList<>();
        channelManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        channelLv.setLayoutManager(channelManager);
        channelAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, channelList, iDolChannelAdapterListener);
        channelLv.setAdapter(channelAdapter);

        othersLv = fv(R.id.lv_others);
        othersList = new ArrayList<>();
        othersManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        othersLv.setLayoutManager(othersManager);
        othersAdapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_channel_tv, othersList, iDolChannelAdapterListener);
        othersLv.setAdapter(othersAdapter);

        trendLv = fv(R.id.lv_trend);
        // Starting with a new empty list means the refreshTrending call below always starts a
        // network fetch rather than a reshuffle.
        trendList = new ArrayList<>();
        trendManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        trendLv.setLayoutManager(trendManager);
        trendAdapter = new ChannelVideoAdapter(getActivity(), R.layout.item_trend_video, trendList, trendAdapterListener);
        trendLv.setAdapter(trendAdapter);

        // Channel rows come from local data and fill right away; the trending row fills later,
        // when the background task finishes.
        refreshList();
        refreshTrending();
    }

    /**
     * Only item clicks do anything; long clicks and the ads close button are ignored on this
     * screen.
     */
    ChannelVideoAdapter.ChannelVideoAdapterListener trendAdapterListener = new ChannelVideoAdapter.ChannelVideoAdapterListener() {
        @Override
        public void OnItemClick(int position, VideoItem item) {
            // Forwards the tapped video to the host; the fragment does not open a player itself.
            if(listener != null){
                listener.onOpenPlayer(item);
            }
        }

        @Override
        public void OnItemLongClick(int position, VideoItem item) {

        }

        @Override
        public void onAdsCloseButtonClick(int position) {

        }
    };

    /**
     * When trending videos are already loaded, it only reshuffles them and scrolls back to the
     * first card, with no new download. When trendList is null or empty, it starts a
     * GetTrendingListTask to fetch the playlist.
     */
    private void refreshTrending(){
        if(trendList != null && trendList.size() > 0) {
            Collections.shuffle(trendList);
            if (trendAdapter != null)
                trendAdapter.notifyDataSetChanged();
            // After a shuffle the old scroll offset would point into a different order, so the row
            // goes back to position 0.
            trendLv.scrollToPosition(0);
        }else{
            new GetTrendingListTask().execute();
        }
    }

    /**
     * Downloads and parses the playlist page on a background thread and returns a list of
     * VideoItem. onPostExecute, which runs on the main thread, replaces trendList's contents with
     * that result.
     */
    class GetTrendingListTask extends AsyncTask<String, Void, ArrayList<VideoItem>> {

        @Override
        protected void onPreExecute() {
            // Makes sure trendList exists before the result arrives, even if the task is started
            // before initView has created it.
            if(trendList == null){
                trendList = new ArrayList<>();
            }
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... params) {
            // Filled as entries are parsed. On any failure it is returned as it stands, which may
            // be empty.
            ArrayList<VideoItem> videos = new ArrayList<>();

            try {
                // Jsoup.connect(...).get() blocks until the page is downloaded and parsed, which
                // is why it runs in doInBackground. A network or HTTP error jumps to the outer
                // catch, and the empty list is returned.
                Document doc = Jsoup.connect(Common.URL_Y + "/playlist?list=" + Common.MAIN_PLAYLIST).get();
                if(doc == null){
                    return null;
                }
                String json;

                // The playlist data is embedded as JSON in one of the page's script tags
                for (Element element : doc.select("script")) {
                    String content = element.toString();
                    // Skips any script that contains neither form of the ytInitialData assignment.
                    if (content.indexOf("var ytInitialData") < 0 &&
                            content.indexOf("window[\"ytInitialData\"]") < 0) continue;
                    // In the window[...] form, a second assignment follows in the same script, so
                    // the text is cut from the first brace up to the ytInitialPlayerResponse
                    // marker.
                    if (content.indexOf("window[\"ytInitialData\"]") >= 0) {
                        json = content.substring(content.indexOf("{"), content.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    } else {
                        // In the var form, everything from the first brace to the end of the
                        // element's text is kept; the trailing part is removed below.
                        json = content.substring(content.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }
                    if (TextUtils.isEmpty(json)) continue;
                    json = json.trim();
                    // Cuts at the last semicolon. For example, the element text <script>var
                    // ytInitialData = {"a":1};</script> becomes {"a":1};</script> after taking
                    // from the first brace, and then {"a":1} after this cut.
                    json = json.substring(0, json.lastIndexOf(";"));
                    if (TextUtils.isEmpty(json)) continue;
                    JSONArray videoListArray;
                    try {
                        // Follows a fixed path through the page data to the playlist's entry
                        // array. It always takes the first tab, the first section and the first
                        // item section. If any key is missing, a JSONException is thrown and
                        // caught below, and this script is skipped.
                        videoListArray = new JSONObject(json).getJSONObject("contents")
                                .getJSONObject("twoColumnBrowseResultsRenderer")
                                .getJSONArray("tabs")
                                .getJSONObject(0)
                                .getJSONObject("tabRenderer")
                                .getJSONObject("content").getJSONObject("sectionListRenderer")
                                .getJSONArray("contents").getJSONObject(0).getJSONObject("itemSectionRenderer").getJSONArray("contents")
                                .getJSONObject(0)
                                .getJSONObject("playlistVideoListRenderer")
                                .getJSONArray("contents");
                        for (int i = 0; i < videoListArray.length(); i++) {
                            // Each entry is parsed in its own try, so a malformed entry, such as
                            // one without playlistVideoRenderer or videoId, is dropped without
                            // losing the others.
                            try {
                                VideoItem item;

                                JSONObject dataObj = videoListArray.getJSONObject(i)
                                        .getJSONObject("playlistVideoRenderer");
                                String videoId = dataObj.getString("videoId");
                                String videoTitle = "";
                                String thumbUrl;

                                // The title comes from simpleText if present, otherwise from the
                                // text of the first run. If the title has neither, it stays an
                                // empty string.
                                if (dataObj.getJSONObject("title").has("simpleText")) {
                                    videoTitle = dataObj.getJSONObject("title").getString("simpleText");
                                } else if (dataObj.getJSONObject("title").has("runs")) {
                                    videoTitle = dataObj.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                }

                                // The thumbnail URL is built from the video id. Tablets get the
                                // maxresdefault image and other devices get the sddefault one.
                                if(Util.isTablet(getActivity())){
                                    thumbUrl = String.format("https://i.ytimg.com/vi_webp/%s/maxresdefault.webp", videoId);
                                }else{
                                    thumbUrl = String.format("https://i.ytimg.com/vi_webp/%s/sddefault.webp", videoId);
                                }
                                // When thumbUrl is empty and the entry carries a thumbnail list,
                                // the URL is taken from the last element of that list.
                                if(TextUtils.isEmpty(thumbUrl) && dataObj.has("thumbnail")){
                                    JSONArray thumbArray = dataObj.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if(thumbArray != null && thumbArray.length() > 0){
                                        thumbUrl = thumbArray.getJSONObject(thumbArray.length() - 1).getString("url");
                                    }
                                }
                                // Skip private videos and entries without an id
                                if(videoTitle.equalsIgnoreCase("[비공개 동영상]") ||
                                        TextUtils.isEmpty(videoId)){
                                    continue;
                                }
                                // Only entries that pass the title and id checks above become
                                // VideoItem objects, so every stored item has a non-empty id.
                                item = new VideoItem();
                                item.setVideoId(videoId);
                                // Falls back to the hqdefault image for the same video id when no
                                // thumbnail URL was found.
                                if(TextUtils.isEmpty(thumbUrl)){
                                    item.setThumbnail(String.format("https://i.ytimg.com/vi_webp/%s/hqdefault.webp", videoId));
                                }else {
                                    item.setThumbnail(thumbUrl);
                                }
                                item.setTitle(videoTitle);
                                videos.add(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns at the first script that yields at least one video. If a matching
                    // script yields none, the search continues with the next script.
                    if (videos.size() > 0) {
                        return videos;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reached when no script produced any video or the download failed; the result is then
            // an empty list.
            return videos;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> list) {
            super.onPostExecute(list);
            // The debug toast names the script form that was matched, and it appears only when
            // LogUtil.DEBUG_MODE is on.
            if(!TextUtils.isEmpty(debug_message_init)){
                if (LogUtil.DEBUG_MODE) {
                    Util.showToast(getActivity(), debug_message_init, true);
                }
            }
            if (trendList == null) {
                trendList = new ArrayList<>();
            }
            // Clears the list and refills it rather than assigning a new one, so the list object
            // the adapter was created with receives the new videos before notifyDataSetChanged.
            trendList.clear();
            trendList.addAll(list);
            if (trendAdapter != null) {
                trendAdapter.notifyDataSetChanged();
            }
        }
    }
}
