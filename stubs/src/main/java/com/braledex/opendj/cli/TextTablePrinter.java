/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * prints a table as aligned text columns.
 */
package com.braledex.opendj.cli;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Prints the table of a TableBuilder as text, one line per row, its columns padded to one width. */
public final class TextTablePrinter {
    /** How the text of a column is aligned. */
    public enum Justify {
        LEFT, RIGHT
    }

    private final PrintStream out;
    private final Map<Integer, Justify> justifications = new HashMap<>();
    private final Map<Integer, Integer> maxWidths = new HashMap<>();
    private String columnSeparator = " ";
    private boolean displayHeadings = true;

    public TextTablePrinter(PrintStream out) {
        this.out = out;
    }

    /** Sets the text printed between two columns. */
    public TextTablePrinter columnSeparator(String separator) {
        this.columnSeparator = separator;
        return this;
    }

    /** Tells whether the headings are printed, followed by a line of dashes. */
    public TextTablePrinter displayHeadings(boolean displayHeadings) {
        this.displayHeadings = displayHeadings;
        return this;
    }

    /** Aligns the given column; columns are left-justified by default. */
    public TextTablePrinter columnJustify(int column, Justify justify) {
        justifications.put(column, justify);
        return this;
    }

    /** Caps the width of the given column; a longer text goes on to the next lines. */
    public TextTablePrinter columnWidth(int column, int maxWidth) {
        maxWidths.put(column, maxWidth);
        return this;
    }

    void print(List<String> headings, List<List<String>> rows) {
        int columns = displayHeadings ? headings.size() : 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row.size());
        }
        final int[] widths = new int[columns];
        if (displayHeadings) {
            for (int i = 0; i < headings.size(); i++) {
                widths[i] = headings.get(i).length();
            }
        }
        for (List<String> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }
        for (int i = 0; i < columns; i++) {
            widths[i] = Math.min(widths[i], maxWidths.getOrDefault(i, widths[i]));
        }
        if (displayHeadings) {
            printLine(headings, widths, " ", " ");
            final String[] dashes = new String[columns];
            for (int i = 0; i < columns; i++) {
                dashes[i] = "-".repeat(widths[i]);
            }
            printLine(List.of(dashes), widths, "-", "-");
        }
        for (List<String> row : rows) {
            printLine(row, widths, " ", " ");
        }
        out.flush();
    }

    private void printLine(List<String> cells, int[] widths, String before, String after) {
        for (int from = 0; from == 0 || isLonger(cells, widths, from); from++) {
            final StringBuilder line = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                if (i > 0) {
                    line.append(before).append(columnSeparator).append(after);
                }
                final String text = i < cells.size() ? cells.get(i) : "";
                final int start = Math.min(text.length(), from * widths[i]);
                final String cell = text.substring(start, Math.min(text.length(), start + widths[i]));
                final String padding = " ".repeat(widths[i] - cell.length());
                final boolean right = justifications.get(i) == Justify.RIGHT;
                line.append(right ? padding + cell : cell + padding);
            }
            out.println(line.toString().stripTrailing());
        }
    }

    /** Returns whether a cell of the row holds more text than the given number of lines of its column. */
    private static boolean isLonger(List<String> cells, int[] widths, int lines) {
        for (int i = 0; i < cells.size() && i < widths.length; i++) {
            if (cells.get(i).length() > lines * widths[i]) {
                return true;
            }
        }
        return false;
    }
}
