/*
 * Links itself to a binder's death notification as soon as it is constructed and forwards a death
 * to its OnDeadListener, then unlinks. If linkToDeath throws RemoteException, mBinder is set to
 * null, so neither binderDied nor unlinkToDeath will try to unlink later. A NoSuchElementException
 * from an unlink whose link is already gone is logged rather than thrown.
 */
package com.bytedance.vemsgchannel.channel;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bytedance.vemsgchannel.utils.Logger;

import java.util.NoSuchElementException;

class BinderDeathRecipient implements IBinder.DeathRecipient {

    private OnDeadListener mDeadListener;

    @Override
    public void binderDied() {
        if (mDeadListener != null) {
            // The listener runs before the unlink, so if the listener throws, the unlink is
            // skipped.
            mDeadListener.onBinderDied();
        }
        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            }
        }
    }

    private IBinder mBinder;

    public BinderDeathRecipient(IBinder binder, OnDeadListener listener) {
        mBinder = binder;
        mDeadListener = listener;
        try {
            mBinder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            mBinder = null;
        }
    }

    public void unlinkToDeath() {
        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            }
        }
    }


    public interface OnDeadListener {
        void onBinderDied();
    }

}
