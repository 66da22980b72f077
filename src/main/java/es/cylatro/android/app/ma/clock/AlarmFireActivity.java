package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;

import java.util.Calendar;

/**
 * Alarm fire activity.
 */
public class AlarmFireActivity extends AccessibleStandardActivity {
    /*
     * Members of this class.
     */

    // Alarm name
    private String alarmName = null;

    // Alarm ringtone
    private Uri alarmRingtone = null;

    // Alarm ID
    private long alarmID = 0;

    // Media player for the playback
    private MediaPlayer mediaPlayer = null;

    // Device vibrator
    private Vibrator vibrator = null;

    // Snooze time
    private int snoozeTimeSeconds = 600; // 10 minutes

    // Snooze cancelled?
    private boolean snoozeCancelled = false;

    // Keyguard manager
    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLock = null;

    // Wake manager
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    // Alarm state machine
    private boolean snoozing = false;

    // Phone state listener
    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mCall_listener = null;
    
    /*
     * Activity startup, UI building and destroy.
     */

    /* (non-Javadoc)
     * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityPreInitialize()
     */
    @Override
    protected void ActivityPreInitialize() {
        // Set the initialization image
        setInitializationIcon(R.drawable.clock_icon);

        // Set the settings flags
        setSettingsFlags(1);

        // There is no need for a Quick Menu in Gesture mode
        setQuickMenuDisabled(true);
    }

    /* (non-Javadoc)
     * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityBuildUI()
     */
    @Override
    protected void ActivityBuildUI() {
        // Set the content view
        setContentView(R.layout.clock_alarm_fire);

        // Get some resources
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Create shared preferences handler
        SharedPreferences sharedPrefs = AccessiblePreferenceUtil.getCommonSharedPreferences(this);

        // Close Clock (and dont play any sound) if an incoming call is being received
        boolean isCallIdle = sharedPrefs.getBoolean("access_commonprefs_iscallidle", true);
        // When the shared call-idle flag is false, the activity finishes instead of ringing during
        // a call.
        if (!isCallIdle) {
            finish();
            return;
        }

        // Get the telephony manager
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Add an incoming call handler so that the alarm won't be played on top of any call
        mCall_listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                // OFFHOOK and RINGING both silence the tone and close the activity. IDLE does
                // nothing, so the alarm does not restart when a call ends.
                switch(state) {
                  case TelephonyManager.CALL_STATE_IDLE:
                      // Alarm fire activity has been removed, a normal Clock can be used
                      // OR
                      // Incoming call has stopped, alarm can be played
                      // => nothing to do here
                    break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    // There is a call, so stop playing any sound and
                    // remove Clock Alarm Fire activity (next instances of Clock won't be Fire Alarm Activities)
                        try {
                            stopTone();
                            finish();
                        } catch (Exception e) {
                         // Ignore it
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                    // Incoming call => stop the alarm and remove the Alarm Fire activity
                        try {
                            stopTone();
                            finish();
                        } catch (Exception e) {
                         // Ignore it
                        }
                        break;
                }
            }
        };

        if ((mTelephonyManager != null) && (mCall_listener != null)) {
            // Registered here and removed with LISTEN_NONE in ActivityDestroy. The two calls must
            // stay paired.
            mTelephonyManager.listen(mCall_listener, PhoneStateListener.LISTEN_CALL_STATE);
        } 

        // Disable keyguard
        if (null != keyguardManager) {
            // The keyguard lock is tagged with this instance's string.
            keyguardLock = keyguardManager.newKeyguardLock(this.toString());
        }

