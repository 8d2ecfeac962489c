package com.elvevo.mmfa;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

// bluetooth GPS support
// A Java thread reads from the RFCOMM socket and hands each chunk to native code on the
// handler's thread, waiting until it has been consumed before reading again.

public class MMBluetoothGPS {
    /**
     * Set true only once the socket has connected; onClose clears it so the read loop stops after
     * its current pass.
     */
    boolean running=false;
    private class ConnectThread extends Thread {
        /**
         * Shared between the reader thread and the handler's thread. mSignal makes sure it is not
         * refilled until gotBytes has consumed it.
         */
        byte[] buffer=new byte[2000];
        int bytes=0;
        InputStream mmInStream;
        /**
         * Starts with no permits, so acquire blocks until mRunnable has run and released one.
         */
        Semaphore mSignal=new Semaphore(0);
        /**
         * A no-argument Handler binds to the Looper of the thread that constructs ConnectThread
         * (the caller of onOpen), so gotBytes runs there and not on the reader thread.
         */
        public Handler mHandler = new Handler();
        public Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                gotBytes(buffer,bytes);
                mSignal.release();
            }
        };

        public void run() {
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out

                stoppedDueToReadError("Unable to connect");
                status="Unable to connect";

                try {
                    mmSocket.close();
                } catch (IOException closeException) { }
                mmSocket=null;
                return;
            }

            // Get the input stream for reading
            try {
                mmInStream = mmSocket.getInputStream();
            } catch (IOException e) {
                stoppedDueToReadError("Input stream not available");
                mmSocket=null;
                return;
            }

            // Set only after a successful connect, so an earlier onClose does not stop this loop.
            running=true;
            while (running) {
                try {
                    // Reads happen at most once every 100 ms. An interrupt here ends the loop
                    // through the catch below.
                    sleep(100);
                    bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        mHandler.post(mRunnable);
                        // Waits for the posted gotBytes call to finish before buffer and bytes are
                        // overwritten by the next read.
                        mSignal.acquire();
                    }
                } catch (IOException | InterruptedException e) {
                    running = false;
                    stoppedDueToReadError("Read failed");
                }
            }
            cancel();
            mmSocket=null;
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            // Nothing to close if the connection failed or the reader has already finished.
            if (mmSocket==null)
                return;
            try {
                // Closing the socket makes a blocked connect or read throw, which ends run().
                mmSocket.close();
            } catch (IOException e) { }

        }
    }
    ConnectThread thread;
    OutputStream output_stream;

    BluetoothAdapter mBluetoothAdapter;
    String status;
    String[] device_addresses,device_names;
    /**
     * A null status means an adapter is present and enabled. Otherwise it holds the reason
     * Bluetooth cannot be used.
     */
    MMBluetoothGPS() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            status="Device does not support Bluetooth";
        } else if (!mBluetoothAdapter.isEnabled()) {
            status="Bluetooth is disabled";
        } else
            status=null;
    }

    public void getDeviceList(Context context) {
        // Get a set of currently paired devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // On Android 12 and later, paired devices cannot be listed without BLUETOOTH_CONNECT,
            // so the arrays are left as they were.
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices, record the name and address of each one
        int npaired=pairedDevices.size();
        // With no paired devices, device_names and device_addresses keep their previous values,
        // which are null if never set.
        if (npaired > 0) {
            device_names=new String[npaired];
            device_addresses=new String[npaired];
            int i=0;
            for (BluetoothDevice device : pairedDevices) {
                device_names[i]=device.getName();
                device_addresses[i]=device.getAddress();
                i++;
            }
        }
    }

    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    public void onOpen(String deviceaddress) {
        if (deviceaddress!=null) {
            try {
                // A malformed address throws IllegalArgumentException, which is swallowed. The
                // thread is then started only if mmSocket is non-null.
                mmDevice = mBluetoothAdapter.getRemoteDevice(deviceaddress);
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            } catch(IllegalArgumentException|IOException e) { }
            if (mmSocket!=null) {
                thread=new ConnectThread();
                thread.start();
            }
        }
    }

    public void onClose() {
        // Clearing running before closing the socket means the read error caused by the close ends
        // the loop.
        running=false;
        if (thread!=null)
            thread.cancel();
        mmDevice=null;
        output_stream=null;
    }

    /**
     * Writes the first nbyte bytes of buff. Returns false if there is no socket or the write
     * fails. The output stream is fetched once per connection and cached until onClose.
     */
    boolean Output(byte[] buff,int nbyte) {
        if (mmSocket==null)
            return false;
        if (output_stream==null) {
            try {
                output_stream=mmSocket.getOutputStream();
            } catch (IOException e) {
                return false;
            }
        }
        try {
            output_stream.write(buff,0,nbyte);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static native void gotBytes(byte data[],int nbytes);
    private static native void stoppedDueToReadError(String errmsg);
}
