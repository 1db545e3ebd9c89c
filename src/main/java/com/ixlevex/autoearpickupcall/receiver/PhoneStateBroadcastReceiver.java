/*
 * Reacts to phone-state broadcasts so that a call can be answered by a proximity-sensor change and
 * a custom call screen can be shown. On ringing or off-hook, a posted task waits, arms the
 * proximity listener when the "ON" setting is set, and starts the incoming or outgoing screen if
 * that service is enabled. On idle, it disarms the listener and finishes a running incoming
 * screen. The listener ignores its first event. On the next proximity event it simulates a
 * headset-hook press, choosing among three ways by API level. State is shared through the static
 * fields canAnswer, callInProgress and armedListener and through IncomingActivity.activityRunning
 * and activityRef.
 */
package com.ixlevex.autoearpickupcall.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ixlevex.autoearpickupcall.Service.Call_Service;
import com.ixlevex.autoearpickupcall.activites.IncomingActivity;
import com.ixlevex.autoearpickupcall.activites.OutgoingActivity;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
   /**
    * Read from the "ON" setting on every broadcast; when false, the proximity listener is never
    * armed.
    */
   private boolean sensorEnabled;
   boolean enabledFlag = false;
   SensorManager sensorManager;
   /**
    * Per receiver instance; it makes the listener skip the first reading that arrives after
    * registration.
    */
   boolean firstEventSeen = false;
   /**
    * Loaded from the "dim" preferences on each broadcast; it is 0 when nothing is stored.
    */
   static int dimWidth;
   static int dimHeight;
   boolean incomingEnabled;
   boolean outgoingEnabled;
   public static String pendingNumber;
   Sensor proximitySensor;
   SensorEventListener proximityListener = new ProximitySensorListener();
   // The listener armed last. Each broadcast may reach a new receiver, so the next arming and
   // idle find it here and unregister it.
   static SensorEventListener armedListener;
   Context context;
   SharedPreferences preferences;
   SharedPreferences dimPreferences;
   /**
    * Set to true whenever a ringing or off-hook task runs. Only the pre-Lollipop answer path
    * checks it.
    */
   public static boolean canAnswer = true;

   /**
    * True only while a launched incoming or outgoing screen's call is ongoing. It is reset at the
    * start of every broadcast and on idle.
    */
   public static boolean callInProgress = false;

   public static void answerCall() {
   }

   /**
    * Sends a headset-hook key release as an ordered broadcast, the answer path for API levels
    * below Lollipop.
    */
   public static void sendMediaButtonBroadcast(Context context) {
      Intent headsethookintent = new Intent(Intent.ACTION_MEDIA_BUTTON);
      KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
      headsethookintent.putExtra(Intent.EXTRA_KEY_EVENT, keyevent);
      // Only receivers holding CALL_PRIVILEGED get this broadcast.
      context.sendOrderedBroadcast(headsethookintent, "android.permission.CALL_PRIVILEGED");
   }

   @Override
   public void onReceive(Context context, final Intent intent) {
      this.context = context;
      // Every broadcast starts from "no call in progress"; the branches below set it again.
      callInProgress = false;
      this.sensorEnabled = settings.SettingsHelper.getBoolean("ON",this.context);
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
      // getDefaultSensor returns null on devices without a proximity sensor, and the delayed tasks
      // check for that before registering.
      this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      this.incomingEnabled = this.preferences.getBoolean("INCOMINGCALLSERVICE_ONOFF", false);
      this.outgoingEnabled = this.preferences.getBoolean("OUTGOINGCALLSERVICE_ONOFF", false);
      this.dimPreferences = context.getSharedPreferences("dim", Context.MODE_PRIVATE);
      dimWidth = this.dimPreferences.getInt("width", 0);
      dimHeight = this.dimPreferences.getInt("height", 0);
      // A broadcast without extras carries no state and is ignored.
      if(intent.getExtras() != null) {
         String state = intent.getStringExtra("state");
         if(state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            (new Handler()).postDelayed(new Runnable() {
               @Override
               @SuppressLint("WrongConstant")
               public final void run() {
                  try {
                     PhoneStateBroadcastReceiver.canAnswer = true;
                     Thread.sleep(500L);
                     if(PhoneStateBroadcastReceiver.this.sensorEnabled) {
                        if(PhoneStateBroadcastReceiver.this.proximitySensor == null) {
                           util.ToastHelper.show(PhoneStateBroadcastReceiver.this.context, "No Light sensor! Quit!");
                        } else {
                           // Unregistering the previously armed listener first keeps at most one
                           // armed listener, so one proximity change cannot trigger two answers.
                           PhoneStateBroadcastReceiver.this.sensorManager.unregisterListener(PhoneStateBroadcastReceiver.armedListener);
                           PhoneStateBroadcastReceiver.this.sensorManager.registerListener(PhoneStateBroadcastReceiver.this.proximityListener, PhoneStateBroadcastReceiver.this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                           PhoneStateBroadcastReceiver.armedListener = PhoneStateBroadcastReceiver.this.proximityListener;
                        }
                     }

                     if(PhoneStateBroadcastReceiver.this.incomingEnabled) {
                        PhoneStateBroadcastReceiver.callInProgress = true;
                        // Starting an activity from a receiver's context needs
                        // FLAG_ACTIVITY_NEW_TASK; the caller's number is forwarded as
                        // incoming_number.
                        Intent incomingCall = new Intent(context,IncomingActivity.class);
                        String incomingnumber = intent.getExtras().getString("incoming_number");
                        incomingCall.putExtra("incoming_number",incomingnumber);
                        incomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PhoneStateBroadcastReceiver.this.context.startActivity(incomingCall);
                     }
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }

               }
            }, 0);
         }else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            (new Handler()).postDelayed(new Runnable() {
               @Override
               @SuppressLint("WrongConstant")
               public final void run() {
                  try {
                     PhoneStateBroadcastReceiver.canAnswer = true;
                     Thread.sleep(1500L);
                     if(PhoneStateBroadcastReceiver.this.sensorEnabled) {
                        if(PhoneStateBroadcastReceiver.this.proximitySensor == null) {
                           util.ToastHelper.show(PhoneStateBroadcastReceiver.this.context, "No Light sensor! Quit!");
                        } else {
                          PhoneStateBroadcastReceiver.this.sensorManager.unregisterListener(PhoneStateBroadcastReceiver.armedListener);
                          PhoneStateBroadcastReceiver.this.sensorManager.registerListener(PhoneStateBroadcastReceiver.this.proximityListener, PhoneStateBroadcastReceiver.this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                          PhoneStateBroadcastReceiver.armedListener = PhoneStateBroadcastReceiver.this.proximityListener;
                        }
                     }

                     if(PhoneStateBroadcastReceiver.this.outgoingEnabled) {
                        PhoneStateBroadcastReceiver.callInProgress = true;
                        Intent outgoingCall = new Intent(context,OutgoingActivity.class);
                        // Copies every extra of the broadcast, including state, into the outgoing
                        // screen's intent.
                        outgoingCall.putExtras(intent);
                        outgoingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PhoneStateBroadcastReceiver.this.context.startActivity(outgoingCall);
                     }
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }

               }
            }, 0);
         } else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            PhoneStateBroadcastReceiver.callInProgress = false;
            // The call is over, so the sensor no longer answers anything.
            this.sensorManager.unregisterListener(armedListener);
            if(IncomingActivity.activityRunning) {
                     IncomingActivity.activityRunning = false;
                     IncomingActivity.activityRef.finish();
            }
         }
      }

   }

   /**
    * For API level O and above, it presses and releases the headset hook on the telecom media
    * session.
    */
   final class MediaAnswerDownUpTask implements Runnable {
      final Context context;

      MediaAnswerDownUpTask(Context context) {
         this.context = context;
      }

      @Override
      @SuppressLint("WrongConstant")
      public final void run() {
         try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // getActiveSessions accepts this component only if it is an enabled notification
               // listener; otherwise it throws the SecurityException caught below.
               ComponentName cn = new ComponentName(this.context, Call_Service.class);
               MediaSessionManager mediaSessionManager = (MediaSessionManager)this.context.getSystemService(Context.MEDIA_SESSION_SERVICE);

               // Press and release the headset hook on the telecom session only
               for(MediaController m : mediaSessionManager.getActiveSessions(cn)) {
                  // Sessions of other packages are skipped, so media apps never receive the key
                  // press.
                  if(!"com.android.server.telecom".equals(m.getPackageName())) { continue;}
                  m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                  m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                  if(IncomingActivity.activityRunning) {
                           IncomingActivity.activityRunning = false;
                           IncomingActivity.activityRef.finish();
                  }

                  // Only the first telecom session gets the key pair. If none is active, the loop
                  // ends, nothing is pressed and the incoming screen stays open.
                  return;


               }
            }
         } catch (SecurityException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Answers the call on the second proximity event after arming, then disarms itself.
    */
   final class ProximitySensorListener implements SensorEventListener {
      @Override
      public final void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

      @Override
      public final void onSensorChanged(SensorEvent event) {
         // The first reading after registration is swallowed by setting the flag; the next event
         // takes the answer path.
         if(!PhoneStateBroadcastReceiver.this.firstEventSeen) {
            PhoneStateBroadcastReceiver.this.firstEventSeen = true;
         } else {
            // The distance value is never inspected, so any reported change, near or far, triggers
            // the answer.
            if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
               // O and above send a press and release through the media session. Below Lollipop,
               // the ordered broadcast is used. Lollipop up to below O send only the release
               // through the media session.
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  MediaAnswerDownUpTask answerTask = new MediaAnswerDownUpTask(PhoneStateBroadcastReceiver.this.context);
                  Thread answerThread = new Thread(answerTask);
                  answerThread.start();
               } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                  // On old devices, a false canAnswer returns early, before the flag reset and
                  // unregister below, so the listener stays armed.
                  if(!PhoneStateBroadcastReceiver.canAnswer) {
                     return;
                  }

                  PhoneStateBroadcastReceiver.sendMediaButtonBroadcast(PhoneStateBroadcastReceiver.this.context);
                  PhoneStateBroadcastReceiver.answerCall();
                  if(IncomingActivity.activityRunning) {
                           IncomingActivity.activityRunning = false;
                           IncomingActivity.activityRef.finish();
                  }
               } else {
                  MediaAnswerUpTask answerTask = new MediaAnswerUpTask(PhoneStateBroadcastReceiver.this.context);
                  Thread answerThread = new Thread(answerTask);
                  answerThread.start();
               }

               // Resetting the flag and unregistering make each arming answer at most once; the
               // next ringing or off-hook broadcast rearms the listener.
               PhoneStateBroadcastReceiver.this.firstEventSeen = false;
               PhoneStateBroadcastReceiver.this.sensorManager.unregisterListener(this);
            }

         }
      }
   }

   /**
    * For Lollipop up to below O, it sends only a headset-hook release to the telecom session, then
    * finishes a running incoming screen.
    */
   final class MediaAnswerUpTask implements Runnable {
      Context context;

      MediaAnswerUpTask(Context context) {
         this.context = context;
      }

      @Override
      @SuppressLint("WrongConstant")
      public final void run() {
         try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               ComponentName cn = new ComponentName(this.context, Call_Service.class);
               MediaSessionManager mediaSessionManager = (MediaSessionManager)this.context.getSystemService(Context.MEDIA_SESSION_SERVICE);

               // Release the headset hook on the telecom session only
               for(MediaController m : mediaSessionManager.getActiveSessions(cn)) {
                  if(!"com.android.server.telecom".equals(m.getPackageName())) { continue; }
                  m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                  if(IncomingActivity.activityRunning) {
                           IncomingActivity.activityRunning = false;
                           IncomingActivity.activityRef.finish();
                  }

                  // Only the first telecom session receives the release; with none active, nothing
                  // is sent.
                  return;
               }
            }
         } catch (SecurityException e) {
            e.printStackTrace();
         }

      }
   }
}
