/*
 * Defines a cross-process contract for a scanning service, along with both ends of its Binder
 * transport. A client turns a raw IBinder into an IScanManager through Stub.asInterface. That
 * returns the in-process object directly, or wraps the binder in Proxy when it belongs to another
 * process. Each Proxy method writes the interface token and its arguments into a pooled Parcel,
 * sends it under a fixed transaction code and decodes the reply. On the service side,
 * Stub.onTransact checks the token and reads the arguments in the same order. It then calls the
 * abstract method that a concrete subclass supplies, and writes a no-exception header plus any
 * result.
 */
package app.scan;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ufo.ScannerModuleInfo;

import java.util.List;

/**
 * Every method declares RemoteException because calls made through Proxy travel over Binder and
 * can fail in transport, for example with a DeadObjectException when the service process has died.
 */
public interface IScanManager extends IInterface {
    /**
     * Service-side base class. A service subclasses Stub and implements the abstract methods. The
     * object is itself the Binder that clients reach, and onTransact turns each incoming Parcel
     * into a call on one of those methods.
     */
    static abstract class Stub extends Binder implements IScanManager {
        public Stub() {
            // Registers this object under the descriptor. Inside the owning process,
            // queryLocalInterface with the same string then returns this object. The identical
            // string is also the token that Proxy writes and enforceInterface checks, so both ends
            // must agree on it character for character.
            attachInterface(this, "com.telteno.ufo.IScanManager");
        }
        
        /**
         * Gives callers one typed view of a binder whatever its origin: the service object itself
         * when it lives in this process, otherwise a Proxy. A null binder yields null rather than
         * a Proxy around nothing.
         */
        public static IScanManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface only finds an object for a binder created in this process. For a
            // binder received from another process it returns null, and the call falls through to
            // Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.telteno.ufo.IScanManager");
            // The instanceof test stops an object that was attached under the same string but
            // implements some other interface from being cast. Such an object is treated like a
            // remote binder instead.
            if (localInterface != null && (localInterface instanceof IScanManager)) {
                return (IScanManager)localInterface;
            } else {
                // A fresh Proxy is built on each call for a remote binder. A Proxy holds nothing
                // but the binder, so several of them around one binder behave the same.
                return new Proxy(binder);
            }
        }
        
