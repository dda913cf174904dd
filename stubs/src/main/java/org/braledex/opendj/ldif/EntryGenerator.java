/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: generates
 * sample entries from a template. This stand-in reads the template's "define name=value" lines and
 * its "branch: dn" blocks ([name] tokens replaced by the defined values), and generates the
 * branches, then [numusers] people uid=user.N below ou=People,[suffix]; the template's other
 * constructs are not interpreted.
 */
package org.braledex.opendj.ldif;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/** Generates the entries that a template describes. */
public final class EntryGenerator implements EntryReader, Closeable {
    private static final String[] SURNAMES = { "Martin", "Bernard", "Dubois", "Thomas", "Robert", "Petit" };
    private final Map<String, String> defines = new HashMap<>();
    private final List<List<String>> branches = new ArrayList<>();
    private boolean generateBranches = true;
    private Random random = new Random();
    private List<Entry> entries;
    private int next;

    /**
     * Reads the template.
     *
     * @throws IOException if it cannot be read
     */
    public EntryGenerator(String templatePath) throws IOException {
        List<String> block = null;
        for (String line : Files.readAllLines(Paths.get(templatePath))) {
            if (line.startsWith("define ") && line.contains("=")) {
                String definition = line.substring("define ".length());
                defines.put(definition.substring(0, definition.indexOf('=')).trim(),
                        definition.substring(definition.indexOf('=') + 1).trim());
            } else if (line.startsWith("branch:")) {
                block = new ArrayList<>();
                block.add("dn" + line.substring("branch".length()));
                branches.add(block);
            } else if (line.isBlank()) {
                block = null;
            } else if (block != null) {
                block.add(line);
            }
        }
    }

    public EntryGenerator setGenerateBranches(boolean generateBranches) {
        this.generateBranches = generateBranches;
        return this;
    }

    public EntryGenerator setRandomSeed(int seed) {
        this.random = new Random(seed);
        return this;
    }

    @Override
    public boolean hasNext() throws IOException {
        if (entries == null) {
            entries = generate();
        }
        return next < entries.size();
    }

    @Override
    public Entry readEntry() throws IOException {
        hasNext();
        // Reading past the last generated entry throws IndexOutOfBoundsException from the list
        // here, not the NoSuchElementException that the library's reader throws.
        return entries.get(next++);
    }

    private List<Entry> generate() throws IOException {
        List<Entry> generated = new ArrayList<>();
        if (generateBranches) {
            for (List<String> branch : branches) {
                try (LdifEntryReader reader = new LdifEntryReader(new ByteArrayInputStream(
                        substitute(String.join("\n", branch)).getBytes(StandardCharsets.UTF_8)))) {
                    generated.add(reader.readEntry());
                }
            }
        }
        String suffix = defines.getOrDefault("suffix", "");
        int users = Integer.parseInt(defines.getOrDefault("numusers", "0"));
        for (int i = 0; i < users; i++) {
            String surname = SURNAMES[random.nextInt(SURNAMES.length)];
            generated.add(new LinkedHashMapEntry("uid=user." + i + ",ou=People," + suffix)
                    .addAttribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson")
                    .addAttribute("uid", "user." + i)
                    .addAttribute("cn", "User " + i + " " + surname)
                    .addAttribute("sn", surname));
        }
        return generated;
    }

    private String substitute(String text) {
        String result = text;
        for (Map.Entry<String, String> define : defines.entrySet()) {
            result = result.replace("[" + define.getKey() + "]", define.getValue());
        }
        return result;
    }

    @Override
    public void close() {
    }
}
