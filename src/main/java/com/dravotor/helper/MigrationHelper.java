/*
 * Works out whether on-disk data needs migrating by comparing the version code last stored in the
 * "migration_helper" preferences with the installed package's versionCode, then returns a helper
 * for that case. Only a stored 0 paired with a current 15 yields the 0-to-15 helper; every other
 * pair yields the base helper, whose migrateOldImages does nothing and returns false. The 0-to-15
 * helper copies each page file from the old external cache/pages/<id>/ tree into images/<id>/,
 * deletes the source, and records the new path in the database under a page id parsed from the
 * filename. setMigrationSuccess is separate from the migration itself: it stores the current
 * version, so the next newInstance sees matching versions and gets the base helper.
 */
package com.dravotor.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.dravotor.setting.Setting;
import com.aldadex.app.dravotor.util.DravoTorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MigrationHelper
{
    /**
     * Used for preferences, the package name and opening the database.
     */
    protected Context context;
    
    /**
     * Installed versionCode; stays 0 if the package lookup fails.
     */
    protected int currentVersion = 0;
    
    /**
     * Version read from preferences, 0 when "last_version" has never been written.
     */
    protected int lastVersion = 0;
    
    /**
     * Private, so instances come only from newInstance; the nested subclass can still call it
     * because it is declared inside this class.
     */
    private MigrationHelper(Context context)
    {
        this.context = context;
    }
    
    public static final MigrationHelper newInstance(Context context)
    {
        SharedPreferences migrateSP = context.getSharedPreferences("migration_helper", Context.MODE_PRIVATE);
        int lastVer = migrateSP.getInt("last_version", 0);
        int currentVer = 0;
        try
        {
            // If the lookup throws NameNotFoundException, currentVer stays 0, so onCreateInstance
            // falls through to the base helper.
            PackageInfo pckInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVer = pckInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        // The versions are assigned after construction, so subclass constructors cannot see them;
        // they are only valid in later method calls.
        MigrationHelper instance = onCreateInstance(context, lastVer, currentVer);
        instance.lastVersion = lastVer;
        instance.currentVersion = currentVer;
        
        return instance;
    }
    
    protected static MigrationHelper onCreateInstance(Context context, int lastVer, int currentVer)
    {
        // Exact match only: for example lastVer 0 with currentVer 16, or lastVer 14 with
        // currentVer 15, both get the base helper and no migration.
        if (lastVer == 0 && currentVer == 15)
            return new MigrationHelper0to15(context);
        
        return new MigrationHelper(context);
    }
    
    public boolean migrateOldImages()
    {
        return false;
    }
    
    /**
     * Writes currentVersion with a synchronous commit and returns true whatever commit reports;
     * after storing 15, a later newInstance at versionCode 15 reads lastVer 15 and gets the base
     * helper.
     */
    public boolean setMigrationSuccess()
    {
        Log.d("bdb", "migrating success! set current migration version to " + this.currentVersion);
        
        SharedPreferences migrateSP = this.context.getSharedPreferences("migration_helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = migrateSP.edit();
        edit.putInt("last_version", this.currentVersion);
        edit.commit();
        
        return true;
    }
    
    /**
     * * Migration handler to version 15
     * 
     */
    private static class MigrationHelper0to15 extends MigrationHelper
    {
        MigrationHelper0to15(Context c)
        {
            super(c);
        }
        
        /**
         * Returns true only when storage is mounted, the old pages directory exists and has
         * entries, and every page copy succeeds; an unmounted card, a missing directory or an
         * empty one all give false.
         */
        @Override
        public boolean migrateOldImages()
        {
            Log.d("bdb", "migrating images from version "+ this.lastVersion +" to version " + this.currentVersion  );
            
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                Log.d("bdb", "sd card available, start migrating"  );
                
                File root = Environment.getExternalStorageDirectory();
                
                // old location for pages
                StringBuffer oldLoc = new StringBuffer();
                oldLoc.append("Android/data/").append(context.getPackageName()).append("/cache/pages/");
                // Resolves to <external storage root>/Android/data/<package>/cache/pages/, whose
                // entries are expected to be one directory per komik id.
                File oldDir = new File(root.getPath(), oldLoc.toString());
                if (!oldDir.exists())
                {
                    Log.d("bdb", "old data directory not exist, at path : " + oldDir.getPath()  );
                    return false;
                }
                else
                {
                    Log.d("bdb", "populate images directory"  );
                    
                    // these files is the komik id
                    File [] ids = oldDir.listFiles();
                    // listFiles returns null when the path is not a directory or cannot be read,
                    // so both checks are needed before iterating.
                    if (oldDir.isDirectory() && ids != null && ids.length > 0)
                    {
                        Log.d("bdb", "count : " + ids.length  );
                        // Stays true only while every page copy succeeds.
                        boolean allMoved = true;
                        for (File idFile : ids)
                        {
                            String id = idFile.getName();
                            
                            Log.d("bdb", "start migrating komik for id " + id  );
                            
                            // these files is page id
                            File [] pages = idFile.listFiles();
                            // An entry that is a plain file gives null here and is skipped without
                            // clearing allMoved.
                            if (pages != null && pages.length > 0)
                            {
                                for (File p : pages)
                                {
                                    Log.d("bdb", "-- move komik for id " + id + " with path "+ p.getPath() );
                                    
                                    // move file into new destination
                                    String newFilePath = this.moveFileToNewFolder(p, id);
                                    if (newFilePath != null)
                                    {
                                        // remove old file
                                        Log.d("bdb", "-- removing old file at path : " + p.getPath()  );
                                        // The source is deleted only after a copy path came back,
                                        // so a page whose copy failed stays in the old directory.
                                        DravoTorUtil.removeFile(p);
                                        
                                        // update with new location
                                        Log.d("bdb", "-- update db with local image path"  );
                                        // A fresh database helper is opened and closed for each
                                        // page; close is called even when open returned false.
                                        DatabaseHelper helper = new DatabaseHelper(context);
                                        if (helper.open())
                                        {
                                            // Image size type defaults to large for any setting
                                            // other than "small" or "medium", matched without
                                            // regard to case.
                                            int type = DatabaseHelper.IMAGE_TYPE_LARGE;
                                            
                                            Setting setting = Setting.load(context);
                                            if (setting == null)
                                                setting = new Setting();
                                            
                                            String setVal = setting.getImageSetting();
                                            if (setVal.equalsIgnoreCase("small"))
                                                type = DatabaseHelper.IMAGE_TYPE_SMALL;
                                            else if (setVal.equalsIgnoreCase("medium"))
                                                type = DatabaseHelper.IMAGE_TYPE_MED;
                                            
                                            // If no id can be parsed, the file has already been
                                            // copied and its source deleted, but the database
                                            // keeps the old location and allMoved still stays
                                            // true.
                                            String pageId = this.getPageIdFromOldPageFile(p.getPath());
                                            if (pageId != null)
                                            {
                                                Log.d("bdb", "-- update with image setting " + setVal + " and new file path : "+ newFilePath + " for komik id " + id
                                                    + " and page id : " + pageId  );
                                                helper.updateLocalPage(type, newFilePath, id, pageId);
                                            }
                                            else
                                                Log.d("bdb", "-- unable to extract page id from filename : " + p.getPath()  );
                                        }
                                        helper.close();
                                    }
                                    else
                                    {
                                        allMoved = false;
                                    }
                                }
                            }
                            else
                            {
                                Log.d("bdb", "image directory of id : " + id +"is not directory or is empty"  );
                            }
                        }
                        
                        // remove the cache dir
                        StringBuffer cacheLoc = new StringBuffer();
                        cacheLoc.append("Android/data/").append(context.getPackageName());
                        cacheLoc.append("/cache/");
                        
                        // This is the parent of the pages directory, so removing it also removes
                        // anything else stored under cache/.
                        File cacheDir = new File(root.getPath(), cacheLoc.toString());
                        Log.d("bdb", "will delete old cache file : "+ cacheDir.getPath()  );
                        
                        // The whole old cache directory is removed only when every page was
                        // copied; otherwise the pages left behind are kept and false is returned.
                        if (allMoved)
                        {
                            DravoTorUtil.removeFile(cacheDir);
                        }
                        
                        Log.d("bdb", "images migration done!"  );
                        
                        return allMoved;
                    }
                    else
                    {
                        Log.d("bdb", "file is not directory or is empty"  );
                        return false;
                    }
                }
            }
            else
            {
                Log.d("bdb", "sd card unavailable!"  );
                return false;
            }
        }
        
        /**
         * Takes the last path segment, drops everything from the first dot, then keeps the text
         * after the last hyphen: ".../pages/42/abc-7.jpg" gives "abc-7.jpg", then "abc-7", then
         * "7"; a name with no hyphen is returned whole.
         */
        private String getPageIdFromOldPageFile(String path)
        {
            Log.d("bdb", "---- extract page id from filename"  );
            
            String result = null;
            
            
            String[] cut = path.split("/");
            if (cut != null)
            {
                String withFormat = cut[cut.length - 1];
                Log.d("bdb", "------ filename.format = " + withFormat  );
                
                String[] filenameCut = withFormat.split("\\.");
                if (filenameCut != null && filenameCut.length > 0)
                {
                    String filename = filenameCut[0];
                    Log.d("bdb", "------ filename = " + filename  );
                    
                    String[] filenameChunk = filename.split("\\-");
                    if (filenameChunk != null && filenameChunk.length > 0)
                    {
                        String pageId = filenameChunk[filenameChunk.length - 1];
                        Log.d("bdb", "------ page id = " + pageId  );
                        
                        result = pageId;
                    }
                }
            }
            
            return result;
        }
        
        /**
         * * Move a file from cache folder to local folder
         * 
         */
        private String moveFileToNewFolder(File file, String komikId)
        {
            // Copies into <root>/Android/data/<package>/images/<komikId>/ under the same file name
            // and returns the new path, or null if a directory cannot be created or the copy
            // throws; the source is not deleted here, the caller does that.
            String fileNewPath = null;
            
            File root = Environment.getExternalStorageDirectory();
            
            StringBuffer newLoc = new StringBuffer();
            newLoc.append("Android/data/").append(context.getPackageName());
            newLoc.append("/images/");
            // check the images directory
            File imagesDir = new File(root.getPath(), newLoc.toString());
            // mkdirs returns false for a directory that already exists, so the exists check keeps
            // an existing directory from being treated as a failure.
            if (!imagesDir.exists())
            {
                if (!imagesDir.mkdirs())
                {
                    Log.d("bdb", "---- unable to create new images directory at path : " + imagesDir.getPath()  );
                    return null;
                }
            }
            
            // check the parent for this image
            newLoc.append(komikId).append("/");
            File komikDir = new File(root.getPath(), newLoc.toString());
            if (!komikDir.exists())
            {
                if (!komikDir.mkdirs())
                {
                    Log.d("bdb", "---- unable to new create page directory at path : " + komikDir.getPath()  );
                    return null;
                }
            }
            
            // then copy the file
            File newFile = new File(komikDir, file.getName());
            
            FileInputStream fis = null;
            FileOutputStream fos = null;
            Log.d("bdb", "---- will copy file from "+ file.getPath() +" to "+ newFile.getPath()  );
            try
            {
                fis = new FileInputStream(file);
                // Opening the output truncates any file already at that path, so running the copy
                // again overwrites the earlier copy instead of appending.
                fos = new FileOutputStream(newFile);
                
                byte[] buf = new byte[1024];
                int i = 0;
                
                Log.d("bdb", "---- start copy file"  );
                
                // read returns the count actually filled, which can be less than 1024 on the last
                // chunk, so only i bytes are written each time.
                while ((i = fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, i);
                }
                
                Log.d("bdb", "---- success copy file to "+ newFile.getPath()  );
                
                // Set only after the loop finishes, so any exception during open, read or write
                // leaves the result null.
                fileNewPath = newFile.getPath();
            }
            catch (FileNotFoundException e)
            {
                Log.d("bdb", "---- failed copy file : " + e.toString()  );
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.d("bdb", "---- failed copy file : " + e.toString()  );
                e.printStackTrace();
            }
            finally
            {
                // Both streams are closed in finally; exceptions from close are swallowed and do
                // not change the returned value.
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            
            return fileNewPath;
        }
    }
}
