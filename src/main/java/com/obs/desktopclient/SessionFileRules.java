/*
 * ServiceHandler that registers a ServiceDefinition made from two table entries plus a
 * caller-given name. It accepts a received file only when the file's sending principal id equals
 * the principal id of a user in the handler's context. Accepted files keep their own name and
 * extension as defaults.
 */
package com.obs.desktopclient;

import java.util.Collection;

public class SessionFileRules extends ServiceHandler {
    /**
     * Holds the same table entry that the constructor passes as the definition's third argument;
     * set as soon as the table is filled.
     */
    private static final String kind;
    private static final String[] strings;

    static {
        // Single-text version of the block decoding, with seed 43 and its own mask table; it fills
        // both entries in order.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char blockSize = 5;
        int pos = -1;

        decoding:
        while (true) {
            pos++;
            char[] block = encoded.substring(pos, pos + blockSize).toCharArray();
            int blockLength = block.length;
            char[] blockChars = block;
            int seed = 43;
            int charIdx = 0;

            while (true) {
                int remaining = blockLength;
                char[] blockChars2 = blockChars;
                int seedCopy = seed;
                blockLength = remaining;

                if (remaining <= charIdx) {
                    String str = new String(blockChars).intern();
                    int lenCopy = blockLength;
                    decoded[index++] = str;

                    if ((pos += blockSize) < encodedLength) {
                        blockSize = encoded.charAt(pos);
                        break;
                    }

                    // kind can be read only after strings is assigned, so the two assignments stay
                    // in this order.
                    strings = decoded;
                    kind = SessionFileRules.strings[0];
                    break decoding;
                }

                char[] chars3 = blockChars;
                int seed3 = seed;
                int idx3 = charIdx;
                char ch = chars3[idx3];
                int mask;
                switch (charIdx % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 106;
                }

                chars3[idx3] = (char) (ch ^ (seed3 ^ mask));
                charIdx++;
            }
        }
    }

    public SessionFileRules(AppContext3 context, String name) {
        // The definition's first and third fields come from the table; only the name varies per
        // instance.
        super(context, new ServiceDefinition(strings[1], name, strings[0], null));
    }

    @Override
    protected boolean accepts(ReceivedFile file) {
        // A file with no sender id, or a context with no user list, is always rejected.
        if (file.getSendingPrincipalId() != null && this.getContext().getUsers() != null) {
            for (UserInfo user : (Collection<UserInfo>) this.getContext().getUsers()) {
                // Returns at the first match, so duplicate users change nothing. Example: users
                // with ids a and b and a sender id b give true.
                if (file.getSendingPrincipalId().equals(user.getPrincipalId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected String getDefaultFileName(ReceivedFile file) {
        return file.getName();
    }

    @Override
    protected String getDefaultFileExtension(ReceivedFile file) {
        return file.getExtension();
    }
}
