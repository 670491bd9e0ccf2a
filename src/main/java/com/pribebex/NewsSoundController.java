/*
 * Chooses and plays at most one alert sound per incoming news message, using settings from a
 * private SharedPreferences file. The constructor runs three one-time migrations in a fixed order,
 * and the last one forces radius alerts on and keyword alerts off. onNewMessage tries its sources
 * in priority order and gives the first non-null sound to play. play keeps at most one MediaPlayer
 * in the player field and frees it through stop().
 */
package com.pribebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NewsSoundController {
    private static final String PREFS = "pribebex_sound_settings";
    private final Context appContext;
    /**
     * Holds the one active player. play and stop replace or clear it, and the completion and error
     * listeners compare against it.
     */
    private MediaPlayer player;
    private final SharedPreferences prefs;

    /**
     * The migration order matters: migrateDualModes derives the two alert flags first, and then
     * the radius migration overwrites them on its first run.
     */
    NewsSoundController(Context c) {
        appContext = c.getApplicationContext();
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        migrateSounds(prefs);
        migrateDualModes(prefs);
        migrateRadiusDefaults20261108(prefs);
    }

    /**
     * Splits the old single mode into two booleans. A missing mode counts as "keyword", so keyword
     * alerts end up enabled and radius alerts disabled.
     */
    static void migrateDualModes(SharedPreferences prefs) {
        if (prefs.getBoolean("dual_sound_modes_migrated",false)) return;
        String old = prefs.getString("sound_alert_mode","keyword");
        prefs.edit().putBoolean("keyword_alert_enabled","keyword".equals(old)).putBoolean("radius_alert_enabled","radius".equals(old))
            .putBoolean("dual_sound_modes_migrated",true).apply();
    }

    /**
     * Priority order: the isAllClear sound when its setting is on and
     * PribebexGeoRadiusMatcher.matches is true; then the radius sound for other texts; then
     * keyword rules, only while radius alerts are off; then the generic incoming sound.
     */
    void onNewMessage(JSONObject item) {
        if (item==null) return;
        String text=item.optString("text_value","");
        String sound=null;
        boolean clear=prefs.getBoolean("all_clear_enabled",true)&&isAllClear(text);
        if(clear){try{if(PribebexGeoRadiusMatcher.matches(appContext,text))sound=prefs.getString("all_clear_sound","alarm_12");}catch(Exception e){Log.w("PribebexAllClearSound","GEO lookup failed",e);}}
        // Texts that pass isAllClear are excluded here, so a failed geo check in the branch above
        // never falls through to the radius sound.
        if(sound==null&&!isAllClear(text)&&prefs.getBoolean("radius_alert_enabled",true)){
            try{if(PribebexGeoRadiusMatcher.matches(appContext,text))sound=prefs.getString("radius_sound","alarm_5");}catch(Exception e){Log.w("PribebexRadiusSound","GEO lookup failed",e);}
        }
        if(sound==null&&!prefs.getBoolean("radius_alert_enabled",true)&&prefs.getBoolean("keyword_alert_enabled",false)){
            try{
                // Malformed rule JSON ends the keyword search silently, leaving only the incoming
                // fallback.
                JSONArray rules=new JSONArray(prefs.getString("keyword_rules","[]"));
                String lower=text.toLowerCase(Locale.ROOT);
                for(int i=0;i<rules.length();i++){
                    JSONObject rule=rules.optJSONObject(i);
                    if(rule==null||!rule.optBoolean("enabled",true))continue;
                    String word=rule.optString("word","").trim().toLowerCase(Locale.ROOT);
                    // The first enabled matching rule wins. If its sound is empty, sound becomes
                    // "", which skips the incoming fallback and plays nothing.
                    if(!word.isEmpty()&&keywordMatches(lower,word)){sound=rule.optString("sound","");break;}
                }
            }catch(Exception ignored){}
        }
        if(sound==null&&prefs.getBoolean("incoming_enabled",false)) sound=prefs.getString("incoming_sound","alarm_1");
        if(sound!=null&&!sound.isEmpty())play(sound);
    }

    /**
     * Tokens are compared after NFKC normalization, Ukrainian-locale lowercasing and the character
     * folds below.
     */
    private static boolean isAllClear(String text){
        // Folds Cyrillic/Latin look-alikes so the tokens below are compared in normalized form
        String normalized=Normalizer.normalize(text==null?"":text,Normalizer.Form.NFKC).toLowerCase(new Locale("uk"))
            .replace('\u0456','i').replace('\u0457','i').replace('\u0454','\u0435')
            .replace('\u044b','\u0438').replace('\u0439','\u0438').replace('o','\u043e')
            .replace('a','\u0430').replace('e','\u0435').replace('p','\u0440')
            .replace('c','\u0441');
        String target="\u0432i\u0434\u0431i\u0438";
        for(String token:normalized.split("[^\\p{L}\\p{N}]+")){
            if(token.isEmpty())continue;
            if(token.equals("\u0432i\u0434\u0431i\u0438")||token.equals("\u0432\u0438\u0434\u0431i\u0438")||token.equals("\u0432i\u0434\u0431\u043e\u0438")||token.equals("\u0432\u0438\u0434\u0431\u043e\u0438")||token.equals("\u043e\u0442\u0431\u043e\u0438")||token.equals("\u0432i\u0434\u0431\u043e\u044e")||token.equals("\u0432\u0438\u0434\u0431\u043e\u044e"))return true;
            // A token of 5 to 7 characters also counts when it is within one edit of target, which
            // is 6 characters long.
            if(token.length()>=5&&token.length()<=7&&editDistanceAtMostOne(token,target))return true;
        }
        return false;
    }

    /**
     * A keyword containing a space matches as a plain substring. Keys of 5 characters or fewer
     * need an exact token match. Longer keys also accept looser token matches, checked below.
     */
    static boolean keywordMatches(String text,String keyword){
        if(text==null||keyword==null)return false;
        String key=keyword.trim().toLowerCase(Locale.ROOT);
        if(key.isEmpty())return false;
        String lower=text.toLowerCase(Locale.ROOT);
        if(key.indexOf(' ')>=0)return lower.contains(key);
        for(String tok:lower.split("[^\\p{L}\\p{N}]+")){
            if(tok.isEmpty())continue;
            if(key.length()<=5){
                if(tok.equals(key))return true;
                continue;
            }
            if(tok.equals(key))return true;
            // Sharing the key's first five characters is enough. For example, the key "evacuation"
            // matches the token "evacuate".
            if(tok.length()>=5&&tok.regionMatches(0,key,0,5))return true;
            // Otherwise, lengths must differ by at most 3 and their common prefix of at least 6
            // characters must be within one edit. For example, "evakuation" against "evacuation"
            // gives one substitution, so it matches.
            if(tok.length()>=6&&Math.abs(tok.length()-key.length())<=3){
                int prefixLength=Math.min(tok.length(),key.length());
                if(prefixLength>=6&&editDistanceAtMostOne(tok.substring(0,prefixLength),key.substring(0,prefixLength)))return true;
            }
        }
        return false;
    }

    /**
     * A single greedy pass: on a mismatch it skips a character in the longer string, or in both
     * when the lengths are equal. Characters left over at the end count as edits.
     */
    private static boolean editDistanceAtMostOne(String a,String b){
        int i=0,j=0,edits=0;
        while(i<a.length()&&j<b.length()){
            if(a.charAt(i)==b.charAt(j)){i++;j++;continue;}
            edits++;
            if(edits>1)return false;
            // For "abxc" against "abc" the first string is longer, so the x is skipped; then c
            // matches, leaving one edit and true.
            if(a.length()>b.length())i++;
            else if(b.length()>a.length())j++;
            else{i++;j++;}
        }
        edits+=(a.length()-i)+(b.length()-j);
        return edits<=1;
    }

    /**
     * Accepts "alarm_" followed by an integer from 1 to 14, such as "alarm_14"; "alarm_15",
     * "alarm_x" and null are rejected.
     */
    static boolean isNewSound(String value){
        if(value==null||!value.startsWith("alarm_"))return false;
        try{int n=Integer.parseInt(value.substring("alarm_".length()));return n>=1&&n<=14;}catch(NumberFormatException e){return false;}
    }
    /**
     * Replaces the incoming sound and any rule sound that fails isNewSound with "alarm_1".
     */
    static void migrateSounds(SharedPreferences p){
        if(p.getBoolean("alarm_library_v1_migrated",false))return;
        SharedPreferences.Editor editor=p.edit();
        String incoming=p.getString("incoming_sound","alarm_1");
        if(!isNewSound(incoming))editor.putString("incoming_sound","alarm_1");
        try{
            JSONArray rules=new JSONArray(p.getString("keyword_rules","[]"));
            boolean changed=false;
            for(int i=0;i<rules.length();i++){
                JSONObject r=rules.optJSONObject(i);
                if(r!=null&&!isNewSound(r.optString("sound",""))){r.put("sound","alarm_1");changed=true;}
            }
            if(changed)editor.putString("keyword_rules",rules.toString());
        }catch(Exception ignored){}
        // The flag is saved even if the rules JSON failed to parse, so this migration never runs
        // again.
        editor.putBoolean("alarm_library_v1_migrated",true).apply();
    }

    private float appVolume(){ return PribebexAlertVolume.effective(appContext); }
    /**
     * Resolves the name to a raw resource, and a missing resource plays nothing. The previous
     * player is stopped first, so sounds never overlap.
     */
    private void play(String sound){
        if(!isNewSound(sound))return;
        int res=appContext.getResources().getIdentifier(sound,"raw",appContext.getPackageName());
        if(res==0)return;
        stop();
        // The listeners act only while player is still mp, so a late callback from a replaced
        // player cannot stop the current one.
        try{MediaPlayer p=MediaPlayer.create(appContext,res);if(p==null)return;player=p;p.setOnCompletionListener(mp->{if(player==mp)stop();});p.setOnErrorListener((mp,w,x)->{if(player==mp)stop();return true;});PribebexAlertVolume.apply(appContext,p);p.start();}catch(Exception e){stop();}
    }
    /**
     * player is cleared before releasing, so a second stop() call finds nothing to release.
     */
    void stop(){MediaPlayer p=player;player=null;if(p!=null){try{p.stop();}catch(Exception ignored){}PribebexAlertVolume.release(p);try{p.release();}catch(Exception ignored){}}}

    /**
     * Forces radius alerts on and keyword alerts off, and keeps any stored radius sound or else
     * writes "alarm_5".
     */
    private static void migrateRadiusDefaults20261108(SharedPreferences prefs){
        if(prefs.getBoolean("radius_defaults_20261108_applied",false))return;
        // commit writes synchronously and reports success. The done flag is part of the same
        // commit, so a failed write leaves the migration to run again on the next construction.
        boolean written=prefs.edit().putBoolean("radius_alert_enabled",true).putBoolean("keyword_alert_enabled",false)
                .putString("radius_sound",prefs.getString("radius_sound","alarm_5")).putBoolean("radius_defaults_20261108_applied",true).commit();
        if(!written)Log.e("PribebexSound","Sound defaults migration failed");
    }
}
