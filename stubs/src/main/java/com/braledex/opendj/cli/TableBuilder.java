/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * collects the headings and rows of a table that a TextTablePrinter then prints.
 */
package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;

/** Builds a table row by row, cell by cell. */
public final class TableBuilder {
    private final List<LocalizableMessage> headings = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();
    private final List<Integer> sortKeys = new ArrayList<>();

    /** Appends the given column headings. */
    public TableBuilder appendHeadings(LocalizableMessage... headings) {
        this.headings.addAll(Arrays.asList(headings));
        return this;
    }

    /** Sorts the rows by the given column when printed; a negative column is ignored. */
    public TableBuilder addSortKey(int column) {
        if (column >= 0) {
            sortKeys.add(column);
        }
        return this;
    }

    /** Starts a new row. */
    public TableBuilder startRow() {
        rows.add(new ArrayList<>());
        return this;
    }

    /** Starts a new row holding the given cells. */
    public TableBuilder appendRow(Object... cells) {
        startRow();
        for (Object cell : cells) {
            appendCell(cell);
        }
        return this;
    }

    /** Appends a cell to the current row; a null value prints as an empty cell. */
    public TableBuilder appendCell(Object value) {
        if (rows.isEmpty()) {
            startRow();
        }
        rows.get(rows.size() - 1).add(value);
        return this;
    }

    /** Prints the table, its rows sorted by the sort keys, with the given printer. */
    public void print(TextTablePrinter printer) {
        final List<List<String>> cells = new ArrayList<>();
        rows.stream().sorted(rowOrder()).forEach(row -> {
            final List<String> line = new ArrayList<>();
            row.forEach(cell -> line.add(cell == null ? "" : cell.toString()));
            cells.add(line);
        });
        final List<String> titles = new ArrayList<>();
        headings.forEach(heading -> titles.add(heading == null ? "" : heading.toString()));
        printer.print(titles, cells);
    }

    private Comparator<List<Object>> rowOrder() {
        Comparator<List<Object>> order = (a, b) -> 0;
        for (int column : sortKeys) {
            order = order.thenComparing(row -> column < row.size() ? row.get(column) : null, TableBuilder::compareCells);
        }
        return order;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareCells(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
