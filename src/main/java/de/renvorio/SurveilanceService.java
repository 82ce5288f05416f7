/*
 * Keeps a foreground Android service that polls which app is in front and pulls the kiosk's main
 * screen back by broadcasting de.renvorio.SHOW_MAIN. onStartCommand loads the settings from its
 * intent, and handleCommand does the one-time setup: receivers, a wake lock, a touch-tracking
 * overlay and a polling timer. Each tick runs checkActivityForeground on a background handler
 * thread. It compares elapsed time against lastActivity, which touches, the player activity and
 * the app's Preferences screen all reset. Screen-off and screen-on broadcasts stop and restart
 * that polling, and they set an alarm for the next wake time when the sleep timer is on.
 */
package de.renvorio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.screen_editor.player.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SurveilanceService extends Service {
    /**
     * Defaults only; onStartCommand overwrites all of these except voluntary_release on every
     * start that has an intent. The receivers and the polling code read them.
     */
    Boolean restartaftertimeout = true;
    Boolean preventSettings = false;
    Boolean saveEnergy = false;
    Boolean sleepTimer = false;
    /**
     * Times are "H:MM" strings, because the screen-off receiver splits them on ':' and parses both
     * halves as integers.
     */
    String  sleepTimerStart = "8:00";
    String  sleepTimerStop  = "22:00";
    Boolean webViewLocal = true;
    Boolean sleepOnNoPower = false;
    Boolean voluntary_release = false;
    /**
     * Created once in handleCommand; checkActivityForeground may acquire it and releases it before
     * it returns.
     */
    private PowerManager.WakeLock wl;
    
    /**
     * Records whether the last poll found the player in front, and so selects between 1000 ms and
     * 100 ms polling.
     */
    private Boolean wasInForeground = true;
    
    /**
     * Lets another component allow or forbid leaving the main screen; a broadcast without the
     * "release" extra sets it back to false.
     */
    private BroadcastReceiver mReceiverVoluntaryRelease = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            voluntary_release = intent.getBooleanExtra("release", false);
        }
    };

    private BroadcastReceiver mReceiverScreenOn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Boolean wakeTime = Utils.isWakeTime(sleepOnNoPower, sleepTimer, sleepTimerStart, sleepTimerStop, context);
			// The app is brought back and polling restarted only if it was in front before, or if
			// restart-after-timeout or settings blocking is on.
			if (wasInForeground || restartaftertimeout || preventSettings) {
	            if (wakeTime) {
	            	startApp();
	            }
	            // The timer is null only after the screen-off receiver cancelled it, so polling
	            // starts again here. If the timer still runs, no second one is created.
	            if (timer==null) {
		            timer = new Timer();
		            timer.schedule(new TimerTask() {
						@Override
						public void run() {
		    	            checkActivityForeground();
						}
		            }, 1000, 1000);
	            }
			}
        }  
    };
        
    /**
     * On screen off, the app either stays pulled to the front or polling stops and the next
     * wake-up alarm is armed.
     */
    private BroadcastReceiver mReceiverScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	/*
        	 * Set screen off timeout to 1 minute,
        	 * ignored where it is not permitted
        	 */
            try {
    		     // Writing the system setting needs a special permission; without it the call
    		     // throws and the catch ignores it.
    		     Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    		} catch (Exception e) { }
        	Boolean wakeTime = Utils.isWakeTime(sleepOnNoPower, sleepTimer, sleepTimerStart, sleepTimerStop, context);
            // When energy saving is off during wake time, the polling timer keeps running and the
            // main screen is requested again.
            if (!saveEnergy && wakeTime) {
            	startApp();
            } else {
            	// Nulling the timer is what lets the screen-on receiver know it must create a new
            	// one.
            	if (timer!=null) {
            		timer.cancel();
            		timer = null;
            	}
				// Set next wake time
	    		Intent i = new Intent(context, MdtBootIntent.class);
	    		i.setAction("de.renvorio.ALARM");
	    		// The same action, target and request code give the same PendingIntent on each
	    		// call, so a new alarm replaces the earlier one and mgr.cancel can find it.
	    		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            	if (sleepTimer) {
            		String parts[] = sleepTimerStart.split(":");
		            Calendar calendar = Calendar.getInstance();
		            calendar.setTimeInMillis(System.currentTimeMillis());
		        	// HOUR_OF_DAY is set right after and takes a 24-hour value, so "22:00" gives
		        	// 22 whatever AM_PM held.
		        	calendar.set(Calendar.AM_PM, Calendar.AM);
		            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
		            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		            calendar.set(Calendar.SECOND, 0);
		            // Example: with start "8:00" and a screen off at 9:30, 8:00 today is already
		            // past, so the alarm goes to 8:00 tomorrow. At 7:00 it stays today.
		            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
		            	calendar.add(Calendar.DATE, 1);	// start time has passed today: wake tomorrow
		            }
    	    	    // setExact fires once, and the next screen off arms it again. Older releases
    	    	    // use a daily repeating alarm.
    	    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	    	mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    	    	    } else {
    	    	    	mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    	    	    }
            	} else {
		    		// Without a sleep timer no wake-up is wanted, so any alarm set earlier is
		    		// removed.
		    		mgr.cancel(pi);
            	}
            }
        }
    }; 
	
    /**
     * Running in the foreground makes the system less likely to kill the polling service.
     */
    public void makeForeground() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("de.renvorio.SHOW_MAIN");
        // Tapping the notification sends the same broadcast as startApp, so it also opens the main
        // screen.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder nbuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setProgress(0,0,false)
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_launcher);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = nbuilder.build();
        } else {
            notification = nbuilder.getNotification();
        }
        // startForeground is called on each start with ID 1, so the one notification is replaced,
        // not stacked.
        startForeground(1, notification);
    }
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed; it then redelivers
     * a null intent, which the first branch handles.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MDT", "onStartCommand");
        if (intent == null) {
            // restarted by the system after it killed the service: start again with the settings
            Utils.startSurveilanceService(this);
            return START_STICKY;
        }

    	// Each boolean falls back to the app's resource default when the extra is missing.
    	// webviewLocal falls back to true.
    	restartaftertimeout = intent.getBooleanExtra("restartaftertimeout", getResources().getBoolean(R.bool.restartaftertimeout));    	
    	preventSettings     = intent.getBooleanExtra("preventSettings",     getResources().getBoolean(R.bool.preventSettings));
    	saveEnergy          = intent.getBooleanExtra("energysave",          getResources().getBoolean(R.bool.energysave));
    	sleepTimer          = intent.getBooleanExtra("sleepTimer",          getResources().getBoolean(R.bool.sleepTimer));
    	// These have no fallback, so a caller that omits them leaves the strings null.
    	sleepTimerStart     = intent.getStringExtra("sleepTimerStart");
    	sleepTimerStop      = intent.getStringExtra("sleepTimerStop");
    	webViewLocal        = intent.getBooleanExtra("webviewLocal",        true);
    	sleepOnNoPower      = intent.getBooleanExtra("sleepOnNoPower",      getResources().getBoolean(R.bool.sleepOnNoPower));    	
    	// This runs before handleCommand, so the service is already in the foreground when the
    	// receivers and timer start.
    	makeForeground();
        
    	handleCommand();
    	
        // Release the wake lock taken by the alarm
        if (MdtBootIntent.alarmLock!=null) {
        	MdtBootIntent.alarmLock.release();
        	// Nulling the static field makes sure a later start does not release the same lock a
        	// second time.
        	MdtBootIntent.alarmLock = null;
        }

        return START_STICKY;
    }
    
    /**
     * Guards the one-time setup in handleCommand, and tells onDestroy whether there is an overlay
     * to remove.
     */
    private boolean isAdded = false;
    private View mView;
    /**
     * Both hold SystemClock.elapsedRealtime values. lastActivity drives the reload timeout and
     * lastActivityPower the one-minute sleep check.
     */
    private long lastActivity = 0;    
    private long lastActivityPower = 0;

    /**
     * Each start counts as user activity. The receivers, overlay and timer are only created on the
     * first call, so repeated starts do not register them twice.
     */
    private void handleCommand() {
        lastActivityPower = lastActivity = SystemClock.elapsedRealtime();
        if (!isAdded) {
        	startService(new Intent(this, UpdateService.class));
            registerReceiver(mReceiverVoluntaryRelease, new IntentFilter("de.renvorio.voluntary_release"));
            registerReceiver(mReceiverScreenOn, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(mReceiverScreenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    
    		// Wake lock and invisible overlay that tracks touches
	        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        // Because the lock is not reference counted, one release undoes any number of acquire
	        // calls made by earlier polls.
	        wl = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
	        wl.setReferenceCounted(false);
	        // A zero-sized system overlay that takes no focus. With FLAG_WATCH_OUTSIDE_TOUCH,
	        // touches anywhere else on screen are reported to it as outside events.
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
	                0, 0, 0, 0,
	                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
	                PixelFormat.TRANSLUCENT);
	        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	
	        mView = new View(this);
	        mView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					lastActivityPower = lastActivity = SystemClock.elapsedRealtime();
					// Returning false leaves the touch unconsumed, so the app underneath still
					// gets it.
					return false;
				}
	        });
	        // Adding a TYPE_SYSTEM_ALERT window needs the overlay permission, and the setup here
	        // depends on that call going through.
	        wm.addView(mView, lp);
	        isAdded = true;

	        if (timer == null) {
	            timer = new Timer();
	            timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The TimerTask only posts, so every check runs in order on the handler
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								checkActivityForeground();
							}
						});
					}
	            }, 1000, 1000);
	        }
        }
    }

    /**
     * Lists the packages of processes that count as in front. Only the legacy branch reads the top
     * task directly.
     */
    private Set<String> getActivePackages() {
        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	    // Newer releases report only the caller's own tasks through getRunningTasks, so foreground
	    // processes are read instead.
	    if (android.os.Build.VERSION.SDK_INT > 20) {
	        Field processStateField = null;
			try {
				processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	final Set<String> activePackages = new HashSet<String>();
	        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
	        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
        		// The processState check below reads a hidden field by reflection.
        		if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue;
        		Integer processState = 2;
        		try {
        			processState = processStateField.getInt(processInfo);
        		} catch (Exception e){}
        		// Only processes whose processState reads 2 are kept. If the read throws, the
        		// value 2 set above is used.
        		if (processState != 2) continue;
	            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                activePackages.addAll(Arrays.asList(processInfo.pkgList));
	            }
	        }
	        return activePackages;
	    } else {
	    	// On older releases the first running task's top activity names the single package
	    	// returned.
	    	ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
	    	Set<String> activePackages = new HashSet<String>();
	    	activePackages.add(componentInfo.getPackageName());
	    	return activePackages;
	    }
    }
    
	private Timer timer;
	private HandlerThread handlerThread;
	/**
	 * Created in onCreate, which runs before onStartCommand, so the handler exists before any
	 * timer task posts to it.
	 */
	private Handler handler;
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // A background-priority thread, so polling stays off the main thread.
	    handlerThread = new HandlerThread("SurveilanceService", android.os.Process.THREAD_PRIORITY_BACKGROUND);
	    handlerThread.start();	    
	    handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * One poll: decides whether the player counts as active, blocks listed apps, and triggers
	 * sleep or reload. Every return path releases the wake lock.
	 */
	protected void checkActivityForeground() {
        // The non-short-circuit & always evaluates isWakeTime too. The lock is held only outside
        // energy-saving mode during wake time.
        Boolean acq = (!saveEnergy) & Utils.isWakeTime(sleepOnNoPower, sleepTimer, sleepTimerStart, sleepTimerStop, this);
		if (acq) {
			wl.acquire();
		}
            // Idle durations are measured before any of the updates below, so each update takes
            // effect on the next poll.
            long time = SystemClock.elapsedRealtime();
            long timeLastActivity = time - lastActivity;
            long timeLastActivityPower = time - lastActivityPower;
            Set<String> packages = getActivePackages();
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        	ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
			String className = componentInfo.getClassName();
            // The app's own Preferences screen is treated as activity and ends the poll early, so
            // it is neither blocked nor reloaded.
            if (className.equals("de.renvorio.Preferences")) {
                lastActivity = time;
                wl.release();
                return;
            } else {
            	// Settings blocking has two checks: a list of process names from the running
            	// processes, and a list of class-name prefixes for the top activity.
            	if (preventSettings) {
					Boolean blockedAppInFront = false;
					try {
	            		// The process-name check needs the reflected processState field. If the
	            		// reflection or the process list fails, the catch leaves blockedAppInFront
	            		// false and only the prefix list decides.
	            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
		                    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
		                    	if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue;
		                        Integer processState = processStateField.getInt(processInfo);
		                        if (processState != 2) continue;
		                        // Process names starting with "android" never count, even if they
		                        // would match one of the names below.
		                        if (!processInfo.processName.startsWith("android")
		                				&&(
		 	                        		processInfo.processName.equals("com.android.settings") ||
		 	                        		processInfo.processName.equals("com.google.android.gms.ui") ||
		 	                        		processInfo.processName.equals("com.sec.android.app.voicenote") ||
		 	                        		processInfo.processName.equals("com.sec.android.app.myfiles") ||
		 	                        		processInfo.processName.equals("com.samsung.android.app.memo") ||
		 	                        		processInfo.processName.equals("com.sec.android.app.clockpackage")
		 	                        )) {
		                        	blockedAppInFront = true;
		                        }
		                    }
	    				}
					} catch (Exception e) {}
					/* Bring the app back when a blocked app is in front */
					if (blockedAppInFront
		             || className.startsWith("com.android.settings")           	            			/* Einstellungen */
		             || className.startsWith("com.sec.android.app.clockpackage")					/* Galaxy: Wecker */
		             || className.startsWith("com.sonyericsson.organizer")                 		/* Sony: Uhr */
		             || className.startsWith("com.sec.android.app.memo")     						/* Galaxy: Note */
		             || className.startsWith("com.android.calendar")     							/* Kalender */
		             || className.startsWith("com.sonymobile.notes")     							/* Sony: Note */
		             || className.startsWith("com.sec.android.app.voicerecorder")		  			/* Samsung S5: VoiceNotes */
		             || className.startsWith("com.sec.android.app.voicenote")		  				/* Samsung Tab S: VoiceNotes */
		             || className.startsWith("com.sec.android.widgetapp.q1_penmemo")  				/* S-Note */
		             || className.startsWith("com.vlingo.midas.gui")				  				/* Spracherkennung */
		             || className.startsWith("com.sec.android.app.myfiles")		        		/* Dateimanager */
		             || className.startsWith("com.google.android.gsf")		            			/* Google: Konto-Manager */
		             || className.startsWith("com.mobisystems.office.FileBrowser")	    			/* OfficeSuite Dateimanager */
		             || className.startsWith("com.htc.android.worldclock")            				/* Htc: Weltuhr */
		             || className.startsWith("com.htc.filemanager")	                  			/* HTC - Dateimanager */		 
		             || className.startsWith("com.android.deskclock")		                		/* Wecker */
		             || className.startsWith("com.huawei.hidisk.filemanager")   		    		/* Huawei Dateimanager */
		             || className.startsWith("com.doro.settings")                    				/* Doro Einstellungen */
		             || className.startsWith("com.doro.apps.alarm")				            			/* Doro Wecker */
		             || className.startsWith("com.doro.apps.calendar")	                    			/* Doro Kalender */
		             || className.startsWith("com.doro.apps.timer")	                        		/* Doro Timer */	 
		             || className.startsWith("com.mediatek.filemanager")                 			/* MediaTek Dateimanager */
		             || className.startsWith("com.amazon.magiccamera")	                        	/* Amazon Foto-Editor */
		             || className.startsWith("com.amazon.mShop")		                			/* Amazon Einkaufen */
		             || className.startsWith("com.amazon.venezia")           		     			/* Amazon Appstore */
		             || className.startsWith("com.amazon.avod")		            	    			/* Amazon Prime Video */
		             || className.startsWith("com.amazon.mp3")		                    			/* Amazon Music */
		             || className.startsWith("com.audible.application")					        	/* Amazon Hörbücher */
		             || className.startsWith("com.amazon.notes")                    				/* Amazon Notes */
		             || className.startsWith("com.amazon.wallet")		            				/* Amazon Wallet */
		             || className.startsWith("com.amazon.kindle")		            				/* Amazon Kindle */
		             || className.startsWith("com.amazon.csapp")		            				/* Amazon Cloudservice */
							) {
						// Bringing the main screen forward covers the blocked app. The next poll
						// checks again if it returns.
						startApp();
					}             	
            	}
	        	/* Player activity in front with local web view or SOCLIKE build? */
                Boolean playerInForeground = className.equals("de.renvorio.MdtMediaPlayerActivity");
	            if (playerInForeground && (
	            		webViewLocal
	            		|| getResources().getBoolean(R.bool.soclike)
	            		   )) {
		            // While the player is in front it counts as constant activity, so the reload
		            // timeout never fires.
		            lastActivity = time;
			            /*
			             * Switch off screen if it is switched with
		                 * power button and sleep is on wake time
			             */
		            if (timeLastActivityPower > 60000) {
		            	// This only runs when nothing has touched the screen for more than 60000
		            	// ms, and then only outside wake time.
		            	if (!Utils.isWakeTime(sleepOnNoPower, sleepTimer, sleepTimerStart, sleepTimerStop, this)) {
		            		/* Reset lastActivityPower, so the
		            		 * next test is one minute later
		            		 */
		            		lastActivityPower = time;
			        		sleepApp();
		            	}
	                }
		            // The player branch switches polling back to 1 s; every other case goes
		            // through noActivityInForeground.
		            activityInForeground();
	        	} else {
	               	// The player in front still lands here when neither webViewLocal nor the
	               	// soclike resource is set, and then counts as idle.
	               	noActivityInForeground(timeLastActivity, playerInForeground);
	        	}
	        }
			// Releasing a non-reference-counted lock clears any acquire made at the top of this
			// poll.
			wl.release();
	}

 	/**
 	 * Acts only on a change to foreground, replacing the fast 100 ms timer with a 1000 ms one. A
 	 * timer cancelled by screen off is left off.
 	 */
 	protected void activityInForeground() {
	    if (!wasInForeground) {
	    	if (timer != null) {
				timer.cancel();
				timer = new Timer();
	            timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								checkActivityForeground();
							}
						});
					}
	            }, 1000, 1000);
	        }
	        wasInForeground = true;
	    }
	}

    /**
     * On a change away from the player, polling speeds up to 100 ms so a return to the main screen
     * is noticed quickly. It then applies home blocking and the reload timeout.
     */
    protected void noActivityInForeground(long timeLastActivity, boolean playerInForeground) {
	    if (wasInForeground) {
	    	// A cancelled Timer cannot take new tasks, so a new instance is made for the new
	    	// interval.
	    	if (timer != null) {
				timer.cancel();
				timer = new Timer();
	            timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								checkActivityForeground();
							}
						});
					}
	            }, 100, 100);
	        }
	        wasInForeground = false;
	    }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With home blocking on, any screen other than the player is left at once unless
        // voluntary_release allows it. The early return skips the timeout check.
        if (!playerInForeground && preferences.getBoolean("current_blockhome", false)) {
			/* No permission to leave the main activity */
            if (!voluntary_release) {
	        	startApp();
	        	return;
            }
        }
    
        // Example: with the default "15" and 16500 ms without activity, 16500/1000 = 16 > 15, so
        // the main screen reloads. At 15999 ms, 15 is not greater and nothing happens.
        if (preferences.getBoolean("current_restartaftertimeout", true)){
            int reloadTime = Integer.parseInt(preferences.getString("current_timetoreload", "15"));
            // Resetting lastActivity before the reload starts the next 15-second window, so polls
            // every 100 ms do not fire a reload each time.
            if (timeLastActivity/1000 > reloadTime) {
                lastActivity = SystemClock.elapsedRealtime();
		        startApp();
            }
        }
	}

	/**
	 * The service never starts an activity itself; it broadcasts an action for a receiver
	 * elsewhere to bring the main screen up.
	 */
	protected void startApp() {
		Intent notificationIntent = new Intent();
        notificationIntent.setAction("de.renvorio.SHOW_MAIN");
        sendBroadcast(notificationIntent);
	}

	/**
	 * Sent from the player branch, only outside wake time and after one minute without touch.
	 */
	protected void sleepApp() {
		Intent notificationIntent = new Intent();
        notificationIntent.setAction("de.renvorio.sleep");
        sendBroadcast(notificationIntent);		
	}
        
    /**
     * Started-only service: binding is not supported.
     */
    public IBinder onBind(Intent intent) {
        return null;
	}
    
    /**
     * Tears down what handleCommand and onCreate set up, in the reverse of the start path.
     */
    public void onDestroy() {
        super.onDestroy();
    	stopService(new Intent(this, UpdateService.class));
    	handlerThread.quit();
        unregisterReceiver(mReceiverScreenOn);
        unregisterReceiver(mReceiverScreenOff);
        unregisterReceiver(mReceiverVoluntaryRelease);
        // The overlay is only removed when handleCommand added it.
        if (isAdded) {
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).removeView(mView);
        }
        if (timer!=null) {
      	    timer.cancel();
      	    timer = null;
        }
    }
}
