/*
 * Parcels a RESOURCE's name and URI; createFromParcel reads them back in the order writeToParcel
 * writes them.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A RESOURCE of an OMA CP APPLICATION.
 */
public class Resource implements Parcelable {
	private String mName;
	private String mUri;

	public Resource(String pName, String pUri) {
		mName = pName;
		mUri = pUri;
	}

	public String getName() {
		return mName;
	}

	public String getUri() {
		return mUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOut, int pFlags) {
		pOut.writeString(mName);
		pOut.writeString(mUri);
	}

	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
		public Resource createFromParcel(Parcel pIn) {
			return new Resource(pIn.readString(), pIn.readString());
		}

		public Resource[] newArray(int pSize) {
			return new Resource[pSize];
		}
	};
}
