/*
 * Single screen of the flashlight app. A button flips a shared volatile flag and posts task codes
 * to the FlashObject thread, a long press cycles the mode, and a settings panel opened from the
 * app bar holds a language spinner and a checkbox. The flag links the two threads: the worker's
 * patterns run while getFlashState is true, so the UI stops the light by clearing the flag and
 * starts it by posting code 0. The screen broadcast receiver is registered when the button turns
 * the light on and unregistered when it turns it off. Mode, language and checkbox are saved on
 * pause and on every mode change.
 */
package com.brasania.flashme.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brasania.flashme.R;
import com.brasania.flashme.models.AppbarWorker;
import com.brasania.flashme.models.FlashObject;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    private boolean mDoubleBackToExitPressedOnce;
    private boolean mFirstBoot;

    private AppbarWorker mAppBarWorker;

    /**
     * Written on the UI thread and polled by the worker thread inside its pattern loops, hence
     * volatile.
     */
    private volatile boolean mFlashOn;

    private Button mBtnSwitch;
    private RelativeLayout mSettingsLayout;
    private CheckBox cb_screen;

    private Spinner language_spinner;

    private BroadcastReceiver mBr;
    private FlashObject mFm;

    private SharedPreferences mFlashMePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        variablesInitiation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag first lets a running pattern return, so the queued code 3 can then
        // release the camera on the worker thread.
        setFlashOn(false);
        sendMessageToThread(mFm.getThreadHandler(), prepareBundle(3));
        // After an interrupt, the worker's blink and sleep helpers report a halt.
        mFm.interrupt();
        mFm = null;
        try {
            // The receiver may not be registered, in which case unregisterReceiver throws
            // IllegalArgumentException; that is caught here.
            unregisterReceiver(mBr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        savePreferences();

    }

    @Override
    public void onBackPressed() {

        // A true collapsed flag means the settings panel is open. Back then closes the panel and
        // restores the mode title instead of counting toward exit.
        if (mAppBarWorker.getmIsCollapsed()) {
            mBtnSwitch.setEnabled(true);
            mSettingsLayout.setVisibility(View.INVISIBLE);
            mAppBarWorker.lockAppBar();
            mAppBarWorker.setTitle(getCurrentModeText());
        } else {
            if(mDoubleBackToExitPressedOnce){
                super.onBackPressed();
                return;
            }
            this.mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.onBackPressed), Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread and resets the exit flag after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_action_info:
                Toast.makeText(this, getResources().getString(R.string.info), Toast.LENGTH_LONG).show();
                break;
            case R.id.menu_action_settings:
                // Toggles the settings panel. Opening it disables the switch button and expands
                // the bar; closing it re-enables the button and locks the bar again.
                if (mAppBarWorker.getmIsCollapsed()) {
                    mBtnSwitch.setEnabled(true);
                    mSettingsLayout.setVisibility(View.INVISIBLE);
                    mAppBarWorker.lockAppBar();
                    mAppBarWorker.setTitle(getCurrentModeText());
                } else {
                    mBtnSwitch.setEnabled(false);
                    mSettingsLayout.setVisibility(View.VISIBLE);
                    mAppBarWorker.setTitle(R.string.menu_settings);
                    mAppBarWorker.unlockAppBar();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnSwitch:
                // The flag is flipped before the message is posted, so the worker sees true when
                // it handles code 0.
                setFlashOn();
                // Filter for screen off/on broadcasting.
                IntentFilter screenStateFilter = new IntentFilter();
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
                if (mFlashOn) {
                    // Turning on posts code 0 to start the current pattern. Turning off posts
                    // nothing, because the pattern returns once the flag is false.
                    sendMessageToThread(mFm.getThreadHandler(), prepareBundle(0));
                    registerReceiver(mBr, screenStateFilter);
                } else {
                    try {
                        unregisterReceiver(mBr);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // Runs on every click, so the on/off images always match the flag.
        changeButtonStyle();

    }

    @Override
    public boolean onLongClick(View view) {

        // When the light is off, code 1 only advances the mode. When it is on, the flag is cleared
        // so the current pattern returns. Code 1 then switches the mode, and code 2 relights in
        // the new mode; the queue keeps that order.
        if (!mFlashOn) {
            sendMessageToThread(mFm.getThreadHandler(), prepareBundle(1));
        } else {
            setFlashOn(false);
            sendMessageToThread(mFm.getThreadHandler(), prepareBundle(1));
            sendMessageToThread(mFm.getThreadHandler(), prepareBundle(2));
        }
        return true;

    }

    /**
     * Object Initiation
     */
    private void variablesInitiation() {

        mFlashOn = false;
        mFirstBoot = false;
        cb_screen = (CheckBox) findViewById(R.id.cb_screen);

        // Spinner object
        language_spinner = (Spinner) findViewById(R.id.language_spinner);
        // Spinner data
        String[] language_str = {"English", "Русский", "Українська"};
        // Spinner adapter according to spinner data
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, language_str);
        // Interface for spinner dropdown
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        language_spinner.setAdapter(adapter);

        // loadPreferences creates mFm, so it must come before start and before getMode is called
        // through getCurrentModeText below.
        loadPreferences();
        // The worker's handler is created later, inside run, and every sendMessageToThread call
        // here targets that handler.
        mFm.start();
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Changing the language restarts the activity; the first callback is skipped
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mFirstBoot) {
                    setFlashOn(false);
                    // Releases the camera through the worker before setLanguage restarts the
                    // activity.
                    sendMessageToThread(mFm.getThreadHandler(), prepareBundle(3));
                    setLanguage(i);
                } else {
                    mFirstBoot = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Menu variables and prefs
        mSettingsLayout = (RelativeLayout) findViewById(R.id.SettingsLayout);
        // The constructor makes the toolbar the support action bar, so getSupportActionBar below
        // returns a bar.
        mAppBarWorker = new AppbarWorker(this, false);
        mAppBarWorker.setTitle(getCurrentModeText());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mBtnSwitch = (Button) findViewById(R.id.btnSwitch);
        changeButtonStyle();
        mBtnSwitch.setOnClickListener(this);
        mBtnSwitch.setOnLongClickListener(this);

        mBr = new BroadcastReceiver() {
            // Catching screen state, implicit and states handling.
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (mFlashOn) {
                        // Clearing the flag ends the running pattern. With the checkbox checked,
                        // code 2 sets the flag back to true and restarts the light. Otherwise the
                        // light stays off and the button images are updated.
                        setFlashOn(false);
                        if (cb_screen.isChecked()) {
                            sendMessageToThread(mFm.getThreadHandler(), prepareBundle(2));
                        } else {
                            changeButtonStyle();
                        }
                    }
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                }

            }
        };

        // Set the toolbar height to the usual one
        mAppBarWorker.lockAppBar();

        // The result is not used here; without a flash, the dialog's only button finishes the
        // activity.
        isCameraHere();

    }

    public void setFlashOn(boolean pFlag) {

        mFlashOn = pFlag;

    }

    private void setFlashOn() {

        // Used by the button click to flip the flag.
        mFlashOn = !mFlashOn;

    }

    private boolean isCameraHere() {

        boolean present = true;
        boolean isCameraFlash= getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(!isCameraFlash) {
            showCameraAlert();
            present = false;
        }
        return present;

    }

    private void showCameraAlert() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_text)
                .setPositiveButton(R.string.exit_message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    private void changeButtonStyle() {

        ImageView iv_on = (ImageView) findViewById(R.id.iv_on);
        ImageView iv_off = (ImageView) findViewById(R.id.iv_off);
        if (mFlashOn) {
            iv_on.setVisibility(View.VISIBLE);
            iv_off.setVisibility(View.INVISIBLE);
        } else {
            iv_off.setVisibility(View.VISIBLE);
            iv_on.setVisibility(View.INVISIBLE);
        }

    }

    private void sendMessageToThread(Handler pTarget, Bundle pParameters) {

        // obtainMessage takes a message from the pool that is already targeted at pTarget.
        Message message = pTarget.obtainMessage();
        message.setData(pParameters);
        pTarget.sendMessage(message);

    }

    private Bundle prepareBundle(int pData) {

        Bundle bundle = new Bundle();
        // The key "taskCode" must match the one FlashObject's handler reads.
        bundle.putInt("taskCode", pData);
        return bundle;

    }

    private int getCurrentModeText() {

        int currentString;
        // Maps the worker's mode to its title string; any value outside 0..2 falls back to the app
        // name.
        switch (mFm.getMode()) {
            case 0:
                currentString = R.string.torch_mode;
                break;
            case 1:
                currentString = R.string.blink_mode;
                break;
            case 2:
                currentString = R.string.sos_mode;
                break;
            default:
                currentString = R.string.app_name;
                break;
        }
        return currentString;

    }

    private void loadPreferences() {

        mFlashMePreferences = getSharedPreferences("FlashMePreferences", Context.MODE_PRIVATE);
        // A stored index takes priority. Otherwise the system language code is mapped en→0, ru→1,
        // uk→2, and anything else to English 0; e.g. "de" gives 0.
        if (mFlashMePreferences.contains("FlashMePreferences_language")) {
            int language = mFlashMePreferences.getInt("FlashMePreferences_language", 0);
            // Set the language spinner according to prefs
            language_spinner.setSelection(language);
            setLocale(language);
        } else {
            int language;
            // Get system locale and set the language spinner
            String locale = Locale.getDefault().getLanguage();
            switch (locale) {
                case "en":
                    language = 0;
                    break;
                case "ru":
                    language = 1;
                    break;
                case "uk":
                    language = 2;
                    break;
                default:
                    language = 0;
                    break;
            }
            language_spinner.setSelection(language);
            setLocale(language);
        }

        if (mFlashMePreferences.contains("FlashMePreferences_mode")) {
            // Restores the saved mode, defaulting to 0 (torch) when none is stored.
            mFm = new FlashObject(this, mFlashMePreferences.getInt("FlashMePreferences_mode", 0));
        } else {
            mFm = new FlashObject(this, 0);
        }

        if (mFlashMePreferences.contains("FlashMePreferences_cb_screen")) {
            cb_screen.setChecked(mFlashMePreferences.getBoolean("FlashMePreferences_cb_screen", true));
        } else {
            cb_screen.setChecked(true);
        }

        // These labels are set again because setContentView resolved them under the configuration
        // that was active before setLocale ran.
        TextView tv = (TextView) findViewById(R.id.tv_language);
        tv.setText(getResources().getString(R.string.language));
        CheckBox cb = (CheckBox) findViewById(R.id.cb_screen);
        cb.setText(getResources().getString(R.string.cb_screen));

    }

    public void setLocale(int i) {

        // The index maps by position to the spinner's entries (English, Russian, Ukrainian); an
        // index outside 0..2 throws ArrayIndexOutOfBoundsException.
        String[] str_vals = {"en", "ru", "uk"};
        Resources res = getBaseContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // API 17 and later use Configuration.setLocale. Older releases set the JVM default locale
        // and the locale field on a fresh Configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = res.getConfiguration();
            conf.setLocale(new Locale(str_vals[i]));
            res.updateConfiguration(conf, metrics);
        } else {
            Locale locale = new Locale(str_vals[i]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            res.updateConfiguration(config, metrics);

        }

    }

    private void setLanguage(int i) {

        setLocale(i);
        // Starts a fresh instance so every view is inflated under the new locale; finish then
        // closes this one, which runs onDestroy.
        Intent refresh = new Intent(this, MainActivity.class);
        startActivity(refresh);
        finish();

    }

    public void savePreferences() {
        // Saving preferences
        SharedPreferences.Editor prefEditor = mFlashMePreferences.edit();
        // These keys match the ones loadPreferences reads.
        prefEditor.putInt("FlashMePreferences_mode", mFm.getMode());
        prefEditor.putInt("FlashMePreferences_language", language_spinner.getSelectedItemPosition());
        prefEditor.putBoolean("FlashMePreferences_cb_screen", cb_screen.isChecked());
        // apply writes to disk asynchronously and does not block the UI thread.
        prefEditor.apply();

    }

    public boolean getFlashState() {

        return mFlashOn;

    }

    public AppbarWorker getCurrentAppBar() {

        return mAppBarWorker;

    }

}
