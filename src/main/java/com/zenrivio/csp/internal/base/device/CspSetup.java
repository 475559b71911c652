/*
 * Brings the SDK up on the device and migrates its local databases between SDK versions.
 * initialize runs the startup checks first. When the version stored by PreferenceStore is below
 * the code built from the SDK version name, runDbUpgrade merges older database files into the
 * current ones, old scheduled tasks are cancelled and the new version code is saved. Each existing
 * database is then opened as an integrity check. Next the environment registration is checked,
 * CspCore is started with its result kept in dbReady, and setupDatabases prepares each registered
 * database. The static fields dbReady and token are shared state, read by isUpgradeNeeded and
 * setupDatabases and written from outside this class as well.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.service.SdkInfoImpl;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.collect.policy.CdcPropertyStore;
import com.zenrivio.csp.internal.base.crypto.TokenBuilder;
import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.DbUtils;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.impl.SchedulerManager;
import com.zenrivio.csp.internal.common.Token;

import java.io.File;
import java.util.Iterator;

/**
 * This class is used for initializing the SDK
 */
public class CspSetup{

    private static final String logTag = "a";
    
    /**
     * Holds the result of CspCore.start() from the last initialize call.
     * InstruConfig.refreshInstruState resets it to false when the instru file changes the upload
     * setting, and isUpgradeNeeded returns false while it is false.
     */
    public static boolean dbReady = false;
    
    /**
     * Set through setToken. setupDatabases stores its current value as dbsetup_time the first time
     * that property is missing or empty.
     */
    public static String token = "";
    
    public static String getVersionName() {
        return SdkInfoImpl.instance.getVersion();
    }
    
    /**
     * Accepts 1 to 64 characters. Null or empty gives false, and so does a 65-character name.
     */
    public static boolean isValidName(String name)
    {
        return (name != null && (!name.isEmpty()) && name.length() <= 64);
    }
    
    /**
     * Builds the security tokens for the given app and caller. Returns null if they cannot be built.
     */
    public static Token[] fetchSecurityTokens(Context context, String appId, String callerId, String campaignId) {
        // Stays null if any step below throws, so callers such as getAccessCode must check for
        // null.
        Token[] securityTokens = null;
        
        try {
            KeyStore ks = KeyStore.getInstance(context, "YOUR_APP_ID");

            // A null campaign id is replaced by an empty string before it reaches TokenBuilder.
            if (null == campaignId) {
                campaignId = "";
            }
            TokenBuilder tb = new TokenBuilder(ks.getKey(), ks.getSecret(), campaignId, "", "", ks.getIterationCount(), 0);
            tb.setSkipDynamicFields(true);
            securityTokens = tb.buildTokens(appId, callerId, "", "", "", false);
        } catch (Exception ex) {
            LogHub.error(logTag, "Exception in getSecurityTokens() : " + ex.getMessage());
        }
        return securityTokens;
    }
    
    public static String getToken() {
        return token;
    }

    /**
     * For each registered database, the live file is renamed to its backup name in the same
     * folder. DbUtils.mergeDB then merges its rows back into the database of that type, and the
     * backup is deleted. FileUtils.renameFile only logs a failed rename, so the merge and the
     * delete still run.
     */
    private static void mergeDatabases(Context context, TelemetryLogger logger) {
        Iterator<DatabaseFile> itr = TableRegistry.getAllTypes().iterator();
        while(itr.hasNext()) {
            DatabaseFile dbType = itr.next();
            String dst = context.getDatabasePath(dbType.getFileName()).getAbsolutePath();

            String tmp = TableRegistry.getPrevBackupPath(dbType.getFileName());
            // The backup path is formed by swapping the file name in the absolute path for the
            // backup name, which keeps the database folder.
            String src = dst.replace(dbType.getFileName(), tmp);
            FileUtils.renameFile(dst, src);
            DbUtils.mergeDB(context, src, dbType);
            logger.logMessage("Data has been merged from" + src + "to" + dbType, null);

            FileUtils.deleteFile(src);
            LogHub.info(logTag, tmp + " deleted successfully.");
            logger.logMessage(tmp + " deleted successfully.", null);
        }
    }

    /**
     * Moves the single legacy csp.db aside under its backup name, lets DbUtils.mergeAll spread its
     * contents into all current databases, then deletes the moved file.
     */
    private static void renameAndMergeSourceDb(Context context, String dbPath, TelemetryLogger logger) {
        String tempPath = TableRegistry.getPrevBackupPath("csp.db");
        String src = dbPath.replace("csp.db", tempPath);
        FileUtils.renameFile(dbPath, src);
        logger.logMessage("Source db has been renamed from csp.db to "+ tempPath, null);

        DbUtils.mergeAll(context, src, logger);
        logger.logMessage("MergeToAllDBs successful. Deleting temp db", null);
        LogHub.debug(logTag, "DB Upgrade Over. Deleting temp db");
        FileUtils.deleteFile(src);
    }

