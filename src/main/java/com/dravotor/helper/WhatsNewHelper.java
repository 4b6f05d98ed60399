/*
 * Decides whether to show a what's-new screen by comparing the version stored in the
 * "whatsnew_helper" preferences with the installed versionCode. A stored 0 yields a helper whose
 * onWhatsNew starts WhatsNew0to36Activity; any other stored value yields one whose onWhatsNew does
 * nothing. setWhatsNewShown stores the current version, so later instances get the empty helper,
 * and reset clears the preferences so the screen is chosen again.
 */
package com.dravotor.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dravotor.WhatsNew0to36Activity;
import com.dravotor.dev.BDBLog;

public abstract class WhatsNewHelper
{
    protected Context context;
    
    protected int currentVersion = 0;
    
    protected int lastVersion = 0;
    
    private WhatsNewHelper(Context context)
    {
        this.context = context;
    }
    
    public static final WhatsNewHelper newInstance(Context context)
    {
        SharedPreferences whatsNewSP = context.getSharedPreferences("whatsnew_helper", Context.MODE_PRIVATE);
        int lastVer = whatsNewSP.getInt("last_version", 0);
        int currentVer = 0;
        try
        {
            // On NameNotFoundException currentVer stays 0; since only lastVer decides the
            // subclass, the screen can still be chosen.
            PackageInfo pckInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVer = pckInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        WhatsNewHelper instance = onCreateInstance(context, lastVer, currentVer);
        instance.lastVersion = lastVer;
        instance.currentVersion = currentVer;
        
        return instance;
    }
    
    /**
     * Clearing removes every key, so "last_version" reads back as 0 and the next newInstance picks
     * the screen helper.
     */
    public static final void reset(Context context)
    {
        SharedPreferences whatsNewSP = context.getSharedPreferences("whatsnew_helper", Context.MODE_PRIVATE);
        whatsNewSP.edit().clear().commit();
    }
    
    public abstract void onWhatsNew();
    
    protected static WhatsNewHelper onCreateInstance(Context context, int lastVer, int currentVer)
    {
        BDBLog.d("init whats new from version "+ lastVer +" to version " + currentVer);
        
        // Any nonzero stored value, including one below 36, gets the empty helper.
        if (lastVer == 0)
            return new WhatsNewHelper36(context);
        
        return new WhatsNewHelper(context)
        {
            @Override
            public void onWhatsNew()
            {
            }
        };
    }
    
    /**
     * * What's new handler for version 36
     * 
     */
    private static class WhatsNewHelper36 extends WhatsNewHelper
    {
        private WhatsNewHelper36(Context c)
        {
            super(c);
        }

        @Override
        public void onWhatsNew()
        {
            this.context.startActivity(new Intent(this.context, WhatsNew0to36Activity.class));
        }
    }
    
    /**
     * Commits synchronously and returns true regardless of the commit result.
     */
    public boolean setWhatsNewShown()
    {
        Log.d("bdb", "whats new success! set current whats new version to " + this.currentVersion);
        
        SharedPreferences whatsNewSP = this.context.getSharedPreferences("whatsnew_helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = whatsNewSP.edit();
        edit.putInt("last_version", this.currentVersion);
        edit.commit();
        
        return true;
    }
}
