/*
 * Builds a tile for each accepted media attachment of a news item and opens full-window viewers
 * for them. addAttachments filters entries through safe() and starts either loadBitmap or
 * loadVideoThumbnail on the shared three-thread IO pool. Both loaders hand back a Bitmap, or null
 * on failure, on the UI thread, and only while the activity is neither finishing nor destroyed.
 * Tapping a tile opens showImage or showVideo, which both get their window from dialog().
 * showVideo relies on the FrameLayout that dialog() installs and sizes the player with
 * CenteredVideoView.
 */
package com.pribebex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NewsMediaController {
    /**
     * addAttachments, loadVideoThumbnail and showVideo's tiles accept only URLs made of this
     * prefix followed by 1 to 18 digits; see safe().
     */
    static final String PREFIX = "https://media.example:8443/media/files/";
    /**
     * 12 MiB, which is 12,582,912 bytes. loadBitmap fails if the declared length or the bytes
     * actually streamed go past this.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * The pool is static, so every controller shares these three threads; further loads wait in
     * the pool's queue until a thread is free.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);

    private final Activity activity;

    /**
     * The loaders call accept at most once, on the UI thread, passing null when the download or
     * decode failed.
     */
    private interface BitmapResult {
        void accept(Bitmap bitmap);
    }

    /**
     * Scales to fit inside the space it is offered while keeping the source aspect ratio. Until
     * setVideoDimensions supplies positive sizes, VideoView's own measuring is used.
     */
    private static final class CenteredVideoView extends VideoView {
        private int sourceWidth; private int sourceHeight;
        CenteredVideoView(Activity activity) { super(activity); }
        void setVideoDimensions(int w,int h){sourceWidth=w;sourceHeight=h;requestLayout();}
        @Override protected void onMeasure(int widthSpec,int heightSpec){
            int screenWidth=MeasureSpec.getSize(widthSpec); int screenHeight=MeasureSpec.getSize(heightSpec);
            if(sourceWidth<=0||sourceHeight<=0||screenWidth<=0||screenHeight<=0){super.onMeasure(widthSpec,heightSpec);return;}
            // The smaller ratio wins so both edges fit. For example, a 1920x1080 source in a
            // 1080x2340 space gives min(0.5625, 2.1667) = 0.5625, which measures as 1080x608.
            double scale=Math.min((double)screenWidth/sourceWidth,(double)screenHeight/sourceHeight);
            // Rounding an extreme ratio could give 0, so each edge is kept at least 1 px.
            int width=Math.max(1,(int)Math.round(sourceWidth*scale)); int height=Math.max(1,(int)Math.round(sourceHeight*scale));
            setMeasuredDimension(width,height);
        }
    }

    NewsMediaController(Activity activity) { this.activity = activity; }

    /**
     * A null list adds nothing. Only indices 0 to 11 are examined, and skipped entries count
     * toward that cap, so a valid thirteenth entry is never shown.
     */
    void addAttachments(LinearLayout root, JSONArray list) {
        if (list == null) return;
        for (int i=0; i<Math.min(list.length(),12); i++) {
            JSONObject item=list.optJSONObject(i);
            if(item==null)continue;
            String url=item.optString("media_url","");
            String type=item.optString("type","");
            // Entries whose URL fails safe() or whose type is neither "img" nor "video" get no
            // tile.
            if(!safe(url) || (!"img".equals(type) && !"video".equals(type)))continue;
            FrameLayout tile=new FrameLayout(activity);
            tile.setBackgroundColor(Color.rgb(29,43,56));
            // The tile is full width and a fixed 190dp tall.
            LinearLayout.LayoutParams tileLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(190));
            tileLp.topMargin=dp(8);
            root.addView(tile,tileLp);

            ImageView image=new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(image,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progress=new ProgressBar(activity);
            tile.addView(progress,new FrameLayout.LayoutParams(dp(32),dp(32),Gravity.CENTER));
            TextView glyph=new TextView(activity);
            glyph.setText("video".equals(type)?"\u25b6":"\u2197");
            glyph.setTextColor(Color.WHITE);
            glyph.setTextSize(32);
            glyph.setGravity(Gravity.CENTER);
            tile.addView(glyph,new FrameLayout.LayoutParams(dp(64),dp(64),Gravity.CENTER));
            // For images the glyph starts hidden, and the image callback reuses it to show the
            // failure text.
            glyph.setVisibility("video".equals(type)?View.VISIBLE:View.GONE);
            tile.setOnClickListener(view->{if("video".equals(type))showVideo(url);else showImage(url);});
            if("img".equals(type)){
                loadBitmap(url,1024,bitmap->{
                    // If the tile was detached from root before the load finished, its views are
                    // left untouched.
                    if(tile.getParent()==null)return;
                    progress.setVisibility(View.GONE);
                    if(bitmap!=null)image.setImageBitmap(bitmap);
                    else{glyph.setText("\u0424\u043e\u0442\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0435");glyph.setTextSize(14);glyph.setVisibility(View.VISIBLE);}
                });
            } else {
                // A null frame only hides the spinner, leaving the play glyph over the dark
                // background.
                loadVideoThumbnail(url,bitmap->{
                    if(tile.getParent()==null)return;
                    progress.setVisibility(View.GONE);
                    if(bitmap!=null)image.setImageBitmap(bitmap);
                });
            }
        }
    }

    /**
     * Grabs a frame from the remote video on the IO pool and always releases the retriever, even
     * after an exception.
     */
    private void loadVideoThumbnail(String source,BitmapResult result){
        IO.execute(()->{
            MediaMetadataRetriever retriever=new MediaMetadataRetriever();
            Bitmap frame=null;
            try{
                // The URL is checked again here because this runs apart from the caller's check.
                if(!safe(source))throw new IllegalArgumentException("Invalid media URL");
                retriever.setDataSource(source,new HashMap<String,String>());
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
                    // The time is in microseconds, so 1_000_000 is the 1 s mark, scaled into a
                    // 720x405 box. If that fails, frame 0 is tried.
                    frame=retriever.getScaledFrameAtTime(1_000_000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,720,405);
                    if(frame==null)frame=retriever.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,720,405);
                } else {
                    frame=retriever.getFrameAtTime(1_000_000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if(frame==null)frame=retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
            }catch(Exception error){Log.w("PribebexNewsVideo","Thumbnail unavailable",error);}
            finally{try{retriever.release();}catch(Exception ignored){}}
            // The frame is copied into an effectively final local so the UI lambda can capture it.
            Bitmap ready=frame;
            activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed())result.accept(ready);});
        });
    }

    /**
     * Downloads an image into memory and decodes it with a power-of-two sample size so neither
     * edge stays much above side*2. Any failure yields null.
     */
    private void loadBitmap(String source,int side,BitmapResult result){
        IO.execute(()->{
            Bitmap out=null;HttpURLConnection conn=null;
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            try{conn=(HttpURLConnection)new URL(source).openConnection();conn.setConnectTimeout(8000);conn.setReadTimeout(15000);conn.setInstanceFollowRedirects(false);
                if(conn.getResponseCode()!=200)throw new Exception("HTTP");if(!conn.getContentType().toLowerCase(Locale.ROOT).startsWith("image/"))throw new Exception("MIME");
                // When the length is unknown, getContentLengthLong returns -1 and passes this
                // check; the read loop then enforces the limit as bytes arrive.
                long size=conn.getContentLengthLong();if(size>MAX_BYTES)throw new Exception("SIZE");
                ByteArrayOutputStream bos=new ByteArrayOutputStream();try(InputStream is=conn.getInputStream()){byte[] b=new byte[8192];int r;while((r=is.read(b))!=-1){if(bos.size()+r>MAX_BYTES)throw new Exception("SIZE");bos.write(b,0,r);}}
                // The first decode reads only the dimensions into bounds, without allocating
                // pixels.
                byte[] data=bos.toByteArray();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);
                // The sample doubles until both edges fit within side*2. For side 1024 and a
                // 5000x3000 image: 1 gives 5000>2048, 2 gives 2500>2048, and 4 gives 1250x750, so
                // inSampleSize is 4.
                BitmapFactory.Options opt=new BitmapFactory.Options();int sample=1;while((bounds.outWidth/sample)>side*2||(bounds.outHeight/sample)>side*2)sample*=2;opt.inSampleSize=sample;out=BitmapFactory.decodeByteArray(data,0,data.length,opt);
            }catch(Exception ignored){}finally{if(conn!=null)conn.disconnect();}
            Bitmap ready=out;activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed())result.accept(ready);});
        });
    }

    /**
     * Black full-window dialog whose content root holds a single FrameLayout; showVideo depends on
     * it being child 0. FEATURE_NO_TITLE must be requested before setContentView.
     */
    private Dialog dialog(){Dialog d=new Dialog(activity,android.R.style.Theme_Material_NoActionBar);d.requestWindowFeature(Window.FEATURE_NO_TITLE);FrameLayout f=new FrameLayout(activity);f.setBackgroundColor(Color.BLACK);d.setContentView(f);if(d.getWindow()!=null){d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));d.getWindow().setDimAmount(0);d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);}return d;}

    private void showImage(String source){
        // The dialog opens empty and the bitmap fills in later. setLayout is applied again after
        // show() so the window stays full size; tapping the image dismisses it.
        Dialog d=dialog();FrameLayout root=d.findViewById(android.R.id.content);ImageView view=new ImageView(activity);view.setScaleType(ImageView.ScaleType.FIT_CENTER);root.addView(view,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));view.setOnClickListener(v->d.dismiss());d.show();if(d.getWindow()!=null)d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // side 2048 lets edges up to 4096 px through undivided. A result that arrives after
        // dismissal, or a null one, is ignored.
        loadBitmap(source,2048,b->{if(d.isShowing()&&b!=null)view.setImageBitmap(b);});
    }

    /**
     * Opens a full-window player with system controls and a status line. That line shows loading
     * text until the video is prepared and an error text if playback fails.
     */
    private void showVideo(String source){
        Dialog d=dialog();
        FrameLayout absoluteRoot=d.findViewById(android.R.id.content);
        // Child 0 is the black FrameLayout that dialog() set as content.
        FrameLayout stage=(FrameLayout)absoluteRoot.getChildAt(0);
        CenteredVideoView video=new CenteredVideoView(activity);
        stage.addView(video,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        MediaController controls=new MediaController(activity);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        TextView status=new TextView(activity);
        status.setText("\u0417\u0430\u0432\u0430\u043d\u0442\u0430\u0436\u0435\u043d\u043d\u044f \u0432\u0456\u0434\u0435\u043e\u2026");
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        stage.addView(status,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56),Gravity.BOTTOM));
        video.setOnPreparedListener(p->{
            status.setVisibility(View.GONE);
            p.setLooping(false);
            // Passing the real video size lets CenteredVideoView re-measure to the letterboxed
            // size before playback starts.
            video.setVideoDimensions(p.getVideoWidth(),p.getVideoHeight());
            video.start();
            controls.show(3000);
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the message goes into the status line instead.
        video.setOnErrorListener((p,what,extra)->{
            status.setText("\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0432\u0456\u0434\u0442\u0432\u043e\u0440\u0438\u0442\u0438 \u0432\u0456\u0434\u0435\u043e ("+what+"/"+extra+"). \u041c\u043e\u0436\u043b\u0438\u0432\u043e, \u0444\u043e\u0440\u043c\u0430\u0442 \u043d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454\u0442\u044c\u0441\u044f.");
            status.setVisibility(View.VISIBLE);
            Log.w("PribebexNewsVideo","Playback error "+what+"/"+extra);
            return true;
        });
        // Any close of the dialog, including back, stops playback.
        d.setOnDismissListener(x->video.stopPlayback());
        d.show();
        // These window changes are made after show(), once the dialog's window is in use.
        Window window=d.getWindow();
        if(window!=null){
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS|WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setBackgroundColor(Color.BLACK);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)window.setNavigationBarContrastEnforced(false);
            View decor=window.getDecorView();
            // Clearing these flags keeps the content out from under the status and navigation bars
            // and drops the light navigation bar style.
            int visibility=decor.getSystemUiVisibility()&~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            decor.setSystemUiVisibility(visibility);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                WindowInsetsController controller=decor.getWindowInsetsController();
                if(controller!=null){
                    // On API 30+ the light navigation-bar appearance is also cleared, so the bar
                    // icons stay light on black.
                    controller.setSystemBarsAppearance(0,WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            }
        }
        // The URI is set only after the listeners are in place, so the prepared and error
        // callbacks are already wired.
        video.setVideoURI(Uri.parse(source));
        video.requestFocus();
    }
    /**
     * For example, PREFIX + "42" passes, while PREFIX + "42.mp4", PREFIX + "" and a 19-digit tail
     * all fail.
     */
    private static boolean safe(String url){if(url==null||!url.startsWith(PREFIX))return false;return url.substring(PREFIX.length()).matches("[0-9]{1,18}");}
    /**
     * Converts dp to pixels, rounded to nearest. With density 2.75, dp(190) = 522.5 + 0.5, which
     * gives 523.
     */
    private int dp(int value){return(int)(value*activity.getResources().getDisplayMetrics().density+0.5f);}
}
