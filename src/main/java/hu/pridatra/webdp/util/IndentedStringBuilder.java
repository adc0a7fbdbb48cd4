/*
 * Builds text with tab indentation relative to a base level fixed at construction; every append
 * writes into one StringBuilder that starts with the initial text.
 */
package hu.pridatra.webdp.util;

/**
 * StringBuilder, ami az indentalashoz szukseges metodusokat tartalmazza.
 */
public class IndentedStringBuilder {
    private static final String INDENT = "\t";
    private final StringBuilder sb;
    private final int level;

    public IndentedStringBuilder(String init, int level) {
        this.level = level;
        this.sb = new StringBuilder(init);
    }

    /**
     * plusLevel szintezettseg szinttel szintezve beirja a kapott stringet
     */
    public IndentedStringBuilder appendWithIndent(String str, int plusLevel) {
        // Example: base level 2 and plusLevel 1 write three tabs before str; a total of zero or
        // below writes none.
        indent(level + plusLevel).append(str);
        return this;
    }

    public IndentedStringBuilder append(String str) {
        sb.append(str);
        return this;
    }

    public IndentedStringBuilder append(Object str) {
        // A null object is written as the text "null".
        sb.append((str != null) ? str : "null");
        return this;
    }

    public IndentedStringBuilder lineEnd() {
        append("\n");
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    private StringBuilder indent(int level) {
        for (int i = 0; i < level; i++) {
            sb.append(INDENT);
        }
        return sb;
    }
}
