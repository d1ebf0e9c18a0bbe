package support;

import android.os.Parcel;
import android.os.Parcelable;

/** A variable of a label layout, with the value that is printed into it. */
public final class LayoutVariable implements Parcelable
{
	/** 0 unknown, 1 input with a default value ('I'), 2 plain input ('X'). */
	public final int type;
	public final String name;
	public final String description;
	public final String format;
	/**
	 * Not final, because the user's input is stored here after the variable is built.
	 */
	public String value;
	
	/**
	 * The public constructor always leaves format null; only the parcel path sets it.
	 */
	public LayoutVariable(int type, String name, String value, String description)
	{
		this(type, name, value, description, null);
	}
	
	private LayoutVariable(int type, String name, String value, String description, String format)
	{
		this.type = type;
		this.name = name;
		this.value = value;
		this.description = description;
		this.format = format;
	}
	
	/** Compares two strings that may be {@code null}. */
	public static boolean equal(String a, String b)
	{
		// Two nulls count as equal; null and a non-null string do not.
		return a == null ? b == null : a.equals(b);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written in the order CREATOR reads them back; changing the order on one side
		// alone swaps the values.
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(value);
		dest.writeString(description);
		dest.writeString(format);
	}
	
	public static final Creator<LayoutVariable> CREATOR = new Creator<LayoutVariable>()
	{
		@Override
		public LayoutVariable createFromParcel(Parcel in)
		{
			return new LayoutVariable(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
		}
		
		@Override
		public LayoutVariable[] newArray(int size)
		{
			return new LayoutVariable[size];
		}
	};
}