    /**
     * Reads the environment through EnvConfig.getEnv, from env.cfg in test builds or from app
     * meta-data otherwise, and asks CspCore whether it is registered.
     */
    private static boolean checkEnvironment(Context context) {
        String env = EnvConfig.getEnv(context);
        return CspCore.getInstance(context).checkRegistration(env);
    }
    
    /**
     * Only databases whose file already exists are checked. A failure is logged for that database
     * and the loop goes on to the next one. release() runs in the finally block, so it is called
     * whether or not open succeeded.
     */
    private static void checkDbIntegrity(final Context context)
    {
        LogHub.info(logTag, "performDBIntegrityCheck() called");
        Iterator<DatabaseFile> itr = TableRegistry.getAllTypes().iterator();
        while(itr.hasNext()) {
            DatabaseFile dbType = itr.next();
            DatabaseWrapper dbWrapper = DatabaseFactory.getInstance().getHandle(dbType);
            File dbLocation = context.getDatabasePath(dbWrapper.getName());
            if (FileUtils.fileExists(context, dbLocation)) {
                try {
                    dbWrapper.prepare(context, true);
                    // open is serialized on the CspSetup class lock, so two threads running this
                    // block do not open databases at the same moment.
                    synchronized (CspSetup.class) {
                        dbWrapper.open(context);
                    }
                } catch (Exception ex) {
                    LogHub.error(logTag, "Exception during DB integrity check of database : " + dbType.getFileName() + ". " +
                            "Exception details :" + ex.getMessage());
                } finally {
                    dbWrapper.release();
                }
            }
        }
    }
    
    private static void cancelOldScheduler(Context context)
    {
        LogHub.info(logTag, "Cancelling old scheduler during CSP upgrade.");
        SchedulerManager.cancelScheduledTasks(context);
    }
    
    /**
     * Only the first matching layout is migrated. An existing PP database means the split layout
     * is already present, and each file is merged in place. Otherwise a csp.db in the database
     * folder, and failing that one in the files folder, is merged into all databases.
     * dbupgrade_time is stamped even when no branch ran. Exceptions are not caught here, but the
     * finally block still flushes the telemetry.
     */
    private static void runDbUpgrade(Context context)
    {
        TelemetryLogger logger = new TelemetryLogger();

        try {
            logger.setFields("YOUR_APP_ID", "telemetry", "coreapi", "CoreUtils.performDBUpgrade");
            if (FileUtils.fileExists(context, context.getDatabasePath(DatabaseFile.PP.getFileName()))) {
                LogHub.debug(logTag, "New version detected with already split DB");
                logger.logMessage("New version detected with already split DB", null);
                mergeDatabases(context, logger);
            }
            else if (FileUtils.fileExists(context, context.getDatabasePath("csp.db"))){
                LogHub.debug(logTag, "DB upgrade needed from csp.db in database folder");
                logger.logMessage("DB upgrade needed from csp.db in database folder", null);
                String dbPath = context.getDatabasePath("csp.db").getAbsolutePath();
                if (dbPath != null) {
                    renameAndMergeSourceDb(context, dbPath, logger);
                }
            }
            else if(FileUtils.fileExists(context, context.getFileStreamPath("csp.db"))){
                LogHub.debug(logTag, "DB upgrade needed from csp.db in files folder");
                logger.logMessage("DB upgrade needed from csp.db in files folder", null);
                // DbUtils.deleteCspDatabase supplies the path to migrate from; a null result skips
                // the merge.
                String dbPath = DbUtils.deleteCspDatabase(context);
                if (dbPath != null) {
                    renameAndMergeSourceDb(context, dbPath, logger);
                }
            }
            LogHub.debug(logTag, "DB upgrade successful");
            logger.logMessage("DB upgrade successful", null);

            CdcPropertyStore cdcStore = new CdcPropertyStore(context);
            cdcStore.setProperty("dbupgrade_time", String.valueOf(DeviceUtils2.getUnixTime()));
        } finally {
            logger.flush();
        }
    }
    
