/*
 * Exposes e-mail account settings and the name, user and password of an APN entry as
 * device-management nodes, with one node per handler chosen by a handle type fixed at
 * construction. Types 0 to 7 go to an IManageEMail remote service: each read or write first calls
 * createEmailService, which binds on a worker thread and polls until mEmailConnection delivers the
 * interface, then makes one getter or setter call and ends with destroyEmailService, which unbinds
 * and clears the reference. Types 8 to 10 skip the service and load a MobileConnectionList
 * instead. mEmailService and bindEmailServiceSuccess are shared between the calling thread, the
 * bind and unbind threads and the connection callbacks.
 */
package com.teltario.dm.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.dm.IManageEMail;
import com.teltario.dm.settings.MobileConnectionList;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EmailPrefsHandler implements NodeIoHandler{
    private Context mContext = null;
    private IManageEMail mEmailService = null;
    /**
     * Holds -1 only until the constructor stores a type from 0 to 10; 7 is the last service-backed
     * type, and 1 and 10 are the password nodes.
     */
    private int mHandleType = -1;
    
    /**
     * True from a successful bindService until the unbinding thread clears it; while it is true
     * the binding thread skips bindService.
     */
    private boolean bindEmailServiceSuccess = false;
    /**
     * The platform calls back here after bindService; the polling loop in createEmailService ends
     * as soon as onServiceConnected stores a non-null interface.
     */
    private ServiceConnection mEmailConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	DMLog.logD(this, "onServiceConnected() starts..........");
        	
        	// Storing the interface is what releases the wait in createEmailService; a null result
        	// leaves that loop polling until its timeout.
        	mEmailService = IManageEMail.Stub.asInterface(service);

        	if(mEmailService == null)
        		DMLog.logE(getClass().getSimpleName(), "onServiceConnected(), mService is null!");
        	
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mEmailService = null;
		}
    };
    
    /**
     * Rejects any type outside 0 to 10, the range both switches handle, and a null context, which
     * binding and the APN list both need.
     */
    public EmailPrefsHandler(int handletype, Context context) throws VdmException{
        super();
        if (handletype < 0 || handletype >= 11)
            throw new VdmException("*** Non-Support handle type, type="
                    + handletype + " ***");
        if (null == context)
            throw new VdmException("*** context is NULL ***");

        mHandleType = handletype;
        mContext = context;
    }

    // Password nodes must not have their values written to the log
    private boolean isPasswordType() {
        return mHandleType == 1 || mHandleType == 10;
    }
    
    @Override
    public int read(int offset, byte[] data) throws VdmException {
        // Starting at 0 means a null value reads as zero bytes rather than as a failure.
        int readNum = 0;
        byte[] bytes = null;
        
        // types 0..7 are served by the e-mail service, 8..10 by the preferred APN
        if(mHandleType <= 7)
        	createEmailService();
        
        try{
            switch (mHandleType) {
            case 0: // receive user name
                bytes = mEmailService.getRecvUserName() != null ? mEmailService.getRecvUserName().getBytes() : null;
                break;
            case 1: // receive password
                bytes = mEmailService.getRecvPassword() != null ? mEmailService.getRecvPassword().getBytes() : null;
                break;
            case 2: // receive host
                bytes = mEmailService.getRecvHost() != null ? mEmailService.getRecvHost().getBytes() : null;
                break;
            case 3: // receive port
                // Ports come back as ints, so no null check is needed: 993 becomes the three bytes
                // "993".
                bytes = String.valueOf(mEmailService.getRecvPort()).getBytes();
                break;
            case 4: // receive protocol
                bytes = mEmailService.getRecvProtocol() != null ? mEmailService.getRecvProtocol().getBytes() : null;
                break;
            case 5: // send host
                bytes = mEmailService.getSendHost() != null ? mEmailService.getSendHost().getBytes() : null;
                break;
            case 6: // send port
                bytes = String.valueOf(mEmailService.getSendPort()).getBytes();
                break;
            case 7: // reply address
                bytes = mEmailService.getReplyAddr() != null ? mEmailService.getReplyAddr().getBytes() : null;
                break;
            case 8: // APN name
                // The list is built with true and read only when it holds exactly one entry; zero
                // or several entries leave bytes null, so the read returns 0.
                MobileConnectionList preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	bytes=(preferAPN.get(0).getApn()==null?null:preferAPN.get(0).getApn().getBytes());
                }
                break;
            case 9: // APN user name
            	preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	bytes=(preferAPN.get(0).getUser()==null?null:preferAPN.get(0).getUser().getBytes());
                }
                break;
            case 10: // APN password
            	preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	bytes=(preferAPN.get(0).getPassword()==null?null:preferAPN.get(0).getPassword().getBytes());
                }
                break;
            
            default:
                throw new VdmException("*** Non-Support handle type, type="
                        + mHandleType + " ***");
            }
            DMLog.logI(this,
                    "***** bytes is "
                            + (bytes == null ? "null" : (isPasswordType() ? "******" : new String(bytes)))
                            + " *****");

            // Every outcome below reaches the unbinding after the try.
            if (bytes == null) {
                DMLog.logD(this, "***** bytes is NULL *****");
            } else {
                if (null == data) {
                    DMLog.logD(this, "***** data is NULL *****");
                    // A null buffer is a size query: the full value length is returned whatever
                    // the offset, e.g. 4 for "imap".
                    readNum = bytes.length;
                } else {

                    // Copies at most data.length - offset bytes from data[offset]: for "imap" in a
                    // 10-byte buffer at offset 2, four bytes land in data[2..5] and 4 is returned;
                    // at offset 8 only "im" fits and 2 is returned.
                    ByteArrayInputStream baIn = new ByteArrayInputStream(bytes);
                    // With an empty value, ByteArrayInputStream.read returns -1, read as 0 bytes.
                    readNum = Math.max(baIn.read(data, offset, data.length - offset), 0);
                    baIn.close();
                }
            }
        }catch(RemoteException e){
        	// A failed remote call is logged, the service is unbound below and the read fails.
        	DMLog.logE(getClass().getSimpleName(), e.toString());
        	readNum = -1;
        }catch (IOException e) {
            DMLog.logE(getClass().getSimpleName(), e.toString());
        }
        
        if(mHandleType <= 7)
        	destroyEmailService();
        // Only the RemoteException path sets a negative count, because the copy above is clamped
        // at 0, so only that path reaches this exception.
        if (readNum < 0)
            throw new VdmException("*** Read from Email failed, type=" + mHandleType + " ***");
        return readNum;
    }

    @Override
    public void write(int offset, byte[] data, int totalSize)throws VdmException {
        boolean success = false;

        // A null buffer returns normally before any binding, so nothing is written and no error is
        // raised.
        if (null == data) {
            DMLog.logE(getClass().getSimpleName(), "***** data is NULL *****");
            return;
        }

        if(mHandleType <= 7)
        	createEmailService();
        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            // Takes everything from offset to the end of data and decodes it with the platform
            // default charset; an offset past the end throws IndexOutOfBoundsException, which is
            // caught below as a failed write.
            baOut.write(data, offset, data.length - offset);
            baOut.close();
            String strWrite = baOut.toString();

            if (null == strWrite) {
                return;
            }
            DMLog.logI(getClass().getSimpleName(), "***** strWrite="
                            + (isPasswordType() ? "******" : strWrite)
                            + " *****");

            switch (mHandleType) {
            case 0:
                success = mEmailService.setRecvUserName(strWrite);
                break;
            case 1:
                success = mEmailService.setRecvPassword(strWrite);
                break;
            case 2:
                success = mEmailService.setRecvHost(strWrite);
                break;
            case 3:
                // Port nodes must carry decimal text: "995" sets 995, while "99x" throws
                // NumberFormatException, which becomes a failed write.
                success = mEmailService.setRecvPort(Integer.parseInt(strWrite));
                break;
            case 4:
                success = mEmailService.setRecvProtocol(strWrite);
                break;
            case 5:
                success = mEmailService.setSendHost(strWrite);
                break;
            case 6:
                success = mEmailService.setSendPort(Integer.parseInt(strWrite));
                break;
            case 7:
                success = mEmailService.setReplyAddr(strWrite);
                break;
            case 8:
            	// Sets the field on the single listed entry and saves it; with zero or several
            	// entries success stays false and the write fails.
            	MobileConnectionList preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	preferAPN.get(0).setApn(strWrite);
                	preferAPN.get(0).save();
                	success=true;
                }
                break;
            case 9:
            	preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	preferAPN.get(0).setUser(strWrite);
                	preferAPN.get(0).save();
                	success=true;
                }
                break;
            case 10:
            	preferAPN=new MobileConnectionList(mContext,true);
                if(preferAPN.size()==1){
                	preferAPN.get(0).setPassword(strWrite);
                	preferAPN.get(0).save();
                	success=true;
                }
                break;
            
            default:
                throw new VdmException("*** Non-Support handle type, type="
                        + mHandleType + " ***");
            }
        } catch(IndexOutOfBoundsException | NumberFormatException e){
            success = false;
            DMLog.logE(getClass().getSimpleName(), e.toString());
        }
        catch (IOException e) {
            success = false;
            DMLog.logE(getClass().getSimpleName(), e.toString());
        }catch (RemoteException e) {
            success = false;
            DMLog.logE(getClass().getSimpleName(), e.toString());
        }

        if(mHandleType <= 7)
        	destroyEmailService();
        
        // A failed set is logged and reported to the caller.
        if (!success) {
            DMLog.logE(getClass().getSimpleName(),
                    "***** Write to Email failed, type=" + mHandleType
                            + " *****");
            throw new VdmException("*** Write to Email failed, type=" + mHandleType + " ***");
        }

    }
    
    // Binds on a worker thread and blocks until the service is connected, for at most 10 s
    private void createEmailService() throws VdmException {
    	// The thread returns right after bindService; the connection itself arrives later through
    	// mEmailConnection. If bindEmailServiceSuccess is already true it does nothing, and the
    	// wait then depends on an existing connection.
    	new Thread() {
			@Override
			public void run() {
				if (!bindEmailServiceSuccess) {
					// The Intent uses the interface's fully qualified class name as its action.
					bindEmailServiceSuccess = mContext.bindService(new Intent(IManageEMail.class.getName()),
							mEmailConnection, Context.BIND_AUTO_CREATE);
					if (!bindEmailServiceSuccess) {
						DMLog.logE(getClass().getSimpleName(),
								"onCreate(), bind service fail!");
						return;
					}
				}

			}
		}.start();
		
        // Polls once a second until onServiceConnected sets mEmailService; a binding that failed
        // or never connects fails the read or write.
        for(int waited = 0; mEmailService == null; waited++){
            // Counts completed sleeps: a connection after 2.5 s ends the loop at the fourth check,
            // after three sleeps; ten sleeps without one throw.
            if (waited == 10)
                throw new VdmException("*** Email service not connected ***");
            try {
                DMLog.logI(getClass().getSimpleName(), "createEmailService(), connecting mEmailService !");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only printed; polling continues with the same count.
                e.printStackTrace();
            }
        }
    }
    
    private void destroyEmailService(){
    	// Unbinding and clearing the flag and the reference happen on another thread; this
    	// method waits for it, so the next createEmailService binds anew.
    	Thread unbind = new Thread() {
			@Override
			public void run() {
				mContext.unbindService(mEmailConnection);
				bindEmailServiceSuccess = false;
				mEmailService = null;
			}
		};
    	unbind.start();
    	try {
    		unbind.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}

    }
}
