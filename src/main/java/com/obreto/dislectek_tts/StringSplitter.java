/*
 * Cuts text into trimmed, non-empty sentences in one of two ways: after each regex match, or after
 * the nearest of a set of mark characters. Both move a start index forward, hand each piece up to
 * and including its cut to addSentence, and finally hand over the tail after the last cut.
 * addSentence trims and drops blanks, so a cut with nothing between it and the last one adds
 * nothing.
 */
package com.obreto.dislectek_tts;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts text into sentences, in order. Each sentence keeps its closing mark; pieces are trimmed and
 * blank pieces are dropped, so empty text gives no sentences.
 */
public class StringSplitter {

    /** Cuts after each match of regex. */
    public String[] SplitByRegex(String text, String regex) {
        List<String> sentences = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        int start = 0;
        while (matcher.find()) {
            addSentence(sentences, text.substring(start, matcher.end()));
            start = matcher.end();
        }
        addSentence(sentences, text.substring(start));
        return sentences.toArray(new String[0]);
    }

    /** Cuts after each of the given marks, found with indexOf. */
    public String[] SplitByIndexOf(String text, char... marks) {
        List<String> sentences = new ArrayList<String>();
        int start = 0;
        while (true) {
            int end = -1;
            for (char mark : marks) {
                int index = text.indexOf(mark, start);
                // Keeps the earliest mark at or after start, so each dot of "..." is its own cut:
                // "Wait..." gives "Wait.", "." and ".".
                if (index >= 0 && (end < 0 || index < end)) { end = index; }
            }
            if (end < 0) { break; }
            addSentence(sentences, text.substring(start, end + 1));
            start = end + 1;
        }
        addSentence(sentences, text.substring(start));
        return sentences.toArray(new String[0]);
    }

    private static void addSentence(List<String> sentences, String piece) {
        String sentence = piece.trim();
        if (!sentence.isEmpty()) { sentences.add(sentence); }
    }
}
