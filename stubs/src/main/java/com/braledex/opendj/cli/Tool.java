/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * base of a command-line tool, its output streams and its argument parsing.
 */
package com.braledex.opendj.cli;

import java.io.OutputStream;
import java.io.PrintStream;

import org.braledex.i18n.LocalizableMessage;

/** A command-line tool: {@link Utils#runTool} runs it and turns its ClientException into a message and exit code. */
public abstract class Tool {
    private final PrintStream out;
    private final PrintStream err;
    private ArgumentParser parser;

    protected Tool(OutputStream out, OutputStream err) {
        this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
        this.err = err instanceof PrintStream ? (PrintStream) err : new PrintStream(err, true);
    }

    /**
     * Runs the tool.
     *
     * @return the code the tool ends with
     * @throws ClientException when the tool fails
     */
    public abstract ReturnCode run(String... args) throws ClientException;

    public PrintStream getOutputStream() {
        return out;
    }

    public PrintStream getErrStream() {
        return err;
    }

    /** Returns whether the tool may ask its user questions; a tool that reads no answer may not. */
    public boolean mayPrompt() {
        return false;
    }

    /**
     * Asks a yes or no question; a tool that may not prompt takes the default answer.
     *
     * @throws ClientException if the answer cannot be read
     */
    public boolean confirmAction(LocalizableMessage prompt, boolean defaultValue) throws ClientException {
        return defaultValue;
    }

    public PrintStream getErrorStream() {
        return err;
    }

    /** Returns whether the tool prints only errors; a tool with a --quiet option says when. */
    public boolean isQuiet() {
        return false;
    }

    /**
     * Parses the command line.
     *
     * @throws WrongUsageException if the command line is not valid
     * @throws ClientException with SUCCESS_NOP when the usage or version was asked for and printed
     */
    protected void parseArguments(ArgumentParser parser, String... args) throws ClientException {
        this.parser = parser;
        try {
            parser.parseArguments(args);
        } catch (ArgumentException e) {
            throw new WrongUsageException(ReturnCode.ERROR_USER_DATA, e.getMessageObject());
        }
        if (parser.usageOrVersionDisplayed()) {
            throw new ClientException(ReturnCode.SUCCESS_NOP, LocalizableMessage.EMPTY);
        }
    }

    /** Returns the usage of the last command line parsed, or null. */
    String getUsage() {
        return parser == null ? null : parser.getUsage();
    }

    public void println() {
        out.println();
    }

    public void println(LocalizableMessage message) {
        out.println(message);
    }

    public void printlnNoWrap(LocalizableMessage message) {
        out.println(message);
    }

    public void errPrintln() {
        err.println();
    }

    public void errPrintln(LocalizableMessage message) {
        err.println(message);
    }

    public void print(LocalizableMessage message) {
        out.print(message);
    }

    /** Prints the message after the given number of spaces. */
    public void println(LocalizableMessage message, int indent) {
        out.println(" ".repeat(indent) + message);
    }

    public void printlnSurroundedByBlankLines(LocalizableMessage message) {
        out.println();
        out.println(message);
        out.println();
    }

    /** Prints the message on the error stream after the given number of spaces. */
    public void errPrintln(LocalizableMessage message, int indent) {
        err.println(" ".repeat(indent) + message);
    }

    public void errPrintlnSurroundedByBlankLines(LocalizableMessage message) {
        err.println();
        err.println(message);
        err.println();
    }

    /** Returns whether the tool prints its verbose messages; it does not, unless a tool says so. */
    public boolean isVerbose() {
        return false;
    }

    /** Prints the message on the error stream when the tool is verbose. */
    public void errPrintVerboseMessage(LocalizableMessage message) {
        if (isVerbose()) {
            err.println(message);
        }
    }

    /** Prints a log line on the error stream when the tool is verbose. */
    protected void logVerboseMessage(String message) {
        if (isVerbose()) {
            err.println(message);
        }
    }
}
