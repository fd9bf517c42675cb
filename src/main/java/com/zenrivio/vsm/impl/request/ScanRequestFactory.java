/*
 * Turns a client id and its ScanOptions into a ScanConfig2 of policies, object scanners and
 * content enumerators. The client id first overrides the requested flags. Scheduled scans force
 * everything on, quick and auto scans drop files and messages, and widget scans pick cloud or
 * local scanning from connectivity. The resulting local and cloud flags configure one
 * McsObjectScanner and are pushed into each ScanPolicyBase policy. Enumerators are then added for
 * apps, for the file index type (removable storage, all files, browsed directories or media) and
 * for SMS or MMS requests. The needsScan result is passed in as the last constructor argument.
 */
package com.zenrivio.vsm.impl.request;

import scan.config.ScanOptions;
import scan.config.ScanOptions.MessageRequest;
import app.manager.ScanEngine.ScanRequest;
import app.scan.oas.ScanConfig2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CachedFileEnumerator;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.sdk.vsm.ScanStrategy;
import com.zenrivio.utils.VoldHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ScanRequestFactory{
	private static final String SCAN_TAG = "genScanRequest";

	public static ScanRequest createRequest(Context context, String clientId,
                                            ScanOptions options, boolean scanUnscannedApps,
                                            ScanStrategy strategy, long fileCacheDuration,
                                            List<String> fileCacheExclusionList) {
        // A null context or options, or a null or empty client id, yields null instead of a
        // request.
        if( context == null || options == null
        	|| clientId == null || clientId.length() == 0 ) {
            return null ;
        }
        ScanPolicy fileScanPolicy = null;
	    LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>() ;			
        LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>() ;
        
        boolean hasNetwork = isNetworkConnected(context);
		boolean cloudScan = options.isCloudScan();
		boolean scanApp = options.isScanApp();
		// File scanning counts as enabled for any index except -1 and 0; for example, index 4
		// enables it and 0 disables it.
		boolean fileCacheEnabled = (options
				.getFileIndex() != -1 && options
				.getFileIndex() != 0);
		boolean scanMsg = options.hasMessageRequest();
		boolean localScan;
		
        // Unlike the other branches, this one writes to the caller's options, so later reads of
        // getFileIndex here return 3 and the switch below takes the all-files case.
        if(clientId.equals("DeviceScanSchedule")) {
			/*
		 	* Scheduled scan always covers all files.
		 	*/
			options.setFileIndexValue(3);
			localScan = true;
			cloudScan = true;
			scanApp=true;
			fileCacheEnabled = true;
			scanMsg = true;
		} else {
			// Local scanning follows the options, while cloud scanning is forced on and file and
			// message enumeration are both turned off.
			if (clientId.equals("DeviceScanQuick") || clientId.equals("DeviceScanAuto")) {
				localScan = options.isLocalScan();
				cloudScan = true ;
				fileCacheEnabled = false;
				scanMsg = false;
			} else if (clientId.equals("DeviceScanWidget")) {
				scanApp=true;
				scanMsg=false;
				fileCacheEnabled = false;
				// With a connection the widget scans only in the cloud, and without one it scans
				// only locally.
				if (hasNetwork)
				{
					cloudScan = true;
					localScan = false;
				}
				else
				{
					cloudScan = false;
					localScan = true;
				}
			} else {
				/**
				 * Full system scan or manual scan, the requested options apply
				 */
				localScan = true;
			}
        }

        // With neither local nor cloud scanning enabled, no object scanner is added and the
        // scanners list stays empty.
        if( localScan || cloudScan ) {
	        McsObjectScanner objScanner = new McsObjectScanner(context);
			objScanner.enableLocalScanners(localScan);

	        objScanner.enableCloudScanner(cloudScan);

	        objScanner.enableCaveScanner(false);
			objScanner.enableCloudLookupCache(options.useCloudCache());
			objScanner.setScanType(toScanType(clientId));
			// A timeout value of 50 is set only for these three client ids; every other client
			// keeps the scanner's own timeout.
			if (clientId.equals("DeviceScanQuick") || clientId.equals("DeviceScanWidget") || clientId.equals("DeviceScanAuto")) {
				objScanner.setTimeoutVal(50);
			}
			scanners.add(objScanner);
        }
        if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
        	Tracer.d(SCAN_TAG, "mScanMsg: " + options.hasMessageRequest());
        }
        LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
        if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
        	Tracer.d(SCAN_TAG, "mScanApp: " + options.isScanApp());
        }
        fileScanPolicy = options.getCloudScanPolicy();

		// A FileScanPolicy is created only when apps or files will be scanned, so it is non-null
		// in both places it is added to policies below.
		if ((scanApp || fileCacheEnabled) && fileScanPolicy == null) {
			fileScanPolicy = new FileScanPolicy(context, strategy);
		}

		if (fileScanPolicy != null) {
			applyPolicy(fileScanPolicy, localScan, cloudScan);
		}

        if (scanApp) {
            List<String> scanIds = options.getPkgNames();
            // One package uses the single-name constructor and several use the list constructor.
            // With no names given, the enumerator covers installed apps according to
            // scanUnscannedApps.
            if (scanIds != null && scanIds.size() > 0) {
	            if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
	            	Tracer.d(SCAN_TAG, "ScanApp for package name list size: " + scanIds.size());
	            }
                if( scanIds.size() == 1 ) {
                    enumerators.add(new ApplicationEnumerator(context, scanIds.get(0)));
                } else {
                    enumerators.add(new ApplicationEnumerator(context, scanIds));
                }
            } else {
                enumerators.add(new ApplicationEnumerator(context, scanUnscannedApps ));
            }
            ScanPolicy appScanPolicy = options.getScanPolicy();
            if (appScanPolicy == null) {
                appScanPolicy = new AppScanPolicy(context, strategy);
            }
			applyPolicy(appScanPolicy, localScan, cloudScan);
	        // The app policy is queued ahead of the file policy.
	        policies.add(appScanPolicy) ;
	        policies.add(fileScanPolicy) ;
        } else {
            if (fileCacheEnabled) {
                policies.add(fileScanPolicy) ;
            }
        }
                
        if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
        	Tracer.d(SCAN_TAG, "mScanFileIndex: " + options.getFileIndex());
        }
        
        if (fileCacheEnabled) {
        	int indexType = options.getFileIndex() ;
			ArrayList<String> dirs = null ;
            switch (indexType) {
                case 1: // removable storage
                {
                	// If no removable paths are returned, no enumerator is added for this case.
                	// This case uses a plain FileEnumerator, so the cache duration and exclusions
                	// are not applied.
                	String[] storagePaths = VoldHelper.filterOutDuplicatedPath(VoldHelper.getRemovableDevices(context)); 
                	if (storagePaths != null) {
	                	dirs = new ArrayList<String>();
		                for (String storagePath : storagePaths) {
		                	if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
		                		Tracer.d(SCAN_TAG, "Enumerate SDCARD dir: " + storagePath);
		                	}
		                	dirs.add(storagePath) ;
		                }
		                enumerators.add(new FileEnumerator(context, dirs)) ;
                	}
	                break ;
                }
               
                case 3: // all files
					{
						dirs = new ArrayList<String>();

						// Below API 23, or for a system app, the scan starts at "/" only. On API
						// 23 it covers "/" plus external storage. From API 24 it covers "/" if it
						// can be listed, otherwise the system and data directories, and then the
						// removable storage paths.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TopAppUtils.isSystemApp(context)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								/*Add root directory for Android N, although root access limited*/
								File rootDirTest = new File("/");
								// listFiles returns null when the root cannot be read, and that is
								// used here to decide between "/" and the two fallback
								// directories.
								if (rootDirTest.listFiles() != null){
									dirs.add("/");
								} else {
									dirs.add(Environment.getRootDirectory().getPath());
									dirs.add(Environment.getDataDirectory().getPath());
								}

								/*Android N, add the removable devices' paths*/
								try {
									String[] storagePaths = VoldHelper.filterOutDuplicatedPath(VoldHelper.getRemovableDevices(context));
									if (storagePaths != null) {
										for (String storagePath : storagePaths) {
											dirs.add(storagePath);

											if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
												Tracer.d(SCAN_TAG, "Added removable devices' path to full scan for Android N: " + storagePath);
											}
										}
									}
								} catch (Exception e) {
									// A failure while reading removable storage is only logged;
									// the directories collected so far are still scanned.
									Tracer.d(SCAN_TAG, "Add removable devices' path fails");
								}


							} else {
								/*API 23, root and external storage*/
								dirs.add("/");
								dirs.add(Environment.getExternalStorageDirectory().getPath());
							}

                		} else {
                			dirs.add("/");
                		}
						enumerators.add(createFileEnumerator(context,dirs,fileCacheDuration,fileCacheExclusionList));

					}
					break ;
                case 4: // browsed directories
                    // With no browsed directories, nothing is enumerated for this case.
                    if( options.getDirCount() > 0 ) {
						dirs = options.getDirNames();
						enumerators.add(createFileEnumerator(context, dirs, fileCacheDuration, fileCacheExclusionList));
                        if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
                            for (String str: dirs) {
                                Tracer.d(SCAN_TAG, "Enumerator BROWSE dir: " + str);
                            }
                        }
                    }
                    break ;
                case 2: // media files
                    try {
                        enumerators.add(new MediaFileEnumerator(context)) ;
                    } catch (Exception e) {
						// If the media enumerator cannot be built, the error is logged and the
						// request goes ahead without media files. Index values without a case add
						// no file enumerator.
						Tracer.d(SCAN_TAG, "Get dir for INDEX_MEDIA exception:  ", e);
                    }
                    break ;
            }
        }

        if (Tracer.isLoggable(SCAN_TAG, Log.DEBUG)) {
        	Tracer.d(SCAN_TAG, "mScanMsg: " + options.hasMessageRequest());
        }

        if (scanMsg) {
            if (options.hasSmsRequest() ) {
                MessageRequest request = options.getSmsRequest() ;
                List<String> msgIds = request.getMessageIds() ;
                // Explicit message ids take priority over folders, and with neither the enumerator
                // is built from the context alone. SMS and MMS are handled independently, so one
                // request may add both.
                if (msgIds != null && msgIds.size() > 0) {
                    enumerators.add(new SmsMessageEnumerator(context, null, msgIds));
                } else {
					List<Integer> folders = request.getFolders();
                    if (folders != null && folders.size() > 0) {
                        enumerators.add(new SmsMessageEnumerator(context, folders, null)) ;
                    } else {
                        enumerators.add(new SmsMessageEnumerator(context)) ;
                    }
                }
            }
            if (options.hasMmsRequest() ) {
                MessageRequest request = options.getMmsRequest() ;
                List<String> msgIds = request.getMessageIds() ;
                if (msgIds != null && msgIds.size() > 0) {
                    enumerators.add(new MmsMessageEnumerator(context, null, msgIds));
                } else {
					List<Integer> folders = request.getFolders();
                    if (folders != null && folders.size() > 0) {
                        enumerators.add(new MmsMessageEnumerator(context, folders, null)) ;
                    } else {
                        enumerators.add(new MmsMessageEnumerator(context)) ;
                    }
                }
            }
        }
	    
		return new ScanConfig2( clientId, policies, scanners, enumerators, needsScan(options) ) ;
	}

	public static boolean isApkFile(String fileName) {
		// A name without a dot is never treated as an APK.
		if (TextUtils.isEmpty(fileName) || !fileName.contains(".")) {
			return false;
		}
		// Only the text after the last dot is compared, ignoring case: "a.b.APK" gives "APK" and
		// returns true, while "a." gives an empty suffix and returns false.
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
		return suffix.equalsIgnoreCase("apk");
	}

    private static void applyPolicy(ScanPolicy policy,
            boolean local, boolean cloud) {
        // Policies that are not ScanPolicyBase instances keep their own local and cloud settings.
        if( policy instanceof ScanPolicyBase ) {
            ScanPolicyBase base = (ScanPolicyBase) policy ;
            base.setLocalScan(local);
            base.setCloudScan(cloud);
        }
    }

	    static boolean isNetworkConnected(Context context) {
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = null;
	        if(cm != null){
	            networkInfo = cm.getActiveNetworkInfo();
	        }
			// A missing ConnectivityManager or no active network both count as offline.
			return networkInfo != null && networkInfo.isConnected();
	    }

	private static boolean hasRootPath(ScanOptions options) {
		if (options == null)
			return false;
		List<String> dirs = options.getDirNames();
		// Only an entry that is exactly "/" counts as root; "/sdcard" or "/ " do not.
		if (dirs == null || dirs.size() <= 0) {
			return false;
		}

		boolean hasRoot = false;
		for (String dir : dirs) {
			if ("/".equals(dir)) {
				hasRoot = true;
				break;
			}
		}
		return hasRoot;
	}

	private static ContentEnumerator createFileEnumerator(Context context, ArrayList<String> dirs, long fileCacheDuration, List<String> excludePath) {
		FileEnumerator enumerator = new FileEnumerator(context, dirs);
		ContentEnumerator returnEnum;
		// A duration of zero or less skips the cache and returns the bare FileEnumerator, and then
		// the exclusion list is not used.
		if (fileCacheDuration > 0){
			CachedFileEnumerator cachedFileEnum;
			cachedFileEnum = new CachedFileEnumerator(context, enumerator, fileCacheDuration);
			cachedFileEnum.addExcludePath(excludePath);
			returnEnum = cachedFileEnum;
		}else {
			returnEnum = enumerator;
		}
		return returnEnum;
	}

	public static boolean needsScan(ScanOptions options) {
		if (options == null){
			return false;
		}

		boolean valid = true;
		// Apps and a message request are always required. A cloud-only request must also cover all
		// files (index 3) or include "/" among its directories. For example, cloud-only options
		// with apps, messages and index 4 with dirs ["/data"] give false.
		if (options.isCloudOnly()){
			valid = valid && options.isScanApp() && options.hasMessageRequest() &&
					(options.getFileIndex() == 3 || hasRootPath(options));
		}else {
			valid = valid && options.isScanApp() && options.hasMessageRequest();
		}
		return valid;
	}

	private static int toScanType(String clientId) {
		// Client ids not listed here map to 0.
		int scanType = 0;
		if ("OasScanMsg".equals(clientId)
				|| "OasScanInsertion".equals(clientId)
				|| "OasScanApp".equals(clientId)
				|| "OasScanBoot".equals(clientId)
				|| "OasScanFile".equals(clientId)
				|| "OasScanAppPreInstall".equals(clientId))  {
			scanType =  2;
		} else if ("DeviceScanQuick".equals(clientId)) {
			scanType =  5;
		} else if ("DeviceScanAuto".equals(clientId)) {
			scanType =  7;
		} else if ("DeviceScanManual".equals(clientId)) {
			scanType =  1;
		} else if ("DeviceScanSchedule".equals(clientId)) {
			scanType =  3;
		} else if ("DeviceScanWidget".equals(clientId)) {
			scanType = 6;
		}
		return scanType;
	}

}
