/*
 * Executes scan jobs on the base worker: enqueueJob reserves a task row, builds the job object for
 * its type and submits it, processJob walks the job's entries, and scanEntry settles each file. A
 * file passes a fixed chain: EICAR check, hash cache, then the karma or local scanner, then an
 * upload to the scan box or cloud uploader for statuses still unsettled, then telemetry and
 * infection reporting. failureCount, scanTimeTotal and idleSizeLimitHit live for one job and are
 * reset in processJob, while skeletonConfig and the karma countdown carry over between jobs. reset
 * cancels every scanner, and scanEntry checks cancellation between stages.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.Infection;

import app.scan.ScanEventDispatcher.ScanEvent;
import app.scan.ScanJob.ScanItem;
import app.scan.ScanRecord.ResultCode;
import app.scan.ScanRecord.Trigger;
import app.scan.ScanRecord.Verdict;
import app.scan.ScanService.ScanStatus;
import app.scan.ScanSession.ScanErrorCode;
import app.scan.ScanTally.DetectionResult;
import app.scan.ScanTarget.FileType;
import app.scan.ScanTask.TaskState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class ScanWorker
  extends Product.Worker
{
  /**
   * All progress, error, file-scanned and infection reports go through this dispatcher, whose
   * reporter also saves the job row and the infection rows.
   */
  private final ScanEventDispatcher statusNotifier;
  /**
   * Upload path used when the scan/fso_rest setting cannot be read. Its running flag, set by
   * reset, is what scanEntry reads as a cancel after a failed upload.
   */
  private final ScanUploader cloudScanner;
  
  /**
   * Queues a type-2 scan of one path and returns the job id, or 0 when path is null or no row
   * could be reserved.
   */
  public final long scanPath(String path, boolean stopOnError, boolean quickScan, List<ScanEntry> entries) {
	    return enqueueJob(2, path, stopOnError, quickScan, false, entries);
	  }
  private final ScanProcessor localScanner;
  private final ScanController karmaScanner;
  private final SampleReporter listener;
  /**
   * Preferred upload path when the scan/fso_rest probe succeeds; it also supplies the skeleton
   * recipe, and its error field is what failureCount tracks.
   */
  private final ScanSession scanBoxScanner;
  /**
   * Used here only to probe settings in isFeatureEnabled; the public constructor builds it from
   * DoormanConfig.getInstance().
   */
  private final ScanRequestBuilder cacheStore;
  
  

  /**
   * Hash-keyed verdict cache read before any other lookup; it is always taken from
   * ResultCache.getInstance in the constructor, never passed in.
   */
  private ResultCache signatureCache;
  private int failureCount;
  /**
   * Handed to each upload as its elapsed argument: -1 for every job type except 6, and for type 6
   * the bytes uploaded so far in the current job.
   */
  private long scanTimeTotal;
  /**
   * Set by an upload that returns IDLE_SCAN_SIZE_LIMIT_EXCEEDED and cleared only at the start of
   * processJob, so once set it lasts for the rest of the job.
   */
  private boolean idleSizeLimitHit = false;
  /**
   * Null until a recipe is fetched for a skeleton rescan or scanEntry falls back to the built-in
   * one; once set it is reused and never refetched.
   */
  private String skeletonConfig = null;
  /**
   * The cached result of the karma feature probe, and the number of files left before it is probed
   * again; the -1 start forces a probe on the first file that reaches that stage.
   */
  private boolean karmaEnabled = false;
  private int karmaCountdown = -1;
  
  
  /**
   * All ScanWorker instances share one VerdictProvider. The builder passed on later calls is ignored
   * once it exists.
   */
  private static VerdictProvider initVerdictProvider(ScanRequestBuilder requestBuilder) {
	    if (VerdictProvider.instance == null) {
	      VerdictProvider.instance = new VerdictProvider(requestBuilder);
	    }
	    return VerdictProvider.instance;
	  }
  
  /**
   * This returns true whenever getSetting does not throw, whatever value the setting holds.
   */
  private boolean isFeatureEnabled(String group, String key)
  {
    try {
      cacheStore.getSetting(group, key);
      return true;
    }
    catch (Exception ignored) {}
    return false;
  }

  /**
   * Reads package details on a new thread and writes one cache row per package. The thread is
   * started and never joined, so it runs alongside the scan and may finish after the job does.
   */
  private void startPackageRefresh(final ScanTask task) {
	    final int jobType = task.getJobType();
    
	    // Only these job types name packages. For other types no refresh thread is started.
	    if ((jobType == 1) || (jobType == 3) || (jobType == 6) || (jobType == 5) || (jobType == 7) || (jobType == 8))
	    {
	      // refresh the stored metadata of the job's packages in the background
	      new Thread() {
	        public final void run() {
	          final long startedAt = System.currentTimeMillis();
	          ScanTask job = task;
	          final int type = job.getJobType();
	          
	          // names is filled only for type 1; types 3 and 6 and types 5, 7 and 8 replace
	          // packageNames with a list from the job, which may be null or empty, and then
	          // nothing is written.
	          ArrayList names = new ArrayList();
	          List packageNames = names;
	          
	          if (type == 1) {
	            names.add(((InstalledAppScan)job).packageName);
	          }
	          else if ((type == 3) || (type == 6)) {
	            packageNames = ((PackageEnumerationJob)job).getPackageNames();
	          }
	          else if ((type == 5) || (type == 7) || (type == 8)) {
	            packageNames = ((CompositeScan)job).fileScan.getPackageNames();
	          }
	          
	          if ((packageNames != null) && (!packageNames.isEmpty()))
	          {
	            PackageManager packageManager = ScanService.appContext.getPackageManager();
	            if (packageManager == null) {
	            	// Returning here ends the refresh thread with no rows written and no expiry
	            	// pass.
	            	return;
	            }
	            
	            for (String currentPackageName : (List<String>)packageNames)
	            {
	              PackageInfo currentPackage;
	              try
	              {
	                // A package that can no longer be found is skipped, and the loop moves on to
	                // the next name.
	                currentPackage = packageManager.getPackageInfo(currentPackageName, 0);
	              }
	              catch (PackageManager.NameNotFoundException e) {
	                continue;
	              }
	              
	              String publicSourceDir = currentPackage.applicationInfo.publicSourceDir;
	              
	              String displayedName = AppInfoUtils.getAppLabel(ScanService.appContext.getPackageManager(), currentPackage);
	              if (TextUtils.isEmpty(displayedName))
	              {
	                // Without a label, the file name of the APK path is shown instead.
	                String[] arrayOfString = publicSourceDir.split("/");
	                // For example a source dir of /data/app/foo/base.apk gives the label base.apk.
	                displayedName = arrayOfString[(arrayOfString.length - 1)];
	              }
	              
	              long lastUpdateTime = currentPackage.lastUpdateTime;
	              // lastUpdateTime is never earlier than firstInstallTime.
	              if (lastUpdateTime <= currentPackage.firstInstallTime) {
	                lastUpdateTime = currentPackage.firstInstallTime;
	              }
	              
	              // Only a positive firstInstallTime counts as installed; 0 leaves installed false
	              // and opens the path-prefix check below.
	              boolean installed = currentPackage.firstInstallTime > 0L;
	              boolean systemApp = AppInfoUtils.isSystemApp(currentPackage);
	              // 0x40000 is ApplicationInfo.FLAG_EXTERNAL_STORAGE.
	              boolean sdCardFlag = (currentPackage.applicationInfo.flags & 0x40000) != 0;
	              // For a package with no install time that is neither flagged nor a system app,
	              // SD-card placement is inferred from the path prefix.
	              if ((!installed) && (!sdCardFlag) && (!systemApp)) {
	                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	                if ((!TextUtils.isEmpty(sdCardPath)) && (!TextUtils.isEmpty(publicSourceDir))) {
	                  sdCardFlag = publicSourceDir.startsWith(sdCardPath);
	                }
	              }
	              
	              boolean launchable = AppInfoUtils.hasLaunchIntent(ScanService.appContext.getPackageManager(), currentPackage.packageName);
	              
	              // The values go in by position: package name, source dir, label, update time,
	              // then the SD-card, installed, system-app and launchable flags, in the order of
	              // upsertCache's eight parameters.
	              database.upsertCache(currentPackageName, publicSourceDir, displayedName, lastUpdateTime, sdCardFlag, installed, systemApp, launchable);
	            }
	            
	            // Only whole-device enumerations (types 3, 6 and 8) mark the package store as
	            // refreshed, using the time the refresh began.
	            if ((jobType == 3) || (jobType == 6) || (jobType == 8)) {
	              database.removeExpiredCache(startedAt);
	            }
	          }
	        }
	      }.start();
	    }
  }

  @Override
  public final void shutdown() {
    super.shutdown();
  }

  /**
   * Queues a type-1 scan of an installed app by package name. The job never stops on error and
   * carries no entry list; the return value is the job id, or 0.
   */
  public final long scanSingleFile(String packageName, boolean quickScan, boolean exclusive) {
    return enqueueJob(1, packageName, false, quickScan, exclusive, null);
  }
  

