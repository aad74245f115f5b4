/*
 * Connects the Google Play expansion-file downloader to native code. It checks whether the main
 * expansion file is already on storage and starts or resumes the download service when it is not.
 * It reports progress, error codes and the final file path through three native callbacks. The
 * host activity's lifecycle drives the client stub: onActivityCreate builds it, onActivityStart
 * connects it and onActivityWillStop disconnects it. Once the service answers, onServiceConnected
 * registers this object, so state changes and progress arrive in onDownloadStateChanged and
 * onDownloadProgress. s3eGoogleAPKDownloaderInitialize overwrites the shared static file
 * description, so the checks use the real version and size only after it has run.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.absolutist.viewer.ActivityListener;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class s3eGoogleAPKDownloader extends ActivityListener implements IDownloaderClient {
	
	/**
	 * Implemented on the native side and called only through the run_ wrappers below, so a missing
	 * native symbol does not stop the Java side.
	 */
	private static native void native_onResponseCallback(int error);
	private static native void native_onDownloadUpdate(float per);	
	private static native void native_onDownloadCompleteCallback(String path);			
	
	/**
	 * Codes 1 to 4 are the only values this class passes to native_onResponseCallback;
	 * onDownloadStateChanged and the completion check pick among them.
	 */
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN = 1;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED = 2;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE = 3;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL = 4;	
			
	private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloader";
	
	/**
	 * Static handle to the listener most recently started, set in onActivityStart and null until
	 * then.
	 */
	public static s3eGoogleAPKDownloader 					m_Activity = null;	
	private int												mState;
	private IDownloaderService 								mRemoteService;
	private IStub 											mDownloaderClientStub;
	/**
	 * Set by a cancel request; the next initialize clears it and resumes the paused download
	 * instead of starting the service again.
	 */
	private boolean mStatePaused 							= false;
	/**
	 * Set once completion has been reported to native code, so repeated STATE_COMPLETED
	 * notifications don't report it twice; initialize clears it.
	 */
	private boolean mStateDownloaded 						= false;
	/**
	 * Static, so it keeps the value from the last initialize; it is read when the service connects
	 * and when a paused download resumes. Defaults to true.
	 */
	private static boolean									sAllowCellular = true;
	
	/**
	 * Catches and logs UnsatisfiedLinkError so the download flow continues when the loaded native
	 * library lacks this symbol; the two wrappers below follow the same pattern.
	 */
	private static void run_native_onResponseCallback(int error)
	{
		try{
			s3eGoogleAPKDownloader.native_onResponseCallback(error);
		} catch(java.lang.UnsatisfiedLinkError e) { 
			Log.d(LOG_TAG, "native method native_onResponseCallback not available");
		}
	}
	
	private static void run_native_onDownloadUpdate(float per)
	{
		try{
			s3eGoogleAPKDownloader.native_onDownloadUpdate(per);
		} catch(java.lang.UnsatisfiedLinkError e) { 
			Log.d(LOG_TAG, "native method native_onDownloadUpdate not available");
		}
	}
	
	private static void run_native_onDownloadCompleteCallback(String path)
	{
		try{
			s3eGoogleAPKDownloader.native_onDownloadCompleteCallback(path);
		} catch(java.lang.UnsatisfiedLinkError e) { 
			Log.d(LOG_TAG, "native method native_onDownloadCompleteCallback not available");
		}
	}
	
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}
	
	
	/**
	 * One expansion file: main or patch, the version code used to build its name, and the exact
	 * byte size the existence check expects.
	 */
	private static class XAPKFile {
		public boolean mIsMain;
		public int mFileVersion;
		public long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}	
		
	// Default expansion file; overwritten by s3eGoogleAPKDownloaderInitialize
	private static final XAPKFile[] xAPKS = {new XAPKFile(true, 1, 609024L)};
	
	
	/**
	 * Returns false at the first described file that is missing or has another size, otherwise
	 * true; with the default entry this needs a main file for version 1 of exactly 609024 bytes.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}
	
	/**
	 * Runs a CRC check of every entry in each expansion zip on a background thread and publishes
	 * progress along the way; on success it passes each file's full path to native code.
	 */
	void validateXAPKZipFiles() {			
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
		@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.d(LOG_TAG, "onPreExecute");

			}

			@Override
			protected Boolean doInBackground(Object... params) {
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
					if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
					{
						return false;
					}
					// Turns the bare expansion file name into the full storage path that
					// ZipResourceFile opens.
					fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
					
					Log.d(LOG_TAG, "doInBackground " + fileName);
					
					
					ZipResourceFile zrf;
				        // One 256 KiB buffer is reused for every entry.
				        byte[] buf = new byte[1024 * 256];
				        try {
				            zrf = new ZipResourceFile(fileName);
				            ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
				            /**
				             * First calculate the total compressed length
				             */
				            long totalCompressedLength = 0;
				            for (ZipResourceFile.ZipEntryRO entry : entries) {
				                totalCompressedLength += entry.mCompressedLength;
				            }
				            float averageVerifySpeed = 0;
				            long totalBytesRemaining = totalCompressedLength;
				            long timeRemaining;
				            /**
				             * Then calculate a CRC for every file in the
				             * Zip file, comparing it to what is stored in
				             * the Zip directory. Note that for compressed
				             * Zip files we must extract the contents to
				             * do this comparison.
				             */
				            for (ZipResourceFile.ZipEntryRO entry : entries) {
				                // Entries whose stored CRC is -1 are skipped without a check.
				                if (-1 != entry.mCRC32) {
				                    long length = entry.mUncompressedLength;
				                    CRC32 crc = new CRC32();
				                    DataInputStream dis = null;
				                    try {
				                        dis = new DataInputStream(
				                                zrf.getInputStream(entry.mFileName));

				                        long startTime = SystemClock.uptimeMillis();
				                        while (length > 0) {
				                            // Reads at most one buffer per pass; a 600000-byte
				                            // entry is read as 262144, 262144 and then 75712
				                            // bytes.
				                            int seek = (int) (length > buf.length ? buf.length : length);
				                            dis.readFully(buf, 0, seek);
				                            crc.update(buf, 0, seek);
				                            length -= seek;
				                            long currentTime = SystemClock.uptimeMillis();
				                            long timePassed = currentTime - startTime;
				                            // A pass that finishes within the same millisecond
				                            // gives no speed sample and publishes no progress.
				                            if (timePassed > 0) {
				                                // Speed is in bytes per millisecond, and each sample
				                                // shifts the average by only 0.5%: an average of 100
				                                // and a sample of 200 give 100.5.
				                                float currentSpeedSample = (float) seek
				                                        / timePassed;
				                                if (0 != averageVerifySpeed) {
				                                    averageVerifySpeed =
				                                            SMOOTHING_FACTOR * currentSpeedSample
				                                                    + (1 - SMOOTHING_FACTOR)
				                                                    * averageVerifySpeed;
				                                } else {
				                                    averageVerifySpeed = currentSpeedSample;
				                                }
				                                totalBytesRemaining -= seek;
				                                // Remaining bytes divided by bytes per millisecond
				                                // gives the estimate in milliseconds.
				                                timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
				                                this.publishProgress(
				                                        new DownloadProgressInfo(
				                                                totalCompressedLength,
				                                                totalCompressedLength
				                                                        - totalBytesRemaining,
				                                                timeRemaining,
				                                                averageVerifySpeed)
				                                );
				                            }
				                            // Resetting the start time makes each sample cover
				                            // only the latest read.
				                            startTime = currentTime;
				                            // onActivityDestroy sets this flag; returning true
				                            // here sends onPostExecute down the same path as a
				                            // passed check.
				                            if (mCancelValidation)
				                                return true;
				                        }
				                        // One mismatched entry fails the whole check.
				                        if (crc.getValue() != entry.mCRC32) {
				                            Log.e("LVLDL",
				                                    "CRC does not match for entry: " + entry.mFileName);
				                            Log.e("LVLDL",
				                                    "In file: " + entry.getZipFileName());
				                            return false;
				                        }
				                    } finally {
				                        // Because this runs in finally, the entry stream is also
				                        // closed on the mismatch and cancel returns.
				                        if (null != dis) {
				                            dis.close();
				                        }
				                    }
				                }
				            }
				        } catch (IOException e) {
				            // Any read error fails the check, including an entry shorter than its
				            // recorded length, for which readFully throws EOFException.
				            e.printStackTrace();
				            return false;
				        }
					
				}
				
				return true;
			}
		
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				Log.d(LOG_TAG, "onProgressUpdate" + 
				" mOverallTotal= " + values[0].mOverallTotal +
				" mOverallProgress=" + values[0].mOverallProgress +
				" mTimeRemaining=" + values[0].mTimeRemaining +
				" mCurrentSpeed=" + values[0].mCurrentSpeed
				);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
				
				Log.d(LOG_TAG, "onPostExecute " + result);
				
				// When the check fails, native code gets no callback from this task.
				if (result)
                			{
					for (XAPKFile xf : xAPKS) 
					{
						String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
						fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
						
						Log.d(LOG_TAG, "onPostExecute " + "native_onDownloadCompleteCallback " + fileName);
						
						s3eGoogleAPKDownloader.run_native_onDownloadCompleteCallback(fileName);
					}
                        	}
				
				super.onPostExecute(result);
			}

		};

		// doInBackground ignores its params. The single placeholder only fills the varargs.
		// AsyncTask.execute must be called on the UI thread.
		validationTask.execute(new Object());

	}

	/**
	 * Weight of the newest sample in the moving average of verification speed.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	/**
	 * Written by onActivityDestroy and polled by the background verification loop between reads.
	 */
	private boolean mCancelValidation;
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) 
	{
		// Only builds the client stub; connecting waits for onActivityStart.
		Log.d(LOG_TAG, "onActivityCreate");								
				
		initializeDownloadUI();		
	}
	
	
	@Override
	public void onActivityStart()
	{	
		Log.d(LOG_TAG, "onActivityStart");
		m_Activity = this;			

		// Null until onActivityCreate has built the stub.
		if (null != mDownloaderClientStub) 
		{
			mDownloaderClientStub.connect(LoaderAPI.getActivity());
		}
	}
		
	@Override
	public void onActivityWillStop() 
	{
		Log.d(LOG_TAG, "onActivityWillStop");
		
		if (null != mDownloaderClientStub) 
		{
			// Disconnect errors are logged and dropped so the activity can continue stopping.
			try
			{
				mDownloaderClientStub.disconnect(LoaderAPI.getActivity());
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "mDownloaderClientStub.disconnect error " + e.getMessage());
			}			
		}
	}
	
	@Override
	public void onServiceConnected(Messenger m) 
	{
		Log.d(LOG_TAG, "onServiceConnected");
		
		// The proxy is kept for later pause and resume requests.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		
		// When cellular is disallowed no flag is sent, so the service keeps whatever flags it
		// already holds.
		if(sAllowCellular)
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			
		// Passing this client's messenger is how state and progress callbacks reach this object.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	private void initializeDownloadUI() 
	{
		
		Log.d(LOG_TAG, "initializeDownloadUI");
		
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, s3eGoogleAPKDownloaderService.class);
	}
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		
		Log.d(LOG_TAG, "onDownloadStateChanged newState = " + newState);
		
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		// Failures and some paused states send an error code to native code, completion sends file
		// paths, and the remaining states only log.
		switch (newState) {
		case IDownloaderClient.STATE_DOWNLOADING:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_DOWNLOADING:");
			
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_FETCHING_URL:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FETCHING_URL:");
			
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;

		// Connecting, roaming, the cellular-permission pause and cancellation only log; native
		// code gets no callback for them.
		case IDownloaderClient.STATE_CONNECTING:
	        Log.d(LOG_TAG, "IDownloaderClient.STATE_CONNECTING:");			
	        break;

		case IDownloaderClient.STATE_IDLE:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_IDLE:");
			
			paused = false;
			indeterminate = true;
			break;

		case IDownloaderClient.STATE_COMPLETED:
			
			Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED:");
			showDashboard = false;
			paused = false;
			indeterminate = false;
			
            // This guard limits the completion report to once per initialize.
            if(!mStateDownloaded){
                // Completion is checked again on storage, for name and size, before it is
                // reported.
                if (expansionFilesDelivered()) {
                                       
                    mStateDownloaded = true;
                    
        			Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: expansionFilesDelivered");
                    
					for (XAPKFile xf : xAPKS) 
					{
						String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
						fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
						
						Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: " + "native_onDownloadCompleteCallback " + fileName);
						
						s3eGoogleAPKDownloader.run_native_onDownloadCompleteCallback(fileName);
					}
                    
                    return;
                }
                else
                {                            	
        			// mStateDownloaded stays false, so a later STATE_COMPLETED checks the files
        			// again.
        			Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: !expansionFilesDelivered");					
					run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
				}
            }

			return;
			
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:");
			break;
			
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_ROAMING:");
			break;
			
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:");	
			// A missing storage card is reported as code 3 while the download is only paused.
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE);
			
			paused = true;
			indeterminate = false;
			break;
			
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_BY_REQUEST:");
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:");

		    // Reported as code 2.
		    run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
			
			paused = true;
			showDashboard = false;
			indeterminate = false;
			showCellMessage = true;
			break;

		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_UNLICENSED:");
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
			
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_FETCHING_URL:");
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
			break;

		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_SDCARD_FULL:");
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL);
			break;

		case IDownloaderClient.STATE_FAILED_CANCELED:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_CANCELED:");
			break;

		case IDownloaderClient.STATE_FAILED:
			Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED:");
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
			break;

		// Any state value not matched above reports the unknown error code 1.
		default:	
	        Log.d(LOG_TAG, "IDownloaderClient.STATE_UNKNOWN:");			
			paused = true;
			indeterminate = true;
			showDashboard = true;
			run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
	        
		}
	}
		
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		Log.d(LOG_TAG, "onDownloadProgress" + 
		" mOverallTotal= " + progress.mOverallTotal +
		" mOverallProgress=" + progress.mOverallProgress +
		" mTimeRemaining=" + progress.mTimeRemaining +
		" mCurrentSpeed=" + progress.mCurrentSpeed
		);
		
		// Fraction done from 0 to 1; for example, 304512 of 609024 bytes gives 0.5. With a total
		// of 0, the float division yields NaN or infinity instead of throwing.
		float fprogress = (float)progress.mOverallProgress / progress.mOverallTotal;
		
        Log.d(LOG_TAG, "onDownloadProgress native_onDownloadUpdate " + fprogress);
		
        run_native_onDownloadUpdate(fprogress);
	}
	

	@Override
	public void onActivityDestroy() 
	{
		// Only sets the flag polled by the verification loop; nothing else is released here.
		mCancelValidation = true;
		Log.d(LOG_TAG, "onActivityDestroy");		
	}
	
	
	/**
	 * Called with the expected version code, size and cellular choice. It then reports an existing
	 * file at once, resumes a paused download, or starts the download service. Because packSize is
	 * an int, sizes stop at 2147483647 bytes.
	 */
	public void s3eGoogleAPKDownloaderInitialize(int versionCode, int packSize, boolean allowCellular)
	{
        Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize versionCode=" + versionCode + " packSize=" + packSize + " allowCellular=" + allowCellular);
		
        // Overwrites the single shared entry, so every later existence and CRC check uses these
        // values.
        xAPKS[0].mIsMain        = true;
        xAPKS[0].mFileVersion	= versionCode;
        xAPKS[0].mFileSize 		= packSize;
        
        sAllowCellular = allowCellular;
        
        // Clearing this lets the next completion be reported again.
        mStateDownloaded = false;
        
		if (!expansionFilesDelivered()) 
		{
            Log.d(LOG_TAG, "!expansionFilesDelivered()");

            // Takes the start path unless the last cancel paused the download.
            if (!mStatePaused) 
            {            
	            try 	{
	                // Copying the launch action and categories lets the notification reopen this
	                // activity the way it was launched; CLEAR_TOP reuses a running instance
	                // instead of stacking a new one.
	                Intent launchIntent = LoaderAPI.getActivity().getIntent();
	            	Intent intentToLaunchThisActivityFromNotification = new Intent(LoaderAPI.getActivity(), LoaderAPI.getActivity().getClass());
	            	
	            	intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);	 
	            	intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	            	
	            	if (launchIntent.getCategories() != null)             	{
						for (String category : launchIntent.getCategories())	            			
							intentToLaunchThisActivityFromNotification.addCategory(category);
	            	}
	            	
	            	// FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and
	            	// refreshes its extras.
	            	PendingIntent pendingIntent = PendingIntent.getActivity(LoaderAPI.getActivity(), 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);	            	
	            	// Starts the service only if the library finds download work left; progress
	            	// then flows through onServiceConnected and the client callbacks.
	            	int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(LoaderAPI.getActivity(), pendingIntent, s3eGoogleAPKDownloaderService.class);
	            	if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {	            		
	            	}	            	
	            	
		        } 
	            catch (PackageManager.NameNotFoundException e) 
	            {
	            	Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
	                e.printStackTrace();
	        	
	            }
            }
            else
            {
    			// Cleared even when no service is connected; in that case nothing is resumed here,
    			// and the next call takes the start path.
    			mStatePaused = false;
    			
                if (null != mRemoteService) 
                {                            	
    				// Sent again because allowCellular may differ from the value used when the
    				// service connected.
    				if(sAllowCellular)
    					mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
    					
    				mRemoteService.requestContinueDownload();
    			}            	
            }
        } 
        else
        {
            // The files are already present, so native code gets each path at once and no service
            // is started.
            Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize: expansionFilesDelivered()");      
            
			for (XAPKFile xf : xAPKS) 
			{
				String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
				fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
				
				Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize: " + " native_onDownloadCompleteCallback " + fileName);
				
				s3eGoogleAPKDownloader.run_native_onDownloadCompleteCallback(fileName);
			}
            
        }
	}	
	
	/**
	 * Pauses rather than cancels, and only while a service is connected; otherwise the call does
	 * nothing and mStatePaused is left unchanged.
	 */
	public void s3eGoogleAPKDownloaderCancelDownload()
	{
		if (null != mRemoteService)
		{
			Log.d(LOG_TAG, "s3eGoogleAPKDownloaderCancelDownload");
			
			mRemoteService.requestPauseDownload();
			mStatePaused = true;	
		}						
	}
}
