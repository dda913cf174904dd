/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * numbered list of options that the user of an interactive tool chooses from.
 */
package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.braledex.i18n.LocalizableMessage;

/** A numbered list of options; the user types the number of one, or of several when allowed. */
public final class Menu<T> {
    private final InteractiveTool app;
    private final List<Option<T>> options = new ArrayList<>();
    private final List<Option<T>> defaultOptions = new ArrayList<>();
    private LocalizableMessage header;
    private LocalizableMessage prompt = LocalizableMessage.raw("Enter choice");
    private Function<String, LocalizableMessage> promptWithDefault;
    private boolean multiSelect;
    private boolean emptyResponse;
    private Option<T> selectedOption;

    public Menu(InteractiveTool app) {
        this.app = app;
    }

    /** Returns an option showing the label, whose choice gives the value. */
    public static <T> Option<T> option(LocalizableMessage label, T value) {
        return new Option<>(label, value);
    }

    public Menu<T> headerMessage(LocalizableMessage header) {
        this.header = header;
        return this;
    }

    /** Sets the prompt, and the one shown with the default choices. */
    public Menu<T> promptMessages(LocalizableMessage prompt, Function<String, LocalizableMessage> promptWithDefault) {
        this.prompt = prompt;
        this.promptWithDefault = promptWithDefault;
        return this;
    }

    /** Lets the user choose several options, their numbers separated by commas. */
    public Menu<T> allowMultiSelect() {
        this.multiSelect = true;
        return this;
    }

    /** Lets the user choose no option. */
    public Menu<T> allowEmptyResponse() {
        this.emptyResponse = true;
        return this;
    }

    public Menu<T> addOption(Option<T> option) {
        options.add(option);
        return this;
    }

    /** Adds an option that is chosen when the user just presses enter. */
    public Menu<T> addDefaultOption(Option<T> option) {
        options.add(option);
        defaultOptions.add(option);
        return this;
    }

    /** Makes an option already added the one chosen when the user just presses enter. */
    public Menu<T> defaultOption(Option<T> option) {
        defaultOptions.clear();
        defaultOptions.add(option);
        return this;
    }

    /**
     * Shows the menu and reads the choice, asking again until it is valid.
     *
     * @return the values of the options chosen
     * @throws ClientException when the input ends
     */
    public Result<T> run() throws ClientException {
        while (true) {
            if (header != null) {
                app.println(header);
            }
            app.println();
            for (int i = 0; i < options.size(); i++) {
                app.println(LocalizableMessage.raw("%3d) %s", i + 1, options.get(i).label));
            }
            app.println();
            final String defaults = String.join(",", defaultOptions.stream()
                    .map(o -> String.valueOf(options.indexOf(o) + 1)).toArray(String[]::new));
            final LocalizableMessage question = defaults.isEmpty() || promptWithDefault == null
                    ? prompt : promptWithDefault.apply(defaults);
            final String answer = promptWithDefault == null
                    ? app.readInput(question, defaults.isEmpty() ? null : defaults)
                    : app.readInputAllowEmpty(question, null);
            final List<Option<T>> chosen = choices(answer.isEmpty() ? defaults : answer);
            if (chosen != null && (!chosen.isEmpty() || emptyResponse) && (multiSelect || chosen.size() == 1)) {
                selectedOption = chosen.isEmpty() ? null : chosen.get(0);
                final List<T> values = new ArrayList<>();
                chosen.forEach(option -> values.add(option.value));
                return new Result<>(values);
            }
            app.println(LocalizableMessage.raw("Invalid choice: %s", answer));
        }
    }

    /** Returns the options of the numbers given, or null when one is not a number of an option. */
    private List<Option<T>> choices(String answer) {
        final List<Option<T>> chosen = new ArrayList<>();
        for (String number : answer.split(",")) {
            if (!number.isBlank()) {
                try {
                    chosen.add(options.get(Integer.parseInt(number.trim()) - 1));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    return null;
                }
            }
        }
        return chosen;
    }

    /** Returns the option chosen first in the last run, or null. */
    public Option<T> getSelectedOption() {
        return selectedOption;
    }

    /** An option of a menu. */
    public static final class Option<T> {
        private final LocalizableMessage label;
        private final T value;

        private Option(LocalizableMessage label, T value) {
            this.label = label;
            this.value = value;
        }

        /** Returns whether the option is shown; every option is. */
        public boolean isVisible() {
            return true;
        }

        /** Returns what choosing the option does: it gives its value. */
        public Callback<T> getCallback() {
            return app -> new Result<>(List.of(value));
        }
    }

    /** What choosing an option does. */
    public interface Callback<T> {
        /**
         * Runs the choice.
         *
         * @throws ClientException if it fails
         */
        Result<T> invoke(InteractiveTool app) throws ClientException;
    }

    /** The values of the options chosen. */
    public static final class Result<T> {
        private final List<T> values;

        private Result(List<T> values) {
            this.values = values;
        }

        /** Returns the value of the first option chosen, or null. */
        public T getValue() {
            return values.isEmpty() ? null : values.get(0);
        }

        public Collection<T> getValues() {
            return values;
        }
    }
}
