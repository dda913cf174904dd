/*
 * Decodes each trailing command-line argument as a CSN and prints one JSON object per argument, in
 * argument order, without line wrapping. A valid CSN is printed in the CSN's own JSON form. An
 * invalid one yields an object holding the original value and an error message, so one bad
 * argument does not stop the others.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.evdevex.messages.ServerMessages.ERR_DSREPL_DECODE_CSN_INVALID_CSN;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.server.replication.common.CSN;

public final class DecodeCsnSubCommand implements DsReplSubCommand {

    private final ArgumentParser parser;
    private final Tool tool;

    DecodeCsnSubCommand(ArgumentParser parser, Tool tool) {
        this.parser = parser;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        for (String csn : parser.getTrailingArguments()) {
            if (CSN.isValid(csn)) {
                tool.printlnNoWrap(LocalizableMessage.raw(CSN.valueOf(csn).toJson().toString()));
            } else {
                // The invalid input is echoed under "value" so each error line can be matched to
                // its argument.
                tool.printlnNoWrap(LocalizableMessage.raw(json(object(
                    field("value", csn),
                    field("error", ERR_DSREPL_DECODE_CSN_INVALID_CSN.get().toString())
                )).toString()));
            }
        }
    }
}
