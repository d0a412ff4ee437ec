/*
 * Hosts a native game engine behind a home screen, where the player picks a mode and picture
 * quality, and a game screen built around a 4:3 SurfaceView. Choosing to play runs file download,
 * import and preparation on a background executor and then builds the game screen. Creating the
 * surface starts the engine on its own thread, and when that thread exits the UI returns home and
 * may reload at once for a mode switch or a cloud restore. Shared flags such as started, paused,
 * ending, working and saveBusy decide which actions are allowed at each moment. A save is a
 * three-step exchange: a quick action, an engine message, and a 3-second timeout.
 */
package com.dorsaria.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * ARGB palette shared by every screen; BG also serves as the text colour on gold primary
     * buttons.
     */
    private static final int BG=0xFF0D1918, PANEL=0xFF172725, INK=0xFFF4EAD8, MUTED=0xFFA6B7AD,
            GOLD=0xFFE6BD7A, LINE=0xFF30443D;
    /**
     * Receives the index of the button tapped in a row built by addChoices.
     */
    private interface Choice { void changed(int index); }
    private final NativeEngine engine=new NativeEngine();
    /**
     * A single worker thread, so file preparations run one after another; onDestroy shuts it down.
     */
    private final ExecutorService downloads=Executors.newSingleThreadExecutor();
    /**
     * Counts how many on-screen controls currently hold each engine key, so the engine sees one
     * press and one release however many controls overlap.
     */
    private final SparseIntArray touchKeys=new SparseIntArray();
    /**
     * Set once in onCreate to the "game" folder under internal files; both the game data and the
     * quick save file live there.
     */
    private File gameDir;
    private AudioManager audioManager;
    private AudioFocusRequest focus;
    /**
     * The thread running engine.run; its exit path on the UI thread is what returns the app to the
     * home screen.
     */
    private Thread emulation;
    /**
     * Reassigned by showHome and showGame, so it always points at the label of whichever screen is
     * showing.
     */
    private TextView status;
    private Button pauseButton,saveButton,loadButton,healButton,moreButton,cloudButton,lifeButton;
    private ControlsView left,right;
    private SurfaceView surface;
    private GameOverlayView gameOverlay;
    /**
     * started means the engine thread is running, background means the activity is paused by the
     * system, working means files are being prepared, and ending means a stop was requested but
     * the thread has not yet exited. autoload asks the next engine start to recover the quick
     * save; saveBusy means a save is waiting for the engine's reply.
     */
    private boolean started,paused,background,destroyed,working,optimized=true,autoload,hd=true,ending,saveBusy;
    /**
     * Bumped for each save so that an older 3-second timeout cannot cancel a newer save.
     */
    private int saveSequence;
    /**
     * "1" is the default slot. For any other slot the local save file is put back to its earlier
     * content once the engine reports success.
     */
    private String saveSlot="1";
    /**
     * previousQuickSave keeps the local save bytes from before a save to another slot.
     * cloudRestoreData holds restored bytes until the running session has exited.
     */
    private byte[] previousQuickSave,cloudRestoreData;
    /**
     * Kept so that a configuration change can rebuild the home screen with the same message.
     */
    private String homeMessage;
    /**
     * Nullable. When it is non-null on engine exit, optimized takes this value and the game is
     * loaded again right away.
     */
    private Boolean pendingMode;
    private UiText words;
    private CloudVault cloud;

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        words=new UiText(this);
        // HD defaults to on and is stored in the "ui" preferences by setHd.
        hd=getSharedPreferences("ui",MODE_PRIVATE).getBoolean("hd",true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On Android P and later, content may extend into short-edge display cutouts; mount later
        // pads the root by the safe insets.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){WindowManager.LayoutParams p=getWindow().getAttributes();p.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(p);}
        immersive(); gameDir=new File(getFilesDir(),"game");
        audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        // Negative focus-change codes are losses, so any loss of audio focus pauses the game.
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).setOnAudioFocusChangeListener(c->{if(c<0)pauseGame();}).build();
        cloud=new CloudVault(this,new CloudVault.Host(){public boolean restore(byte[] save){
            // A restore is refused while game files are missing, a preparation is running, or a
            // stop is already pending; returning false reports this to the vault.
            if(!GameFiles.valid(gameDir)||working||ending) return false;
            // While a session runs, the bytes are stashed and the session is stopped, and the
            // thread's exit handler writes them and reloads. Otherwise they are written now and
            // loaded with autoload. Either path forces optimized mode, since pendingMode is true.
            if(started){cloudRestoreData=save;pendingMode=true;endSession();}
            else{try{writeQuick(save);}catch(Exception e){return false;}optimized=true;autoload=true;load(null);}
            return true;}
            // The slot is changed only when no save is pending, because that save still needs its
            // own slot. resumeGame runs first because showCloud paused the game and saveGame
            // refuses to save while paused.
            public void save(String slot){if(!saveBusy)saveSlot=slot;resumeGame();saveGame();}});
        // On "save_ok" the file the engine just wrote is read and handed to the vault. For a slot
        // other than "1", the local file is restored from previousQuickSave, or deleted if none
        // existed, and saveBusy and saveSlot are reset in every case. A failed vault save shows
        // its own toast and returns early. A failed or unsupported save tells the vault it failed.
        engine.messages=m->{if(destroyed)return;if(m.equals("save_ok")){boolean ok=false;try{byte[] data=Files.readAllBytes(saveFile().toPath());ok=cloud.saved(data,saveSlot);if(!saveSlot.equals("1"))if(previousQuickSave!=null)writeQuick(previousQuickSave);else Files.deleteIfExists(saveFile().toPath());}catch(Exception e){toast("本机存档副本写入失败");}saveBusy=false;saveSlot="1";previousQuickSave=null;if(!ok){toast(words.nativeMessage("cloud_save_failed"));return;}}else if(m.equals("save_failed")||m.equals("boss_unsupported")){saveBusy=false;saveSlot="1";cloud.failed();}
            // Every other message, and "save_ok" after a successful upload, is shown as a
            // translated toast.
            toast(words.nativeMessage(m));};
        showHome(null);
    }

    private String tr(int id){return words.get(id);}

    /**
     * Converts dp to pixels, rounded; for example 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} 
    /**
     * Rounded rectangle with a 1 dp border; a stroke of 0 means no border at all.
     */
    private GradientDrawable box(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    private TextView text(String s,int size,int color){TextView t=new TextView(words.context());t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setFontFeatureSettings("kern");t.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));t.setIncludeFontPadding(false);t.setLineSpacing(dp(3),1f);return t;}
    /**
     * Primary buttons are gold with dark text, and others use the panel colour with a border. Text
     * shrinks from 14 sp down to 11 sp to fit, and the minimum sizes are reset so that narrow
     * layouts can squeeze buttons.
     */
    private Button button(String label,boolean primary,Runnable run){Button b=new Button(words.context());b.setText(label);b.setAllCaps(false);b.setTextSize(14);b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));b.setTextColor(primary?BG:INK);b.setAutoSizeTextTypeUniformWithConfiguration(11,14,1,TypedValue.COMPLEX_UNIT_SP);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(dp(48));b.setMinimumHeight(dp(48));b.setPadding(dp(14),dp(8),dp(14),dp(8));b.setStateListAnimator(null);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x336BB398),box(primary?GOLD:PANEL,primary?0:LINE,14),null));b.setOnClickListener(v->run.run());return b;}
    /**
     * A 1 px wide vertical gap of h dp.
     */
    private void space(LinearLayout c,int h){c.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Non-negative widths are read as dp. Negative values pass straight through as MATCH_PARENT
     * (-1) or WRAP_CONTENT (-2).
     */
    private void rowButton(LinearLayout l,Button b,int width){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width>=0?dp(width):width,dp(48));p.setMargins(dp(4),0,dp(4),0);l.addView(b,p);}
    /**
     * Wraps each screen in a root that pads itself by the system bar and cutout insets, so content
     * stays clear of them.
     */
    private void mount(View screen){FrameLayout root=new FrameLayout(this);root.setBackgroundColor(BG);root.addView(screen,new FrameLayout.LayoutParams(-1,-1));root.setOnApplyWindowInsetsListener((v,i)-> {
        int l,t,r,b;
        // On Android R and later the combined system bar and cutout insets come from the Insets
        // API. Older versions use the system window insets, and on P they are widened to the
        // cutout safe insets.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());l=s.left;t=s.top;r=s.right;b=s.bottom;}
        else{l=i.getSystemWindowInsetLeft();t=i.getSystemWindowInsetTop();r=i.getSystemWindowInsetRight();b=i.getSystemWindowInsetBottom();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&i.getDisplayCutout()!=null){l=Math.max(l,i.getDisplayCutout().getSafeInsetLeft());r=Math.max(r,i.getDisplayCutout().getSafeInsetRight());t=Math.max(t,i.getDisplayCutout().getSafeInsetTop());b=Math.max(b,i.getDisplayCutout().getSafeInsetBottom());}}
        // The insets are returned unconsumed. requestApplyInsets makes the new root receive them
        // at once, and immersive mode is applied again after setContentView.
        v.setPadding(l,t,r,b);return i;});setContentView(root);root.requestApplyInsets();immersive();}

    /**
     * Called at startup and after every engine exit, so it first resets all session state before
     * rebuilding the home screen.
     */
    private void showHome(String message) {
        if(destroyed)return;
        // Clearing engine.frames detaches the old overlay, and clearing touchKeys drops any counts
        // left from the last session.
        engine.frames=null;gameOverlay=null;surface=null;started=false;paused=false;ending=false;working=false;homeMessage=message;touchKeys.clear();
        LinearLayout screen=column();screen.setPadding(dp(24),dp(12),dp(24),dp(16));
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);TextView title=text("DORSARIA",18,GOLD);title.setLetterSpacing(.12f);title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));header.addView(title,new LinearLayout.LayoutParams(0,dp(48),1));title.setGravity(Gravity.CENTER_VERTICAL);rowButton(header,button(tr(R.string.cloud_saves),false,this::showCloud),-2);rowButton(header,button(tr(R.string.language),false,()->{if(!working)showLanguage();}),-2);screen.addView(header);space(screen,14);
        // At 580 dp and wider, the hero column and the settings panel sit side by side; otherwise
        // they stack.
        boolean wide=getResources().getConfiguration().screenWidthDp>=580;LinearLayout body=new LinearLayout(this);body.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);body.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout hero=column();hero.setPadding(dp(8),dp(8),dp(wide?30:0),dp(12));TextView badge=text(tr(R.string.native_badge),11,MUTED);badge.setLetterSpacing(.12f);hero.addView(badge);space(hero,10);TextView h=text(tr(R.string.hero_title),getResources().getConfiguration().screenWidthDp<720?24:30,INK);h.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));h.setLineSpacing(dp(1),1f);hero.addView(h);space(hero,8);hero.addView(text(tr(R.string.hero_body),13,MUTED));space(hero,10);AdventureArt art=new AdventureArt(this);art.setBackground(box(PANEL,LINE,20));art.setClipToOutline(true);hero.addView(art,new LinearLayout.LayoutParams(-1,dp(wide?108:132)));space(hero,12);TextView footer=text(tr(R.string.footer),10,MUTED);footer.setLetterSpacing(.08f);hero.addView(footer);body.addView(hero,wide?new LinearLayout.LayoutParams(0,-2,1):new LinearLayout.LayoutParams(-1,-2));
        // A passed message is shown in gold; otherwise the label says whether the files are ready
        // or must be downloaded. The live region lets accessibility services announce later status
        // changes.
        LinearLayout panel=column();panel.setPadding(dp(18),dp(14),dp(18),dp(14));panel.setBackground(box(PANEL,LINE,22));TextView settingsTitle=text(tr(R.string.settings),20,INK);settingsTitle.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));panel.addView(settingsTitle);space(panel,6);status=text(message!=null?message:tr(GameFiles.valid(gameDir)?R.string.ready:R.string.needs_download),12,message==null?MUTED:GOLD);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);panel.addView(status);
        // Play starts fresh, while Continue sets autoload. Continue appears only in optimized mode
        // and only when a quick save file exists.
        space(panel,10);LinearLayout actions=new LinearLayout(this);Button playButton=button(tr(GameFiles.valid(gameDir)?R.string.play:R.string.download_play),true,()->{autoload=false;load(null);});actions.addView(playButton,new LinearLayout.LayoutParams(0,dp(50),1));Button continueButton=button(tr(R.string.continue_save),false,()->{autoload=true;load(null);});LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(50),1);cp.leftMargin=dp(8);actions.addView(continueButton,cp);continueButton.setVisibility(optimized&&saveFile().isFile()?View.VISIBLE:View.GONE);panel.addView(actions);
        // The quality row is built here but added to the panel below the mode row, so the mode
        // toggle can show or hide it.
        space(panel,12);LinearLayout videoChoices=column();videoChoices.setVisibility(optimized?View.VISIBLE:View.GONE);addChoices(videoChoices,new String[]{tr(R.string.hd),tr(R.string.pixels)},hd?0:1,i->setHd(i==0));
        // Switching mode swaps the quality row for the classic-picture label and re-checks whether
        // Continue should be shown.
        TextView classicPicture=text(tr(R.string.classic_picture),14,GOLD);classicPicture.setGravity(Gravity.CENTER_VERTICAL);classicPicture.setVisibility(optimized?View.GONE:View.VISIBLE);panel.addView(text(tr(R.string.mode),12,MUTED));space(panel,8);addChoices(panel,new String[]{tr(R.string.optimized),tr(R.string.original)},optimized?0:1,i->{optimized=i==0;videoChoices.setVisibility(optimized?View.VISIBLE:View.GONE);classicPicture.setVisibility(optimized?View.GONE:View.VISIBLE);continueButton.setVisibility(optimized&&saveFile().isFile()?View.VISIBLE:View.GONE);});
        // The document picker uses request code 17, which onActivityResult matches.
        space(panel,10);panel.addView(text(tr(R.string.quality),12,MUTED));space(panel,8);panel.addView(videoChoices);panel.addView(classicPicture,new LinearLayout.LayoutParams(-1,dp(48)));space(panel,10);LinearLayout importRow=new LinearLayout(this);importRow.addView(button(tr(R.string.import_files),false,()->{if(working)return;startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),17);}),new LinearLayout.LayoutParams(0,dp(48),1));Button helpButton=button(tr(R.string.help),false,this::showHelp);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(0,dp(48),1);hp.leftMargin=dp(8);importRow.addView(helpButton,hp);panel.addView(importRow);
        // In wide layouts the panel takes 42% of the screen width, clamped to 300–366 dp; for
        // example an 800 dp screen gives 336 dp.
        body.addView(panel,wide?new LinearLayout.LayoutParams(dp(Math.min(366,Math.max(300,(int)(getResources().getConfiguration().screenWidthDp*.42f)))),-2):new LinearLayout.LayoutParams(-1,-2));
        // In narrow layouts the hero is moved below the panel, so the settings come first.
        if(!wide){body.removeView(hero);body.addView(hero,new LinearLayout.LayoutParams(-1,-2));}
        // The body is capped at 1140 dp. Its params are replaced only when the width actually
        // changes, which keeps the layout listener from looping.
        FrameLayout host=new FrameLayout(this);host.addView(body,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));host.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{int width=Math.min(r-l,dp(1140));if(body.getLayoutParams().width!=width)body.setLayoutParams(new FrameLayout.LayoutParams(width,-2,Gravity.CENTER));});screen.addView(host,new LinearLayout.LayoutParams(-1,-2));ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.addView(screen);mount(scroll);
    }

    /**
     * Builds a row of equal-width toggle buttons. Taps are ignored while files are preparing. A
     * tap runs the callback and then restyles every button so that only the tapped one looks
     * selected.
     */
    private void addChoices(LinearLayout parent,String[] labels,int selected,Choice choice){LinearLayout row=new LinearLayout(this);Button[] buttons=new Button[labels.length];for(int i=0;i<labels.length;i++){int current=i;buttons[i]=button(labels[i],i==selected,()-> {if(working)return;choice.changed(current);for(int j=0;j<buttons.length;j++){boolean on=current==j;buttons[j].setTextColor(on?BG:INK);buttons[j].setBackground(new RippleDrawable(ColorStateList.valueOf(0x336BB398),box(on?GOLD:PANEL,on?0:LINE,12),null));buttons[j].setSelected(on);}});buttons[i].setSelected(i==selected);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1);if(i>0)p.leftMargin=dp(6);row.addView(buttons[i],p);}parent.addView(row);}

    private File saveFile(){return new File(gameDir,"native-save.bin");}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}

    /**
     * A null Uri means download the files if they are missing; otherwise the archive is installed
     * from the Uri. Both paths then run prepare. working blocks re-entry and is cleared on the UI
     * thread whether the work succeeds or fails, unless the activity was destroyed.
     */
    private void load(Uri selected){
        if(working)return;working=true;status.setText(tr(selected==null?R.string.preparing:R.string.importing));
        downloads.execute(()->{try{if(selected!=null){try(InputStream in=getContentResolver().openInputStream(selected)){if(in==null)throw new IOException(tr(R.string.unreadable));GameFiles.install(in,getFilesDir());}}else if(!GameFiles.valid(gameDir))GameFiles.download(getFilesDir());GameFiles.prepare(gameDir);runOnUiThread(()->{if(destroyed)return;working=false;showGame();});}catch(Exception e){Log.e("NativeGame","Resource preparation failed",e);runOnUiThread(()->{if(destroyed)return;working=false;status.setText(tr(R.string.load_failed)+"\n"+tr(R.string.retry_note));});}});
    }
    /**
     * Only a successful pick from the import request with a Uri starts an install, and it never
     * autoloads.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==17&&result==RESULT_OK&&data!=null&&data.getData()!=null){autoload=false;load(data.getData());}}

    /**
     * Builds the game screen. Classic mode puts the control rails beside the stage. Optimized mode
     * then moves everything into a full-screen overlay with floating buttons.
     */
    private void showGame() {
        final LinearLayout screen=column();screen.setPadding(dp(10),dp(6),dp(10),dp(8));
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);TextView brand=text("P / 91",16,GOLD);brand.setLetterSpacing(.08f);brand.setGravity(Gravity.CENTER_VERTICAL);top.addView(brand,new LinearLayout.LayoutParams(dp(66),dp(48)));status=text(tr(optimized?R.string.optimized:R.string.original),12,MUTED);status.setGravity(Gravity.CENTER_VERTICAL);top.addView(status,new LinearLayout.LayoutParams(0,dp(48),1));
        HorizontalScrollView commandScroll=new HorizontalScrollView(this);commandScroll.setHorizontalScrollBarEnabled(false);LinearLayout commands=new LinearLayout(this);
        // In classic mode only Pause and More are placed in the bar. A long press on Save opens
        // the cloud saves.
        pauseButton=button(tr(R.string.pause),true,()->{if(paused)resumeGame();else pauseGame();});rowButton(commands,pauseButton,-2);saveButton=button(tr(R.string.save),false,this::saveGame);saveButton.setOnLongClickListener(v->{showCloud();return true;});if(optimized)rowButton(commands,saveButton,-2);loadButton=button(tr(R.string.load),false,this::askLoad);if(optimized)rowButton(commands,loadButton,-2);healButton=button(tr(R.string.heal),false,()->quickAction(1008));if(optimized)rowButton(commands,healButton,-2);lifeButton=button(tr(R.string.extra_life),false,()->quickAction(1010));if(optimized)rowButton(commands,lifeButton,-2);moreButton=button(tr(R.string.more)+" ···",false,this::showMore);rowButton(commands,moreButton,-2);commandScroll.addView(commands);top.addView(commandScroll,new LinearLayout.LayoutParams(-2,dp(48)));screen.addView(top,new LinearLayout.LayoutParams(-1,dp(54)));
        // Each rail is 19% of the screen width, clamped to 132–196 dp; for example 900 dp gives
        // 171 dp. The surface starts at 1×1 until the stage is laid out. The captured current
        // surface lets callbacks from an older game screen be ignored.
        LinearLayout play=new LinearLayout(this);play.setGravity(Gravity.CENTER_VERTICAL);left=new ControlsView(this,true,this::controlKey);right=new ControlsView(this,false,this::controlKey);left.setLanguage(words);right.setLanguage(words);left.setOptimized(optimized);right.setOptimized(optimized);int rail=Math.max(132,Math.min(196,(int)(getResources().getConfiguration().screenWidthDp*.19f)));play.addView(left,new LinearLayout.LayoutParams(dp(rail),-1));FrameLayout stage=new FrameLayout(this);stage.setBackground(box(0xFF030A09,LINE,16));stage.setPadding(dp(4),dp(4),dp(4),dp(4));surface=new SurfaceView(this);stage.addView(surface,new FrameLayout.LayoutParams(1,1,Gravity.CENTER));gameOverlay=null;engine.frames=null;if(optimized){gameOverlay=new GameOverlayView(this,words);stage.addView(gameOverlay,new FrameLayout.LayoutParams(1,1,Gravity.CENTER));engine.frames=gameOverlay::frame;}SurfaceView current=surface;
        // Fits the largest 4:3 rectangle: width is min(available width, available height × 4/3)
        // and height is width × 3/4. For example, 1000×600 px gives 800×600. Classic mode
        // subtracts 8 dp for the stage's 4 dp padding on each side.
        stage.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{if(surface!=current)return;int availableWidth=r-l-(optimized?0:dp(8)),availableHeight=b-t-(optimized?0:dp(8));if(availableWidth<=0||availableHeight<=0)return;int width=Math.min(availableWidth,availableHeight*4/3),height=width*3/4;ViewGroup.LayoutParams lp=surface.getLayoutParams();if(lp.width!=width||lp.height!=height){surface.setLayoutParams(new FrameLayout.LayoutParams(width,height,Gravity.CENTER));if(gameOverlay!=null)gameOverlay.setLayoutParams(new FrameLayout.LayoutParams(width,height,Gravity.CENTER));}});
        // Creating the surface hands it to the engine and starts the engine, which is a no-op if
        // it is already running. Losing the surface clears it from the engine and pauses the game
        // unless the activity is being destroyed.
        surface.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){if(surface!=current)return;engine.surface(h.getSurface());startEngine();}public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){if(surface!=current)return;engine.surface(h.getSurface());}public void surfaceDestroyed(SurfaceHolder h){if(surface!=current)return;engine.surface(null);if(!destroyed)pauseGame();}});LinearLayout.LayoutParams stageParams=new LinearLayout.LayoutParams(0,-1,1);stageParams.setMargins(dp(8),dp(4),dp(8),0);play.addView(stage,stageParams);play.addView(right,new LinearLayout.LayoutParams(dp(rail),-1));screen.addView(play,new LinearLayout.LayoutParams(-1,0,1));
        // The stage, rails and buttons must be removed from their old parents before they can be
        // added to the overlay. The buttons are restyled to be translucent over the video.
        if(optimized){play.removeView(stage);play.removeView(left);play.removeView(right);commands.removeAllViews();FrameLayout overlay=new FrameLayout(this);overlay.setBackgroundColor(0xFF030A09);stage.setPadding(0,0,0,0);stage.setBackgroundColor(0xFF030A09);overlay.addView(stage,new FrameLayout.LayoutParams(-1,-1));left.setFloating(true);right.setFloating(true);for(Button b:new Button[]{pauseButton,saveButton,loadButton,healButton,lifeButton,moreButton}){b.setTextColor(INK);b.setPadding(dp(4),dp(4),dp(4),dp(4));b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448CDDD7),box(0x60223835,0x709BC9C0,14),null));overlay.addView(b,new FrameLayout.LayoutParams(dp(70),dp(48)));}
        // The narrow "＋" button sits over the right end of Save, and Save's 28 dp right padding
        // keeps its label clear of it.
        cloudButton=button("＋",false,this::showCloud);cloudButton.setPadding(0,0,0,0);cloudButton.setContentDescription(tr(R.string.cloud_saves));overlay.addView(cloudButton,new FrameLayout.LayoutParams(dp(28),dp(48)));saveButton.setPadding(dp(2),0,dp(28),0);overlay.addView(left,new FrameLayout.LayoutParams(dp(152),dp(300)));overlay.addView(right,new FrameLayout.LayoutParams(dp(152),dp(300)));
        // Column layout is used when the space beside the 4:3 video is at least 150 dp on each
        // side. Otherwise six equal buttons form a row over the top of the video, pushed down by
        // the letterbox gap plus a tenth of the video height (videoWidth × 3/40).
        overlay.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{if(surface!=current)return;int overlayWidth=r-l,overlayHeight=b-t,videoWidth=Math.min(overlayWidth,overlayHeight*4/3);boolean useColumns=(overlayWidth-videoWidth)/2>=dp(150);int actionTop=dp(8)+(useColumns?0:(overlayHeight-videoWidth*3/4)/2+videoWidth*3/40);if(useColumns){placeFloating(pauseButton,dp(144),dp(48),dp(6),actionTop);placeFloating(saveButton,dp(70),dp(48),dp(6),actionTop+dp(52));placeFloating(loadButton,dp(70),dp(48),dp(80),actionTop+dp(52));placeFloating(moreButton,dp(144),dp(48),overlayWidth-dp(150),actionTop);placeFloating(healButton,dp(70),dp(48),overlayWidth-dp(150),actionTop+dp(52));placeFloating(lifeButton,dp(70),dp(48),overlayWidth-dp(76),actionTop+dp(52));}else{int width=(overlayWidth-dp(32))/6;Button[] row=new Button[]{pauseButton,saveButton,loadButton,healButton,lifeButton,moreButton};for(int i=0;i<row.length;i++)placeFloating(row[i],width,dp(48),dp(6)+i*(width+dp(4)),actionTop);}
        // The cloud button reads Save's params, which placeFloating has just set in this same
        // pass. Controls height is (space below the buttons − 82 dp) / 0.64, clamped to 160–300
        // dp, and the controls are anchored 8 dp above the bottom corners.
        FrameLayout.LayoutParams saveParams=(FrameLayout.LayoutParams)saveButton.getLayoutParams();placeFloating(cloudButton,dp(28),dp(48),saveParams.leftMargin+saveParams.width-dp(28),saveParams.topMargin);int controlsTop=actionTop+dp(useColumns?100:48),controlsHeight=Math.min(dp(300),Math.max(dp(160),(int)((overlayHeight-controlsTop-dp(82))/0.64f))),controlsWidth=Math.min(dp(152),(overlayWidth-dp(20))/2);placeFloating(left,controlsWidth,controlsHeight,dp(6),overlayHeight-controlsHeight-dp(8));placeFloating(right,controlsWidth,controlsHeight,overlayWidth-controlsWidth-dp(6),overlayHeight-controlsHeight-dp(8));});
        mount(overlay);}else mount(screen);
    }

    /**
     * Does nothing when the position is unchanged, which avoids a relayout loop. Controls release
     * their held touches before moving, so no key stays stuck.
     */
    private void placeFloating(View view,int width,int height,int left,int top){FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)view.getLayoutParams();if(p.width==width&&p.height==height&&p.leftMargin==left&&p.topMargin==top&&p.gravity==(Gravity.LEFT|Gravity.TOP))return;if(view instanceof ControlsView)((ControlsView)view).releaseAll();FrameLayout.LayoutParams np=new FrameLayout.LayoutParams(width,height,Gravity.LEFT|Gravity.TOP);np.leftMargin=left;np.topMargin=top;view.setLayoutParams(np);}

    private void startEngine() {
        // Runs once per session. A start while the activity is backgrounded begins paused and
        // without audio focus. recovered asks the engine to load the quick save only in optimized
        // mode with autoload.
        if(started||destroyed)return;started=true;paused=background;ending=false;engine.prepare();engine.hd(hd);engine.pause(paused);engine.setAudioPaused(paused);if(!paused)audioManager.requestAudioFocus(focus);final boolean optimizedMode=optimized,recovered=optimized&&autoload;
        // The start level comes from the intent, clamped to 1–7. An exception's message becomes
        // the exit text. Back on the UI thread, the home screen shows that text, or "finished",
        // unless a mode switch is pending. Then either the stashed cloud data is written and
        // loaded, or a mode switch reloads fresh.
        emulation=new Thread(()-> {String exit=null;try{exit=engine.run(gameDir.getAbsolutePath(),Math.max(1,Math.min(7,getIntent().getIntExtra("start_level",1))),optimizedMode,recovered);}catch(Throwable t){exit=t.getMessage();}finally{engine.releaseAudio();}final String finished=exit;runOnUiThread(()->{if(destroyed)return;engine.surface(null);audioManager.abandonAudioFocusRequest(focus);Boolean next=pendingMode;pendingMode=null;if(next!=null)optimized=next;showHome(next!=null?null:finished!=null?finished:tr(R.string.finished));if(cloudRestoreData!=null){byte[] data=cloudRestoreData;cloudRestoreData=null;try{writeQuick(data);autoload=true;load(null);}catch(Exception e){toast("读取失败，本机原存档仍保留");}}else if(next!=null){autoload=false;load(null);}});},"Native-Game");emulation.start();
    }

    /**
     * Held controls are released first, so the engine never keeps a key down while paused.
     */
    private void pauseGame(){if(!started||destroyed)return;if(left!=null)left.releaseAll();if(right!=null)right.releaseAll();engine.pause(true);engine.setAudioPaused(true);paused=true;audioManager.abandonAudioFocusRequest(focus);refreshGameText();}
    /**
     * Refused while backgrounded or stopping, and the game stays paused when audio focus is not
     * granted.
     */
    private void resumeGame(){if(!started||background||ending)return;if(audioManager.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)return;engine.setAudioPaused(false);engine.pause(false);paused=false;refreshGameText();}
    /**
     * Needs the game screen's views, so it returns unless a session is running; it also reapplies
     * the language after a change.
     */
    private void refreshGameText(){if(!started)return;pauseButton.setText(tr(paused?R.string.resume:R.string.pause));status.setText(tr(paused?R.string.paused:(optimized?R.string.optimized:R.string.original)));saveButton.setText(tr(R.string.save));loadButton.setText(tr(R.string.load));healButton.setText(tr(R.string.heal));lifeButton.setText(tr(R.string.extra_life));if(gameOverlay!=null)gameOverlay.setLanguage(words);moreButton.setText(tr(R.string.more)+" ···");left.setLanguage(words);right.setLanguage(words);left.setOptimized(optimized);right.setOptimized(optimized);}

    /**
     * Reference counts per key. With two controls on one key, the first press (0→1) sends down,
     * 1→2 sends nothing, the release 2→1 sends nothing, and 1→0 sends up. Presses are dropped
     * while paused, and max(0, …) absorbs an unmatched release.
     */
    private void controlKey(int key,boolean press){if(!started||(paused&&press))return;int old=touchKeys.get(key),next=Math.max(0,old+(press?1:-1));if(next==0)touchKeys.delete(key);else touchKeys.put(key,next);if(old==0&&next>0||old>0&&next==0)engine.key(key,next>0);}
    /**
     * Sends a press and an immediate release, like a single tap.
     */
    private void quickAction(int key){if(!optimized){toast(tr(R.string.classic_only));return;}if(!started||paused){toast(tr(R.string.resume_first));return;}engine.key(key,true);engine.key(key,false);} 
    /**
     * Writes a ".restore" sibling, syncs it to disk, then atomically renames it over the save, so
     * an interrupted write cannot leave a partial save file.
     */
    private void writeQuick(byte[] restored)throws IOException{File copy=new File(saveFile().getPath()+".restore");try(FileOutputStream out=new FileOutputStream(copy)){out.write(restored);out.getFD().sync();}Files.move(copy.toPath(),saveFile().toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);} 
    /**
     * Every refusal reports failure to the vault. The slot is kept while busy because the pending
     * save still owns it. For another slot, the current local save is kept to put back later. If
     * no engine reply arrives within 3 seconds and no newer save has started, the save is reset
     * and reported as failed.
     */
    private void saveGame(){if(!started||paused||ending||!optimized||saveBusy){cloud.failed();if(!saveBusy)saveSlot="1";toast(tr(R.string.resume_first));return;}try{previousQuickSave=!saveSlot.equals("1")&&saveFile().isFile()?Files.readAllBytes(saveFile().toPath()):null;}catch(Exception e){cloud.failed();saveSlot="1";return;}saveBusy=true;int expected=++saveSequence;quickAction(1006);new Handler(Looper.getMainLooper()).postDelayed(()->{if(saveBusy&&expected==saveSequence){saveBusy=false;saveSlot="1";cloud.failed();}},3000);} 
    /**
     * Cloud saving is offered only while an optimized session runs.
     */
    private void showCloud(){if(working||ending)return;pauseGame();cloud.show(started&&optimized);} 
    /**
     * The file check happens when the player confirms. The game is resumed before the action
     * because quickAction refuses while paused.
     */
    private void askLoad(){pauseGame();new AlertDialog.Builder(this).setTitle(tr(R.string.load_title)).setMessage(tr(R.string.load_note)).setNegativeButton(tr(R.string.cancel),null).setPositiveButton(tr(R.string.load),(d,w)-> {if(!saveFile().isFile()){toast(tr(R.string.no_save));return;}resumeGame();quickAction(1009);}).show();}
    /**
     * Only asks the engine to stop; the thread's exit handler does the rest of the cleanup and the
     * return home.
     */
    private void endSession(){if(!started||ending)return;pauseGame();ending=true;engine.stop();status.setText(tr(R.string.stopping));}
    /**
     * The flag changes only the dialog wording; confirming either way calls endSession.
     */
    private void confirmEnd(boolean restart){pauseGame();new AlertDialog.Builder(this).setTitle(tr(restart?R.string.restart_title:R.string.home_title)).setMessage(tr(R.string.unsaved_note)).setNegativeButton(tr(R.string.cancel),null).setPositiveButton(tr(restart?R.string.restart:R.string.home),(d,w)->endSession()).show();}
    /**
     * The item indexes follow the order of the options array.
     */
    private void showMore(){pauseGame();String[] options=new String[]{tr(optimized?R.string.switch_original:R.string.switch_optimized),tr(R.string.language),tr(R.string.quality),tr(R.string.help),tr(R.string.restart),tr(R.string.home),tr(R.string.cloud_saves)};new AlertDialog.Builder(this).setTitle(tr(R.string.settings)).setItems(options,(d,w)->{if(w==0)confirmModeSwitch();else if(w==1)showLanguage();else if(w==2)showQuality();else if(w==3)showHelp();else if(w==4)confirmEnd(true);else if(w==5)confirmEnd(false);else if(w==6)showCloud();}).setNegativeButton(tr(R.string.cancel),null).show();}
    /**
     * The session may have ended while the dialog was open, so the choice is applied only to a
     * live session. The exit handler then applies pendingMode and reloads.
     */
    private void confirmModeSwitch(){pauseGame();boolean next=!optimized;new AlertDialog.Builder(this).setTitle(tr(next?R.string.switch_optimized:R.string.switch_original)).setMessage(tr(R.string.switch_note)).setNegativeButton(tr(R.string.cancel),null).setPositiveButton(tr(R.string.switch_restart),(d,w)->{if(!started||ending)return;pendingMode=next;endSession();}).show();}
    /**
     * Index 0 selects "zh" and anything else "en". The game screen is relabelled in place, while
     * the home screen is rebuilt.
     */
    private void showLanguage(){if(started)pauseGame();new AlertDialog.Builder(this).setTitle(tr(R.string.language)).setSingleChoiceItems(new String[]{"简体中文","English"},words.language().equals("zh")?0:1,(d,w)->{words.set(w==0?"zh":"en");d.dismiss();if(started)refreshGameText();else showHome(null);}).setMessage(null).setNegativeButton(tr(R.string.cancel),null).show();}
    /**
     * The choice is persisted and applied to the engine immediately. Quality is offered only in
     * optimized mode.
     */
    private void setHd(boolean value){hd=value;getSharedPreferences("ui",MODE_PRIVATE).edit().putBoolean("hd",value).apply();engine.hd(value);}    private void showQuality(){if(!optimized){toast(tr(R.string.classic_only));return;}new AlertDialog.Builder(this).setTitle(tr(R.string.quality)).setSingleChoiceItems(new String[]{tr(R.string.hd),tr(R.string.pixels)},hd?0:1,(d,w)->{setHd(w==0);d.dismiss();}).setNegativeButton(tr(R.string.cancel),null).show();}
    private void showHelp(){pauseGame();new AlertDialog.Builder(this).setTitle(tr(R.string.help_title)).setMessage(tr(R.string.help_body)).setPositiveButton(tr(R.string.ok),null).show();}

    /**
     * Sticky immersive mode hides the bars; they return briefly on a swipe.
     */
    private void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
    /**
     * background is set before pausing, so resumeGame stays refused until onResume, and onResume
     * does not resume the game by itself. During a game, Back asks before going home.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)immersive();}@Override protected void onPause(){background=true;pauseGame();super.onPause();}@Override protected void onResume(){super.onResume();background=false;}@Override public void onBackPressed(){if(!started)super.onBackPressed();else confirmEnd(false);}
    /**
     * While stopped, keys go to the system. While paused, presses go to the system too, but
     * releases still pass so a held key can be let go. Handled keys are consumed, but auto-repeats
     * are not forwarded, so the engine sees one press and one release.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){if(!started||paused&&e.getAction()==KeyEvent.ACTION_DOWN)return super.dispatchKeyEvent(e);int key=engineKey(e.getKeyCode());if(key!=0){if(e.getRepeatCount()==0)engine.keyFromSource(1,key,e.getAction()==KeyEvent.ACTION_DOWN);return true;}return super.dispatchKeyEvent(e);}
    // Maps Android key codes to the engine's SDL-style key codes; 0 means unhandled.
    private int engineKey(int k){switch(k){case KeyEvent.KEYCODE_DPAD_LEFT:return 276;case KeyEvent.KEYCODE_DPAD_RIGHT:return 275;case KeyEvent.KEYCODE_DPAD_UP:return 273;case KeyEvent.KEYCODE_DPAD_DOWN:return 274;case KeyEvent.KEYCODE_SPACE:case KeyEvent.KEYCODE_BUTTON_A:return ' ';case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_BUTTON_START:return '\r';case KeyEvent.KEYCODE_Y:return 'y';case KeyEvent.KEYCODE_ESCAPE:return 27;default:return 0;}}
    /**
     * Reapplies the stored language after a configuration change. During preparation the home
     * screen is not rebuilt, because showHome clears working and would drop that guard.
     */
    @Override public void onConfigurationChanged(Configuration config){super.onConfigurationChanged(config);words.set(words.language());if(started){if(left!=null)left.releaseAll();if(right!=null)right.releaseAll();refreshGameText();}else if(!working)showHome(homeMessage);}
    /**
     * destroyed is set first so that pending UI callbacks bail out; callbacks are then detached,
     * downloads cancelled and the engine stopped.
     */
    @Override protected void onDestroy(){destroyed=true;if(cloud!=null)cloud.destroy();engine.messages=null;engine.frames=null;downloads.shutdownNow();engine.stop();engine.surface(null);audioManager.abandonAudioFocusRequest(focus);super.onDestroy();}
}