        /**
         * Runs on a Binder thread for each incoming transaction. Each case reads its arguments in
         * exactly the order Proxy wrote them, calls the implementation, writes the no-exception
         * header and then any result, and reports true. Codes without a case go to Binder's base
         * handling, and that result is returned as is.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Holders for the optional objects of cases 24, 19 and 29 respectively. Each stays
            // null unless its case finds a non-null object in the Parcel, and that null is what
            // the implementation then receives.
            ILogger logger = null;
            Intent intent = null;
            Notification notification = null;
            // Set to true by every handled code; only the default branch can leave it false.
            boolean handled = false;
            
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // enforceInterface throws SecurityException when the leading token is not
                        // this descriptor. A Parcel built for another interface is therefore
                        // rejected before any argument is read. Every case below begins with this
                        // check for the same reason.
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 1 reads a single String, which may be null if the client wrote
                        // null, and replies with the long returned by startPackageScan.
                        long packageScanId = startPackageScan(data.readString());
                        // The header must come before the result. Proxy calls readException first
                        // and reads the value only afterwards, so writing the value first would
                        // make the client misread both.
                        reply.writeNoException();
                        reply.writeLong(packageScanId);
                        handled = true;
                        break;
                    
                    case 2:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 2 carries nothing beyond the token; the reply is the header
                        // followed by one long.
                        long installedAppsScanId = startInstalledAppsScan();
                        reply.writeNoException();
                        reply.writeLong(installedAppsScanId);
                        handled = true;
                        break;
                    
                    // Code 3 layout is token, String path, then an int flag, and the reply is a
                    // long. Parcel reads are positional, so the String has to be read before the
                    // flag.
                    case 3:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        String filename = data.readString();
                        boolean scanOfStopOnError = false;
                        
                        // Booleans travel as ints, and any non-zero value counts as true. A client
                        // writing 1 gets true, an int of 7 would too, and only 0 gives false.
                        if (data.readInt() != 0) {
                            scanOfStopOnError = true;
                        }
                        
                        long startscan = startScanOf(filename, scanOfStopOnError);
                        reply.writeNoException();
                        reply.writeLong(startscan);
                        handled = true;
                        break;
                    
                    case 4:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 4 carries only the stop-on-error flag, using the same int encoding
                        // as code 3 but without a path.
                        boolean compositeStopOnError = false;
                        
                        if (data.readInt() != 0) {
                            compositeStopOnError = true;
                        }
                        
                        long compositeScanId = startAppsAndStorageScan(compositeStopOnError);
                        reply.writeNoException();
                        reply.writeLong(compositeScanId);
                        handled = true;
                        break;
                    
                    case 5:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 5 has the same layout as code 4: a single int flag in, a single
                        // long out.
                        boolean stopOnError = false;
                        
                        if (data.readInt() != 0) {
                            stopOnError = true;
                        }
                        
                        long storageScanId = startStorageScan(stopOnError);
                        reply.writeNoException();
                        reply.writeLong(storageScanId);
                        handled = true;
                        break;
                    
                    case 6:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 6 reads a long id and replies with the header alone.
                        // Proxy.cancelScan accordingly reads nothing after readException.
                        long scanIdToCancel = data.readLong();
                        cancelScan(scanIdToCancel);
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 7:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 7 replies with a presence int in front of the object: 1 followed by
                        // the flattened ScannerModuleInfo, or 0 alone when the implementation
                        // returns null. Proxy.getModuleInfo turns the 0 back into null.
                        ScannerModuleInfo scannermoduleinfo = getModuleInfo();
                        reply.writeNoException();
                        
                        if (scannermoduleinfo != null) {
                            reply.writeInt(1);
                            // The object's fields go immediately after the presence flag. Proxy
                            // rebuilds them with ScannerModuleInfo.CREATOR from that same
                            // position, so nothing may be written between the two.
                            scannermoduleinfo.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        
                        handled = true;
                        break;
                    
                    case 8:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 8 receives the listener as a raw binder handle and converts it to a
                        // typed IScanListener with that interface's own Stub.asInterface before
                        // handing it to addListener.
                        boolean addResult = addListener(IScanListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        // Boolean results go back as 1 or 0, and Proxy maps them through readInt()
                        // != 0. The same pattern repeats in every boolean-returning case below.
                        int addValue;
                        
                        if (addResult) {
                            addValue = 1;
                        } else {
                            addValue = 0;
                        }
                        
                        reply.writeInt(addValue);
                        handled = true;
                        break;
                    
                    case 9:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 9 reads a binder just as code 8 does, but replies with the header
                        // only and no value.
                        removeListener(IScanListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 10:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 10 receives an IScanCallback binder and replies with
                        // registerCallback's result encoded as 1 or 0.
                        boolean callbackResult = registerCallback(IScanCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        int callbackValue;
                        
                        if (callbackResult) {
                            callbackValue = 1;
                        } else {
                            callbackValue = 0;
                        }
                        
                        reply.writeInt(callbackValue);
                        handled = true;
                        break;
                    
                    case 11:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 11 is the unregister counterpart of code 10 and returns no value.
                        unregisterCallback(IScanCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 12:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 12 receives an IScanReporter binder and replies with the
                        // int-encoded result.
                        boolean reporterResult = registerReporter(IScanReporter.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        int reporterValue;
                        
                        if (reporterResult) {
                            reporterValue = 1;
                        } else {
                            reporterValue = 0;
                        }
                        
                        reply.writeInt(reporterValue);
                        handled = true;
                        break;
                    
                    case 13:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 13 is the unregister counterpart of code 12, with a header-only
                        // reply.
                        unregisterReporter(IScanReporter.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 14:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 14 reads the module name before the enable flag, matching
                        // Proxy.enableModule, which writes them in that order.
                        String scanmodule = data.readString();
                        boolean enableArg = false;
                        
                        if (data.readInt() != 0) {
                            enableArg = true;
                        }
                        
                        boolean enableResult = enableModule(scanmodule, enableArg);
                        reply.writeNoException();
                        int enableValue;
                        
                        if (enableResult) {
                            enableValue = 1;
                        } else {
                            enableValue = 0;
                        }
                        
                        reply.writeInt(enableValue);
                        handled = true;
                        break;
                    
                    case 15:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 15 passes one String and answers with an int-encoded boolean.
                        boolean scanningResult = isScanning(data.readString());
                        reply.writeNoException();
                        int scanningValue;
                        
                        if (scanningResult) {
                            scanningValue = 1;
                        } else {
                            scanningValue = 0;
                        }
                        
                        reply.writeInt(scanningValue);
                        handled = true;
                        break;
                    
                    case 16:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 16 has the same shape as code 15: one String in, one int-encoded
                        // boolean out.
                        boolean allowedResult = isAllowed(data.readString());
                        reply.writeNoException();
                        int allowedValue;
                        
                        if (allowedResult) {
                            allowedValue = 1;
                        } else {
                            allowedValue = 0;
                        }
                        
                        reply.writeInt(allowedValue);
                        handled = true;
                        break;
                    
                    case 17:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Both Strings are read inside one argument list. Java evaluates arguments
                        // left to right, so the first readString becomes clientName and the second
                        // clientSecret, matching the order Proxy writes them.
                        boolean credentialsResult = setCredentials(data.readString(), data.readString());
                        reply.writeNoException();
                        int credentialsValue;
                        
                        if (credentialsResult) {
                            credentialsValue = 1;
                        } else {
                            credentialsValue = 0;
                        }
                        
                        reply.writeInt(credentialsValue);
                        handled = true;
                        break;
                    
                    case 18:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 18 reads the long id before the int flag. Reading the flag first
                        // would take the low bytes of the id instead.
                        long infectionId = data.readLong();
                        boolean ignored = false;
                        
                        if (data.readInt() != 0) {
                            ignored = true;
                        }
                        
                        setInfectionIgnored(infectionId, ignored);
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 19:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        
                        // Presence flag for the Intent. With 0, nothing more is read and
                        // setSettingsIntent receives null.
                        if (data.readInt() != 0) {
                            // Intent.CREATOR rebuilds the Intent from the bytes Proxy wrote with
                            // writeToParcel, starting right after the presence int.
                            intent = Intent.CREATOR.createFromParcel(data);
                        }
                        
                        setSettingsIntent(intent);
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 20:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // createStringArrayList rebuilds the list that writeStringList produced. A
                        // null list from the client arrives as null, and an empty one as an empty
                        // list.
                        boolean scanPathsResult = scanPaths(data.createStringArrayList());
                        reply.writeNoException();
                        int scanPathsValue;
                        
                        if (scanPathsResult) {
                            scanPathsValue = 1;
                        } else {
                            scanPathsValue = 0;
                        }
                        
                        reply.writeInt(scanPathsValue);
                        handled = true;
                        break;
                    
                    case 21:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 21 uses the same list encoding as code 20, with a boolean reply.
                        boolean excludeResult = excludePaths(data.createStringArrayList());
                        reply.writeNoException();
                        int excludeValue;
                        
                        if (excludeResult) {
                            excludeValue = 1;
                        } else {
                            excludeValue = 0;
                        }
                        
                        reply.writeInt(excludeValue);
                        handled = true;
                        break;
                    
                    case 22:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 22 carries no arguments and returns only the header.
                        stopScan();
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 23:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 23 forwards a raw int unchanged; the implementation decides which
                        // values are valid and signals that through its boolean result.
                        boolean authTypeResult = setAuthType(data.readInt());
                        reply.writeNoException();
                        int authTypeValue;
                        
                        if (authTypeResult) {
                            authTypeValue = 1;
                        } else {
                            authTypeValue = 0;
                        }
                        
                        reply.writeInt(authTypeValue);
                        handled = true;
                        break;
                    
                    case 24:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // The logger arrives as a raw binder. A null handle skips the lookup below
                        // and leaves logger null, and that null is what attachLogger receives.
                        IBinder internallogger = data.readStrongBinder();
                        
                        // Use the local logger if it lives in this process, otherwise wrap the binder
                        if (internallogger != null) {
                            // The lookup uses the logger's own descriptor, not this interface's,
                            // so only an object attached as ILogger in this process is returned
                            // directly.
                            IInterface loggerInterface = internallogger.queryLocalInterface("com.telteno.ufo.ILogger");
                            
                            if (loggerInterface != null && (loggerInterface instanceof ILogger)) {
                                logger = (ILogger)loggerInterface;
                            } else {
                                // A logger living in another process is wrapped so that its calls
                                // travel back over Binder.
                                logger = new ILogger.Stub.Proxy(internallogger);
                            }
                        }
                        
                        boolean attachResult = attachLogger(logger);
                        reply.writeNoException();
                        int attachValue;
                        
                        if (attachResult) {
                            attachValue = 1;
                        } else {
                            attachValue = 0;
                        }
                        
                        reply.writeInt(attachValue);
                        handled = true;
                        break;
                    
                    case 25:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 25 has no arguments and replies with a long.
                        long dnsCheckId = startDnsCheck();
                        reply.writeNoException();
                        reply.writeLong(dnsCheckId);
                        handled = true;
                        break;
                    
                    case 26:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 26 reads a long id and replies with the header alone, like code 6.
                        long checkIdToCancel = data.readLong();
                        cancelDnsCheck(checkIdToCancel);
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 27:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 27 reads a full long, not an int, matching Proxy's writeLong. A
                        // narrower read would leave bytes unread and shift nothing useful into the
                        // value.
                        boolean serviceTypeResult = setScanServiceType(data.readLong());
                        reply.writeNoException();
                        int serviceTypeValue;
                        
                        if (serviceTypeResult) {
                            serviceTypeValue = 1;
                        } else {
                            serviceTypeValue = 0;
                        }
                        
                        reply.writeInt(serviceTypeValue);
                        handled = true;
                        break;
                    
                    case 28:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        boolean realtimeArg = false;
                        
                        // Code 28 carries a single int flag and returns only the header.
                        if (data.readInt() != 0) {
                            realtimeArg = true;
                        }
                        
                        setRealtime(realtimeArg);
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 29:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        
                        // Code 29 layout is a presence int, then the Notification body if present,
                        // then the int id. The Notification is fully parsed before the id is read,
                        // so the id's byte position depends on whether a Notification was sent.
                        if (data.readInt() != 0) {
                            notification = Notification.CREATOR.createFromParcel(data);
                        }
                        
                        // The readInt in the argument list reads the id, which comes after the
                        // optional Notification.
                        boolean notificationResult = showNotification(notification, data.readInt());
                        reply.writeNoException();
                        int notificationValue;
                        
                        if (notificationResult) {
                            notificationValue = 1;
                        } else {
                            notificationValue = 0;
                        }
                        
                        reply.writeInt(notificationValue);
                        handled = true;
                        break;
                    
                    case 30:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 30 carries no arguments and returns only the header.
                        resetScanner();
                        reply.writeNoException();
                        handled = true;
                        break;
                    
                    case 31:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 31 passes one String and replies with the int-encoded result.
                        boolean bearerResult = setBearerToken(data.readString());
                        reply.writeNoException();
                        int bearerValue;
                        
                        if (bearerResult) {
                            bearerValue = 1;
                        } else {
                            bearerValue = 0;
                        }
                        
                        reply.writeInt(bearerValue);
                        handled = true;
                        break;
                    
                    case 32:
                        data.enforceInterface("com.telteno.ufo.IScanManager");
                        // Code 32 passes one String and replies with the int-encoded result.
                        boolean tokenEndpointResult = setTokenEndpoint(data.readString());
                        reply.writeNoException();
                        int tokenEndpointValue;
                        
                        if (tokenEndpointResult) {
                            tokenEndpointValue = 1;
                        } else {
                            tokenEndpointValue = 0;
                        }
                        
                        reply.writeInt(tokenEndpointValue);
                        handled = true;
                        break;
                    
                    default:
                        // Codes without a case, including the platform's own transaction codes
                        // other than the descriptor query, are handled by Binder. Its result
                        // decides what the caller sees.
                        handled = super.onTransact(code, data, reply, flags);
                        break;
                
                }
                
            } else {
                // The descriptor query carries no token, so it is answered without
                // enforceInterface. The reply is just the descriptor string the binder was
                // attached under.
                reply.writeString("com.telteno.ufo.IScanManager");
                handled = true;
            }
            
            return handled;
        }
        
        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so writing a service object into a Parcel sends this
            // very object.
            return this;
        }
        
        /**
         * The abstract methods are redeclared without throws RemoteException, so a subclass
         * implementation cannot declare that checked exception. onTransact calls them on Binder
         * threads, and in-process callers call them directly on their own threads, so
         * implementations may run concurrently.
         */
        @Override
        public abstract boolean attachLogger(ILogger logger);
        