/**
 * Queues a job with no path argument, so types 1 and 2 always return 0 through this method.
 */
public final long enqueueScanByType(int type, boolean stopOnError, boolean quickScan, List<ScanEntry> fileTypes)
{
  return enqueueJob(type, null, stopOnError, quickScan, false, fileTypes);
}
  
  /**
   * Types 1 and 2 need a path. A return value of 0 means nothing was queued, either because of a
   * missing path, a failed reservation or an unknown type.
   */
  private long enqueueJob(int type, String stringArg, boolean stopOnError, boolean quickScan, boolean exclusive, List<ScanEntry> integerListArg)
  {
    if ((type == 2) || (type == 1))
    {
      if (stringArg == null) {
        return 0L;
      }
    }
    
    // The task row is reserved first, and its id is both the job id passed to every constructor
    // below and the value returned to the caller.
    long l = database.insertTask(type, stringArg, stopOnError, exclusive);
    if (l <= 0L) {
      return 0L;
    }
    
    ScanJob job = null;
    
    // Types outside 1 to 8 leave job null. Only types 2, 4, 5, 7 and 8 receive stopOnError and the
    // entry list, types 1, 2 and 3 receive quickScan, and type 6 gets only the id.
    switch (type)
    {
    
    case 1: 
      job = new InstalledAppScan(l, stringArg, quickScan);
      break;
    case 2: 
      job = new FileWalkScan(l, stringArg, stopOnError, quickScan, integerListArg);
      break;
    case 3: 
      job = new PackageEnumerationJob(l, quickScan);
      break;
    case 4: 
      job = new ExternalStorageScan(l, stopOnError, integerListArg);
      break;
    case 5: 
      job = new CompositeScan(l, stopOnError, integerListArg);
      break;
    case 6: 
      job = new ShuffledScan(l);
      break;
    case 7: 
      job = new DefaultScan(l, stopOnError, integerListArg);
      break;
    case 8: 
      job = new RecursiveFileScan(l, stopOnError, integerListArg);
      break;
    }
   
    
    if (job == null) {
      return 0L;
    }
    // The active ids are read from the store when the job is queued, not when it starts running.
    job.pendingNames = database.listActiveIds();
    
    // The package refresh is started before submit, so it runs alongside the scan.
    if (UltralightSettings.getInstance().getBoolean("ULSETT_a13")) {
      startPackageRefresh(job);
    }
    
    submit(job);
    
    // The job is registered only after submit, with the id reserved above.
    database.saveScanItem(job);
    return l;
  }
  

  @Override
  public final void onJobFinished(ScanTask job)
  {
	  // The completion report goes out for every job, cancelled or failed ones included, before
	  // the last-scan time is considered.
	  statusNotifier.reportJobCompleted((ScanJob)job);
    
    int type = job.getJobType();
    int isFull = (type == 4) || (type == 5) || (type == 6) || (type == 8) ? 1 : 0;
    // The antivirus page's scan (4), the scheduled scan (5) and the idle scans (6, 8) are full
    // scans. A cancelled one (resultCode 103) does not update the last-scan time, which the engine
    // keeps as ULSETT_z17 and the antivirus page reads as LAST_FULL_SCAN_DATE.
    if ((isFull != 0) && (job.resultCode != 103)) {
      // Only 103 is excluded, so for example an idle scan that stopped with 102 or 104 still
      // stores the current time in both settings.
      UltralightSettings.getInstance().setLong("ULSETT_z17", System.currentTimeMillis());
      ApplicationSettings.isBatchEditing().putDate(ApplicationSettings.Key.LAST_FULL_SCAN_DATE, new Date());
    }
  }
  
  @Override
  public final void processJob(ScanTask job)
  {
	    ScanJob scanJob = (ScanJob)job;
	    boolean idleScan = scanJob.getJobType() == 6;
	    // scanTimeTotal starts at 0 for idle scans and accumulates uploaded bytes, for example 0,
	    // then 300000, then 800000 after two uploads. Other job types keep -1.
	    scanTimeTotal = (idleScan ? 0L : -1L);
	    // These per-job fields are reset before loadPaths, so a job that fails to load still
	    // clears the previous job's state.
	    idleSizeLimitHit = false;
	    failureCount = 0;
	    
	    // A false from loadPaths ends the job before any entry is read, so neither startReport nor
	    // finish runs for it.
	    if (!scanJob.loadPaths()) {
	      // A resultCode of 0 means no specific code was stored, and it is reported as the
	      // generic code 100.
	      int code = job.resultCode == 0 ? 100 : job.resultCode;
	      statusNotifier.reportScanError(scanJob, code);
	      return;
	    }
	    // The enumeration report comes before the empty check, so listeners also hear about jobs
	    // with zero files.
	    statusNotifier.reportFilesEnumerated(scanJob);
	    // An empty job ends here, before the sample reporter is started, so startReport and finish
	    // are never called for it.
	    if (scanJob.getTotalFiles() == 0L) {
	      return;
	    }
	    
	    if (listener != null) {
	      // Paired with finish after the loop; every break below leaves the loop and still reaches
	      // finish.
	      listener.startReport(scanJob.jobId);
	    }
	    
	    for (ScanItem entry = scanJob.nextEntry(); entry != null; entry = scanJob.nextEntry())
	    {
	      // false marks the first pass over an entry; true is passed only for the skeleton rescan
	      // below.
	      ScanStatus status = scanEntry(entry, scanJob, false);
	      
	      if (status == ScanStatus.CANCELLED) {
	        // resultCode holds 103 for cancel, 102 for expiry, 104 for auth or
	        // network failure. onJobFinished checks 103.
	        job.resultCode = 103;
	        break; }
	      // A plain ERROR stops the job only when its stopOnError flag is set. Otherwise the loop
	      // moves on to the next entry.
	      if ((status == ScanStatus.ERROR) && (scanJob.stopOnError))
	      {
	        break;
	      }
	      if (status == ScanStatus.EXPIRED)
	      {
	        job.resultCode = 102;
	        break; }
	      if ((status == ScanStatus.AUTHENTICATION_ERROR) || (status == ScanStatus.ERROR_NO_NETWORK))
	      {
	        job.resultCode = 104;
	        break;
	      }
	      
	      // rescan with a skeleton of the file when the server asks for one
	      if (status == ScanStatus.USE_SKELETON) {
	        // The same probe picks the upload path in scanEntry, so the recipe comes from the
	        // scanner that will receive the skeleton.
	        boolean scanBoxAvailable = isFeatureEnabled("scan", "fso_rest");
	        skeletonConfig = (scanBoxAvailable ? scanBoxScanner.getSkeletonRecipe() : cloudScanner.fetchRecipe(UltralightSettings.getInstance()));
	        // The status of the skeleton rescan is not checked, so a second USE_SKELETON is
	        // neither reported nor retried.
	        scanEntry(entry, scanJob, true);
	      }
	      // Each entry gets a fresh RetryTimeouts, so retry state never carries over to the next
	      // file.
	      scanJob.retryTimeouts = new RetryTimeouts();
	    }
	    
	    if (listener != null) {
	      listener.finish(scanJob.jobId);
	    }
  }
    
  @Override
  public final void reset()
  {
    localScanner.cancel();
    ScanUploader uploader = cloudScanner;
    // Every scanner is cancelled. running = true on the uploader is what scanEntry reads as a
    // cancel.
    uploader.http.cancel();
    // The uploader's retry barrier and session are reset as well, each only when present.
    RetryTimeouts timeouts = uploader.backoff;
    if (timeouts != null) {
      timeouts.barrier.reset();
    }
    ScanRequestBuilder config = uploader.config;
    if (config != null) {
      config.resetSession();
    }
    uploader.running = true;
    scanBoxScanner.cancel();
    karmaScanner.cancel();
  }
  
  @Override
  public final void onJobStarted(ScanTask job)
  {
    ScanEventDispatcher notifier = statusNotifier;
    ScanJob scanJob = (ScanJob)job;
    // A null job sends no start event and changes no state.
    if (scanJob != null) {
      scanJob.state = TaskState.IN_PROGRESS;
      scanJob.bytesDone = System.currentTimeMillis();
      notifier.broadcastEvent(ScanEvent.STATUS_CHANGE_JOB_STARTED, scanJob, 0);
    }
  }
  
  /**
   * Settles one entry and returns its status. flag is true only for the skeleton rescan, which
   * swaps the target for a skeleton APK built from skeletonConfig. Missing path, no target,
   * skipped system paths, cancel, expiry, no network and a failed skeleton build return early;
   * every other path records telemetry and reports the file as scanned.
   */
  private ScanStatus scanEntry(ScanItem itemArg, final ScanJob scanJob, boolean flag)
  {
    String entryPath = itemArg.path;
    if (entryPath == null) {
      // Code 101 marks an entry with no path; the ERROR returned stops the job only when its
      // stopOnError flag is set.
      statusNotifier.reportScanError(scanJob, 101);
      return ScanStatus.ERROR;
    }
    ScanStatus status = ScanStatus.UNKNOWN;
    
    // The skeleton rescan (flag true) sends no second file-started event for the same path.
    if (!flag) {
      if (scanJob != null) {
        scanJob.path = entryPath;
        statusNotifier.broadcastEvent(ScanEvent.STATUS_CHANGE_FILE_SCAN_STARTED, scanJob, 0);
      }
    }
    
    // A file for which no target is created is reported and returned as CLEAN without any lookup.
    ScanTarget target = ScanTally.createTarget(new File(entryPath), !itemArg.isApk, scanJob.exclusions);
    

    if (target == null) {
      statusNotifier.reportFileScanned(ScanStatus.CLEAN, scanJob);
      return ScanStatus.CLEAN;
    }
    
    Trigger trigger = Trigger.API_CALL;
    
    // Only quick scans carry a specific trigger. All other scans report API_CALL.
    if (scanJob.quickScan)
    {
      // For example a type 3 quick scan has no case here and keeps API_CALL, as does every scan
      // that is not a quick scan.
      int jobType = scanJob.getJobType();
      
      if (jobType == 6) {
        trigger = Trigger.IDLE;
      }
      else if (jobType == 2) {
        trigger = Trigger.MEMCARD_INSERTED;
      }
      else if (jobType == 1) {
        trigger = Trigger.ON_INSTALL;
      }
      else if (jobType == 7) {
        trigger = Trigger.BOOT_SCAN;
      }
    }
    
    // A new record per call, so a file that gets a skeleton rescan can produce two telemetry
    // records.
    ScanRecord statsLog = new ScanRecord(trigger);
    
    String packageName = null;
	Infection report = null;

	FileType fileType = target.getFileType();
		// The EICAR test file is reported as infected directly, with severity 1, without any
		// lookup.
		if (fileType == FileType.EICAR)
        {
          boolean apkFlag = itemArg.isApk;
          // For EICAR the Infection gets "EICAR" where other files get the package name.
          report = new Infection(entryPath, "EICAR", apkFlag);
          report.description = "EICAR-AV-Test";
          report.severity = 1;
          
          status = ScanStatus.INFECTED;
          
          statsLog.verdict = Verdict.MALWARE;
          statsLog.resultCode = ResultCode.CACHE_DETECTION; } else {
          // EICAR skips everything from here to the telemetry call and goes straight to the
          // infection report.
          String md5Hash = target.getMd5();
          // A missing hash becomes a non-empty placeholder, which also passes the emptiness check
          // used for the cache lookup.
          if (md5Hash == null) {
            md5Hash = "sha unknown";
          }
          UltralightSettings settingsStore = UltralightSettings.getInstance();
          // An ERROR from the skeleton build returns before telemetry and before any file-scanned
          // report, and processJob does not check the rescan's status.
          if (flag) {
            if (skeletonConfig == null) {
              // This built-in recipe is used only when the server supplied none. skeletonConfig is
              // a field, so a fetched recipe carries over to later files and jobs.
              skeletonConfig = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, {\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, {\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
            }
            
            File skeletonFile = SkeletonApkBuilder.build(target, skeletonConfig);
            if (skeletonFile == null) {
              return ScanStatus.ERROR;
            }
            // The skeleton keeps the original file's hashes and size, so cache entries and
            // detections are keyed to the real file.
            target = new PackageFile(skeletonFile, target.getMd5(), target.getSha256(), target.getSize());
          }
          
          String scanStr = "Scanning file from path: " + AntiTheftCommandSender.getStorageLocation(entryPath) + " (" + md5Hash + ") - JID: " + scanJob.jobId + " - JT: " + scanJob.getJobType();
          if (scanStr != null) {
            AppLog.info("Ultralight", scanStr);
          }
         

          if (fileType == FileType.APK) {
            // Only APK targets give a package name; for every other type it stays null in the
            // Infection.
            packageName = ((ApkInfo)target).getPackageName();
          }
          else if (fileType == FileType.ONLINE_PRECOGNIZED)
            statsLog.errorMessage = null;
          
          // Files under /system/ and /data/app-private/ are reported as skipped unless ULSETT_a12
          // is on.
          if ((!settingsStore.getBoolean("ULSETT_a12")) && 
            ((entryPath.startsWith("/system/")) || (entryPath.startsWith("/data/app-private/"))))
          {
            statusNotifier.reportFileScanned(ScanStatus.UNKNOWN_SKIPPED, scanJob);
            return ScanStatus.UNKNOWN_SKIPPED;
          }
          
          boolean isApk = itemArg.isApk;
          // Created before any lookup so each stage can fill in its description and severity.
          report = new Infection(entryPath, packageName, isApk);
          // Cancellation is checked under the lock before any lookup, so a reset() between files
          // stops work early.
          synchronized (this)
          {
            if ((isCancelled()) || (scanJob.state == TaskState.CANCELLED)) { return ScanStatus.CANCELLED;
            }
          }
            // One RetryTimeouts per entry, shared by every lookup stage for this file; processJob
            // replaces it once the entry is done.
            RetryTimeouts retryTimeouts = scanJob.retryTimeouts;
            
            // look for a cached verdict of the file first
            ScanResult cacheResult = null;
            // The cache is consulted only with a non-empty hash and ULSETT_z2 on. Otherwise the
            // lookup chain starts from UNKNOWN.
            if ((!TextUtils.isEmpty(md5Hash)) && (UltralightSettings.getInstance().getBoolean("ULSETT_z2")))
            {
              ResultCache cache = signatureCache;
              String md5Key = md5Hash;
              cacheResult = cache.loadEntry(md5Key);
              if (cacheResult != null) {
                // The cached entry is wrapped in a one-element list, the form evaluateDetections
                // takes, and the list is copied into a new ArrayList first.
                List profiles = Arrays.asList(new WifiProfile[] { new WifiProfile(cacheResult) });
                
                DetectionResult matchReport = ScanTally.evaluateDetections(new ArrayList(profiles), report);
                
                ScanStatus cfStatus = matchReport.status;
                // These four statuses are the ones that count as a final cache verdict and get a
                // statsLog verdict.
                boolean cacheStatusCode = (cfStatus == ScanStatus.CANCELLED) || (cfStatus == ScanStatus.CLEAN) || (cfStatus == ScanStatus.INFECTED) || (cfStatus == ScanStatus.INFECTED_PUA);
                
                if (cacheStatusCode) {
                  if (matchReport.status == ScanStatus.INFECTED) {
                    statsLog.verdict = Verdict.MALWARE;
                    statsLog.resultCode = ResultCode.CACHE_DETECTION;
                  }
                  else if (matchReport.status == ScanStatus.INFECTED_PUA)
                  {
                    statsLog.verdict = Verdict.PUA;
                    statsLog.resultCode = ResultCode.CACHE_DETECTION;
                  }
                  else if (matchReport.status == ScanStatus.CLEAN)
                  {
                    statsLog.verdict = Verdict.CLEAN;
                    // Only ordinals 0 to 2 of the flag map to a result code. Any other ordinal
                    // leaves resultCode unset.
                    switch (matchReport.flag.ordinal()) {
                    case 0: 
                      statsLog.resultCode = ResultCode.CACHE_CLEAN;
                      break;
                    case 1: 
                      statsLog.resultCode = ResultCode.CACHE_101;
                      break;
                    case 2: 
                      statsLog.resultCode = ResultCode.CACHE_NODETECTION;
                      break;
                    }
                  }
                  
                  // replyDetail is set only for the four final statuses; any other status leaves
                  // the null from the ScanRecord constructor.
                  statsLog.replyDetail = matchReport.flag;
                }
                
                // A status outside the four, for example ERROR, is still kept and passed on to the
                // lookups below, with no verdict set.
                status = matchReport.status;
              } else {
                status = ScanStatus.UNKNOWN;
              }
            }
            else {
              status = ScanStatus.UNKNOWN;
            }
            

            String logMsg = "cf: " + status.label + " (" + md5Hash + ")";
            if (logMsg != null) {
              AppLog.info("Ultralight", logMsg);
            }
            
            boolean lookupNeeded;
            if (fileType == FileType.ONLINE_PRECOGNIZED) {
              lookupNeeded = true;
            } else {
              lookupNeeded = true;
            }
            // Cache verdicts of CANCELLED, CLEAN, INFECTED or INFECTED_PUA are final and skip the
            // local and karma lookups.
            if (!((status == ScanStatus.CANCELLED) || (status == ScanStatus.CLEAN) || (status == ScanStatus.INFECTED) || (status == ScanStatus.INFECTED_PUA)) && lookupNeeded)
            {
              // ULSETT_z40 decides whether karma may be used at all; with it off, or with the
              // karma probe failing, the local scanner runs instead.
              boolean preferDoorman = settingsStore.getBoolean("ULSETT_z40");
              if (preferDoorman) {
                // re-read the karma feature state every 100 files
                if (karmaCountdown < 0) {
                  karmaEnabled = isFeatureEnabled("karma", "default");
                  karmaCountdown = 100;
                } else {
                  karmaCountdown -= 1;
                }
                if (karmaEnabled) {
                  // The karma status replaces the cache status; report and statsLog are passed in
                  // to be filled by the scanner.
                  status = karmaScanner.scan(target, report, retryTimeouts, statsLog);
                  // Each scanner branch exports its token stats to statsLog only when its config
                  // is a DoormanTokenCache.
                  ScanRequestBuilder configStore = karmaScanner.cacheClient.config;
                  if ((configStore instanceof DoormanTokenCache)) {
                    ((DoormanTokenCache)configStore).exportStats(statsLog);
                  }
                  
                } else {
                  status = localScanner.scan(target, report, retryTimeouts, statsLog);
                  ScanRequestBuilder configStore = localScanner.scanner.config;
                  if ((configStore instanceof DoormanTokenCache)) {
                    ((DoormanTokenCache)configStore).exportStats(statsLog);
                  }
                }
              }
              else {
				status = localScanner.scan(target, report, retryTimeouts, statsLog);
				  ScanRequestBuilder configStore = localScanner.scanner.config;
                  if ((configStore instanceof DoormanTokenCache)) {
                	  ((DoormanTokenCache)configStore).exportStats(statsLog);
				  }
              }
            }
            
            // EXPIRED ends the file at once. Telemetry is recorded, but reportFileScanned is never
            // called for it.
            if (status == ScanStatus.EXPIRED) {
              statusNotifier.reportScanError(scanJob, 102);
              
              UsageTelemetry.getInstance(ScanService.appContext).recordEvent(statsLog);
              return ScanStatus.EXPIRED;
            }
            // No-network also returns early, without telemetry or a file-scanned report.
            // processJob then stops the job with code 104.
            if (status == ScanStatus.ERROR_NO_NETWORK) {
              statusNotifier.reportScanError(scanJob, 104);
              return status;
            }
            
            boolean doormanPrecognized;
            if (fileType == FileType.ONLINE_PRECOGNIZED) {
              doormanPrecognized = true;
              if ((!doormanPrecognized) && (status == ScanStatus.UNKNOWN)) {
                status = ScanStatus.CLEAN;
              }
            } else {
              doormanPrecognized = true;
            }
            

            // The upload stage runs only for statuses the earlier lookups could not settle:
            // UNKNOWN, ERROR, UNKNOWN_PARTIAL or AUTHENTICATION_ERROR.
            if ((doormanPrecognized) && (
              (status == ScanStatus.UNKNOWN) || (status == ScanStatus.ERROR) || (status == ScanStatus.UNKNOWN_PARTIAL) || (status == ScanStatus.AUTHENTICATION_ERROR)))
            {
              boolean allow;
              // ULSETT_z1 switches uploads on; with it off, allow is false and the status reached
              // so far is kept.
              if (settingsStore.getBoolean("ULSETT_z1")) {
                // Once any file in this job hits the idle size limit (set below), uploads are
                // skipped for the rest of the job.
                allow = !idleSizeLimitHit;
              } else {
                allow = false;
              }
              
              // After five consecutive server errors, uploads are skipped until a new job resets
              // failureCount in processJob.
              allow &= failureCount < 5;
              
              // With uploads refused, an ERROR is reported with code 100, and UNKNOWN or the other
              // unsettled statuses go on to telemetry and the file report unchanged.
              if (!allow)
              {
                String scanBoxMsg = "sb: false - JID: " + scanJob.jobId + " - JT: " + scanJob.getJobType();
                if (scanBoxMsg != null) {
                  AppLog.info("Ultralight", scanBoxMsg);
                }
                
                if (status == ScanStatus.ERROR) {
                  statusNotifier.reportScanError(scanJob, 100);
                } else if (status == ScanStatus.ERROR_NO_NETWORK) {
                  statusNotifier.reportScanError(scanJob, 104);
                }
              } else {
                // Cancellation is checked again under the lock, right before a possibly long
                // upload.
                synchronized (this) {
                  if ((isCancelled()) || (scanJob.state == TaskState.CANCELLED)) { return ScanStatus.CANCELLED;
                  }
                }
                  // The same probe as in processJob chooses between the scan box and the cloud
                  // uploader for this file.
                  boolean scanBoxAvailable = isFeatureEnabled("scan", "fso_rest");
                  if (scanBoxAvailable)
                  {
                    boolean a4Enabled = settingsStore.getBoolean("ULSETT_a4");
                    
                    long elapsed = scanTimeTotal;

                    // Reset to UNKNOWN so an upload that settles nothing does not keep an earlier
                    // ERROR or AUTHENTICATION_ERROR.
                    status = ScanStatus.UNKNOWN;
                    // MIND is set before the upload, so it stays in statsLog even when the upload
                    // fails.
                    statsLog.replyDetail = DetectionResult.ResultFlag.MIND;
                    // The cancel flag and byte counter are cleared per file, so uploadedBytes
                    // below counts only this file.
                    scanBoxScanner.setCancelled(false);scanBoxScanner.uploadedBytes = 0L;
                    
                    // A true result means a reply arrived; on false the scanner's cancel flag, and
                    // after that its error code, decide the status.
                    if (scanBoxScanner.scan(target, retryTimeouts, a4Enabled, statsLog, elapsed)) {
                      String fileHash = target.getMd5();
                      String cacheStatus = scanBoxScanner.reply.getScanResult();
                      int resultIndex = -1;
                      // Each case value is the String.hashCode of the literal checked under it,
                      // and equals() settles collisions. Any other reply string leaves resultIndex
                      // at -1, so status stays UNKNOWN from above.
                      switch (cacheStatus.hashCode())
                      {
                      case -1661941290: 
                        if (cacheStatus.equals("suspected")) resultIndex = 0;
                        break;
                      case -211986650: 
                        if (cacheStatus.equals("whitelisted")) resultIndex = 1;
                        break;
                      case 94746185: 
                        if (cacheStatus.equals("clean")) resultIndex = 2;
                        break;
                      case 109458272: 
                        if (cacheStatus.equals("grayware")) resultIndex = 3;
                        break;
                      case 169161588: 
                        if (cacheStatus.equals("infected")) resultIndex = 4;
                        break;
                      }
                      
                      switch (resultIndex)
                      {
                      // Suspected and grayware both become PUA. The last argument to
                      // applyDetection is true only for the infected case, just as the cloud
                      // branch passes true only for result code 1.
                      case 0: 
                      case 3: 
                        status = ScanStatus.INFECTED_PUA;
                        String infectionName = scanBoxScanner.reply != null ? scanBoxScanner.reply.getInfectionName() : null;
                        ScanTally.applyDetection(report, fileHash, infectionName, false);
                        statsLog.verdict = Verdict.PUA;
                        statsLog.resultCode = ResultCode.SCANBOX_DETECTION;
                        break;
                      // A clean reply can still ask for a skeleton rescan or end the idle scan.
                      // Only a plain clean reply falls through to the whitelisted case.
                      case 2: 
                        if (scanBoxScanner.reply.hasSkeletonRequest()) {
                          status = ScanStatus.USE_SKELETON;
                          break;
                        }
                        if (scanBoxScanner.reply.hasFinishIdleScanAction()) {
                          status = ScanStatus.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                          statsLog.resultCode = ResultCode.SCANBOX_IDLE_SIZE_EXCEEDED;
                          break;
                        }
                        // a plain clean reply is handled like a whitelisted one
                      case 1: 
                        status = ScanStatus.CLEAN;
                        statsLog.verdict = Verdict.CLEAN;
                        statsLog.resultCode = ResultCode.SCANBOX_CLEAN;
                        break;
                      case 4: 
                        status = ScanStatus.INFECTED;
                        statsLog.verdict = Verdict.MALWARE;
                        statsLog.resultCode = ResultCode.SCANBOX_DETECTION;
                        String detectedName = scanBoxScanner.reply != null ? scanBoxScanner.reply.getInfectionName() : null;
                        ScanTally.applyDetection(report, fileHash, detectedName, true);
                        break;
                      }
                      

                      // A positive TTL stores the verdict under the file hash, including UNKNOWN
                      // when the reply string was not recognised.
                      int cacheTtl = scanBoxScanner.reply.getCacheTtl();
                      // For example a clean reply with a skeleton request and a positive TTL
                      // caches USE_SKELETON under the file hash, which for a skeleton target is
                      // the original file's hash.
                      if ((cacheTtl > 0) && (!TextUtils.isEmpty(fileHash))) {
                        ScanResult entry = ScanResult.createResult(fileHash, cacheTtl, status, report.description);
                        scanBoxScanner.errorLog.storeEntry(entry);
                      }
                      
                    } else if (scanBoxScanner.isCancelled()) {
                      status = ScanStatus.CANCELLED;
                    } else {
                      // The error ordinal picks the status. Ordinal 3 keeps UNKNOWN, and ordinal 6
                      // keeps UNKNOWN but marks the result as too large. Every other unlisted
                      // ordinal becomes ERROR.
                      switch (scanBoxScanner.error.ordinal())
                      {
                      case 1: 
                        status = ScanStatus.EXPIRED;
                        break;
                      case 2: 
                        status = ScanStatus.AUTHENTICATION_ERROR;
                        break;
                      case 3: 
                        break;
                      case 5: 
                        status = ScanStatus.ERROR_NO_NETWORK;
                        break;
                      case 6: 
                        statsLog.resultCode = ResultCode.SCANBOX_TOO_LARGE;
                        break;
                      default: 
                        status = ScanStatus.ERROR;
                      }
                    }
                    
                    logMsg = "mr: " + status.label + " (" + target.getMd5() + ")";
                    if (logMsg != null) {
                      AppLog.info("Ultralight", logMsg);
                    }
                    
                    int jobType = scanJob.getJobType();
                    long bytes = scanBoxScanner.uploadedBytes;
                    // Only idle scans (type 6) add uploaded bytes to scanTimeTotal. Other jobs
                    // keep passing -1.
                    if (jobType == 6) {
                      scanTimeTotal += bytes;
                    }
                    
                    ScanRequestBuilder configStore = scanBoxScanner.settings;
                    if ((configStore instanceof DoormanTokenCache)) {
                      ((DoormanTokenCache)configStore).exportStats(statsLog);
                    }
                    
                  }
                  else {
                    // Same flow as the scan-box branch, but the verdict comes from the HTTP status
                    // and a result code instead of a reply string.
                    ScanUploader c = cloudScanner;
                    boolean a4Enabled = settingsStore.getBoolean("ULSETT_a4");
                    
                    long elapsed = scanTimeTotal;
                    status = ScanStatus.UNKNOWN;
                    c.throttle.open();
                    statsLog.replyDetail = DetectionResult.ResultFlag.MIND;
                    
                    if (c.upload(target, retryTimeouts, a4Enabled, statsLog, elapsed)) {
                      // A hit needs both HTTP 200 and a non-zero result code. Code 1 means
                      // malware, and any other non-zero code means PUA.
                      boolean matched = (c.http.statusCode == 200) && (c.scanResultCode() != 0);
                      if (matched) {
                        int resultCode = c.scanResultCode();
                        String fileHash = target.getMd5();
                        
                        String infectionName = c.http.responseHeaders.get("X-TelteNo-Infection-Name");
                        // strip surrounding quotes from the header value
                        if ((infectionName != null) && (infectionName.length() > 1) && (infectionName.charAt(0) == '"') && (infectionName.charAt(infectionName.length() - 1) == '"'))
                        {
                          // For example a header value wrapped in double quotes loses only those
                          // two quotes; a value that is a single quote character stays as it is.
                          infectionName = infectionName.substring(1, infectionName.length() - 1);
                        }
                        ScanTally.applyDetection(report, fileHash, infectionName, resultCode == 1);
                        statsLog.resultCode = ResultCode.SCANBOX_DETECTION;
                        if (resultCode == 1) {
                          status = ScanStatus.INFECTED;
                          statsLog.verdict = Verdict.MALWARE;
                        } else {
                          status = ScanStatus.INFECTED_PUA;
                          statsLog.verdict = Verdict.PUA;
                        }
                      } else if (c.http.statusCode == 204) {
                        status = ScanStatus.CLEAN;
                        statsLog.verdict = Verdict.CLEAN;
                        statsLog.resultCode = ResultCode.SCANBOX_CLEAN;
                      } else if (c.http.statusCode == 413) {
                        statsLog.resultCode = ResultCode.SCANBOX_TOO_LARGE;
                      } else if (c.http.statusCode == 429) {
                        status = ScanStatus.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                        statsLog.resultCode = ResultCode.SCANBOX_IDLE_SIZE_EXCEEDED;
                      } else if (c.http.statusCode == 399) {
                        status = ScanStatus.USE_SKELETON;
                      }
                      
                      String headerDate = c.http.responseHeaders.get("Expires");
                      // The Expires header, relative to now, gives the cache lifetime in seconds.
                      // A zero or negative result caches nothing.
                      long ttlSeconds = OverlayInvalidator.secondsUntil(new Date(), headerDate);
                      // For example an Expires one hour ahead gives 3600, and the current status
                      // is cached for that long under the target's hash.
                      if (ttlSeconds > 0L) {
                        ScanResult entry = ScanResult.createResult(target.getMd5(), (int)ttlSeconds, status, report.description);
                        c.throttle.open();
                        c.throttle.storeEntry(entry);
                      }
                    }
                    else if (c.running) {
                      // The running flag set by reset marks a failed upload as cancelled rather
                      // than as an error.
                      status = ScanStatus.CANCELLED;
                    } else {
                      // Same mapping as the scan-box branch, except this one has no too-large
                      // case.
                      switch (c.lastError.ordinal())
                      {
                      case 1: 
                        status = ScanStatus.EXPIRED;
                        break;
                      case 2: 
                        status = ScanStatus.AUTHENTICATION_ERROR;
                        break;
                      case 3: 
                        break;
                      case 5: 
                        status = ScanStatus.ERROR_NO_NETWORK;
                        break;
                      default: 
                        status = ScanStatus.ERROR;
                      }
                    }
                    logMsg = "sb: " + status.label + " (" + target.getMd5() + ")";
                    if (logMsg != null) {
                      AppLog.info("Ultralight", logMsg);
                    }
                    
                    int jobType = scanJob.getJobType();
                    long uploadedBytes = cloudScanner.uploadedBytes;
                    if (jobType == 6) {
                      scanTimeTotal += uploadedBytes;
                    }
                    ScanRequestBuilder configStore = cloudScanner.config;
                    if ((configStore instanceof DoormanTokenCache)) {
                      ((DoormanTokenCache)configStore).exportStats(statsLog);
                    }
                  }
                  
                  // These codes match the resultCode that processJob stores when it stops on
                  // EXPIRED or AUTHENTICATION_ERROR; CLEAN, INFECTED, UNKNOWN and the other
                  // statuses report nothing here.
                  if (status == ScanStatus.EXPIRED) {
                    statusNotifier.reportScanError(scanJob, 102);
                  } else if (status == ScanStatus.ERROR) {
                    statusNotifier.reportScanError(scanJob, 100);
                  } else if (status == ScanStatus.AUTHENTICATION_ERROR) {
                    statusNotifier.reportScanError(scanJob, 104);
                  } else if (status == ScanStatus.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                    idleSizeLimitHit = true;
                  }
                  

                  // failureCount counts consecutive scan-box server errors. Any other outcome
                  // resets it to 0, and at 5 the allow check skips all further uploads in this
                  // job.
                  boolean matched = scanBoxScanner.error == ScanErrorCode.SERVER_ERROR;
                  if (matched) {
                    failureCount += 1;
                  } else {
                    failureCount = 0;
                  }
              }
            }
        }
          // Reached by every file that was not returned early, EICAR and refused uploads included.
          UsageTelemetry.getInstance(ScanService.appContext).recordEvent(statsLog);
          
          // Severity 1 is logged as malware, 2 as potentially unwanted, and any other value as
          // unknown.
          if ((status == ScanStatus.INFECTED) || (status == ScanStatus.INFECTED_PUA)) {
            ScanEventDispatcher notifier = statusNotifier;
            // The count is bumped and the job row saved before the infection row is inserted with
            // the job's id.
            scanJob.infectionCount++;
            notifier.reporter.saveScanItem(scanJob);
            // The new row id is stored in report before the broadcast, so listeners receive the
            // infection with its id.
            report.id = notifier.reporter.recordInfection(report, scanJob.jobId);
            notifier.broadcastInfection(report, scanJob.jobId);
            String infectionName = report.description;
            if (infectionName == null) {
              infectionName = "(no name available)";
            }
            if (report.severity == 1) {
              String foundMsg = "Infection found - Malware: " + infectionName + " - Job ID: " + scanJob.jobId;
              if (foundMsg != null) {
                AppLog.info("Ultralight", foundMsg);
              }
            } else if (report.severity == 2) {
              String foundMsg = "Infection found - Potentially Unwanted: " + infectionName + " - Job ID: " + scanJob.jobId;
              if (foundMsg != null) {
                AppLog.info("Ultralight", foundMsg);
              }
            } else {
              String foundMsg = "Infection found - unknown type: " + infectionName + " - Job ID: " + scanJob.jobId;
              if (foundMsg != null) {
                AppLog.info("Ultralight", foundMsg);
              }
            }
            if (listener != null) {
              // Samples are sent only for infected files, between startReport and finish in
              // processJob.
              listener.appendSample(scanJob.jobId, report, target, statsLog);
            }
          }
	    
	    // USE_SKELETON is not reported here, so the file is counted once, by the skeleton rescan
	    // that processJob starts next.
	    if (status != ScanStatus.USE_SKELETON) {
	      statusNotifier.reportFileScanned(status, scanJob);
	    }
	    
	    // A cancel that lands at any point during this file overrides whatever status was reached,
	    // so the caller sees CANCELLED and stops the job.
	    if ((isCancelled()) || (scanJob.state == TaskState.CANCELLED)) {
	      return ScanStatus.CANCELLED;
	    }
	    return status;
        }
  
  

  /**
   * Takes every collaborator directly, and the public constructor builds them. The signature cache
   * is not a parameter; it is always fetched here.
   */
  private ScanWorker(ScanEventDispatcher eventDispatcher, ScanNotifier jobController, ScanUploader scanUploader, ScanProcessor processor, ScanController scanController, ScanLogger threaded, SampleReporter listener, ScanSession scanBoxScanner, ScanRequestBuilder rSettings) {
    super(jobController, "Scanner", threaded);
    statusNotifier = eventDispatcher;
    cloudScanner = scanUploader;
    localScanner = processor;
    karmaScanner = scanController;
    this.listener = listener;
    this.scanBoxScanner = scanBoxScanner;
    cacheStore = rSettings;
    signatureCache = ResultCache.getInstance(ScanService.appContext);
  }
  
  public ScanWorker(RemoteCallbackList<IScanListener> eventTracker, ScanNotifier jobController, ScanLogger threaded)
  {
    // Every scanner and the settings probe are built on DoormanConfig.getInstance(). The karma
    // scanner gets the shared VerdictProvider, so for it only the builder of the first worker
    // created takes effect.
    this(new ScanEventDispatcher(eventTracker, threaded), jobController, new ScanUploader(DoormanConfig.getInstance()), new ScanProcessor(new AuthLookupTask(DoormanConfig.getInstance())), new ScanController(initVerdictProvider(DoormanConfig.getInstance())), 
      threaded, new SampleReporter(ScanService.appContext), new ScanSession(DoormanConfig.getInstance()), DoormanConfig.getInstance());
  }
}
