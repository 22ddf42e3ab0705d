/*
 * Defines a Binder interface that exposes the push connection status and push token across
 * processes. Stub.onTransact answers code 1 with getStatus and code 2 with getPushToken. Before
 * answering, it checks the interface descriptor and writes a no-exception header ahead of the
 * result. Any other code falls through to Binder's default handling. Default is a no-op
 * implementation that returns 0, null and no binder.
 */
package com.sydezo.upush.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UPushServiceAidl extends IInterface
{
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements UPushServiceAidl {
        /**
         * Callers must write this exact token first; enforceInterface rejects a transaction
         * carrying any other token.
         */
        private static final String DESCRIPTOR = "com.sydezo.upush.android.sdk.UPushServiceAidl";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface hand this object straight
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the standard descriptor query before any other code is examined.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code){
                case 1:{
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getStatus();
                    // The client reads the exception header before the value; for example, a
                    // status of 6 arrives as the header followed by 6.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 2:{
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPushToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:{
                    // Unknown codes go to Binder, which handles its own reserved transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }

    /** 获取连接状态 */
    int getStatus();
    /** 获取pushToken */
    String getPushToken();

    /** Default implementation for UPushServiceAidl. */
    class Default implements UPushServiceAidl
    {
        @Override public IBinder asBinder() {
            return null;
        }
        /** 获取连接状态 */
        @Override public int getStatus() {
            return 0;
        }
        /** 获取pushToken */
        @Override public String getPushToken() {
            return null;
        }
    }
}
