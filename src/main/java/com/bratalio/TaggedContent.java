package com.bratalio;

public class TaggedContent implements Entry {
    public static final String TYPE_TAG;

    private String label;
    private Payload content;

    private static final String[] strings;

    static {
        // Decodes the packed string table: each chunk is prefixed by its length and XOR-masked.
        String[] parts = new String[2];
        int count = 0;
        String strTop = "";
        int depth = "".length();
        int c = 6;
        int strIdx = -1;
        while (true) {
            strIdx++;
            char[] ch = strTop.substring(strIdx, strIdx + c).toCharArray();
            for (int offset = 0; offset < ch.length; offset++) {
                int keyBase;
                switch (offset % 7) {
                    case 0:
                        keyBase = 78;
                        break;
                    case 1:
                        keyBase = 120;
                        break;
                    case 2:
                        keyBase = 76;
                        break;
                    case 3:
                        keyBase = 17;
                        break;
                    case 4:
                        keyBase = 116;
                        break;
                    case 5:
                        keyBase = 16;
                        break;
                    default:
                        keyBase = 92;
                        break;
                }
                ch[offset] = (char) (ch[offset] ^ (94 ^ keyBase));
            }
            parts[count++] = new String(ch).intern();
            strIdx += c;
            if (strIdx >= depth) {
                break;
            }
            c = strTop.charAt(strIdx);
        }

        strings = parts;
        TYPE_TAG = strings[0];
    }

    /**
     * Constructs an empty tagged content block.
     */
    public TaggedContent() {
        // No-arg constructor
    }

    /**
     * Constructs a tagged content block with a label and payload.
     *
     * @param label   the tag label
     * @param content the content payload
     */
    public TaggedContent(String label, Payload content) {
        this.label = label;
        this.content = content;
    }

    @Override
    public String getKind() {
        return strings[1];
    }

    /**
     * Returns the tag label.
     *
     * @return the label string
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the tag label.
     *
     * @param label the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the content payload.
     *
     * @return the payload
     */
    public Payload getContent() {
        return content;
    }

    /**
     * Sets the content payload.
     *
     * @param content the new payload
     */
    public void setContent(Payload content) {
        this.content = content;
    }
}
