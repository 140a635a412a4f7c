/*
 * Shows a full-screen, portrait splash animation while it checks the channel-list version in
 * Firebase Realtime Database. When the server version differs from the stored one, it downloads a
 * JSON channel list from Firebase Storage and merges it into the local channel store on a
 * background AsyncTask. The boolean start is the only link between this async work and the
 * animation listener: each async branch ends by setting it, and the listener checks it every time
 * playback ends before opening MainActivity. updateVersion is written in onDataChange and read
 * later in onPostExecute.
 */
package io.tm.kpop.stream.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.data.ChannelItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {

    LottieAnimationView lottieAnimationView;

    /**
     * Written by the Firebase callbacks and onPostExecute and read in onAnimationEnd; once true,
     * the next animation end leaves the splash.
     */
    boolean start = false;
    /**
     * Server version from onDataChange; it is stored only in onPostExecute, so the stored version
     * changes only after a list was downloaded and a merge was attempted.
     */
    String updateVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        //전체 화면 사용으로 타이틀바 삭제하기 위함
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature, because Android rejects window feature requests
        // once content has been added.
        setContentView(R.layout.activity_intro);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //AdMob SDK Init
        MobileAds.initialize(this);

        // The database read starts before the animation plays; its timing does not matter, because
        // the listener checks start at every animation end.
        initChannelData();

        lottieAnimationView = fv(R.id.lottie_splash);

        lottieAnimationView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The splash animation replays until start is true. start becomes true when the
                // server version is missing, empty or equals the stored one, when the read or the
                // download fails, or after onPostExecute. Until then every end restarts playback.
                if(start) {
                    startStream();
                    //리스너 제거하는 코드
                    lottieAnimationView.removeAllAnimatorListeners();
                }else{
                    lottieAnimationView.playAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // First playback; every later replay is started from onAnimationEnd.
        lottieAnimationView.playAnimation();

    }

    private void startStream(){
        // finish removes the splash from the back stack, so pressing back in MainActivity does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void initChannelData(){

        // A single-value read of the whole database root; the listener fires once and is not kept.
        FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Expects version_info/KPOP_STREAM to be a map holding "version" and "list_url";
                // if the node is absent, the app starts without a download.
                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.child("version_info").child("KPOP_STREAM").getValue();
                if(map == null) {
                    start = true;
                    return;
                }

                updateVersion = map.get("version").toString();

                // The comparison ignores case, so a server "V3" against a stored "v3" counts as up
                // to date and skips the download.
                if (TextUtils.isEmpty(updateVersion) || updateVersion.equalsIgnoreCase(sp.getChannelListVersion())) {
                    start = true;
                    return;
                }
                String listUrl = map.get("list_url").toString();
                if(TextUtils.isEmpty(listUrl)) {
                    start = true;
                    return;
                }

                // The download is capped at 1024*1024 bytes (1 MiB). A larger list file fails the
                // task; the failure listener keeps the stored list and version and lets the app
                // start.
                FirebaseStorage.getInstance().getReferenceFromUrl(listUrl).getBytes(1024*1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        String jsonString = null;
                        try {
                            // If decoding throws, jsonString stays null and the task returns false
                            // without parsing.
                            jsonString = new String(bytes, "UTF-8");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Parsing and all database writes run on the AsyncTask's background
                        // thread, not in this callback.
                        new InitChannelListTask().execute(jsonString);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        start = true;
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                start = true;
            }
        });

    }

    /**
     * Merges the downloaded channel list into the stored channels and reports in its result
     * whether the whole merge finished without an exception.
     */
    class InitChannelListTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            String json = strings[0];
            if(json == null) return false;

            try {
                // The list must be a JSON array of objects; an exception at any element ends the
                // merge through the catch, and writes made before it stay in place.
                JSONArray jsonArray = new JSONArray(json);
                ArrayList<ChannelItem> unmatchedChannels = new ArrayList<>();
                // unmatchedChannels starts with every stored channel. Each matched channel is
                // removed, so after the loop it holds only the channels absent from the server
                // list.
                unmatchedChannels.addAll(db.getChannelItems()); //모든 채널 가져오기

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if(item == null) continue;

                    ChannelItem channelItem = new ChannelItem(item);

                    boolean exist = false;
                    for (int j = 0; j < unmatchedChannels.size(); j++) {
                        ChannelItem savedChannelItem = unmatchedChannels.get(j);
                        // Ids match ignoring case. Only unmatchedChannels is searched, so a second
                        // server entry with an already matched id finds nothing and is written as
                        // a new item.
                        if (savedChannelItem.getChannelId().equalsIgnoreCase(channelItem.getChannelId())) {
                            // Category and title always follow the server, while the thumbnail and
                            // banner are taken from the server only when the stored ones are
                            // empty.
                            savedChannelItem.setCategory(channelItem.getCategory());
                            savedChannelItem.setTitle(channelItem.getTitle());
                            //저장된 이미지가 없을 때만 서버 데이터로 채운다
                            if(TextUtils.isEmpty(savedChannelItem.getThumbnail())){
                                savedChannelItem.setThumbnail(channelItem.getThumbnail());
                            }
                            if(TextUtils.isEmpty(savedChannelItem.getBanner())){
                                savedChannelItem.setBanner(channelItem.getBanner());
                            }
                            db.insertOrUpdateChannelItem(savedChannelItem);
                            // The item is removed before the break, so the loop never reads an
                            // index shifted by the removal.
                            unmatchedChannels.remove(j);
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        //새로운 채널이면 채널정보를 저장한다.
                        db.insertOrUpdateChannelItem(channelItem);
                    }
                }
                //가져온 채널id 이외에는 삭제하고 단, 이전에 "즐겨찾기"한 채널은 "기타"로 이동한다.
                for (int i = 0; i < unmatchedChannels.size(); i++) {
                    // Stored channels missing from the server are kept and moved to
                    // CATEGORY_MY_IDOL when isAdded is true, left unchanged if they are already
                    // there, and deleted otherwise.
                    if (unmatchedChannels.get(i).isAdded() && unmatchedChannels.get(i).getCategory() != ChannelItem.CATEGORY_MY_IDOL) {
                        unmatchedChannels.get(i).setCategory(ChannelItem.CATEGORY_MY_IDOL);
                        db.insertOrUpdateChannelItem(unmatchedChannels.get(i));
                    } else if (!unmatchedChannels.get(i).isAdded()) {
                        db.deleteChannelItem(unmatchedChannels.get(i));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean merged) {
            super.onPostExecute(merged);
            // The version is recorded whatever merged is; merged is saved separately with
            // setInitChannelList.
            sp.setChannelListVersion(updateVersion);
            // Lets the next animation end open MainActivity.
            start = true;

            sp.setInitChannelList(merged);

        }
    }


}
