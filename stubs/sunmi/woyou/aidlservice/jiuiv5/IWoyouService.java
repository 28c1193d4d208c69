/*
 * Stand-in for the Sunmi built-in printer service's AIDL interface (a device; no registry serves
 * it), written the way the AIDL compiler writes an interface, with just the calls the app makes.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Mirrors the printer service's binder interface: asInterface hands back the local object when the
 * binder lives in the same process, and otherwise wraps it in a Proxy that writes each call into a
 * Parcel, which Stub.onTransact reads back in the same field order and passes to one of the four
 * print methods.
 */
public interface IWoyouService extends IInterface {
    void printerInit(ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        static final int TRANSACTION_printerInit = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_lineWrap = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_printBitmap = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > TRANSACTION_printBitmap) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_printerInit:
                    // AIDL-generated code would turn this binder into a callback with
                    // ICallback.Stub.asInterface; this stub reads it, drops it and passes null, so
                    // no result is ever reported back to the caller.
                    data.readStrongBinder();
                    printerInit(null);
                    break;
                case TRANSACTION_lineWrap:
                    int n = data.readInt();
                    data.readStrongBinder();
                    lineWrap(n, null);
                    break;
                case TRANSACTION_setAlignment:
                    int alignment = data.readInt();
                    data.readStrongBinder();
                    setAlignment(alignment, null);
                    break;
                default:
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    data.readStrongBinder();
                    printBitmap(bitmap, null);
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IWoyouService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Integer value, Bitmap bitmap, ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        data.writeInt(value);
                    }
                    if (code == TRANSACTION_printBitmap) {
                        data.writeInt(bitmap != null ? 1 : 0);
                        if (bitmap != null) {
                            bitmap.writeToParcel(data, 0);
                        }
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printerInit(ICallback callback) throws RemoteException {
                call(TRANSACTION_printerInit, null, null, callback);
            }

            @Override
            public void setAlignment(int alignment, ICallback callback) throws RemoteException {
                call(TRANSACTION_setAlignment, alignment, null, callback);
            }

            @Override
            public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
                call(TRANSACTION_printBitmap, null, bitmap, callback);
            }

            @Override
            public void lineWrap(int n, ICallback callback) throws RemoteException {
                call(TRANSACTION_lineWrap, n, null, callback);
            }
        }
    }
}
