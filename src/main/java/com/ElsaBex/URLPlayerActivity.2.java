package com.ElsaBex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ElsaBex.model.YTMedia;
import com.ElsaBex.model.YTSubtitles;
import com.ElsaBex.model.YoutubeMeta;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a YouTube link in a VideoView and picks a muxed stream by height and connection type.
 * Playback can run alongside a MediaRecorder recording and a MediaPlayer replay of that recording.
 */
public class URLPlayerActivity extends Activity implements
		View.OnClickListener {
	private static Intent mIntent;

	private static VideoView actVideoView;

	private ImageButton playrecButton;
	private ImageButton recordButton;

	private static int recStartTimeLine = 0;
	private static boolean recordOn = false;
	private static boolean isRecording = false;
	private static int recordStartPoint = 0;
	private static int recordStartPointDeviation = 0;
	private static boolean playORpause = true;
	private static int pausePositionOfRecMp = 0;
	private static boolean displayOn = true;
	private static MediaPlayer recMp;

	private static Uri lVideoIdUri = null;
	private static HashMap<String, YtFile> videoURLs;
	private static YtFile streamYT;
	private static int qualityYT;
	/**
	 * Low-resolution ordering applies only when this is below 1 and there is no Wi-Fi or Ethernet
	 * connection.
	 */
	private static int lowStream = 2;
	private static int failedRetry = 0;

	private static boolean singleRepeatPlay = false;
	private static boolean syncPlayRecordFile = false;
	/**
	 * -1 means there is no resume point; only a positive value is used as a seek target in
	 * milliseconds.
	 */
	private static int stopPosition = -1;
	private static int seekToSec = 0;
	private static boolean showCfmPlayQuality = true;
	private static int serviceDisconnectTimer = 0;
	public static String youTubeFmtQuality = "144";
	private static boolean wifiConnect = false;

	private PopupWindow mPopupWindow;
	protected ProgressBar mProgressBar;
	private SeekBar playbackSeekBar;
	private TextView timeLengthTextView;
	String totalTimeLength;
	private MediaRecorder mediaRecorder;

	private void playYoutubeVideo(final String youtubeLink) {
		new YouTubeExtractor(this) {
			@Override
			protected void onExtractionComplete(SparseArray<YtFile> ytFiles,
                                                VideoMeta videoMeta) {
				if (videoMeta != null) {
					logMsg("Retrieve videoId: " + videoMeta.getVideoId());
					logMsg("Retrieve videoTitle: " + videoMeta.getTitle());
				}

				// This callback runs after extraction finishes asynchronously, so the static view
				// may already be gone.
				if (actVideoView == null) {
					exitOnErrorAlert();
					return;
				}
				
				// A null ytFiles means the first extractor found nothing, so a second extractor
				// takes over and this callback returns at once. Its own callback then picks and
				// starts the stream.
				if (ytFiles == null) {
					logMsg("Video Playback Error Previously via ACT, switch to NV");
			    	YoutubeStreamExtractor ytdExtractor = new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
						@Override
						public void onExtractionGoesWrong(ExtractorException e) {
							logMsg("NV Extractor goes wrong: " + e.getMessage());
							exitOnErrorAlert();
						}

						@Override
						public void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitles, YoutubeMeta metainfo) {
							// Both lists must be non-empty before going on, even though only
							// muxedStream is read below.
							if (adativeStream.isEmpty() || muxedStream.isEmpty()) {
								if (adativeStream.isEmpty()) {
									logMsg("NV adativeStream is Empty");
								}
								if (muxedStream.isEmpty()) {
									logMsg("NV muxedStream is Empty");
								}
								logMsg("Video not found! (ytFiles is null && NV Stream is Empty)");
								exitOnErrorAlert();
								return;
							}

							// The current playback is stopped before the view is pointed at a new
							// URI.
							if (actVideoView != null) {
								if (actVideoView.isPlaying()) {
									actVideoView.stopPlayback();
								}
							}

							String url = "";
							String strQuality = "";
							logMsg("NV retrieved Streams as following:");
							HashMap<String, String>	videoUrls = new HashMap<>();
							// Several itags map to one height, for example 18 and 43 both give
							// "360". The later entry in muxedStream overwrites the earlier one.
							for (YTMedia vurl: muxedStream){
								// map itag to video height, unknown itags are skipped
								switch (vurl.getItag()){
									case 5: strQuality = "240"; break;
									case 17: strQuality = "144"; break;
									case 18: strQuality = "360"; break;
									case 22: strQuality = "720"; break;
									case 36: strQuality = "240"; break;
									case 43: strQuality = "360"; break;
									case 91: strQuality = "144"; break;
									case 92: strQuality = "240"; break;
									case 93: strQuality = "360"; break;
									case 94: strQuality = "480"; break;
									case 95: strQuality = "720"; break;
									case 96: strQuality = "1080"; break;
									default: strQuality = ""; break;
								}
								if (!"".equals(strQuality)){
									videoUrls.put(strQuality, vurl.getUrl());
									logMsg("  itag-" + vurl.getItag() + "[" + strQuality + "] " + videoUrls.get(strQuality));
								}
							}

							// Reset so a height chosen on an earlier call does not carry over. It
							// stays 0 when no branch assigns a height.
							qualityYT = 0;
							WifiManager wifiMan = (WifiManager) MainActivity.mainContext.getSystemService(
									Context.WIFI_SERVICE);
							ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = connManager.getActiveNetworkInfo();
							// Counts as connected when the active network is Ethernet, or when
							// Wi-Fi is enabled and has a non-zero IP address. A zero address means
							// it is not associated yet.
							wifiConnect = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (wifiMan.isWifiEnabled() && (wifiMan.getConnectionInfo() != null && wifiMan.getConnectionInfo().getIpAddress() != 0));
							// An empty map also goes down the low-resolution path. Every lookup
							// then returns null, so url ends up null and the activity exits with
							// the error alert.
							if ((videoUrls.size() <= 0) || (lowStream < 1 && !wifiConnect)) {
								// select low resolution
								url = videoUrls.get("240");
									// Once failedRetry is non-zero, 240 is skipped here, and 720,
									// 480 and 1080 are skipped further down. This steers a retry
									// towards 360 or 144.
									if (url != null && failedRetry == 0) {
										qualityYT = 240;
									} else {
										url = videoUrls.get("360");
										if (url != null) {
											qualityYT = 360;
										} else {
											url = videoUrls.get("720");
											if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
												qualityYT = 720;
											} else {
												url = videoUrls.get("144");
												if (url != null) {
													qualityYT = 144;
												} else {
													url = videoUrls.get("480");
													if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
														qualityYT = 480;
													} else {
														url = videoUrls.get("1080");
														if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
															qualityYT = 1080;
														}
													}
												}
											}
										}
									}
							} else {
								// select high resolution
								url = videoUrls.get("720");
								if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
									qualityYT = 720;
								} else {
									url = videoUrls.get("360");
									if (url != null) {
										qualityYT = 360;
									} else {
										url = videoUrls.get("240");
										if (url != null) {
											qualityYT = 240;
										} else {
											url = videoUrls.get("480");
											if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												qualityYT = 480;
											} else {
												url = videoUrls.get("1080");
												if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
													qualityYT = 1080;
												} else {
													url = videoUrls.get("144");
													if (url != null) {
														qualityYT = 144;
													}
												}
											}
										}
									}
								}
							}

							if (url != null && !"".equals(url)) {
								logMsg("Play(NV) " + Integer.toString(qualityYT) + "p Video, URL: " + url);
								Uri videoUri = Uri.parse(url);
								actVideoView.setVideoURI(videoUri);
								initVideoViewListener();
								setCloseTimer();
								if (showCfmPlayQuality) {
									Toast.makeText(getApplicationContext(),
											youTubeFmtQuality + " p",
											Toast.LENGTH_LONG).show();
								}
								actVideoView.requestFocus();
								// stopPosition is in milliseconds and wins when positive.
								// Otherwise seekToSec is converted from seconds, for example 90
								// becomes 90000 ms.
								if (stopPosition > 0) {
									actVideoView.seekTo(stopPosition);
								} else {
									actVideoView.seekTo(seekToSec * 1000);
								}

								actVideoView.start();
								// The result is set to OK only once a stream has actually been
								// started.
								setResult(RESULT_OK, mIntent);
								if (!displayOn) {
									displayOnOff(false, false);
								}
							} else {
								logMsg("All URLs are not acceptable URL");
								exitOnErrorAlert();
							}
						}
					});
					ytdExtractor.useDefaultLogin().Extract(youtubeLink);
					return;
				}

				if (actVideoView != null) {
					if (actVideoView.isPlaying()) {
						actVideoView.stopPlayback();
					}
				}

				videoURLs = new HashMap<>();
				for (int i = 0; i < ytFiles.size(); i++) {
					YtFile file = ytFiles.get(ytFiles.keyAt(i));
					// Only formats with both a video height and an audio bitrate are kept, meaning
					// muxed streams. This first pass also requires mp4. Formats are keyed by
					// height, so a later format with the same height replaces an earlier one.
					if (file.getFormat().getHeight() > -1
							&& file.getFormat().getAudioBitrate() > -1) {
						if ("mp4".equals(file.getFormat().getExt())){
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							logMsg("[" + file.getFormat().getExt() + "] " + file.getFormat().getHeight() + "p " + file.getFormat().getAudioBitrate() + "Kbps, URL: " + file.getUrl());
						}
					}
				}
				// Runs only when no muxed mp4 exists; any container is then accepted.
				if (videoURLs.isEmpty()) {
					for (int i = 0; i < ytFiles.size(); i++) {
						YtFile file = ytFiles.get(ytFiles.keyAt(i));
						if (file.getFormat().getHeight() > -1
								&& file.getFormat().getAudioBitrate() > -1) {
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							logMsg("[" + file.getFormat().getExt() + "] " + file.getFormat().getHeight() + "p " + file.getFormat().getAudioBitrate() + "Kbps, URL: " + file.getUrl());
						}
					}
				}

				qualityYT = 0;
				WifiManager wifiMan = (WifiManager) MainActivity.mainContext.getSystemService(
						Context.WIFI_SERVICE);
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				wifiConnect = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (wifiMan.isWifiEnabled() && (wifiMan.getConnectionInfo() != null && wifiMan.getConnectionInfo().getIpAddress() != 0));
				// Unlike the extractor path above, an empty map does not force this branch. At the
				// default lowStream of 2, the high-resolution order is always used.
				if (lowStream < 1 && !wifiConnect) {
					// select low resolution
					streamYT = videoURLs.get("240");
					if (streamYT != null && failedRetry == 0) {
						qualityYT = 240;
					} else {
						streamYT = videoURLs.get("360");
						if (streamYT != null) {
							qualityYT = 360;
						} else {
                            streamYT = videoURLs
                                    .get("720");
							if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								qualityYT = 720;
							} else {
                                streamYT = videoURLs
                                        .get("144");
								if (streamYT != null) {
									qualityYT = 144;
								} else {
                                    streamYT = videoURLs.get("480");
									if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										qualityYT = 480;
									} else {
                                        streamYT = videoURLs.get("1080");
										if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
											qualityYT = 1080;
										}
									}
								}
							}
						}
					}
				} else {
                    // select high resolution
                    streamYT = videoURLs
                            .get("720");
					if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						qualityYT = 720;
					} else {
                        streamYT = videoURLs
                                .get("360");
						if (streamYT != null) {
							qualityYT = 360;
						} else {
							streamYT = videoURLs.get("240");
							if (streamYT != null) {
								qualityYT = 240;
							} else {
								streamYT = videoURLs.get("480");
								if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									qualityYT = 480;
								} else {
                                    streamYT = videoURLs.get("1080");
									if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										qualityYT = 1080;
									} else {
										streamYT = videoURLs.get("144");
										if (streamYT != null) {
											qualityYT = 144;
										}
									}
								}
							}
						}
					}
				}

				if (streamYT != null) {
					logMsg("Play " + Integer.toString(qualityYT) + "p Video, URL: " + streamYT.getUrl());
					// Turns escaped "\/" sequences in the extracted URL back into plain slashes
					// before parsing.
					Uri videoUri = Uri.parse(streamYT.getUrl().replace("\\/","/"));
                    actVideoView.setVideoURI(videoUri);
					initVideoViewListener();
					setCloseTimer();
					if (showCfmPlayQuality) {
						Toast.makeText(getApplicationContext(),
								youTubeFmtQuality + " p",
								Toast.LENGTH_LONG).show();
					}
                    actVideoView.requestFocus();
					if (stopPosition > 0) {
                        actVideoView.seekTo(stopPosition);
					} else {
                        actVideoView.seekTo(seekToSec * 1000);
					}

                    actVideoView.start();
					setResult(RESULT_OK, mIntent);
					if (!displayOn) {
						displayOnOff(false, false);
					}
				} else {
					logMsg("All URLs are not both Video and Audio co-existed");
					exitOnErrorAlert();
				}
			}
		}.execute(youtubeLink);
	}

	private void initVideoViewListener() {
		actVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer vp) {
				// The view is static and may have been cleared between setVideoURI and this
				// callback.
				if (actVideoView == null) {
					return;
				}

				mProgressBar.setVisibility(View.GONE);
				logMsg("actVideoView is onPrepared");
				if (mPopupWindow == null) {
					logMsg("Init PopupWindow of Controller Bar");
					initPopuptWindow();
				}

				serviceDisconnectTimer = 0;
				getTimesText();
				timeLengthTextView.setText(totalTimeLength);
				// The seek bar range is the duration in milliseconds, so progress values map
				// directly to seekTo positions.
				playbackSeekBar.setMax(actVideoView.getDuration());
				playbackSeekBarTimerThread(500, 1000);
				if (playORpause) {
					logMsg("Loaded then Replay");
					playerPlay(true);
					// One-shot flag, cleared before playrecOnOff so a later prepare does not start
					// playback of the recording again.
					if (URLPlayerActivity.syncPlayRecordFile) {
						URLPlayerActivity.syncPlayRecordFile = false;
						playrecOnOff(true);
					} else if (recordOn) {
						// The recorder is started at most once, and only while the video is
						// actually playing, so the recording lines up with the video.
						if (!isRecording && mediaRecorder != null && actVideoView.isPlaying()) {
							isRecording = true;
							try {
								mediaRecorder.start();
								recordSeekBarTimerThread(1000, 1000);
								showToast((String) getText(R.string.recordStart), true);
								// Stored in units of 10 ms, for example position 12345 ms is
								// stored as 1234 and logged as 12340.
								recStartTimeLine = actVideoView.getCurrentPosition()/10;
								logMsg("Record is started at " + (recStartTimeLine*10));
							} catch (Exception e) {
								showToast((String) getText(R.string.recordStartFailedMsg), true);
								logMsg("Recorder Failed!");
								e.printStackTrace();
								playrecButton.setEnabled(false);
								recordButton.setEnabled(false);
								mediaRecorder.release();
								mediaRecorder = null;
								recordOn = false;
								isRecording = false;
								recordButton.setImageResource(recordOn ? R.drawable.recon : R.drawable.recoff);
							}
						}
						// recMp resumes only after the video has passed the sum of the pause
						// position, the start point and the deviation.
						if (actVideoView.getCurrentPosition()
								> (pausePositionOfRecMp + recordStartPoint + recordStartPointDeviation)) {
							if (recMp != null && !recMp.isLooping()) {
								recMp.start();
								logMsg("Resume recordMP Playback");
							}
						}
					}
				} else {
					logMsg("Loaded but Pause");
					playerPlay(false);
				}
			}
		});
		actVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer vp) {
				// Repeat mode restarts from the beginning instead of finishing the activity.
				if (singleRepeatPlay) {
					logMsg("\tVideo Ended and Request for Single Repeat");
					actVideoView.seekTo(0);
                    actVideoView.start();
				} else {
					logMsg("Video Playback Completed per Listener");
					exitOnWellPlayback(0);
				}
			}
		});
		actVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer vp, int how, int extra) {
				logMsg("Video Playback Error per Listener: " + how + "," + extra);
				// Returning true below marks the error as handled, so MediaPlayer does not also
				// call the completion listener.
				vp.reset();
				// Allows exactly one retry. Raising failedRetry to 1 also changes the stream
				// choice on the next extraction.
				if (failedRetry <= 0) {
					failedRetry++;
					logMsg("Video Playback Error Previously, retry playYoutubeVideo(" + lVideoIdUri.toString() + ")");
					playYoutubeVideo(lVideoIdUri.toString());
				} else {
					exitOnErrorAlert();
				}
				return true;
			}
		});
	}

}
