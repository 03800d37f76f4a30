/*
 * Runs as an alarm-driven broadcast receiver that periodically decides whether to fetch a newer
 * song database from a remote server, then re-arms its own alarm. onReceive must run first: it
 * loads preferences, locale and storage paths into static fields, many mirrored into
 * MainActivity's statics, and then starts a worker thread running proceedMainTimerTask. That
 * method gates on elapsed time and network type, compares the remote file size with the stored
 * local size, starts MainActivity.DownloadFileAsync when they differ, and on a later pass posts a
 * notification once the download flags report success. setNextPollingThreadTimer and setAlarmTimer
 * schedule a one-shot broadcast carrying the same "msg" extra back to this receiver, which closes
 * the loop. StorageList separately reads storage volumes through reflection on StorageManager.
 */
package com.ElsaBex;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Nearly all state is static, so it survives between broadcasts within one process and is shared
 * with MainActivity through its static fields.
 */
public class AlarmProcedure extends BroadcastReceiver { 

	/**
	 * Does nothing unless the "msg" extra equals ATACTION. It sets up state synchronously and
	 * moves the network work onto a new thread, so no I/O runs inside onReceive itself.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		thisContext = context;

		Bundle extras = intent.getExtras();

		if (extras != null)  {
			Object msgStr = extras.get("msg");
			// Calling equals on the constant is null-tolerant: a missing "msg" extra yields null
			// and is simply ignored.
			if(ATACTION.equals(msgStr)) {
				
				logMsg("----- [SK] AlarmProcedure onReceive -----");
				notificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notification = new Notification();
				cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.SUNDAY);
				dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd,HH:mm:ss" );
				
				// Detect langauge
				//====================================================================
				Locale ressysLocale = thisContext.getResources().getConfiguration().locale;
				String ressysLocalestr = ressysLocale.toString().trim(); 
				String devLang0;
				devLang0 = " ";
				// Matches on substrings of the locale string. For example, "zh_TW" gives "TW",
				// "zh_CN" gives "CN", "zh_HK" gives "TW", "ko_KR" gives "KR", and "en_US" falls
				// through to its country "US". A locale with no country, such as "fr", yields an
				// empty string.
				if (ressysLocalestr.contains(Locale.TAIWAN.getCountry().trim()) ) {
					devLang0 = "TW"; 
				} else if (ressysLocalestr.contains(Locale.CHINA.getCountry().trim()) ) {
					devLang0 = "CN";
				} else if (ressysLocalestr.contains("HK") ) { 
					devLang0 = "TW"; // HongKong
				} else if (ressysLocalestr.contains(Locale.KOREA.getCountry().trim()) ) { 
					devLang0 = "KR";
				} else {
					devLang0 = thisContext.getResources().getConfiguration().locale.getCountry().toString().trim();
				}
					
				devLang = devLang0;
				//====================================================================

				MainActivity.devLang = devLang;
				MainActivity.mainContext = thisContext.getApplicationContext();
				
				// Read from pref
				//====================================================================
				settings = thisContext.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
				MainActivity.settings = settings;
				
				// Each current field value is passed as the default, so a missing key keeps the
				// value already in memory. A missing poll time defaults to now, so the time gate
				// in proceedMainTimerTask will not open for a full interval unless a download flag
				// is set.
				databaseDownloadByAnyConnection = settings.getBoolean(MainActivity.DC_MSG, databaseDownloadByAnyConnection);
				pushNotifiedMsg = settings.getString(MainActivity.PN_MSG, pushNotifiedMsg);
				lastPollingTime = settings.getLong(MainActivity.LT_MSG, System.currentTimeMillis());
								
				// Only indexes past the last row of urlKTVdatabase are reset. For example, a
				// stored 3 with three rows becomes 0.
				int switchUrlTmp0 = settings.getInt(MainActivity.SU_MSG, 0);
				if (switchUrlTmp0 > (MainActivity.urlKTVdatabase.length -1))
					switchUrlTmp0 = 0;
				switchUrlKTVdatabase = switchUrlTmp0; // if not set in pref, Use the 1st Url
				MainActivity.switchUrlKTVdatabase = switchUrlKTVdatabase;

				installDate = settings.getString(MainActivity.ID_MSG, installDate);
				orgDatabaseSize = settings.getLong(MainActivity.OD_MSG, orgDatabaseSize); // fileKTVDB
				MainActivity.installDate = installDate;
				
				// Restores the 12-hour (43200 s) check interval on every broadcast.
				nextCheckInfoIntervalSetting = fNextCheckInfoIntervalSetting;
				
				lWifiManager = (WifiManager) thisContext.getSystemService(Context.WIFI_SERVICE);
				lConnectivityManager = (ConnectivityManager) thisContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				// The external app directory is used only when storage is mounted and the write
				// permission is granted; otherwise the internal files directory is used. toPath
				// ends in a slash so that file names can be appended directly.
				boolean sdCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if (sdCardPresent) {
						if (ContextCompat.checkSelfPermission(thisContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							sdCardPath =  thisContext.getApplicationContext().getExternalFilesDir("").getAbsolutePath();
						} else {
							sdCardPath = thisContext.getApplicationContext().getFilesDir().getAbsolutePath();
						}

					} else { 
						sdCardPath = thisContext.getApplicationContext().getFilesDir().getAbsolutePath();
					}

					toPath = sdCardPath + "/ElsaBex/";
					MainActivity.toPath = toPath;
				
				//====================================================================
				// Reset fileKTVDatabase by Lang
				if ( "CN".equalsIgnoreCase(devLang) ) {
					// The static name persists across broadcasts, so this guard stops a second
					// pass turning "KTVSongsDB" (now "KTVSongsSCDB") into "KTVSongsSCSCDB".
					if ( !fileKTVdatabase.contains("SC") ) {
						fileKTVdatabase= fileKTVdatabase.replace("DB", "SCDB");
						MainActivity.fileKTVdatabaseTemp= MainActivity.fileKTVdatabaseTemp.replace("DB", "SCDB");
						MainActivity.fileKTVdatabase= fileKTVdatabase;
					}			

					// Reset recommend board file name by Lang
					MainActivity.fileRecommendBoard = MainActivity.fileRecommendBoard.replace("SC", "");	
					// Stripping "SC" before appending it leaves exactly one suffix, however many
					// times this runs.
					MainActivity.fileRecommendBoard = MainActivity.fileRecommendBoard + ("CN".equalsIgnoreCase(devLang)?"SC":"");	
				}
		
				logMsg("[AlarmProcedure] toPath & File = " + toPath + fileKTVdatabase);
				
				Time t1 = new Time();
				t1.setToNow();
				// The seed is the epoch seconds modulo 1000. For example, 1700000123456 ms gives
				// 1700000123 s and a seed of 123. rnd only supplies the 0–299 s offset for the
				// next alarm.
				rnd = new Random(t1.toMillis(false)/1000 % 1000);
				
				(new Thread(new Runnable() {  
		             public void run() { 
		                 proceedMainTimerTask();  
		             } 
		      })).start();
				
			}
		}
		
	}
	
	/**
	 * Runs on the worker thread started by onReceive and relies on the fields it set. It either
	 * handles a finished background download, or checks database freshness and starts a new
	 * download, then schedules the next alarm unless a 60-second alarm was already set.
	 */
	private void proceedMainTimerTask() {
		logMsg("<< SK.Alarm Trigger >> " + dateTimeFormat.format(new Date(System.currentTimeMillis())));
		notifiedMsg = "";
		boolean delayTimerSet = false;
		// The rescheduled broadcast must carry the same "msg" extra, or onReceive would ignore it.
		thisIntent = new Intent(thisContext, AlarmProcedure.class); // Will be called from BroadcastReceiver class, To launch Thread here;
		thisIntent.putExtra("msg", ATACTION);

		delayTimerSet = false;

		// Check Push Notification
		if ( (System.currentTimeMillis() >= (lastPollingTime + nextCheckInfoIntervalSetting * 1000 )) || MainActivity.downloadDBInProgress || MainActivity.downloadDBCompleted) {
			if (checkInternetConnection()) {
				// When databaseDownloadByAnyConnection is false, this requires either Wi-Fi
				// enabled with a nonzero IP address or an Ethernet active network.
				// getActiveNetworkInfo is non-null here because checkInternetConnection has just
				// returned true.
				if (databaseDownloadByAnyConnection || (!databaseDownloadByAnyConnection && ( (lWifiManager.isWifiEnabled() 
						&& (lWifiManager.getConnectionInfo() != null) && (lWifiManager.getConnectionInfo().getIpAddress() != 0)) ||
						(lConnectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) ) ) ) { // WiFi or Ethernet connected (Don't use Mobile)
					// Stamps the poll start before any work and commits synchronously, so the next
					// broadcast sees it even if the process is killed mid-check.
					lastPollingTime = System.currentTimeMillis(); // loop thread start time
					settings.edit().putLong(MainActivity.LT_MSG, lastPollingTime ).commit();
					
					if (!MainActivity.downloadDBInProgress) {  // Dont check when previous download is in progress
						if ( MainActivity.downloadDBCompleted || MainActivity.downloadDBSuccessful ) { // Once Download Completed (Check Popup Dialog)
							if (MainActivity.downloadDBSuccessful) {
								logMsg("DB Download Successful in Background");
								// When downloadDBShowProgress is set, the flags are left for
								// MainActivity to consume instead of being cleared here.
								if (!MainActivity.downloadDBShowProgress) { // When User has not exist MainActivity
									MainActivity.downloadDBCompleted = false; // reset
									MainActivity.downloadDBSuccessful = false; // reset
								}
								notifiedMsg = thisContext.getText(R.string.newSongsCheckedIn) + " ．．．";
								notifiedIntent = new Intent(thisContext.getApplicationContext(), MainActivity.class);
								notifiedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								// Read at the end of this method, where it may ask a paused
								// MainActivity to finish.
								killMainActivity = true;
							} else {
								logMsg("DB Download Failed in Background");
								if (!MainActivity.downloadDBShowProgress) { // When User has not exist MainActivity
									MainActivity.downloadDBCompleted = false; // reset
								}
								// NextTimer Set Right Postponing (+/- 10m)
								lastPollingTime = System.currentTimeMillis() - (nextCheckInfoIntervalSetting - nextThreadIntervalSetting) * 1000;
								settings.edit().putLong(MainActivity.LT_MSG, lastPollingTime ).commit();
							}
						} else { // it's time to check DB Update
							Calendar calendar =  Calendar.getInstance();
							calendar.setFirstDayOfWeek(Calendar.SUNDAY);
							// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. On Saturday nothing is
							// subtracted; on Wednesday (4), 4 days are subtracted, giving the
							// previous Saturday. A day-of-month below 1 rolls back into the
							// previous month.
							int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
							Date dt = new Date();
							if (dayOfWeek >= 7) { dt.setDate(dt.getDate() - (dayOfWeek - 7)); }
							else { dt.setDate(dt.getDate() - dayOfWeek); };
							logMsg("The latest Saturday is " + new SimpleDateFormat("yyyyMMdd").format(dt));
							
							File fs = new File(toPath + fileKTVdatabase);
							Date ftime = new Date(fs.lastModified());
							
							
							boolean needCheckDBLength = false;
							// The size check is skipped only when the local file is at least
							// 500,000 bytes and was modified on or after the latest Saturday.
							// Fixed-width yyyyMMdd strings compare lexically in calendar order.
							if (fs.exists() && (fs.length() >= 500*1000) ) { // DB Length is longer than 500kB
								if (
									(new SimpleDateFormat("yyyyMMdd").format(dt)).compareTo(new SimpleDateFormat("yyyyMMdd").format(ftime)) <= 0) {
									logMsg("Current DB File on " + new SimpleDateFormat("yyyyMMdd").format(ftime) + ", Don't need to check DB Length in AlarmProcedure");
									needCheckDBLength = false;
								} else {
									logMsg("Current DB File on " + new SimpleDateFormat("yyyyMMdd").format(ftime) + ", required to check DB Length in AlarmProcedure");
									needCheckDBLength = true;
								}
							} else {
								logMsg("Current DB File is not exist or less than 500KB, required to check DB Length in AlarmProcedure");
								needCheckDBLength = true;
							}
	
							
							if (needCheckDBLength) {
								// Get KTV Server (Dropbox) Metadata (File Length)
								long urlLength = -1; // unit:BYTE
								try {
									logMsg("Read DB Length from Server[" + switchUrlKTVdatabase + "] in AlarmProcedure...");
									// The base URL's "copylinkid" is replaced with column 4 (CN)
									// or column 3 (others). For a dropbox base the same id is also
									// put before the file name and "?dl=1" is appended; for a
									// cubby base the id is appended after the file name.
									URL url1 = new URL(			
											(MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].replace("copylinkid",("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3])))
											+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("dropbox") ? ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3]) : "" )
											+ MainActivity.fileKTVdatabase
											+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("dropbox") ? ("?dl=1") : "" )
											+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("cubby") ? ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3]) : "" )
											);
									URLConnection conexion1 = url1.openConnection();
									conexion1.connect(); // this will be useful to get the total size of a file
									urlLength = conexion1.getContentLength();
			
									if (urlLength >= 500*1000) { 
										logMsg("Get DB file Size: " + urlLength + "B in AlarmProcedure");
									} else {
										logMsg("Retrieve DB Length Failed");
										urlLength = -1;
									}
			
								} catch (Exception e) {
									e.printStackTrace();
									urlLength = -1;
									logMsg("Retrieve DB Length Failed on Exception");
								}
								
								// Read Metadata (File Length) from the Length file, if the first request failed
								if (urlLength <= 500*1000) {
									InputStream lengthInput = null;
									try {
										
										URL url2 = new URL(			
												(MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].replace("copylinkid",("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][2] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][1])))
												+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("dropbox") ? ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][2] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][1]) : "" )
												+ MainActivity.fileKTVdatabase + "Length" 
												+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("dropbox") ? ("?dl=1") : "" )
												+ ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("cubby") ? ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][2] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][1]) : "" )
												);
										
										lengthInput = new BufferedInputStream(url2.openStream());
										// Expects the number between the first and last '#' within
										// the first 16 bytes. For example, "x#612345#" gives
										// 612345. Without two '#' marks, or with non-digits
										// between them, substring or parseInt throws and the catch
										// below handles it.
										byte data[] = new byte[16]; //1...#31403#...
										lengthInput.read(data);
										String content1 = new String(data);
										String content2 = content1.substring(content1.indexOf("#") + 1, content1.lastIndexOf("#"));
										urlLength = Integer.parseInt(content2);
										if (urlLength >= 500*1000) { 
										} else {
											logMsg("     Retrieve Length File Incorrected !");
											urlLength = -1;
											// RetryTimer Set Right Postponing (+/- 10m)
											lastPollingTime = System.currentTimeMillis() - (nextCheckInfoIntervalSetting - nextThreadIntervalSetting) * 1000;
											settings.edit().putLong(MainActivity.LT_MSG, lastPollingTime ).commit();
										}
										lengthInput.close();
									} catch (Exception e) {
										e.printStackTrace();
										if (lengthInput != null) {
											try {
												lengthInput.close();
											} catch (IOException e1) {
											}
										}
										urlLength = -1;
										logMsg("     Retrieve Length File Incorrected !");
										// RetryTimer Set Right Postponing (+/- 10m)
										lastPollingTime = System.currentTimeMillis() - (nextCheckInfoIntervalSetting - nextThreadIntervalSetting) * 1000;
										settings.edit().putLong(MainActivity.LT_MSG, lastPollingTime ).commit();
									}
								}
		
								
								File fs1 = new File(toPath + fileKTVdatabase);
								if (fs1.exists()) {
									logMsg("Current Local DB: " + orgDatabaseSize + "B");						
									// A remote size equal to the stored size cancels the download.
									// If the local file is missing, any accepted size triggers
									// one. The default stored size of 0 can never equal an
									// accepted size.
									if (urlLength == orgDatabaseSize) urlLength = -1;
								} else {
									logMsg("Not Found Local DB !");
								}
		
								if (urlLength >= 500*1000) { 
									logMsg("New DB was Released, trigger DB Download in Background");
											MainActivity.downloadDBShowProgress = false;
											MainActivity.cancelDownloadFileAsync = false;
			
											// Builds the file-name argument. For cubby it is the
											// name followed by the id; for dropbox it is the id,
											// the name and "?dl=1"; otherwise it is the plain
											// name. The base URL, the target directory and the
											// temporary file name are passed separately.
											String url = fileKTVdatabase;
											// cubby has two Links, CN_Cubby and Cubby, according to Lang
											if ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("cubby")) { // For Cubby Link (CN_Cubby and Cubby, the filename is different)
												url= url + ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3]);
											}
											if ((MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].toLowerCase()).contains("dropbox")) { // For Dropbox Link
												url= ("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3]) + url + "?dl=1";
											}
											
											new MainActivity.DownloadFileAsync().execute(MainActivity.urlKTVdatabase[switchUrlKTVdatabase][0].replace("copylinkid",("CN".equalsIgnoreCase(devLang)? MainActivity.urlKTVdatabase[switchUrlKTVdatabase][4] : MainActivity.urlKTVdatabase[switchUrlKTVdatabase][3])) ,
											 		url,
													toPath, 
													MainActivity.fileKTVdatabaseTemp);
											delayTimerSet = true;
			
											// set delay Timer to back to BG proactively, in case failed in finishing DownloadFile
											setNextPollingThreadTimer(thisContext, 60, 0, thisIntent); //  1m
								}
							}						
						}
		
						// notifiedMsg is cleared at the start of each pass, so a notification is
						// posted only when the success branch ran in this pass.
						if (!"".equals(notifiedMsg)) { // DownloadDB Completely
							pushNotification((String) thisContext.getText(R.string.app_name), notifiedMsg, notifiedIntent);
						}
					} else {
						// MainActivity.downloadDBInProgress == true, reset delay timer
						setNextPollingThreadTimer(thisContext, 60, 0, thisIntent);
						delayTimerSet = true;
					}
					
				} else {
					logMsg("User limited on Only WiFi but WiFi or Ethernet is Not connected, Postpone New-DB & Push-Notification Checking " + Integer.toString(nextThreadIntervalSetting) + " sec");
				}
			} else {
				logMsg("Internet Disconnected, Postpone New-DB & Push-Notification Checking " + Integer.toString(nextThreadIntervalSetting) + " sec");
			}
		} else {
			// nextThread launch earlier than expected???
		}
		
		// Schedules 600 s plus 0–299 s, since nextInt's bound is exclusive. For example, an offset
		// of 120 gives 720 s.
		if (!delayTimerSet) {
			// It's Neccessary for next thread
			setNextPollingThreadTimer(thisContext, nextThreadIntervalSetting, rnd.nextInt(randomOffset), thisIntent); // Next Thread Interval=600sec + 0 ~ 5*60sec
		}

		if (killMainActivity) {
			// Cleared before acting, so one successful download leads to at most one finish
			// request.
			killMainActivity = false;
			if ( !checkActivityOnTop("com.ElsaBex.MainActivity") ) {
				logMsg("MainActivity is not Running");

			} else 	{
				logMsg("MainActivity is Running");
				// Finishing is requested only when MainActivity's thread exists and is paused.
				// Interrupting that thread lets it observe finishMainActivity.
				if (MainActivity.threadPause && MainActivity.mThread != null ) {
					MainActivity.finishMainActivity = true;
					MainActivity.threadPause = false;
					MainActivity.mThread.interrupt();
				}
			}
 		}		
	}
 
	// Set Alarm Timer
	public static long setNextPollingThreadTimer(Context context, int delaysec, int offsetsec, Intent intent) {
		logMsg("Set Next Polling Thread Timer ...");

		cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd,HH:mm:ss" );
		
		nextDateTime = new Date(System.currentTimeMillis() + delaysec*1000 + offsetsec*1000);
		
		long delayMilliseconds = nextDateTime.getTime() - System.currentTimeMillis();

		setAlarmTimer(context, 1 , nextDateTime.getTime(), intent);
		logMsg("    Next Time is triggerred at " + dateTimeFormat.format(nextDateTime) + " (" + delayMilliseconds + " ms later)");
		
		return delayMilliseconds;
	}

    public static void setAlarmTimer(
    		Context context, int requestCode, 
    		long nextTriggerMsTime,
    		Intent intent) {
		
	// Picks the most precise scheduling call available. From M on, setExactAndAllowWhileIdle also
	// fires during Doze; on Lollipop an alarm-clock entry is used; on KitKat setExact; earlier
	// versions use set. RTC_WAKEUP takes wall-clock time and wakes the device.
	alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// requestCode and the intent identify the alarm. cancelAlarmTimer cancels it only when
	// given the same code and an equivalent intent.
	PendingIntent pi= PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerMsTime, pi);
		
	} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
		// Android5.0+
		AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(nextTriggerMsTime, pi);
		alarmManager.setAlarmClock(alarmClockInfo,  pi);
		
	} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		// Android4.4+
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTriggerMsTime, pi);
	} else {
		// Android4.3-
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextTriggerMsTime, pi);
	}
		
    }
    
    public static void cancelAlarmTimer(Context context, int requestCode, Intent intent) {
    	// The code and intent must match those used in setAlarmTimer for the alarm to be found.
    	alarmManager= (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    	PendingIntent pi= PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
	
    	alarmManager.cancel(pi);
    }
	
	public static String SETTING_PREF = "SettingPref";
	public static SharedPreferences settings;
	
	static final int BootBroadcastIntervalSetting = 60;      // sec for BroadcastReceiver, do not change it !
	static final int OnStartThreadIntervalSetting = 180;  // sec (first time)
	/**
	 * 43200 s (12 h) between remote database checks.
	 */
	static final int fNextCheckInfoIntervalSetting = 12*60*60;  // sec (second time onward, 12hrs), used to check New DB from KTV 
	/**
	 * 600 s: the regular re-arm delay and the retry spacing used when back-dating lastPollingTime.
	 */
	static final int nextThreadIntervalSetting = 10*60; // 10 min, next Thread Interval
	static final boolean fastPollingDebugMode = false;
	/**
	 * Reset to fNextCheckInfoIntervalSetting on every onReceive.
	 */
	private static int nextCheckInfoIntervalSetting = fNextCheckInfoIntervalSetting;
	/**
	 * Exclusive bound for the random extra delay, so the offset is 0–299 s.
	 */
	static final int randomOffset = 5*60;

	// Vibrate must be false, except for debug !
	private static final boolean debugVibrateLightMode = false; //  !!! Must be FALSE !!! 
	/**
	 * Gates logMsg; while false, no log lines are emitted.
	 */
	private static final boolean debugMode = false; //  !!! Must be false !!!

	static final String logMsgFile = "LogMsg.txt";
	
	private static final String appTag = "KTV";
	private Handler mHandler = new Handler();
	private Toast toast;
	public static final String ATACTION = "ALARM_TRIGGER";
	private static String devLang = " ";
	private static String toPath, sdCardPath;
	/**
	 * Set by each onReceive, then read by the worker thread, the notification code and
	 * StorageList.
	 */
	private static Context thisContext;
	private static Intent thisIntent;
	/**
	 * Epoch milliseconds of the last poll, persisted under MainActivity.LT_MSG.
	 */
	private static long lastPollingTime;

	/**
	 * Row index into MainActivity.urlKTVdatabase, clamped in onReceive.
	 */
	private static int switchUrlKTVdatabase = 0;  // 0 = 1st Url, 1=2nd URL, 2=3rd URL
	/**
	 * Base file name; becomes "KTVSongsSCDB" for the CN locale.
	 */
	private static String fileKTVdatabase= "KTVSongsDB";
	private static String installDate="20120707";
	ArrayList<String> orgMsgArray= new ArrayList<String>();
	/**
	 * Compared with the remote size to decide whether a download is needed.
	 */
	private static long orgDatabaseSize = 0; // bytes, initially set to 0, means not exist
	private static String pushNotifiedMsg = ""; // Push Notified Message

	private static int adsNetworkOnOff = 0xfffff;
	private static int ghostDefrequency=1;
	public static int gmAdsClick=-1; //initially set to -1

	WifiManager lWifiManager;
	ConnectivityManager lConnectivityManager;

	private static AlarmManager alarmManager;
	static final boolean showOpenPackageToast = false;

	// AlarmProcedure Variable
    private static NotificationManager notificationManager;
    private static Notification notification;
    private static SimpleDateFormat dateTimeFormat;
	private static String notifiedMsg = "";
	Intent notifiedIntent;
    private static Date nextDateTime;
    private static Calendar cal;
    /**
     * Static so the flag set in the success branch is handled at the end of the same pass.
     */
    private static boolean killMainActivity = false;
	private static Notification.Builder builder; // New Builder(Android 3.0+, A3.0=level 11)
    public static boolean bootBroadcastReceiver = false; 
	/**
	 * When false, the network gate in proceedMainTimerTask requires Wi-Fi or Ethernet.
	 */
	public static boolean databaseDownloadByAnyConnection = true; // false: disable mobile (3G/2G)
	public static boolean ghostMode = false;
	public static int runBatchNo = 0;
	static final int constantMoveApptoBackInterval = 3*60;
	public static int moveApptoBackInterval = constantMoveApptoBackInterval;
	private static Random rnd;

	/**
	 * Writes to Logcat under the "KTV" tag only when debugMode is true.
	 */
	private static void logMsg(String msg) {
		if (debugMode){ 
			Log.i(appTag, msg);
		}
	}

	private void logMsgToFile(String msg) {
	}
    
	/**
	 * Uses notification id 0 on every call, so each post replaces the previous one. From O on,
	 * channel "0" is created before each post; re-creating an existing channel leaves it in place.
	 * Below Honeycomb nothing is posted.
	 */
	private void pushNotification(String tickerText, String Msg, Intent intent) { // Android3.0+(A3.0=level 11)

		logMsg("Push Notification: " + Msg);
    	
		PendingIntent pendingIntent = PendingIntent.getActivity(thisContext, 0, intent, 0);

    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			  final String CHANNEL_ID = String.valueOf(0);
    			  final String CHANNEL_NAME = "NotificationChannel-" + String.valueOf(0);
    			  final int importance = NotificationManager.IMPORTANCE_DEFAULT;
    			  NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
    			  notificationManager.createNotificationChannel(notificationChannel);

    			  Notification notification = new Notification.Builder(thisContext, CHANNEL_ID)
    			    // onetime show in the statusbar
    			    .setTicker(Msg)
    			    .setContentTitle(tickerText)
    			    // set Intent for onclick small icon
    			    .setContentIntent(pendingIntent)
    			   // Content
    			    .setContentText(Msg)
    			    // small icon
    			    .setSmallIcon(R.drawable.icon_notification)
    			    // large icon
    			    .setLargeIcon(BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.icon128))
    			    // default lights
    			    .setDefaults(Notification.DEFAULT_LIGHTS)
    			    // remove on click
    			    .setAutoCancel(true)
    			    // build process start
    			    .build();
    			  // notify
    			  notificationManager.notify(0, notification);

    		} else {
    			
    			builder = new Notification.Builder(thisContext);
    			builder.setTicker(Msg) // onetime show in the statusbar
        		.setContentTitle(tickerText)
        		.setContentIntent(pendingIntent)
        		.setContentText(Msg)
        		.setSmallIcon(R.drawable.icon_notification)
        		.setLargeIcon( BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.icon128))
        		.setDefaults(Notification.DEFAULT_LIGHTS)
        		.setAutoCancel(true) ;  // Clear notification when you touch it
    		
    			// build() exists only from Jelly Bean; earlier versions use getNotification.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    				notificationManager.notify(0, builder.build());
    			} else {
    				notificationManager.notify(0, builder.getNotification());		
    			}
    		
    		}
    	}
    }
    
	// return true if an activity with the given class name is on top of a running task
	private boolean checkActivityOnTop(String prefix) {
		int taskSize = 0;
		int index = 0;
		boolean isOnTop = false;
		
		ActivityManager activityManager = (ActivityManager) thisContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		taskSize = runningTasks.size();
		for (index = 0; index < taskSize; index++) {
			if (runningTasks.get(index).topActivity.getClassName().equalsIgnoreCase(prefix)) {
				isOnTop = true;
			}
		}
		return isOnTop;
	}
	
	/**
	 * Returns false when there is no active network or it is not connected, and true in every
	 * other case.
	 */
	private boolean checkInternetConnection() { 
		ConnectivityManager cm= (ConnectivityManager) thisContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info= cm.getActiveNetworkInfo();
		
		if (info== null || !info.isConnected()) {
			return false;
		}
		if (info.isConnected() == true) {
			return true;
		}
		return true;
	}
	
	private void showToast(String promptMsg, boolean msgReloadedFlag) { // cant be used in HandlerThread
		// Reuses the existing toast when reloading is requested; otherwise it creates a new one on
		// the application context. Either way it must run on a thread with a Looper.
		if (msgReloadedFlag == true && toast != null) toast.setText(promptMsg);
		else toast = Toast.makeText(thisContext.getApplicationContext(), promptMsg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Looks up StorageManager's getVolumePaths and getVolumeState by reflection. If the lookup
	 * fails, the Method fields stay null.
	 */
	public class StorageList {
    	
	    private StorageManager mStorageManager;
	    private Method mMethodGetPaths;
	    private Method mMethodGetPathsState; // Get SDCard state ,ex mounted ,unmounted
	    
	    public StorageList() {

	    	mStorageManager = (StorageManager) thisContext.getSystemService(Context.STORAGE_SERVICE);
	        try {
		           mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
		           mMethodGetPathsState = mStorageManager.getClass().getMethod("getVolumeState", String.class);
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        }		    
	    }		
	 
		/**
		  * @description Try to get the path of SD card. 
		  * @return the lastMountedVolumePath. 
		  */
		public String getlastMountedVolumePath(){
	        String lastMountedVolumePath = null;
	        try {
	            // Walks from the last path toward index 0 and stops at the first mounted volume.
	            // If none is mounted, it stops at index 0. For example, ["/storage/emulated/0",
	            // "/storage/sdcard1"] with the second mounted gives "/storage/sdcard1".
	            String[] paths=(String[])mMethodGetPaths.invoke(mStorageManager);
	            int i1=paths.length;
	            do{
	            	i1--;
	            } while( (i1 > 0) && !getVolumeState(paths[i1]).equalsIgnoreCase("mounted"));
	            	
	            // A path is returned only if it is mounted and contains "card". An empty array or
	            // a null state throws, and the catch-all leaves the result null.
	            if(getVolumeState(paths[i1]).equalsIgnoreCase("mounted")&& paths[i1].toLowerCase().contains("card")){
	                lastMountedVolumePath = paths[i1];
	            }
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 
	        return lastMountedVolumePath;
	 
	    }
	    
		/**
		 * @description To return the all the volume paths 
		 * @return the volumePaths array. 
		 */
	    public String[] getVolumePaths(){
	        String[] paths = null;
	        try {
	            // Stays null when the reflective call fails.
	            paths = (String[])mMethodGetPaths.invoke(mStorageManager);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	        return paths;
	    }
	 
		/**
		 * @description Get SDCard state ,ex mounted ,unmounted
		 * @paramater path of SDCard. 
		 */
	    public String getVolumeState(String mountPoint) {
	    	String state = null;
	        try {
	            // Returns null when the reflective call fails; callers comparing the result must
	            // tolerate that.
	            state = (String) mMethodGetPathsState.invoke(mStorageManager, mountPoint);
	            
	        }catch (IllegalAccessException e) {
	                e.printStackTrace();
	            } catch (IllegalArgumentException e) {
	                e.printStackTrace();
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	            } 
	        
	        return state;
	    }
	}

}
