/*
 * Runs one worker thread with its own Looper that owns the server connection. start launches it,
 * connectToServer creates or reuses a ConnectionToServer and, when the connect attempt throws,
 * schedules itself again on that thread after retryPeriod ms. stop clears the active flag and
 * posts a disconnect and Looper quit onto the same thread, so the connection field is only read or
 * written on the worker thread. onStartCommand starts the service with START_STICKY, and onDestroy
 * stops it.
 */
package com.braretor.zmessage;

import Networking.ConnectionToServer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class ConnectionService extends Service {

    private Thread thisThread;
    private volatile Handler thisHandler;
    private volatile boolean threadIsActive;
    private ConnectionToServer connection;
    final int retryPeriod = 10000;

    public static final String SEND_MESSAGE = "com.braretor.zmessage.sendmessage";

    public static final String BUNDLE_TO = "zm_bundle_to";
    public static final String BUNDLE_FROM = "zm_bundle_from";
    public static final String BUNDLE_MESSAGE_BODY = "zm_bundle_body";

    public static final String NEW_MESSAGE = "com.braretor.zmessage.newmessage";

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("Creating service");
    }

    public void start() {

        System.out.println("Service starting");

        // threadIsActive makes repeated onStartCommand calls no-ops while running, and a new
        // thread is created only when none exists or the previous one has ended.
        if (!threadIsActive) {
            threadIsActive = true;

            if (thisThread == null || !thisThread.isAlive()) {
                thisThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // prepare must come before new Handler() so the handler, and the retries
                        // posted in connectToServer, bind to this thread; loop then blocks until
                        // quit is called.
                        Looper.prepare();

                        thisHandler = new Handler();

                        connectToServer();

                        Looper.loop();
                    }
                });
                thisThread.start();
            }
        }

    }

    public void stop() {
        System.out.println("Service stopping");
        threadIsActive = false;

        // A thread without its handler yet sees threadIsActive in connectToServer, and ends there
        if (thisHandler == null) return;

        thisHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // Ends the thread's loop, and with it a retry still waiting
                Looper.myLooper().quit();
            }
        });
    }

    private void connectToServer() {
        System.out.println("Service is trying to connect to server");

        // Checked again on every retry, so a retry that runs after stop ends the thread instead of
        // reconnecting.
        if (!threadIsActive) {
            Looper.myLooper().quit();
            return;
        }

        // The same object is kept across retries, so each later attempt calls attemptConnect on it
        // again.
        if (connection == null) {
            connection = new ConnectionToServer(ConnectionService.this);
        }

        try {
            connection.attemptConnect();
        } catch (InterruptedException | SmackException | XMPPException | IOException e) {
            System.out.println("Error while trying to connect: " + e.getMessage());
            System.out.println("Waiting 10 seconds");
            // This Handler binds to the worker thread's Looper because connectToServer only runs
            // there; retryPeriod of 10000 ms is the ten seconds printed above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println("Trying to connect again");
                    connectToServer();
                }
            }, retryPeriod);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand and start again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
