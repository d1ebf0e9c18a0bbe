package app.printtool.events;

import support.LabelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable selection state: layout names, printer entries, the chosen printer and layout, both
 * unset at first, and a copy count of 1.
 */
public final class LayoutSelection {
    public List<String> layoutNames = new ArrayList<>();
    public List<LayoutEntry> printers = new ArrayList<>();
    public String selectedPrinter = null;
    public LabelLayout selectedLayout = null;
    public int copies = 1;
}
