/*
 * Carries the content and settings of a user-facing alert dialog as a Parcelable, so it can be
 * passed between components through a Parcel: message text, display time bounds, single-choice
 * options, input and echo types, default input, title, icon and button labels. writeToParcel and
 * readFromParcel must handle the same fields in the same order. CREATOR rebuilds an instance
 * through the private constructor, which delegates to readFromParcel.
 */
package com.teltario.dm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * UI Alert message containers
 * 
 */
public class UIAlertParaDescriptor implements Parcelable {
    /**
     * Indicates the message to be displayed to the user.
     */
    public String mDialogContent;

    /**
     * Indicates the maximum time for displaying the message to the user.
     */
    public int mMaxTime;

    /**
     * Indicates the minimal time for displaying the message to the user
     */
    public int mMinTime;

    /**
     * Typed options are available to the user on the client UI, user has to
     * choose one of them (single choice, e.g. Yes/No)
     */
    public String[] mChoiceOptions;

    /**
     * indicates the index of previously selected item.
     */
    public int mChoicedFlag;

    /**
     * Specifies the type of user input expected if any.
     */
    public String mInputType;

    /**
     * Specifies how the user input should be echoed.
     */
    public String mEchoType;

    /**
     * Specifies the default value of the user input.
     */
    public String mDefaultInput;

    /**
     * Starts empty rather than null, so an instance built with the no-argument constructor writes
     * an empty title unless one is set; reading from a Parcel replaces it with whatever was
     * written.
     */
    public String mTitle = "";

    /**
     * Holds -1 until it is set or read from a Parcel.
     */
    public int mIcon = -1;

    public String mPositiveButtonText;

    public String mNegativeButtonText;

    public UIAlertParaDescriptor(){
        super();
    }

    private UIAlertParaDescriptor(final Parcel pIn){
        super();
        this.readFromParcel(pIn);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later value. Strings and the choice array come back
     * null when null was written.
     */
    public void readFromParcel(final Parcel pIn){
        this.mDialogContent = pIn.readString();
        this.mMaxTime = pIn.readInt();
        this.mMinTime = pIn.readInt();
        this.mChoiceOptions = pIn.readStringArray();
        this.mChoicedFlag = pIn.readInt();
        this.mInputType = pIn.readString();
        this.mEchoType = pIn.readString();
        this.mDefaultInput = pIn.readString();

        this.mTitle = pIn.readString();
        this.mIcon = pIn.readInt();
        this.mPositiveButtonText = pIn.readString();
        this.mNegativeButtonText = pIn.readString();
    }

    /**
     * Reports no special contents such as file descriptors, so the flag mask is 0.
     */
    public int describeContents(){
        return 0;
    }

    /**
     * pFlags is not used; the layout is fixed and must match readFromParcel field for field.
     */
    public void writeToParcel(final Parcel pDest,final int pFlags){
        pDest.writeString(this.mDialogContent);
        pDest.writeInt(this.mMaxTime);
        pDest.writeInt(this.mMinTime);
        pDest.writeStringArray(this.mChoiceOptions);
        pDest.writeInt(this.mChoicedFlag);
        pDest.writeString(this.mInputType);
        pDest.writeString(this.mEchoType);
        pDest.writeString(this.mDefaultInput);

        pDest.writeString(this.mTitle);
        pDest.writeInt(this.mIcon);
        pDest.writeString(this.mPositiveButtonText);
        pDest.writeString(this.mNegativeButtonText);
    }

    /**
     * Required by the Parcelable contract. createFromParcel goes through the private constructor,
     * and newArray returns an array of nulls of the requested size.
     */
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<UIAlertParaDescriptor> CREATOR =
            new Parcelable.Creator<UIAlertParaDescriptor>() {
                public UIAlertParaDescriptor createFromParcel(Parcel pIn){
                    return new UIAlertParaDescriptor(pIn);
                }

                public UIAlertParaDescriptor[] newArray(int pSize){
                    return new UIAlertParaDescriptor[pSize];
                }
            };
}
