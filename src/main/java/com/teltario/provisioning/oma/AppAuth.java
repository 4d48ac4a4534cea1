/*
 * Carries an OMA CP APPAUTH between processes as a Parcelable, with its five strings written and
 * read in the same order.
 */
package com.teltario.provisioning.oma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An APPAUTH of an OMA CP APPLICATION; AAuthData is Base64 text.
 */
public class AppAuth implements Parcelable {
	private String mAAuthLevel;
	private String mAAuthType;
	private String mAAuthName;
	private String mAAuthSecret;
	private String mAAuthData;

	public AppAuth(String pLevel, String pType, String pName, String pSecret, String pData) {
		mAAuthLevel = pLevel;
		mAAuthType = pType;
		mAAuthName = pName;
		mAAuthSecret = pSecret;
		mAAuthData = pData;
	}

	public String getAAuthLevel() {
		return mAAuthLevel;
	}

	public String getAAuthType() {
		return mAAuthType;
	}

	public String getAAuthName() {
		return mAAuthName;
	}

	public String getAAuthSecret() {
		return mAAuthSecret;
	}

	public String getAAuthData() {
		return mAAuthData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOut, int pFlags) {
		pOut.writeString(mAAuthLevel);
		pOut.writeString(mAAuthType);
		pOut.writeString(mAAuthName);
		pOut.writeString(mAAuthSecret);
		pOut.writeString(mAAuthData);
	}

	public static final Parcelable.Creator<AppAuth> CREATOR = new Parcelable.Creator<AppAuth>() {
		public AppAuth createFromParcel(Parcel pIn) {
			// Java evaluates arguments left to right, so the five reads fill level, type, name,
			// secret and data in the order writeToParcel wrote them; the two methods must be
			// changed together.
			return new AppAuth(pIn.readString(), pIn.readString(), pIn.readString(), pIn.readString(),
					pIn.readString());
		}

		public AppAuth[] newArray(int pSize) {
			return new AppAuth[pSize];
		}
	};
}
