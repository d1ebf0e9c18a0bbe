package androidx.appcompat.widget;

import support.LayoutVariable;

import java.util.ArrayList;
import java.util.List;

/** The app's layout holder: a layout name and its variables. */
public final class y_2
{
	/** The layout name. */
	public final String a;
	/** The variables of the layout. */
	public List<LayoutVariable> b = new ArrayList<>();
	
	public y_2(String name)
	{
		a = name;
	}
}
