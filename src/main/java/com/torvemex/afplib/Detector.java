/*
 * Client-side entry point for detection. Static setters first record credentials, capture mode,
 * channel and user id, shared by every Detector instance. start then sends them to DetectorService
 * as intent extras. bind registers DetectionReceiver for result broadcasts and binds to the
 * service; once connected, the remaining calls travel as numbered Messages through
 * serviceMessenger, with replies coming back to handlerMessenger. stop, refreshUserId,
 * resetDupCheck and setConfig throw RemoteException until the connection exists.
 */
package com.torvemex.afplib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class Detector implements ServiceConnection
{
    private static String channelName = "";
    /**
     * Stays CAPTURE_MODE_NONE until one of the three mode setters runs; start rejects that value.
     */
    private static int mode = Detector.CAPTURE_MODE_NONE;
    private static String appId = "";
    private static String secretKey = "";
    private static String restrictedChannel = "";
    private static String userId = "";

    private BroadcastReceiver receiver = null;
    private DetectorHandler handler = new DetectorHandler(this);
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private Messenger serviceMessenger = null;
    /**
     * Passed as replyTo so the service can answer into handler.
     */
    private final Messenger handlerMessenger = new Messenger(handler);

    ISoriListener listener = null;

    public static String getUserUID(Context context)
    {
        return DeviceIdProvider.getDeviceId(context);
    }

    public static void init(String appId, String secretKey)
    {
        Detector.appId = appId;
        Detector.secretKey = secretKey;
    }


    /**
     * Choosing a channel also switches the mode to channel polling.
     */
    public static void setChannelName(String channel)
    {
        mode = CAPTURE_MODE_CH_POLLING;
        channelName = channel;
    }

    public static void setMicInput()
    {
        mode = CAPTURE_MODE_MIC;
    }

    public static void setRawPCMStream()
    {
        mode = CAPTURE_MODE_RAW;
    }

    /**
     * Sent to the service only when the mode is microphone input.
     */
    public static void setRestrictedChannelName(String channel)
    {
        restrictedChannel = channel;
    }

    public static void setUserId(String userId)
    {
        Detector.userId = userId;
    }

    public void bind(Context context, ISoriListener listener)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DetectorServiceHandler.NOTIFY_DETECTED);

        this.listener = listener;
        receiver = new DetectionReceiver(this);

        // Only senders that hold this package-scoped permission can deliver the broadcast.
        context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.SORI.BROADCAST", null);
        // The flags are 0, without BIND_AUTO_CREATE, so the connection comes up only while the
        // service is running, for example after start.
        context.bindService(new Intent(context, DetectorService.class), this, 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        serviceMessenger = new Messenger(service);

        // In raw mode, message 5 is sent before the config query, with a reply address.
        if (mode == CAPTURE_MODE_RAW)
        {
            Message msg = handler.obtainMessage(5);
            msg.replyTo = handlerMessenger;
            try
            {
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

        queryConfig();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        serviceMessenger = null;
    }

    public void queryConfig()
    {
        if (serviceMessenger != null)
        {
            Message msg = handler.obtainMessage(10);
            msg.replyTo = handlerMessenger;
            try
            {
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void refreshUserId() throws RemoteException
    {
        // Without a live connection, the call fails at once instead of dropping the request.
        if (serviceMessenger == null) throw new RemoteException();

        Bundle config = new Bundle();
        config.putString("userId", userId);

        // The Bundle travels as msg.obj here, while setConfig puts its Bundle in the message data.
        Message msg = handler.obtainMessage(8, config);
        serviceMessenger.send(msg);
    }

    public void resetDupCheck() throws RemoteException
    {
        if (serviceMessenger == null) throw new RemoteException();

        Message msg = handler.obtainMessage(9);
        serviceMessenger.send(msg);
    }

    public void setConfig(double rate, double threshold)
            throws RemoteException
    {
        if (serviceMessenger == null) throw new RemoteException();

        Message msg = handler.obtainMessage(12);
        msg.replyTo = handlerMessenger;

        Bundle config = new Bundle();
        config.putDouble("silenceRate", rate);
        config.putDouble("silenceThreshold", threshold);

        msg.setData(config);
        serviceMessenger.send(msg);
    }

    public synchronized void start(Context context)
    {
        // Credentials must be set through init first; an empty appId or secretKey fails before any
        // mode check.
        if (appId.length() == 0 || secretKey.length() == 0) throw new InvalidKeyException();

        Intent svcIntent = new Intent(context, DetectorService.class);

        svcIntent.putExtra("appId", appId);
        svcIntent.putExtra("secretKey", secretKey);
        svcIntent.putExtra("mode", mode);
        svcIntent.putExtra("userId", userId);

        // Only channel polling and microphone input add mode-specific extras. With no mode chosen,
        // the call throws and nothing is started.
        switch (mode)
        {
            case CAPTURE_MODE_CH_POLLING:
                svcIntent.putExtra("channel", channelName);
                break;
            case CAPTURE_MODE_MIC:
                svcIntent.putExtra("restrictedChannel", restrictedChannel);
                break;
            case CAPTURE_MODE_RAW:
                break;
            default:
                throw new IllegalStateException();
        }
        context.startService(svcIntent);
    }

    public synchronized void stop() throws RemoteException
    {
        if (serviceMessenger == null) throw new RemoteException();

        Message message = handler.obtainMessage(4);
        serviceMessenger.send(message);
    }

    /**
     * Clears listener first so any broadcast still in flight is ignored, then unbinds and
     * unregisters.
     */
    public void unbind(Context context)
    {
        listener = null;
        context.unbindService(this);
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private final static int CAPTURE_MODE_NONE = 0;
    private final static int CAPTURE_MODE_RAW = 1;
    private final static int CAPTURE_MODE_MIC = 2;
    private final static int CAPTURE_MODE_CH_POLLING = 3;
}
