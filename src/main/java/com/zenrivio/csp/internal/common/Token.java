/*
 * Key/value string pair that can be passed through an Android Parcel. writeToParcel writes the key
 * and then the value. CREATOR rebuilds a Token through the Parcel constructor, which reads them
 * back in that order.
 */
package com.zenrivio.csp.internal.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Token implements Parcelable {

	private String key;
	private String value;

	/**
	 * The no-argument constructor starts both fields as empty strings, whereas the two-argument
	 * constructor stores whatever is passed, including null.
	 */
	public Token() {
		key = "";
		value = "";
	}

	public Token(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public Token(Parcel in) {
		readFromParcel(in);
	}

	public String getKey() {
		return key;
	}

	/**
	 * The reads must follow the write order of writeToParcel; swapping the two reads would
	 * exchange key and value.
	 */
	public void readFromParcel(Parcel in) {
		final String tmpKey = in.readString();
		final String tmpValue = in.readString();
		setKey(tmpKey);
		setValue(tmpValue);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "Token information -- Key = \"" + getKey() + "\" -- Value = \"" + getValue() + "\" --";
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getKey());
		out.writeString(getValue());
	}

	public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
		@Override
		public Token createFromParcel(Parcel in) {
			return new Token(in);
		}

		@Override
		public Token[] newArray(int size) {
			return new Token[size];
		}
	};
}
