/*
 * Records the user's voice to a working WAV file, hands that file to native audio code, and lets
 * the user browse, play and save the processed versions. One activity switches between three
 * screens (record, effect list, saved files) by toggling view visibility instead of starting new
 * activities. Native lifecycle hooks mirror onCreate, onStart, onStop and onDestroy, and native
 * processing runs first on a dedicated thread, then directly on later recordings. Counters and
 * user choices that drive the rate, promo and purchase prompts persist in two SharedPreferences
 * files, "SCORE" and "CHOICE".
 */
package com.valdelia.voicechanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.fmod.FMODAudioDevice;

import xavier.lib.XavierAPI;

/**
 * As a Runnable, this activity is the body of the worker thread created in onCreate; run only
 * forwards the working recording path to native main.
 */
public class MainActivity extends Activity implements Runnable {

    /**
     * Static so code outside the activity can reach the player; onDestroy releases it and sets it
     * to null, which is why onBackPressed checks for null first.
     */
    public static MediaPlayer mPlayer;
    public static Typeface tf;
    /**
     * Height divided by width, set each time createView runs.
     */
    public double screenRatio;
    TextView pressText;
    TextView pressText2;
    TextView pressText3;

    ImageView recordView;
    public ImageView buyView;

    Chronometer meter;
    TextView recordMainText;
    TextView recordText;
    public ListView listView;
    public ListView fileView;
    RelativeLayout appsRelative;

    /**
     * Created in onCreate but started only on the first finished recording, and joined in
     * onDestroy.
     */
    private static Thread mThread;

    /**
     * Both paths are filled by initializeDirectory, which must run before any file listing,
     * directory creation or saving.
     */
    static String mRootPath;
    static String mRecordFile;
    /**
     * Relative to mRootPath; the leading and trailing slashes let it be joined directly between
     * the root and a file name.
     */
    static String fileDirectory = "/valdelia/voicechanger/";

    /**
     * Loaded from a string array in onCreate and handed to the effect-list adapter each time that
     * list opens.
     */
    String[] names;
    String[] files;
    public static boolean saving = false;

    /**
     * Each operand is cast to double first; with plain int division 4 / 3 would be 1 instead of
     * 1.333.
     */
    public double ratio1 = (double) 4 / (double) 3;
    public double ratio2 = (double) 3 / (double) 2;
    public double ratio3 = (double) 16 / (double) 10;
    public double ratio4 = (double) 5 / (double) 3;
    public double ratio5 = (double) 16 / (double) 9;

    /**
     * Milliseconds between starting and stopping the last recording, measured from the chronometer
     * base.
     */
    public static long recordTime = 0;
    public static int soundType = -1;
    /**
     * Raw display pixel sizes, recorded in createView and reused to size the dialogs built later.
     */
    public static int widthInPixels;
    public static int heightInPixels;
    /**
     * Flipped on every press of the record button, so it tells whether the next press starts or
     * stops.
     */
    boolean recording = false;
    /**
     * A Thread can be started only once; this flag sends later recordings to a direct native call
     * instead.
     */
    boolean mainThreadStarted = false;

    static {
        // Each of the three library variants is tried and a missing one is ignored, so whichever
        // is bundled gets loaded; the last two loads have no catch, so a missing one fails class
        // initialization.
        try {
            System.loadLibrary("fmodD");
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            System.loadLibrary("fmodL");
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            System.loadLibrary("fmod");
        } catch (UnsatisfiedLinkError e) {
        }
        System.loadLibrary("stlport_shared");
        System.loadLibrary("example");
    }

    /**
     * Built once in onCreate and dismissed by finishSave when a save completes.
     */
    SaveSoundDialog saveDialog;
    DisplayMetrics metrics;
    SharedPreferences sharedPref;

    /**
     * Set by releaseSystem after native resources are freed and cleared again at the start of each
     * record press.
     */
    public static boolean released = false;
    /**
     * When true, leaving the saved-file screen stops and resets any playback still running.
     */
    public static boolean savePlayed = false;