        public abstract void cancelDnsCheck(long checkId);
        
        public abstract boolean setAuthType(int authType);
        
        public abstract boolean excludePaths(List<String> paths);
        
        public abstract long startInstalledAppsScan();
        
        @Override
        public abstract ScannerModuleInfo getModuleInfo();
        
        public abstract long startAppsAndStorageScan(boolean stopOnError);
        
        @Override
        public abstract long startStorageScan(boolean stopOnError);
        
        public abstract long startDnsCheck();
        
        @Override
        public abstract boolean registerCallback(IScanCallback scanCallback);
        
        public abstract boolean registerReporter(IScanReporter scanReporter);
        
        public abstract boolean setBearerToken(String token);
        
        @Override
        public abstract boolean setCredentials(String clientName, String clientSecret);
        
        public abstract void resetScanner();
        
        public abstract boolean showNotification(Notification notification, int id);
        
        @Override
        public abstract void setSettingsIntent(Intent intent);
        
        @Override
        public abstract long startScanOf(String path, boolean stopOnError);
        
        @Override
        public abstract void stopScan();
        
        public abstract long startPackageScan(String packageName);
        
        public abstract boolean setScanServiceType(long serviceType);
        
        public abstract boolean isScanning(String user);
        
        @Override
        public abstract boolean enableModule(String moduleName, boolean enable);
        
