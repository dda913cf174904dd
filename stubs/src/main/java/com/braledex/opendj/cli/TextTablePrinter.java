/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * prints a table as aligned text columns.
 */
package com.braledex.opendj.cli;

import java.io.PrintStream;
import java.util.ArrayList;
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
        final List<List<String>> wrapped = new ArrayList<>();
        int lines = 1;
        for (int i = 0; i < widths.length; i++) {
            wrapped.add(wrap(i < cells.size() ? cells.get(i) : "", widths[i]));
            lines = Math.max(lines, wrapped.get(i).size());
        }
        for (int l = 0; l < lines; l++) {
            final StringBuilder line = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                if (i > 0) {
                    line.append(before).append(columnSeparator).append(after);
                }
                final String cell = l < wrapped.get(i).size() ? wrapped.get(i).get(l) : "";
                final String padding = " ".repeat(widths[i] - cell.length());
                final boolean right = justifications.get(i) == Justify.RIGHT;
                line.append(right ? padding + cell : cell + padding);
            }
            out.println(line.toString().stripTrailing());
        }
    }

    /** Splits the text into lines no longer than the width, at spaces where it can. */
    private static List<String> wrap(String text, int width) {
        final List<String> lines = new ArrayList<>();
        String rest = text;
        while (rest.length() > width && width > 0) {
            int cut = rest.lastIndexOf(' ', width);
            cut = cut > 0 ? cut : width;
            lines.add(rest.substring(0, cut).stripTrailing());
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(rest);
        return lines;
    }
}
