/*
 * Exchanges client ids between apps over the "com.zenrivio.csp.clientidinfo" broadcast.
 * requestClientIds sends a request flagged "broadcastmyclientid". A receiving app answers with its
 * registration id addressed to the requester. That answer arrives here as an unflagged broadcast
 * and is stored in SharedCidStore. Requests and answers carry an access code from
 * CspSetup.getAccessCode, which the receiver recomputes and compares before acting. Broadcasts
 * naming this app's own package, or no package, are dropped.
 */
package com.zenrivio.csp.service2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.collect.policy.SharedCidStore;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Csp common cid receiver
 *
 * @ignore
 */

public class CspCommonCIDReceiver extends BroadcastReceiver {

    private static final String logTag = CspCommonCIDReceiver.class.getSimpleName();
    /**
     * Fair static lock shared by all receiver instances. It serializes writes to SharedCidStore
     * when several answers arrive together.
     */
    private static ReentrantLock lock = new ReentrantLock(true);

    /**
     * Sends one explicit broadcast per matching receiver, each a copy of the intent given that
     * receiver's component. Manifest-declared receivers in other apps therefore still get it on
     * API 26 and above, where implicit broadcasts are not delivered to them.
     */
    private void sendToReceivers(Context context, Intent intent) {
        List<ResolveInfo> lstResolveInfo = null;
        PackageManager pm = context.getPackageManager();
        lstResolveInfo = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : lstResolveInfo) {
            Intent deliverToHighPriority = new Intent(intent);
            ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            deliverToHighPriority.setComponent(cn);
            context.sendBroadcast(deliverToHighPriority);
        }
    }

    /**
     * Replies only to a request whose access code checks out, from a package signed with this
     * app's key, and only when this app has a non-empty registration id. The reply is limited to
     * the requesting package.
     */
    private void respondWithClientId(Context context, Intent intent) {
        // destPkg comes from the request and is used both for the signature check and as the
        // reply's only target.
        String destPkg = intent.getStringExtra("originating.package");
        if (!isValidBroadcast(context, intent)
                || context.getPackageManager().checkSignatures(context.getPackageName(), destPkg) != PackageManager.SIGNATURE_MATCH) {
            return;
        }
        LogHub.info(logTag, "Broadcasting Client Id");
        String cid = CspCore.getInstance(context).getRegistrationId();
        if (!StringUtils.isNotEmpty(cid)) {
            LogHub.error(logTag, "Invalid clientId can't proceed further");
            return;
        }
        Intent cspIntent = new Intent();
        cspIntent.setAction("com.zenrivio.csp.clientidinfo");
        cspIntent.putExtra("originating.package", context.getPackageName());
        cspIntent.setPackage(destPkg);
        // The extra name "cliendId" is the one isValidBroadcast and storeClientId read, so its
        // spelling must stay the same in all three places.
        cspIntent.putExtra("cliendId", cid);
        // The access code is computed over the id being sent, so the requester's isValidBroadcast,
        // which recomputes it from the same "cliendId" extra, can match it.
        cspIntent.putExtra("ac", CspSetup.getAccessCode(context, "GET", "", cid));
        context.sendBroadcast(cspIntent);
    }

    /**
     * Only the access code is checked before the id and sender package carried by the answer are
     * saved.
     */
    private void storeClientId(Context context, Intent intent) {
        //storing the recieved clientId
        if (!isValidBroadcast(context, intent)) {
            return;
        }
        lock.lock();
        try {
            LogHub.info(logTag, "Handle Recieved Client Id");
            String clientId = intent.getStringExtra("cliendId");
            String packageName = intent.getStringExtra("originating.package");
            SharedCidStore sharedCidStore = new SharedCidStore(context);
            sharedCidStore.saveSharedCid(clientId, packageName, "");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Recomputes the access code from the intent's own "cliendId" value, which is empty for
     * requests, and accepts only a non-empty exact match. A missing "ac" extra or an empty local
     * code rejects the broadcast.
     */
    private boolean isValidBroadcast(Context context, Intent intent) {
        String cliendId = intent.getStringExtra("cliendId");
        String ac = intent.getStringExtra("ac");
        String localAccesscode = CspSetup.getAccessCode(context, "GET", "", cliendId);
        if (StringUtils.isNotEmpty(localAccesscode) && localAccesscode.equals(ac)) {
            LogHub.info(logTag, "Valid CSP Broadcast");
            return true;
        } else {
            LogHub.info(logTag, "InValid CSP Broadcast");
            return false;
        }
    }

    /**
     * A null context returns without sending. The request carries an empty client id with an
     * access code built from that empty id, so the receiving side's check recomputes the same
     * code.
     */
    public void requestClientIds(Context context) {
        if (context == null) {
            return;
        }
        LogHub.info(logTag, "SendBroadcast to collect shared cid");
        Intent cspIntent = new Intent();
        cspIntent.setAction("com.zenrivio.csp.clientidinfo");
        cspIntent.putExtra("originating.package", context.getPackageName());
        cspIntent.putExtra("broadcastmyclientid", true);
        cspIntent.putExtra("cliendId", "");
        cspIntent.putExtra("ac", CspSetup.getAccessCode(context, "GET", "", ""));
        // On SDK 26 and above the request goes out as per-receiver explicit broadcasts. Below
        // that, one implicit broadcast is sent.
        if (DeviceUtils2.getSdkVersion(context) >= 26) {
            sendToReceivers(context, cspIntent);
        } else {
            context.sendBroadcast(cspIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checks run in order: a missing or different action, then a missing sender or this app's
        // own package. After that, the flag chooses between answering a request and storing an
        // answer.
        if (context == null || intent == null || intent.getAction() == null || !intent.getAction().equals("com.zenrivio.csp.clientidinfo")) {
            LogHub.error(logTag, "Invalid broadcast recieved");
            return;
        }
        //handle broadcast only from different package
        String sndPkg = intent.getStringExtra("originating.package");
        LogHub.info(logTag, "Received from package: " + sndPkg);
        if (sndPkg == null || sndPkg.equals(context.getPackageName())) {
            //Broadcast from same package or without sender
            LogHub.info(logTag, "Broadcast recieved from same package or was not valid ");
            return;
        }
        //If my clientId is asked then works upon that else stores received clientId
        if (intent.getBooleanExtra("broadcastmyclientid", false)) {
            respondWithClientId(context, intent);
        } else {
            storeClientId(context, intent);
        }
    }
}
