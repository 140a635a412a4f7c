/*
 * Application subclass that builds the app-wide helpers once in onCreate and exposes them, along
 * with device and OS strings, through a static instance. The constructor records the instance and
 * the Build-derived strings, so getInstance is non-null as soon as the framework constructs the
 * application, while the helper getters stay null until onCreate has run. onCreate starts a
 * one-shot Firebase read that fills the ad list asynchronously. Outside debug mode, getAdInfoItems
 * prunes that same list in place by dropping ads whose package already has a launcher activity on
 * the device.
 */
package io.tm.kpop.stream;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.AdInfoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseApplication extends MultiDexApplication {


    private SPController sp;
    private DBController db;
    private ResourceWrapper r;

    private String os;
    private String version;
    private String deviceName;
    private String modelName;

    private ArrayList<AdInfoItem> adInfoItems;

    private static BaseApplication sInstance;

    public BaseApplication() {
        os = "Android "+ Build.VERSION.RELEASE;
        modelName = Build.MODEL;
        sInstance = this;
    }

    public static synchronized BaseApplication getInstance() {
        return sInstance;
    }

    public void onCreate() {
        super.onCreate();
        sp = new SPController(getApplicationContext());
        db = new DBController(getApplicationContext());
        r = new ResourceWrapper(getResources());
        version = Util.getVersion(getApplicationContext());
        deviceName = Build.MODEL;
        initAd();
    }

    /**
     * Assigns an empty list synchronously, so getAdInfoItems never sees null after onCreate.
     * Entries arrive only when the single read of the database root completes, and the list stays
     * empty if the read is cancelled or ad_info is absent.
     */
    private void initAd(){

        adInfoItems = new ArrayList<>();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The cast assumes ad_info is stored as an array, which the database client
                // returns as a List; each element map is passed unchanged to AdInfoItem.
                List<HashMap> data = (List<HashMap>) dataSnapshot.child("ad_info").getValue();

                if(data == null)
                    return;

                AdInfoItem item;
                for(int i=0;i<data.size();i++){
                    item = new AdInfoItem(data.get(i));
                    // Ads for this app's own package are skipped, compared ignoring case, so the
                    // app never lists itself.
                    if(!item.getPackageName().equalsIgnoreCase(getPackageName()))
                        adInfoItems.add(item);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only packages with a launcher activity are seen, since the query is for ACTION_MAIN with
     * CATEGORY_LAUNCHER. The match is a prefix test: an installed package a.b.c counts for pkName
     * a.b. Any exception during the scan yields false.
     */
    private boolean isPackageInstalled(String pkName) {
        boolean isExist = false;

        PackageManager pkManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkAppsInfo = pkManager.queryIntentActivities(mainIntent, 0);

        try {
            for (int i = 0; i < pkAppsInfo.size(); i++) {
                if(pkAppsInfo.get(i).activityInfo.packageName.startsWith(pkName)){
                    isExist = true;
                    break;
                }
            }
        }catch (Exception e) {
            isExist = false;
        }

        return isExist;
    }

    /**
     * Removals hit the shared list itself, walking from the end so indexes still to visit don't
     * shift, and removed ads stay gone for every later caller. Example: [x, y, z] with y
     * installed: i=2 keeps z, i=1 removes y, i=0 keeps x, giving [x, z].
     */
    public ArrayList<AdInfoItem> getAdInfoItems() {

        if(LogUtil.DEBUG_MODE){
            return adInfoItems;
        }else{
            if(adInfoItems.size()>0){
                for(int i=adInfoItems.size()-1 ; i>=0 ; i--){
                    if(isPackageInstalled(adInfoItems.get(i).getPackageName())){
                        adInfoItems.remove(i);
                    }
                }
            }
            return adInfoItems;
        }
    }

    public SPController getSPController() {
        return sp;
    }

    public DBController getDBController() {
        return db;
    }

    public ResourceWrapper getResourceWrapper() {
        return r;
    }

    public String getOS() {
        return os;
    }
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getVersion() {
        return version;
    }
    public String getDeviceName() {
        return deviceName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getOSName(){
        return "Android";
    }

    public static class ResourceWrapper {
        private Resources r;

        public ResourceWrapper(Resources r) {
            this.r = r;
        }

        public int px(int resId) {
            return r.getDimensionPixelSize(resId);
        }

        public String s(int resId) {
            return r.getString(resId);
        }

        public String[] sa(int resId) {
            return r.getStringArray(resId);
        }

        public int c(Context context, int resId) {
            if(context == null){
                return 0;
            }else{
                return ContextCompat.getColor(context, resId);
            }
        }

        public Drawable d(Context context, int resId) {
            if(context == null){
                return null;
            }else{
                return ContextCompat.getDrawable(context, resId);
            }
        }

        public boolean b(int resId) {
            return r.getBoolean(resId);
        }

        public int i(int resId) {
            return r.getInteger(resId);
        }

        /**
         * The value is kept as a string resource and parsed here; Long.parseLong throws
         * NumberFormatException if the text is not a decimal long.
         */
        public long l(int resId) {
            return Long.parseLong(s(resId));
        }
    }
}