    /**
     * The version code is saved last. If runDbUpgrade throws, the stored version stays old and the
     * upgrade is tried again on the next initialize.
     */
    private static void performUpgrade(final Context context)
    {
        runDbUpgrade(context);
        cancelOldScheduler(context);
        PreferenceStore.setSdkVersion(context, getVersionCode(context));
    }
    
    private static void runStartupChecks(final Context context)
    {
        // On a fresh install the stored version is 0, so any positive version code triggers the
        // upgrade path; a version code of -1 never does.
        if (PreferenceStore.isSdkOutdated(context)) {
            performUpgrade(context);
        }
        // Runs on every start, after any upgrade, so merged databases are checked too.
        checkDbIntegrity(context);
    }
    
    public static int getVersionCode(Context context) {
        /*
         * Version code is formed by merging (as simple string) all 4 tokens of version name
         * Example Version name : 3.7.0.163 -> Version Code : 370163
         */
        int versionCode = -1;
        try {
            // A name with fewer than four parts, such as 1.2, throws
            // ArrayIndexOutOfBoundsException and yields -1. Parts after the fourth are ignored, so
            // 1.2.3.4.5 gives 1234. A joined string above Integer.MAX_VALUE throws
            // NumberFormatException and also yields -1.
            String versionName = getVersionName();
            // Splitting the string into tokens
            String[] versionTokens = versionName.split("\\.");
            // Building version code string
            String versionCodeStr = versionTokens[0] + versionTokens[1] + versionTokens[2] + versionTokens[3];
            // Converting string to integer data type
            versionCode = Integer.valueOf(versionCodeStr);
        } catch (Exception ex) {
            LogHub.error("Constants", "Exception while forming version code for version name " + getVersionName() + ":"
                    + ex.getMessage());
        }
        
        return versionCode;
    }

    /**
     * Returns the value of the first token whose key is ac. It returns an empty string when the
     * tokens cannot be built or when none has that key.
     */
    public static String getAccessCode(Context context, String appId, String callerId, String campaignId) {
        String acsCode = "";
        Token[] token = fetchSecurityTokens(context, appId, callerId, campaignId);
        if (token==null) {
          return acsCode;
        }

        for (Token tokenItem : token) {
          if("ac".equals(tokenItem.getKey())) {
            return tokenItem.getValue();
          }
        }
        return acsCode;
      }
    
    public static void setToken(String tok) {
        token = tok;
    }

    /**
     * Stops at the first database whose prepare() fails, and dbsetup_time is then not written.
     * release() is still called for that database.
     */
    public static void setupDatabases(Context context) {
        Iterator<DatabaseFile> itr = TableRegistry.getAllTypes().iterator();
        while (itr.hasNext()) {
            DatabaseFile dbType = itr.next();
            DatabaseWrapper dbWrapper = DatabaseFactory.getInstance().getHandle(dbType);
            try {
                if (!dbWrapper.prepare(context, false)) {
                    return;
                }
            } finally {
                dbWrapper.release();
            }
        }
        // Reached only when every database prepared successfully. An existing non-empty
        // dbsetup_time is never replaced.
        CdcPropertyStore cdcStore = new CdcPropertyStore(context);
        String dbsetupTime = cdcStore.getProperty("dbsetup_time");
        if (dbsetupTime == null || dbsetupTime.isEmpty()) {
            cdcStore.setProperty("dbsetup_time", getToken());
        }
    }

    /**
     * Initializes the SDK and gets it ready for use.
     *
     * @return Returns true if SDK is ready to use
     */
    public static boolean initialize(Context context) {
        // The upgrade and integrity checks run before CspCore starts. The returned value is
        // CspCore.start() alone; setupDatabases does not affect it.
        runStartupChecks(context);
        checkEnvironment(context);
        dbReady = CspCore.getInstance(context).start();
        setupDatabases(context);
        return dbReady;
    }

    /**
     * @return Returns true if the SDK is ready, every database file exists and no SDK upgrade is pending
     */
    public static boolean isUpgradeNeeded(Context context) {
        // upgradeNeeded stays true only while every registered database file exists. The first
        // missing file sets it to false, and it stays false for the rest of the loop. With files A
        // and B where B is missing, A passes, B sets it to false, and the result is false.
        boolean upgradeNeeded = true;
        Iterator<DatabaseFile> itr = TableRegistry.getAllTypes().iterator();
        while(itr.hasNext()) {
            File file = context.getDatabasePath(itr.next().getFileName());
            if (upgradeNeeded && FileUtils.fileExists(context, file)) {
                continue;
            }
            upgradeNeeded = false;
        }
        return dbReady && upgradeNeeded && (!PreferenceStore.isSdkOutdated(context));
    }
}
