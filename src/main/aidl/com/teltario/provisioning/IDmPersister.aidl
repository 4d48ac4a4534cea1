package com.teltario.provisioning;

import com.teltario.provisioning.oma.Application;

/** Lets the OMA CP provisioning app write a DM account. */
interface IDmPersister {
	void setDMProvisioning(in Application app);
}
