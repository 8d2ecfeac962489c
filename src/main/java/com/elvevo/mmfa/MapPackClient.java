/*
 * Map pack validation starts with getNumberOfMapPacks, which fills the shared static resolveInfo
 * list; getMapPackPackageName and validateMapPack then take an index n into that list.
 * validateMapPack binds to the chosen service and sends it the nonce. The reply arrives
 * asynchronously on a handler and goes to native code through gotValidationResult.
 */
package com.elvevo.mmfa;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

// This is the client side of the map pack plug in. It finds the services that handle
// com.elvevo.MAPPACK, binds to one of them and passes its validation reply to native code.

public class MapPackClient {
    private static String LOG_TAG="TRACE_MPS";
    /**
     * Stays null until getNumberOfMapPacks runs, so calling either other method first throws
     * NullPointerException; each query replaces the list, which can shift indices.
     */
    static List<ResolveInfo> resolveInfo;

    static int getNumberOfMapPacks(Context context) {
        Intent intent=new Intent();
        intent.setAction("com.elvevo.MAPPACK");
        resolveInfo=context.getPackageManager().queryIntentServices(intent, 0);
        return resolveInfo.size();
    }

    static String getMapPackPackageName(int n) {
        String packageName;
        // An out-of-range index gives an empty string instead of throwing; with two packs, n=2 or
        // n=-1 returns "".
        if (n>=0 && n<resolveInfo.size()) {
            packageName = resolveInfo.get(n).serviceInfo.packageName;
        } else {
            packageName = "";
        }
        return packageName;
    }

    static void validateMapPack(Context context, final int n, final int nonce) {
        ServiceConnection mConnection = new ServiceConnection() {

            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected");
                // Send the nonce and receive the reply through Messengers.
                Messenger sendMessenger = new Messenger(service);
                // The request has what=1 and carries the nonce in arg1; replyTo gives the service
                // a Messenger to answer through.
                Message sendMessage = Message.obtain(null, 1, nonce, 0);
                sendMessage.replyTo = new Messenger(new Handler() {
                    @Override
                    public void handleMessage(Message responseMessage) {
                        // Only replies with what 0 reach native code, and others are ignored;
                        // either string is null if the bundle lacks that key.
                        switch (responseMessage.what) {
                            case 0:
                                Bundle bundle = responseMessage.getData();
                                String data = bundle.getString("data");
                                String signature = bundle.getString("signature");
                                gotValidationResult(data, signature);
                        }
                    }
                });

                try {
                    sendMessenger.send(sendMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Called when the connection with the service disconnects unexpectedly
            public void onServiceDisconnected(ComponentName className) {
                Log.d(LOG_TAG, "onServiceDisconnected");
            }
        };
        // Unlike getMapPackPackageName, n is not range-checked here, so an invalid index throws
        // IndexOutOfBoundsException before any bind.
        String packageName = resolveInfo.get(n).serviceInfo.packageName;
        String className = resolveInfo.get(n).serviceInfo.name;
        ComponentName componentName = new ComponentName(packageName, className);
        Intent intent = new Intent();
        intent.setAction("com.elvevo.MAPPACK");
        intent.setComponent(componentName);
        // A failed bind is only logged, and native code then receives no validation result.
        if (context.bindService(intent, mConnection, 0)) {
            Log.d(LOG_TAG, "validateMapPack: bindService: bound OK");
        } else {
            Log.d(LOG_TAG, "validateMapPack: bindService: failed");
        }
    }

    static native void gotValidationResult(String data,String signature);
}
