package com.teltario.dm;

import com.teltario.dm.IDMServiceStateCallback;

/** Session state callbacks and session control of DMService. */
interface IStatusNotifyRegister {
	void registerStateCallback(IDMServiceStateCallback cb);
	void unregisterStateCallback(IDMServiceStateCallback cb);
	void cancelDMSession();
	void destoryEngine();
}