        public abstract boolean isAllowed(String key);
        
        @Override
        public abstract boolean setTokenEndpoint(String url);
        
        @Override
        public abstract boolean scanPaths(List<String> paths);
        
        public abstract void setInfectionIgnored(long infectionId, boolean ignored);
        
        public abstract void unregisterReporter(IScanReporter scanReporter);
        
        public abstract void setRealtime(boolean realtime);
        
        @Override
        public abstract void unregisterCallback(IScanCallback scanCallback);
        
        @Override
        public abstract void removeListener(IScanListener listener);
        
        @Override
        public abstract boolean addListener(IScanListener listener);
        
        @Override
        public abstract void cancelScan(long scanId);
        
        /**
         * Client-side implementation that forwards each call to the remote binder as one
         * synchronous transaction. It keeps no state besides that binder.
         */
        static final class Proxy implements IScanManager {
            /**
             * The binder that every call transacts on, set once in the constructor. Because
             * asBinder returns it, passing this proxy through another Parcel passes the original
             * remote object rather than the proxy.
             */
            private IBinder remote;
            
            Proxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public final boolean attachLogger(ILogger logger) throws RemoteException {
                // Both Parcels come from the platform's pool and go back to it in the finally
                // block, even when transact or readException throws. They must not be touched
                // after recycle.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    IBinder binder;
                    
                    // A null logger is sent as a null binder handle, which the service side turns
                    // back into a null argument.
                    if (logger != null) {
                        binder = logger.asBinder();
                    } else {
                        binder = null;
                    }
                    
                    parcel.writeStrongBinder(binder);
                    // Flag 0 makes the call two-way, so transact blocks until the service has
                    // written its reply.
                    remote.transact(24, parcel, reply, 0);
                    // readException rethrows an exception that the service reported in the reply
                    // header. On success it consumes the header, so the next read lands on the
                    // result.
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final IBinder asBinder() {
                // Returns the wrapped remote binder, not this proxy, so identity comparisons
                // between proxies should use asBinder().
                return remote;
            }
            
            @Override
            public final boolean setCredentials(String clientName, String clientSecret) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // clientName is written before clientSecret; the service reads them back in
                    // that order.
                    parcel.writeString(clientName);
                    parcel.writeString(clientSecret);
                    // Code 17 must stay paired with the setCredentials case on the service side.
                    remote.transact(17, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final boolean setTokenEndpoint(String url) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // writeString accepts null, and the service then reads a null url.
                    parcel.writeString(url);
                    // Code 32 must stay paired with the setTokenEndpoint case.
                    remote.transact(32, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final boolean scanPaths(List<String> paths) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // writeStringList writes the element count followed by each String, or a null
                    // marker for a null list, in the shape the service's createStringArrayList
                    // expects.
                    parcel.writeStringList(paths);
                    remote.transact(20, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final ScannerModuleInfo getModuleInfo() throws RemoteException {
                ScannerModuleInfo scannermoduleinfo = null;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    remote.transact(7, parcel, reply, 0);
                    reply.readException();
                    
                    // A presence int of 0 means the service returned null, and nothing follows it.
                    // Otherwise the object's bytes follow, and CREATOR rebuilds a new instance in
                    // this process.
                    if (reply.readInt() != 0) {
                        scannermoduleinfo = ScannerModuleInfo.CREATOR.createFromParcel(reply);
                    }
                    
                    return scannermoduleinfo;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final boolean enableModule(String moduleName, boolean enable) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    parcel.writeString(moduleName);
                    int i;
                    
                    // true becomes 1 and false becomes 0, written after the module name as code 14
                    // expects.
                    if (enable) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    
                    parcel.writeInt(i);
                    remote.transact(14, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final boolean registerCallback(IScanCallback scanCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    IBinder binder;
                    
                    // A null callback is sent as a null handle. Otherwise the callback's binder is
                    // sent, so the service can call back into this process through it.
                    if (scanCallback != null) {
                        binder = scanCallback.asBinder();
                    } else {
                        binder = null;
                    }
                    
                    parcel.writeStrongBinder(binder);
                    remote.transact(10, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final boolean addListener(IScanListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    IBinder binder;
                    
                    // The listener's binder is sent rather than the object itself, since only
                    // binders cross processes by reference.
                    if (listener != null) {
                        binder = listener.asBinder();
                    } else {
                        binder = null;
                    }
                    
                    parcel.writeStrongBinder(binder);
                    remote.transact(8, parcel, reply, 0);
                    reply.readException();
                    boolean flag = false;
                    
                    if (reply.readInt() != 0) {
                        flag = true;
                    }
                    
                    return flag;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final long startStorageScan(boolean stopOnError) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    int i;
                    
                    // The flag is encoded as 1 or 0 and is the only argument of code 5.
                    if (stopOnError) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    
                    parcel.writeInt(i);
                    remote.transact(5, parcel, reply, 0);
                    reply.readException();
                    // A long reply needs no presence flag because a primitive cannot be null.
                    long l = reply.readLong();
                    return l;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final void setSettingsIntent(Intent intent) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    
                    // Writes 1 followed by the Intent, or 0 alone for null, matching the flag the
                    // service checks for code 19.
                    if (intent != null) {
                        parcel.writeInt(1);
                        intent.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    
                    remote.transact(19, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final void cancelScan(long scanId) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The id is written as a 64-bit long, the width the service's readLong
                    // expects.
                    parcel.writeLong(scanId);
                    remote.transact(6, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final void unregisterCallback(IScanCallback scanCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    IBinder binder;
                    
                    // The same null-or-binder encoding is used as for registerCallback, under code
                    // 11.
                    if (scanCallback != null) {
                        binder = scanCallback.asBinder();
                    } else {
                        binder = null;
                    }
                    
                    parcel.writeStrongBinder(binder);
                    remote.transact(11, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final void stopScan() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    // Only the token is sent; code 22 has no arguments and no result.
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    remote.transact(22, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final void removeListener(IScanListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    IBinder binder;
                    
                    // The same null-or-binder encoding is used as for addListener, under code 9.
                    if (listener != null) {
                        binder = listener.asBinder();
                    } else {
                        binder = null;
                    }
                    
                    parcel.writeStrongBinder(binder);
                    remote.transact(9, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            
            @Override
            public final long startScanOf(String path, boolean stopOnError) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The path goes before the flag, as code 3 reads them.
                    parcel.writeString(path);
                    int i;
                    
                    if (stopOnError) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    
                    parcel.writeInt(i);
                    remote.transact(3, parcel, reply, 0);
                    reply.readException();
                    long l = reply.readLong();
                    return l;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
            @Override
            public final long startPackageScan(String packageName) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // A single String follows the token, and the reply carries one long.
                    parcel.writeString(packageName);
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final long startInstalledAppsScan() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Only the token is sent, and the reply carries one long.
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final long startAppsAndStorageScan(boolean stopOnError) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The ternary gives the same 1 or 0 encoding that the other proxies build with
                    // if/else.
                    parcel.writeInt(stopOnError ? 1 : 0);
                    remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean isScanning(String path) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The argument is one String, and the reply int is decoded as non-zero meaning
                    // true.
                    parcel.writeString(path);
                    remote.transact(15, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean isAllowed(String key) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Same shape as isScanning, under code 16.
                    parcel.writeString(key);
                    remote.transact(16, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean registerReporter(IScanReporter scanReporter) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // A null reporter is sent as a null handle; otherwise its binder is sent.
                    parcel.writeStrongBinder(scanReporter != null ? scanReporter.asBinder() : null);
                    remote.transact(12, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void unregisterReporter(IScanReporter scanReporter) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Same encoding as registerReporter, under code 13, with no result read back.
                    parcel.writeStrongBinder(scanReporter != null ? scanReporter.asBinder() : null);
                    remote.transact(13, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void setInfectionIgnored(long infectionId, boolean ignored) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The long id goes before the int flag, as code 18 reads them.
                    parcel.writeLong(infectionId);
                    parcel.writeInt(ignored ? 1 : 0);
                    remote.transact(18, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean excludePaths(List<String> paths) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Same list encoding as scanPaths, under code 21.
                    parcel.writeStringList(paths);
                    remote.transact(21, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean setAuthType(int authType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The int is passed through unchanged; only the service decides what it means.
                    parcel.writeInt(authType);
                    remote.transact(23, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final long startDnsCheck() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Only the token is sent, and the reply carries one long.
                    remote.transact(25, parcel, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void cancelDnsCheck(long checkId) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The id is written as a long for code 26, with no result read back.
                    parcel.writeLong(checkId);
                    remote.transact(26, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean setScanServiceType(long serviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // The value is written as a full long, matching the service's readLong for
                    // code 27.
                    parcel.writeLong(serviceType);
                    remote.transact(27, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void setRealtime(boolean realtime) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // true becomes 1 and false becomes 0, and no result is read back.
                    parcel.writeInt(realtime ? 1 : 0);
                    remote.transact(28, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean showNotification(Notification notification, int id) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Writes the presence int and optional Notification body before the id, the
                    // order in which code 29 parses them.
                    if (notification != null) {
                        parcel.writeInt(1);
                        notification.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    parcel.writeInt(id);
                    remote.transact(29, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void resetScanner() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // Only the token is sent; code 30 has no arguments and no result.
                    remote.transact(30, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final boolean setBearerToken(String token) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.telteno.ufo.IScanManager");
                    // One String follows the token, and the reply int is decoded as a boolean.
                    parcel.writeString(token);
                    remote.transact(31, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
    
    /**
     * Code 24. The service receives null if the logger is null. The boolean result is carried as
     * an int.
     */
    public abstract boolean attachLogger(ILogger logger) throws RemoteException;
    
    /**
     * Code 7. It can return null, which is signalled on the wire by a presence int of 0.
     */
    public abstract ScannerModuleInfo getModuleInfo() throws RemoteException;
    
    /**
     * Code 5. The flag is sent as an int, and the long result is returned unchanged.
     */
    public abstract long startStorageScan(boolean stopOnError) throws RemoteException;
    
    /**
     * Code 10. The callback crosses as a binder handle so that the service can call back into the
     * caller's process.
     */
    public abstract boolean registerCallback(IScanCallback scanCallback) throws RemoteException;
    
    /**
     * Code 17. The two Strings are sent in parameter order.
     */
    public abstract boolean setCredentials(String clientName, String clientSecret) throws RemoteException;
    
    /**
     * Code 19. A null Intent is allowed and reaches the service as null.
     */
    public abstract void setSettingsIntent(Intent intent) throws RemoteException;
    
    public abstract void stopScan() throws RemoteException;
    
    /**
     * Code 14. The name is sent first, then the flag as an int.
     */
    public abstract boolean enableModule(String moduleName, boolean enable) throws RemoteException;
    
    public abstract boolean setTokenEndpoint(String url) throws RemoteException;
    
    /**
     * Code 20. A null list reaches the service as null, and an empty list as empty.
     */
    public abstract boolean scanPaths(List<String> paths) throws RemoteException;
    
    public abstract void unregisterCallback(IScanCallback scanCallback) throws RemoteException;
    
    public abstract void removeListener(IScanListener listener) throws RemoteException;
    
    /**
     * Code 8. The listener crosses as a binder handle.
     */
    public abstract boolean addListener(IScanListener listener) throws RemoteException;
    
    /**
     * Code 3. The path is sent first, then the flag, and the reply is a long.
     */
    public abstract long startScanOf(String path, boolean stopOnError) throws RemoteException;
    
    /**
     * Code 6. It carries one long and returns nothing.
     */
    public abstract void cancelScan(long scanId) throws RemoteException;
    
    public abstract long startPackageScan(String packageName) throws RemoteException;
    
    public abstract long startInstalledAppsScan() throws RemoteException;
    
    public abstract long startAppsAndStorageScan(boolean stopOnError) throws RemoteException;
    
    public abstract boolean isScanning(String path) throws RemoteException;
    
    public abstract boolean isAllowed(String key) throws RemoteException;
    
    public abstract boolean registerReporter(IScanReporter scanReporter) throws RemoteException;
    
    public abstract void unregisterReporter(IScanReporter scanReporter) throws RemoteException;
    
    /**
     * Code 18. The long is sent first, then the flag as an int.
     */
    public abstract void setInfectionIgnored(long infectionId, boolean ignored) throws RemoteException;
    
    public abstract boolean excludePaths(List<String> paths) throws RemoteException;
    
    public abstract boolean setAuthType(int authType) throws RemoteException;
    
    public abstract long startDnsCheck() throws RemoteException;
    
    public abstract void cancelDnsCheck(long checkId) throws RemoteException;
    
    /**
     * Code 27. The value crosses as a full 64-bit long.
     */
    public abstract boolean setScanServiceType(long serviceType) throws RemoteException;
    
    public abstract void setRealtime(boolean realtime) throws RemoteException;
    
    /**
     * Code 29. The Notification is optional and precedes the id on the wire.
     */
    public abstract boolean showNotification(Notification notification, int id) throws RemoteException;
    
    public abstract void resetScanner() throws RemoteException;
    
    /**
     * Code 31. One String goes in, and an int-encoded boolean comes back.
     */
    public abstract boolean setBearerToken(String token) throws RemoteException;
}