        // Get a wake lock
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (null != powerManager) {
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
            // ON_AFTER_RELEASE keeps it on briefly after release.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK  | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                                PowerManager.ON_AFTER_RELEASE,
                                                this.toString());
        }

        // Read parameters from intent
        try {
            // Reads the NAME, RINGTONE and ID extras. Without extras, name and ringtone stay null
            // and ID stays 0. An exception is logged, and the screen is still built with whatever
            // values were set.
            Bundle alarmInfo = getIntent().getExtras();

            // Check if extra info bundle is valid
            if (alarmInfo != null) {
                String tempAlarmRingtone;

                // Alarm name
                alarmName = alarmInfo.getString("NAME");

                // Alarm ringtone
                tempAlarmRingtone = alarmInfo.getString("RINGTONE");

                // Alarm ID
                alarmID = alarmInfo.getLong("ID");

                // Convert ringtone URI string
                if ((tempAlarmRingtone != null) && (tempAlarmRingtone.length() != 0)) {
                    alarmRingtone = Uri.parse(tempAlarmRingtone);
                } else {
                    // A missing or empty ringtone falls back to the system default alarm ringtone.
                    alarmRingtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
                }

                if ((alarmName == null) || (alarmName.length() == 0)) {
                    alarmName = getString(R.string.clock_default_alarm_name);
                }
            }
        } catch (Exception ex) {
            Log.e("EDIT", "Exception in AlarmFireActivity::onCreate: " + ex);
        }

        // Disable standard keyguard
        if (null != keyguardLock) {
            // The keyguard is disabled and the wake lock acquired only after the intent is read.
            // ActivityDestroy reverses both.
            keyguardLock.disableKeyguard();
        }

        // Acquire the wake lock
        if (null != wakeLock) {
            wakeLock.acquire();
        }

        // Show the alarm name on screen
        ((TextView) findViewById(R.id.clock_alarm_fire_description)).setText(alarmName);

        // Play the alarm tone
        startTone();
    }

    /* (non-Javadoc)
     * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityUIReady()
     */
    @Override
    public boolean ActivityUIReady() {
        // Nothing to do here - return ready
        return true;
    }

    /* (non-Javadoc)
     * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityDestroy()
     */
    @Override
    public void ActivityDestroy() {
        // Re-enable keyguard
        if (null != keyguardLock) {
            keyguardLock.reenableKeyguard();
        }

        // Release wake lock
        if (wakeLock != null) {
            // Teardown releases what ActivityBuildUI took. Setting snoozeCancelled afterwards
            // stops a snooze runnable that has not run yet from scheduling an alarm.
            wakeLock.release();
        }

        // Cancel snooze
        snoozeCancelled = true;

        // Stop jingle
        stopTone();

        // Stop listening to call state
        if ((mTelephonyManager != null) && (mCall_listener != null)) {
            mTelephonyManager.listen(mCall_listener, PhoneStateListener.LISTEN_NONE);
        } 
    }

    /*
     * Handling of keydown/keyup.
     */

    /* (non-Javadoc)
     * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        final int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Up or volume up was pressed: snooze
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (action == KeyEvent.ACTION_UP) {
                // Clears any earlier cancel so the delayed runnable below may schedule the snooze.
                snoozeCancelled = false;
                // Launch snooze after cancelling ringing
                stopTone();

                // Acquire speech client
                SpeechClient speechClient = getSpeechClient();
                if (null != speechClient) {
                    speechClient.stop(10000);
                    // The snooze is scheduled only from the speech completion callback. Without a
                    // speech client the tone just stops and snoozing stays false.
                    snoozing = true;

                    // Build the snooze text
                    String snoozeText = String.format(getString(R.string.clock_snooze_alarm_format),
                                                      snoozeTimeSeconds / 60);
                    // Speaks the delay in minutes: 600 seconds / 60 gives 10.
                    speechClient.speakNotify(10000,
                                             snoozeText,
                                             new SpeechClientListener() {
                        @Override
                        public void onSpeechCompleted(String utteranceId) {
                            // Waits 2000 ms after the announcement before scheduling. A down key
                            // in that window finishes the activity, and the cancel flag then
                            // blocks the schedule.
                            getWindow().getDecorView().postDelayed(new Runnable() {
                                public void run() {
                                    if (!snoozeCancelled) {
                                        // Create next snooze alarm
                                        Calendar nextAlarm = Calendar.getInstance();
                                        // The snooze fires snoozeTimeSeconds from now, so 600 s
                                        // later by default.
                                        nextAlarm.add(Calendar.SECOND, snoozeTimeSeconds);
                                        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        if (alarmMgr != null) {
                                            Intent activeIntent = new Intent(AlarmFireActivity.this, AlarmReceiver.class);
                                            activeIntent.setAction("MA_SNOOZE_ACTION");
                                            // Carries the original extras, so the snoozed alarm
                                            // fires with the same name, ringtone and ID.
                                            activeIntent.putExtras(getIntent().getExtras());
                                            // The request code comes from the alarm ID, cast to
                                            // int, with FLAG_UPDATE_CURRENT. Snoozing the same
                                            // alarm again therefore replaces its pending snooze.
                                            // ID 5 gives 1005.
                                            PendingIntent alarmIntent = PendingIntent.getBroadcast(AlarmFireActivity.this, ((int)alarmID + 1000), activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            // Based on API version, use set or setExact
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                                // From KitKat on, set() may be deferred by the
                                                // system, so setExact is used there to keep the
                                                // snooze on time.
                                                alarmMgr.set(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), alarmIntent);
                                            } else {
                                                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), alarmIntent);
                                            }
                                            // The activity finishes only when an alarm manager was
                                            // obtained.
                                            finish();
                                        }
                                    }
                                }
                            }, 2000);
                        }
                    });
                }
            }
            break;

        // Down or volume down was pressed: stop the alarm
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (action == KeyEvent.ACTION_UP) {
                // If a snooze was announced, its cancellation is spoken before the activity
                // closes.
                if (snoozing) {
                    SpeechClient speechClient = getSpeechClient();

                    if (null != speechClient) {
                        // Speak snooze cancelled and make calling speak wait until end
                        speechClient.stop(10000);
                        speechClient.speak(10000,
                                           getString(R.string.clock_snooze_cancel));
                    }
                }
                // finish() leads to ActivityDestroy, which stops the tone and cancels a pending
                // snooze.
                finish();
            }
            break;

        // Center or enter was pressed: speak the alarm name
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (action == KeyEvent.ACTION_UP) {
                // The tone stops while the name is spoken and restarts when that speech completes.
                // Without a speech client it stays stopped.
                stopTone();

                // Acquire speech client
                SpeechClient speechClient = getSpeechClient();
                if (null != speechClient) {
                    speechClient.stop(10000);
                    speechClient.speakNotify(10000,
                                             alarmName,
                                             new SpeechClientListener() {
                        @Override
                        public void onSpeechCompleted(String utteranceId) {
                            startTone();
                        }
                    });
                }
            }
            break;

        default:
            // Ignore other keys
            ret = super.dispatchKeyEvent(event);
            break;
        }

        return ret;
    }

    /*
     * Tone handling functions.
     */

    /**
     * Stop playback of the tones.
     */
    private void stopTone() {
        // Multiple guarded zones
        if (vibrator != null)
            vibrator.cancel();
        // Can be called repeatedly. The player part is skipped once it has been released.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Start tone playback.
     */
    private void startTone() {
        try {
            // Acquire vibrator
            if (vibrator != null) {
                // Durations in ms, starting with a delay: wait 0, vibrate 200, pause 300, vibrate
                // 200, pause 1000. Repeat index 0 loops this 1700 ms cycle until cancel().
                final long[] pattern = {
                        0, 200, 300, 200, 1000
                };
                vibrator.vibrate(pattern, 0);
            }

            // Acquire the ringtone, or the default alarm tone when there is none or it cannot be
            // played
            mediaPlayer = (alarmRingtone != null) ? MediaPlayer.create(AlarmFireActivity.this, alarmRingtone) : null;
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(AlarmFireActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception ex) {
            mediaPlayer = null;
        }
    }
}
