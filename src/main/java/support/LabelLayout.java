package support;

import java.util.ArrayList;
import java.util.List;

/** The app's layout holder: a layout name and its variables. */
public final class LabelLayout
{
	/** The layout name. */
	public final String name;
	/** The variables of the layout. */
	public List<LayoutVariable> variables = new ArrayList<>();
	
	/**
	 * The variable list starts empty and stays replaceable, so it can be filled once the layout is
	 * loaded.
	 */
	public LabelLayout(String name)
	{
		this.name = name;
	}
}
