/*
 * Parcels an OMA CP APPLICATION together with its RESOURCE and APPAUTH lists. createFromParcel
 * reads the fields in exactly the order writeToParcel writes them.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An OMA CP APPLICATION characteristic (the DM server account), as the provisioning app hands it
 * over through IDmPersister.
 */
public class Application implements Parcelable {
	public String name;
	public String address;
	public String provider_ID;
	public boolean init;
	public ArrayList<Resource> resourceList = new ArrayList<Resource>();
	public ArrayList<AppAuth> appauthList = new ArrayList<AppAuth>();

	public Application() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOut, int pFlags) {
		pOut.writeString(name);
		pOut.writeString(address);
		pOut.writeString(provider_ID);
		// The boolean travels as an int, 1 or 0; any non-zero value reads back as true.
		pOut.writeInt(init ? 1 : 0);
		pOut.writeTypedList(resourceList);
		pOut.writeTypedList(appauthList);
	}

	public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>() {
		public Application createFromParcel(Parcel pIn) {
			Application app = new Application();
			app.name = pIn.readString();
			app.address = pIn.readString();
			app.provider_ID = pIn.readString();
			app.init = pIn.readInt() != 0;
			// The typed lists are read into the lists that the new Application already created,
			// using each element type's CREATOR.
			pIn.readTypedList(app.resourceList, Resource.CREATOR);
			pIn.readTypedList(app.appauthList, AppAuth.CREATOR);
			return app;
		}

		public Application[] newArray(int pSize) {
			return new Application[pSize];
		}
	};
}
