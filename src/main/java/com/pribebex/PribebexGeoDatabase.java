/*
 * Copies the bundled database asset into app files storage, keyed to the package's lastUpdateTime
 * stored in preferences. get returns the existing file while that stamp matches. Otherwise it
 * copies to a temp file, syncs it, checks it by querying settlements, renames it over the target
 * and only then records the stamp. The method is synchronized, so callers never race on the temp
 * file.
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Installs the single read-only GEO database into shared private storage. */
public final class PribebexGeoDatabase {
    private static final String ASSET = "pribebex_geo_android.db", VERSION="installed_package_update", PREFS="pribebex_geo_shared_database";
    private PribebexGeoDatabase() {}
    public static synchronized File get(Context context) throws IOException {
        Context app=context.getApplicationContext(); File output=new File(app.getFilesDir(),ASSET);
        long pkg; try{PackageManager pm=app.getPackageManager();
            pkg=pm.getPackageInfo(app.getPackageName(),0).lastUpdateTime;
        }catch(Exception error){throw new IOException("Cannot determine PRIBEBEX GEO package version",error);}
        // The file is reused only if it is larger than 100 bytes and the stored stamp equals the
        // current one. The default of -1 forces a copy on first run.
        SharedPreferences p=app.getSharedPreferences(PREFS,Context.MODE_PRIVATE); if(output.isFile()&&output.length()>100&&p.getLong(VERSION,-1)==pkg) return output;
        File tmp=new File(app.getFilesDir(),ASSET+".tmp");
        try{
        // The sync flushes the bytes to disk before the rename makes them visible as the real
        // file.
        try(InputStream in=app.getAssets().open(ASSET);FileOutputStream out=new FileOutputStream(tmp,false)){byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);out.getFD().sync();}
        // An unreadable file or a missing settlements table throws here and aborts the install
        // before the target is replaced.
        try(SQLiteDatabase d=SQLiteDatabase.openDatabase(tmp.getAbsolutePath(),null,SQLiteDatabase.OPEN_READONLY)){d.rawQuery("SELECT 1 FROM settlements LIMIT 1",null).close();}
        if(!tmp.renameTo(output))throw new IOException("Cannot atomically install shared PRIBEBEX GEO database");
        // The stamp is written only after the rename, so an interruption before this point leads
        // to another copy on the next call.
        if(!p.edit().putLong(VERSION,pkg).commit())throw new IOException("Cannot save PRIBEBEX GEO database version");
        // Removes files with these names from the cache directory.
        new File(app.getCacheDir(),"pribebex_geo_android.db").delete();new File(app.getCacheDir(),"pribebex_geo_radius_readonly.db").delete();new File(app.getCacheDir(),"pribebex_weather_geo_picker.db").delete();
        }catch(Throwable failure){if(tmp.exists())tmp.delete();throw failure;}
        if(tmp.exists())tmp.delete();return output;
    }
}
