package com.torvemex.dobitv;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class HeartbeatService extends Service {

    public class HeartbeatBinder extends Binder {
        public HeartbeatService getService() {
            return HeartbeatService.this;
        }
    }

    private final IBinder mBinder = new HeartbeatBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void resetDupCheck() {
    }

    public void setUserId(String userId) {
    }

    public void refreshUserId() {
    }
}