    /**
     * Null until the first recording starts; onBackPressed stops it only when it exists.
     */
    ExtAudioRecorder extAudioRecorder;
    ViewGroup view;
    /**
     * Built only by createEndPromoDialog; while it is null, the back key on the record screen
     * falls through to the rate prompt or a plain exit.
     */
    Dialog endPromoDialog;

    Animation fadeAnimation;

    /**
     * Created while the activity object is constructed on the main thread, so it posts to the main
     * looper.
     */
    public Handler handler = new Handler();

    /**
     * Boxed Boolean read by auto-unboxing; onCreate sets it to true when the stored purchase flag
     * is positive.
     */
    public Boolean isBuy = false;
    /**
     * When true, openRecordView keeps the purchase button hidden even for users who have not
     * bought.
     */
    public Boolean isProblem = false;
    BillingManager billingManager;

    final String adUnitID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The rate prompt on exit appears once at least this many recordings have been started and no
     * rating choice is stored.
     */
    int playRateLimit = 2;
    /**
     * True when the saved-file list was opened from the record screen, so back returns there
     * rather than to the effect list.
     */
    boolean directOpen = false;

    /**
     * Ends a save in a fixed order: close the progress dialog, clear the flag, free native save
     * resources, then reopen the file list so its fresh directory read includes the new file.
     * directOpen is cleared so back from that list leads to the effect list.
     */
    public final Runnable finishSave = new Runnable() {
        public void run() {
            saveDialog.dismiss();
            saving = false;
            releaseSystemSave();
            directOpen = false;
            openFileView();
            showSparseInterstitial();
        }
    };

