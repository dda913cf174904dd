/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * tool that asks its user questions, reading the answers from the standard input.
 */
package com.braledex.opendj.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.braledex.i18n.LocalizableMessage;

/** A tool that asks questions and reads the answers, one line each, from the standard input. */
public abstract class InteractiveTool extends Tool {
    private BufferedReader in;

    protected InteractiveTool(OutputStream out, OutputStream err) {
        super(out, err);
    }

    /**
     * Parses a command line that holds no argument.
     *
     * @throws ClientException if it cannot be parsed
     */
    protected void parseArguments(ArgumentParser parser) throws ClientException {
        parseArguments(parser, new String[0]);
    }

    /**
     * Asks a yes or no question.
     *
     * @return the answer, or the default one when the user just presses enter
     * @throws ClientException when the input ends
     */
    public boolean confirmAction(LocalizableMessage prompt, boolean defaultValue) throws ClientException {
        while (true) {
            final String answer = readInput(prompt, defaultValue ? "yes" : "no").toLowerCase();
            if (answer.equals("yes") || answer.equals("y")) {
                return true;
            } else if (answer.equals("no") || answer.equals("n")) {
                return false;
            }
        }
    }

    /**
     * Asks for a value.
     *
     * @return the line typed, or the default value when it is empty
     * @throws ClientException when the input ends
     */
    public String readInput(LocalizableMessage prompt, String defaultValue) throws ClientException {
        return readInputAllowEmpty(prompt, defaultValue);
    }

    /**
     * Asks for a value, showing the default one.
     *
     * @return the line typed, or the default value when it is empty; empty when there is no default
     * @throws ClientException when the input ends
     */
    public String readInputAllowEmpty(LocalizableMessage prompt, Object defaultValue) throws ClientException {
        print(defaultValue != null ? LocalizableMessage.raw("%s [%s]: ", prompt, defaultValue)
                : LocalizableMessage.raw("%s ", prompt));
        final String answer = readLine().trim();
        return answer.isEmpty() && defaultValue != null ? defaultValue.toString() : answer;
    }

    /**
     * Asks for a password; it is read from the console without echo when there is one.
     *
     * @throws ClientException when the input ends
     */
    public char[] readPassword(LocalizableMessage prompt) throws ClientException {
        print(LocalizableMessage.raw("%s ", prompt));
        if (System.console() != null && in == null) {
            final char[] password = System.console().readPassword();
            if (password != null) {
                return password;
            }
        }
        return readLine().toCharArray();
    }

    private String readLine() throws ClientException {
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in));
            }
            final String line = in.readLine();
            if (line == null) {
                throw new ClientException(ReturnCode.ERROR_USER_CANCELLED, LocalizableMessage.raw("No more input"));
            }
            return line;
        } catch (IOException e) {
            throw new ClientException(ReturnCode.ERROR_UNEXPECTED, e);
        }
    }
}
