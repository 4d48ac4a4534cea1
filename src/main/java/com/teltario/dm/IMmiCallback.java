/*
 * Binder interface through which a UI client drives the device-management service. Through it the
 * client reports alert-dialog choices, fetches the download and alert-dialog descriptors, reads
 * the postpone quota, and asks for download, install, postpone, cancel and partition-enlarge
 * actions. Stub is the receiving side. onTransact checks the interface token, reads the arguments
 * in a fixed order, calls the matching abstract method, and writes a no-exception marker before
 * any result. A caller's parcels must match that argument order and the transaction codes declared
 * in Stub.
 */
package com.teltario.dm;

import android.os.IBinder;

/**
 * MMI callback interface for UI level
 *
 */
public interface IMmiCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.teltario.dm.IMmiCallback {
        /**
         * Interface token: enforceInterface checks it on every call, and INTERFACE_TRANSACTION
         * returns it. Both sides must use exactly this string.
         */
        private static final java.lang.String DESCRIPTOR = "com.teltario.dm.IMmiCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process, so those calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers with the descriptor without checking the token, so a client can ask
                // which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyUIAlertDialogResult: {
                    // Rejects a parcel whose leading token differs from DESCRIPTOR by throwing
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order the client wrote them: dialog id, event id,
                    // checkbox flag, edit text.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    // Booleans travel as ints; any non-zero value means true.
                    _arg2 = 0 != data.readInt();
                    String _arg3;
                    _arg3 = data.readString();
                    this.notifyUIAlertDialogResult(_arg0, _arg1, _arg2, _arg3);
                    // The no-exception marker goes first, so the client's readException can find a
                    // remote error before reading results.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDLDescriptor: {
                    data.enforceInterface(DESCRIPTOR);
                    com.teltario.dm.RBDownloadDescriptor _result = this.getDLDescriptor();
                    reply.writeNoException();
                    // A nullable result is written with a leading flag: 1 means the object
                    // follows, 0 means null. The client must read the flag first.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object that it is being written
                        // as a method's return value.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_doDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    this.doDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doCancelDMSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.doCancelDMSession(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareDLNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // A non-zero int means the user should be notified.
                    _arg0 = 0 != data.readInt();
                    this.prepareDLNotification(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doInstall: {
                    data.enforceInterface(DESCRIPTOR);
                    this.doInstall();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doPostpone: {
                    data.enforceInterface(DESCRIPTOR);
                    this.doPostpone();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUIAlertParaDescriptor: {
                    data.enforceInterface(DESCRIPTOR);
                    com.teltario.dm.UIAlertParaDescriptor _result = this.getUIAlertParaDescriptor();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // Same flag-then-object layout as the download descriptor above.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getPostQuota: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPostQuota();
                    reply.writeNoException();
                    // The quota is written as a plain int after the no-exception marker.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doCancelUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.doCancelUpdate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doEnlarge: {
                    data.enforceInterface(DESCRIPTOR);
                    this.doEnlarge();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelEnlarge: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelEnlarge();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's own handling, which covers its system transactions and
            // returns false for any code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Changing any value breaks clients that
         * send the current numbering.
         */
        static final int TRANSACTION_notifyUIAlertDialogResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDLDescriptor = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_doDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_doCancelDMSession = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_prepareDLNotification = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_doInstall = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_doPostpone = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getUIAlertParaDescriptor = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getPostQuota = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_doCancelUpdate = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_doEnlarge = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_cancelEnlarge = (IBinder.FIRST_CALL_TRANSACTION + 11);
    }

    /**
     * notify user's result of UI alert dialog.
     *
     * @param pDialogId - dialog Id
     * @param pEventId - event Id
     * @param pCheckboxChecked - check box is checked
     * @param pEdittext - edit text
     */
    void notifyUIAlertDialogResult(int pDialogId, int pEventId, boolean pCheckboxChecked, java.lang.String pEdittext) throws android.os.RemoteException;

    /**
     * Download descriptor.
     *
     * @return the DLDescriptor <code>RBDownloadDescriptor</code>
     */
    RBDownloadDescriptor getDLDescriptor() throws android.os.RemoteException;

    /**
     * do download the task that DM Agent has been arranged
     */
    void doDownload() throws android.os.RemoteException;

    /**
     * do cancel current DM Session
     *
     * @param pSessionId Session Id
     */
    void doCancelDMSession(int pSessionId) throws android.os.RemoteException;

    /**
     * do prepare DL notification
     *
     * @param pNotify true to notify user
     */
    void prepareDLNotification(boolean pNotify) throws android.os.RemoteException;

    /** do install after package downloaded */
    void doInstall() throws android.os.RemoteException;

    /** do postpone after package downloaded */
    void doPostpone() throws android.os.RemoteException;

    /**
     * Get the descriptor of UI alert dialog.
     *
     * @return ref code to the descriptor of UI alert dialog
     */
    UIAlertParaDescriptor getUIAlertParaDescriptor() throws android.os.RemoteException;

    /**
     * get postpone quota
     *
     * @return postpone quota
     */
    int getPostQuota() throws android.os.RemoteException;

    /** do cancel update after package downloaded */
    void doCancelUpdate() throws android.os.RemoteException;

    /** do enlarge the partition */
    void doEnlarge() throws android.os.RemoteException;

    /** cancel enlarge */
    void cancelEnlarge() throws android.os.RemoteException;
}
