package app.printtool.events;

import androidx.appcompat.widget.y_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared UI state; copies starts at 1 and both lists start empty, never null.
 */
public final class LayoutSelection {
    public List<String> names = new ArrayList<>();
    public List<LayoutEntry> entries = new ArrayList<>();
    public String selectedKey = null;
    public y_2 selectedLayout = null;
    public int copies = 1;
}