    /**
     * Returns 0 until setFirstTime has stored 1 under "FIRST".
     */
    public int getFirstTime() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("FIRST", 0);
    }

    public void setFirstTime() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("FIRST", 1);
        // commit writes synchronously before returning, so a read right after sees the new value.
        sharedPrefEd.commit();
    }

    /**
     * Raises music volume to three quarters of its maximum only when it is lower, using integer
     * math: with a maximum of 15, 15 * 3 / 4 = 11, so a volume of 8 becomes 11 and a volume of 12
     * is left alone. Flag 0 shows no volume UI.
     */
    public void arrangeSoundLevel() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        int initialVolume = audio.getStreamVolume(streamType);
        int maxVolume = audio.getStreamMaxVolume(streamType);
        if (initialVolume < maxVolume * 3 / 4) {
            audio.setStreamVolume(streamType, maxVolume * 3 / 4, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent info) {
        Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + info);
        if (!billingManager.handleActivityResult(requestCode, resultCode, info)) {
            super.onActivityResult(requestCode, resultCode, info);
        } else {
            Log.d("", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Reads "BUY" with default 0; onCreate treats any positive value as purchased.
     */
    public int getBuyChoise() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        int first = sharedPref.getInt("BUY", 0);
        return first;
    }

    public void setBuyChoise() {
    }

    /**
     * Gives callers outside this class a path to the private native playSound.
     */
    public void callPlaySound(int type) {
        playSound(type);
    }

    /**
     * Prefers the app-specific external directory when storage is mounted and otherwise uses
     * internal storage; string concatenation turns the returned File into its path.
     */
    public void initializeDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mRootPath = "" + this.getExternalFilesDir(null);
        } else {
            mRootPath = "" + this.getFilesDir();
        }
        // The working recording sits in "valdelia" under the root, not in fileDirectory, so it
        // never shows up in the saved-file list.
        mRecordFile = mRootPath + "/valdelia/record.wav";
    }

    /**
     * Builds a timestamped relative path from the given name and passes the full path and effect
     * type to native saveSound.
     */
    public void callSaveSound(int type, String fileName) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        // The local timestamp keeps names distinct and Time.month is zero-based, hence the +1; for
        // example "robot" saved at 14:05:09 on 3 March 2016 becomes
        // "/valdelia/voicechanger/robot_2016_3_3_14_5_9.wav". Fields are not zero-padded, and two
        // saves in the same second with one name map to the same path.
        String filePath = fileDirectory + fileName + "_" + now.year + "_" + (now.month + 1) + "_" + now.monthDay + "_" + now.hour + "_" + now.minute + "_" + now.second + ".wav";
        // The target directory is the one createDirIfNotExists prepares during onCreate.
        saveSound(type, mRootPath + filePath);
    }

    /**
     * Returns false only when the directory is missing and mkdirs fails; an existing path returns
     * true without further checks.
     */
    public boolean createDirIfNotExists() {
        String dirPath = mRootPath + fileDirectory;
        boolean ret = true;

        File file = new File(dirPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Lists the save directory, orders entries newest first and keeps only regular files. A
     * missing or unreadable directory makes listFiles return null, which yields an empty array
     * instead of an exception.
     */
    public String[] readSavedFiles() {
        File saveDir = new File(mRootPath + fileDirectory);
        List<String> listFileNames = new ArrayList<String>();

        File[] files = saveDir.listFiles();
        if (files != null && files.length > 1) {
            // newest files first
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    // Arguments are swapped to sort descending: a file modified at 2000 against
                    // one at 1000 gives Long.compare(1000, 2000) = -1, so the newer file comes
                    // first.
                    return Long.compare(object2.lastModified(), object1.lastModified());
                }
            });
        }

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    listFileNames.add(f.getName());
                }
            }
        }

        return listFileNames.toArray(new String[listFileNames.size()]);
    }

    public void loadInterstitial() {
    }

    public void createInterstitial() {
        if (!isBuy) {
        } else {
        }
    }

    public void displayInterstitial() {
        boolean isBuy = false;
        if (this.isBuy) {
            isBuy = true;
        }
        if (!isBuy) {
        } else {
        }
    }

    /**
     * Together they let showSparseInterstitial act on every second call: sparse starts at 1, the
     * first call raises it to 2, and the second call matches the interval, resets it to 1 and
     * displays.
     */
    int sparseInterval = 2;
    int sparse = 1;

    public void showSparseInterstitial() {
        if (sparse == sparseInterval) {
            sparse = 1;
            displayInterstitial();
        } else {
            sparse++;
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeDirectory();

        try {
            arrangeSoundLevel();
        } catch (Exception e) {
        }

        if (getBuyChoise() > 0) {
            isBuy = true;
        }

        // A new player each time the activity is created; onDestroy releases it.
        mPlayer = new MediaPlayer();

        createDirIfNotExists();
        saveDialog = new SaveSoundDialog(this);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        names = getResources().getStringArray(R.array.abc_alert_dialog_button_bar_height);

        tf = Typeface.createFromAsset(getAssets(), "tuffybold.otf");

        view = (ViewGroup) getLayoutInflater().inflate(R.layout.abc_action_menu_item_layout, null);
        createView();
        setContentView(view);
        XavierAPI.showInterstitial(this);

        billingManager = new BillingManager(this);
        billingManager.setup();
        if (isBuy) {
        } else {
            // Ad loading starts only when no purchase is stored.
            AdManager adManager = new AdManager(this);
            adManager.start();
        }
        createInterstitial();
        /*
         * Pass in the context to init so it can get at the assets.
         */
        FMODAudioDevice.init(this);

        // The thread's body is run, which calls native main with the working recording path.
        mThread = new Thread(this, "FMOD");

        setStateCreate();

        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);

    }

    /**
     * Sizes every element from raw display pixels. On a 1080 x 1920 screen: record button 360, buy
     * icon 135, prompt text 120, chronometer text 96, list text 83, divider 30, side margin 90 and
     * top margin 96 pixels.
     */
    protected void createView() {

        Display display = getWindowManager().getDefaultDisplay();
        heightInPixels = display.getHeight();
        widthInPixels = display.getWidth();
        screenRatio = (double) heightInPixels / (double) widthInPixels;
        int recordSize = widthInPixels / 3;
        int iconSize = widthInPixels / 8;
        RelativeLayout.LayoutParams pressParams;
        RelativeLayout.LayoutParams pressParams2;
        RelativeLayout.LayoutParams pressParams3;
        RelativeLayout.LayoutParams recordParams;
        RelativeLayout.LayoutParams recordMainParams;
        RelativeLayout.LayoutParams buyParams;
        int textHeightMain = heightInPixels / 40;
        int textSize = heightInPixels / 16;
        RelativeLayout.LayoutParams meterParams;

        int heightMain = heightInPixels / 15;
        int viewHeightBottom = heightInPixels / 40;
        int meterTextSize = heightInPixels / 20;
        int fileListHeight = heightInPixels / 23;
        int dividerHeight = heightInPixels / 64;
        int bottomTextHeight = heightInPixels / 20;
        int appListMarginSide = widthInPixels / 12;
        int appListMarginUp = heightInPixels / 20;
        int appListMarginDown;
        float density = metrics.density;

        // Compares height in density-independent pixels: 1920 px at density 3 is 640 dp, not above
        // 720, so the bottom margin is ceil(50 * 3) = 150 px.
        if (heightInPixels / density > 720)
            appListMarginDown = (int) Math.ceil(90 * density);
        else
            appListMarginDown = (int) Math.ceil(50 * density);

        buyView = new ImageView(this);
        // These numeric ids (1 to 6 and 21) let the RelativeLayout ABOVE and BELOW rules name
        // sibling views, so they must stay distinct.
        buyView.setId(6);
        buyView.setVisibility(View.INVISIBLE);

        // Returning true consumes the DOWN event, which is needed for the matching UP to arrive
        // and open the purchase dialog.
        buyView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    createBuyDialog();
                }
                return true;
            }

        });
        // The three prompt lines stack through ABOVE rules: pressText above pressText2, above
        // pressText3, above the record button.
        pressText = new TextView(this);
        pressText.setId(1);
        pressText.setTypeface(tf);
        pressText.setText(com.slimmobileapps.recording.voicechanger.R.string.press1);
        pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        pressText.setTextColor(0xffff9900);
        pressText.setGravity(Gravity.CENTER);

        pressText2 = new TextView(this);
        pressText2.setId(2);
        pressText2.setTypeface(tf);
        pressText2.setText(com.slimmobileapps.recording.voicechanger.R.string.press2);
        pressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        pressText2.setTextColor(0xffff9900);
        pressText2.setGravity(Gravity.CENTER);

        pressText3 = new TextView(this);
        pressText3.setId(3);
        pressText3.setTypeface(tf);
        pressText3.setText(com.slimmobileapps.recording.voicechanger.R.string.press3);
        pressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        pressText3.setTextColor(0xffff9900);
        pressText3.setGravity(Gravity.CENTER);

        recordView = new ImageView(this);
        recordView.setId(4);
        recordView.setImageResource(R.drawable.abc_ic_voice_search_api_mtrl_alpha);
        recordView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Sets recordPermission at once only when permission is already held;
                    // otherwise the answer arrives later in onRequestPermissionsResult, so the
                    // user has to press again after granting.
                    requestPermissionRecordAudio();

                    if (!recordPermission) {
                        return false;
                    }

                    // each press toggles between starting and stopping the recording
                    recording = !recording;
                    // A new recording invalidates any earlier releaseSystem, so the flag is
                    // cleared on every press.
                    released = false;

                    if (recording) {
                        recordMainText.setVisibility(View.GONE);
                        // Each started recording adds one to the stored play count that gates the
                        // rate prompt.
                        setPlayCount();
                        recordView.startAnimation(fadeAnimation);
                        // Resetting the base makes the chronometer count from zero and gives the
                        // stop branch the starting point for recordTime.
                        meter.setBase(SystemClock.elapsedRealtime());
                        meter.start();
                        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
                        // Every recording is written to the same working path that native main
                        // later reads.
                        extAudioRecorder.setOutputFile(mRecordFile);
                        extAudioRecorder.prepare();
                        extAudioRecorder.start();
                    } else {
                        recordMainText.setVisibility(View.VISIBLE);
                        // For example, a base of 100000 and a stop at 104500 elapsed milliseconds
                        // give 4500.
                        recordTime = SystemClock.elapsedRealtime() - meter.getBase();
                        Log.i("record time", "" + recordTime);
                        recordView.clearAnimation();
                        meter.stop();
                        // The recorder is stopped and released before native code is asked to read
                        // the file.
                        extAudioRecorder.stop();
                        extAudioRecorder.release();

                        // The first finished recording starts the worker thread; later ones call
                        // native main directly on the UI thread, because the thread cannot be
                        // restarted.
                        if (!mainThreadStarted) {
                            mThread.start();
                            mainThreadStarted = true;
                        } else {
                            main(mRecordFile);
                        }

                        // After processing starts, the effect list replaces the record screen.
                        openListView();
                    }
                }
                return true;
            }

        });

        meter = new Chronometer(this);
        meter.setId(5);
        meter.setTextSize(TypedValue.COMPLEX_UNIT_PX, meterTextSize);
        meter.setTextColor(0xffff9900);
        meter.setGravity(Gravity.CENTER);
        meter.setTypeface(tf);

        recordMainText = new TextView(this);
        recordMainText.setTypeface(tf);
        recordMainText.setText(R.string.create_calendar_message);
        recordMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fileListHeight);
        recordMainText.setTextColor(getResources().getColor(com.slimmobileapps.recording.voicechanger.R.color.pink));
        recordMainText.setGravity(Gravity.CENTER);
        // Opens the saved-file list with directOpen set, so back returns to the record screen.
        recordMainText.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    directOpen = true;
                    openFileView();
                }
                return true;
            }

        });
        // The effect list starts hidden; openListView rebuilds its adapter before showing it.
        listView = new ListView(this);
        listView.setDivider(getResources().getDrawable(android.R.color.transparent));
        listView.setDividerHeight(dividerHeight);
        listView.setVisibility(View.GONE);
        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, names);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });

        recordText = new TextView(this);
        recordText.setId(21);
        recordText.setTypeface(tf);
        recordText.setText(R.string.create_calendar_message);
        recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextHeight);
        recordText.setTextColor(getResources().getColor(com.slimmobileapps.recording.voicechanger.R.color.pink));
        recordText.setGravity(Gravity.CENTER);
        recordText.setVisibility(View.GONE);

        // Filled with the saved files present at creation time; openFileView rebuilds the adapter
        // to pick up later saves.
        fileView = new ListView(this);
        fileView.setDivider(getResources().getDrawable(android.R.color.transparent));
        fileView.setDividerHeight(dividerHeight);
        fileView.setVisibility(View.GONE);
        FileArrayAdapter fileAdapter = new FileArrayAdapter(this, readSavedFiles());
        fileView.setAdapter(fileAdapter);

        fileView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });

        buyParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        buyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        pressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pressParams.addRule(RelativeLayout.ABOVE, pressText2.getId());
        pressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        pressParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pressParams2.addRule(RelativeLayout.ABOVE, pressText3.getId());
        pressParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        pressParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pressParams3.addRule(RelativeLayout.ABOVE, recordView.getId());
        pressParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);

        recordParams = new RelativeLayout.LayoutParams(recordSize, recordSize);
        recordParams.setMargins(0, heightMain, 0, viewHeightBottom);
        recordParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        recordMainParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recordMainParams.addRule(RelativeLayout.BELOW, meter.getId());
        recordMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recordMainParams.setMargins(0, textHeightMain, 0, 0);

        meterParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        meterParams.addRule(RelativeLayout.BELOW, recordView.getId());
        meterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Both lists fill the parent minus margins, with the bottom margin sized by the density
        // check above.
        listView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        listParams.setMargins(appListMarginSide, appListMarginUp, appListMarginSide, appListMarginDown);

        RelativeLayout.LayoutParams recordTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recordTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recordTextParams.setMargins(appListMarginSide, appListMarginUp / 2, appListMarginSide, 0);

        fileView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams fileViewParams = (RelativeLayout.LayoutParams) fileView.getLayoutParams();
        fileViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the file list under the heading text, which is why recordText has an id.
        fileViewParams.addRule(RelativeLayout.BELOW, recordText.getId());
        fileViewParams.setMargins(appListMarginSide, appListMarginUp / 2, appListMarginSide, appListMarginDown);

        buyView.setLayoutParams(buyParams);
        pressText.setLayoutParams(pressParams);
        pressText2.setLayoutParams(pressParams2);
        pressText3.setLayoutParams(pressParams3);
        recordView.setLayoutParams(recordParams);
        meter.setLayoutParams(meterParams);
        recordMainText.setLayoutParams(recordMainParams);
        recordText.setLayoutParams(recordTextParams);

        // Later views draw over earlier ones, so this order sets their stacking.
        view.addView(buyView);
        view.addView(pressText);
        view.addView(pressText2);
        view.addView(pressText3);
        view.addView(recordView);
        view.addView(meter);
        view.addView(recordMainText);
        view.addView(listView);
        view.addView(recordText);
        view.addView(fileView);

    }

    /**
     * Shows only the effect list, hiding the other two screens, and rebuilds its adapter from
     * names.
     */
    public void openListView() {
        buyView.setVisibility(View.GONE);
        pressText.setVisibility(View.GONE);
        pressText2.setVisibility(View.GONE);
        pressText3.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        meter.setVisibility(View.GONE);
        recordMainText.setVisibility(View.GONE);
        if (null != appsRelative) appsRelative.setVisibility(View.GONE);
        recordText.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);

        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, names);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        if (!isBuy) {
        } else {
        }
    }

    /**
     * Shows the record screen with the chronometer reset; the purchase button appears only when
     * neither isBuy nor isProblem is set.
     */
    public void openRecordView() {
        meter.setBase(SystemClock.elapsedRealtime());
        if (isBuy || isProblem) {
            buyView.setVisibility(View.GONE);
        } else {
            buyView.setVisibility(View.VISIBLE);
        }
        pressText.setVisibility(View.VISIBLE);

        pressText2.setVisibility(View.VISIBLE);
        pressText3.setVisibility(View.VISIBLE);
        recordView.setVisibility(View.VISIBLE);
        meter.setVisibility(View.VISIBLE);
        recordMainText.setVisibility(View.VISIBLE);

        if (null != appsRelative && !isBuy) {
            appsRelative.setVisibility(View.VISIBLE);
        }
        recordText.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Shows only the saved-file list, rereading the directory each time so new saves appear.
     */
    public void openFileView() {
        meter.setBase(SystemClock.elapsedRealtime());
        buyView.setVisibility(View.GONE);
        pressText.setVisibility(View.GONE);
        pressText2.setVisibility(View.GONE);
        pressText3.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        meter.setVisibility(View.GONE);
        recordMainText.setVisibility(View.GONE);

        if (null != appsRelative) appsRelative.setVisibility(View.GONE);

        FileArrayAdapter fileAdapter = new FileArrayAdapter(this, readSavedFiles());
        fileView.setAdapter(fileAdapter);
        fileView.setVisibility(View.VISIBLE);

        recordText.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);
        if (!isBuy) {
        } else {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The native side is told about start and stop so it can follow the activity's visibility.
        setStateStart();
    }

    @Override
    protected void onStop() {
        setStateStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        setStateDestroy();
        try {
            mThread.join();
        } catch (InterruptedException e) {
        }
        FMODAudioDevice.close();
        super.onDestroy();
        billingManager.destroy();
    }

    @Override
    public void run() {
        // Runs on the thread named "FMOD" and returns only when native main finishes.
        main(mRecordFile);
    }

    @Override
    public void onBackPressed() {
        if (fileView.isShown()) {
            if (savePlayed && mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }
            if (directOpen) {
                openRecordView();
                displayInterstitial();
            } else openListView();
            savePlayed = false;
        } else if (listView.isShown()) {
            createListExitDialog();
        } else {
            if (extAudioRecorder != null) {
                extAudioRecorder.stop();
                extAudioRecorder.release();
            }
            if (null != endPromoDialog) {
                if (endPromoDialog.isShowing()) {
                    endPromoDialog.dismiss();
                } else {
                    endPromoDialog.show();
                }
            } else {
                // The rate prompt replaces a normal exit while no rating choice is stored and at
                // least playRateLimit recordings have started.
                if (getRateChoise() == 0 && getPlayCount() >= playRateLimit) {
                    createAppExitDialog();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Stores 1 for "no", 2 for rating and 0 for "later". Only "later" keeps the value at 0, so the
     * prompt can return on a later exit. The rating button opens the store page without finishing
     * the activity.
     */
    public void createAppExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auth_google_play_services_client_facebook_display_name)
                .setNegativeButton(com.slimmobileapps.recording.voicechanger.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(1);
                        finish();
                    }
                })
                .setPositiveButton(R.string.auth_google_play_services_client_google_display_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(2);
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The target URI joins the store prefix and app name kept as static fields
                        // on AdManager.
                        intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.appName));
                        startActivity(intent);
                    }
                })
                .setNeutralButton(com.slimmobileapps.recording.voicechanger.R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(0);
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Default 0 means no rating choice stored yet.
     */
    public int getRateChoise() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("RATE_TYPE", 0);
    }

    public void setRateChoise(int type) {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("RATE_TYPE", type);
        sharedPrefEd.commit();
    }

    public int getPlayCount() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("PLAY_COUNT", 0);
    }

    /**
     * Read-modify-write of "PLAY_COUNT": a stored 1 becomes 2.
     */
    public void setPlayCount() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("PLAY_COUNT", getPlayCount() + 1);
        sharedPrefEd.commit();
    }

    @SuppressLint("InflateParams")
    public void createEndPromoDialog() {
        int buttonHeight = widthInPixels * 5 / 36;
        int widthLayout = 6 * buttonHeight;
        int heightLayout = 5 * buttonHeight;
        int buttonWidth = widthLayout / 2;

        endPromoDialog = new Dialog(this);
        endPromoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater li = getLayoutInflater();
        ViewGroup vg = (ViewGroup) li.inflate(R.layout.abc_action_bar_title_item, null);

        ImageView noView = new ImageView(this);
        noView.setId(100);
        noView.setPadding(0, 0, 0, 0);
        noView.setImageBitmap(AdManager.promoteNo);
        noView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Declining counts one more refusal under "NO_COUNT" before closing the activity.
                setNoCount();
                finish();
            }
        });

        ImageView yesView = new ImageView(this);
        yesView.setId(101);
        yesView.setPadding(0, 0, 0, 0);
        yesView.setImageBitmap(AdManager.promoteYes);
        yesView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Records acceptance, then finishes; the store intent is still started because
                // finish only schedules the activity's end.
                setAdChoice(1);
                finish();
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
                startActivity(intent);
            }
        });

        ImageView mainView = new ImageView(this);
        mainView.setId(102);
        mainView.setImageBitmap(AdManager.promoteMain);
        mainView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setAdChoice(1);
                finish();
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
                startActivity(intent);
            }
        });

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(widthLayout, heightLayout);
        params1.setMargins(0, 0, 0, 0);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params2.setMargins(0, 0, 0, 0);
        params2.addRule(RelativeLayout.BELOW, mainView.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params3.setMargins(0, 0, 0, 0);
        params3.addRule(RelativeLayout.BELOW, mainView.getId());
        // The yes button sits right of the no button, which is pinned to the left edge, so the two
        // split the row.
        params3.addRule(RelativeLayout.RIGHT_OF, noView.getId());
        mainView.setLayoutParams(params1);
        noView.setLayoutParams(params2);
        yesView.setLayoutParams(params3);

        vg.addView(mainView);
        vg.addView(noView);
        vg.addView(yesView);

        endPromoDialog.setContentView(vg);
        endPromoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Promo choices live in the "CHOICE" preferences file, separate from the "SCORE" file used by
     * the other counters.
     */
    public int getAdChoice() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        return sharedPref.getInt("CHOICE_TYPE", 0);
    }

    public void setAdChoice(int type) {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("CHOICE_TYPE", type);
        sharedPrefEd.commit();
    }

    public int getNoCount() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        return sharedPref.getInt("NO_COUNT", 0);
    }

    public void setNoCount() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("NO_COUNT", getNoCount() + 1);
        sharedPrefEd.commit();
    }

    /**
     * Clears both promo values in one commit.
     */
    public void resetDialogChoices() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("CHOICE_TYPE", 0);
        sharedPrefEd.putInt("NO_COUNT", 0);
        sharedPrefEd.commit();
    }

    public int getPromoteCode() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("CODE", 0);
    }

    public void setPromoteCode(int code) {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putInt("CODE", code);
        sharedPrefEd.commit();
    }

    /**
     * Frees native resources and records that they were freed.
     */
    public void releaseSystem() {
        release();
        released = true;
    }

    /**
     * Frees the native resources held for saving; finishSave calls it once a save completes.
     */
    public void releaseSystemSave() {
        releaseSave();
    }

    /**
     * Confirming frees native resources and returns to the record screen; the negative button has
     * no listener, so it only closes the dialog.
     */
    public void createListExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.slimmobileapps.recording.voicechanger.R.string.quit_title)
                .setPositiveButton(R.string.auth_google_play_services_client_google_display_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        releaseSystem();
                        openRecordView();
                        displayInterstitial();
                    }
                })
                .setNegativeButton(com.slimmobileapps.recording.voicechanger.R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void createBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.slimmobileapps.recording.voicechanger.R.string.remove_ads)
                .setPositiveButton(R.string.auth_google_play_services_client_google_display_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The purchase flow is started by the billing manager, and its result
                        // returns through onActivityResult.
                        billingManager.startBuy();
                    }
                })
                .setNegativeButton(com.slimmobileapps.recording.voicechanger.R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only when the current time falls strictly between two fixed UTC instants; both
     * bounds are parsed in UTC so the check does not depend on the device time zone. A parse
     * failure returns false.
     */
    public boolean checkFreeTimePeriod() {
        boolean result = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startDate, endDate;
        try {
            startDate = dateFormat.parse("2015-04-26 09:00:00");
            endDate = dateFormat.parse("2015-04-28 17:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
            return result;
        }
        Date now = new Date();
        Log.i("now: " + now.toString(), " start: " + startDate.toString() + " end: " + endDate.toString());
        if (now.after(startDate) && now.before(endDate)) {
            Log.i("", "start-end: BETWEEN");
            result = true;
        }
        return result;
    }

    @SuppressLint("InflateParams")
    public void createAppOfDayDialog() {
        int width, height;
        height = heightInPixels;
        width = widthInPixels;
        int dialogWidth = (width * 4) / 5;
        int textHeightBig;
        textHeightBig = height / 35;

        int textPadd;

        textPadd = (dialogWidth / 15);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater li = getLayoutInflater();
        ViewGroup vg = (ViewGroup) li.inflate(R.layout.abc_action_bar_view_list_nav_layout, null);

        TextView helpView = new TextView(this);
        helpView.setText(com.slimmobileapps.recording.voicechanger.R.string.appOfDay);
        helpView.setPadding(textPadd, textPadd, textPadd, textPadd);
        helpView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeightBig);
        helpView.setTextColor(getResources().getColor(com.slimmobileapps.recording.voicechanger.R.color.grey_dark));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        helpView.setLayoutParams(params);
        vg.addView(helpView);

        dialog.setContentView(vg);
        dialog.show();
    }

    /**
     * Must match the case in onRequestPermissionsResult so the reply to this request is
     * recognized.
     */
    final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    public boolean recordPermission = false;

    /**
     * Sets recordPermission to true only when permission is already granted; otherwise it leaves
     * the value unchanged and opens the system request.
     */
    public void requestPermissionRecordAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            recordPermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordPermission = true;
                } else {
                    recordPermission = false;
                    // shouldShowRequestPermissionRationale returns false after a permanent
                    // refusal, so the toast appears when the system will no longer ask.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.decline), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Implemented in the libraries loaded by the static block; JNI binds them by this class's
     * package, class and method names, so renaming any of these breaks the link at call time.
     */
    private native void setStateStart();
    private native void setStateStop();
    private native void setStateCreate();
    private native void setStateDestroy();
    private native void main(String fileName);
    private native void release();
    private native void releaseSave();
    private native void saveSound(int type, String fileName);
    private native void createSound(String fileName);
    private native String getButtonLabel(int type);
    private native void playSound(int type);
    private native void buttonUp(int type);

}
