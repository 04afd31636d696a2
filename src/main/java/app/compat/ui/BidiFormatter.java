/*
 * Finds the base direction of text at its start and at its end by scanning Unicode bidi classes.
 * It then wraps text with directional marks and embeddings so the text displays correctly inside a
 * surrounding context of fixed direction. unicodeWrap combines both scans with the heuristics from
 * TextDirectionHeuristics. It may add an LRM or RLM before the text, wrap the text in LRE or RLE
 * ... PDF when its direction differs from the context, and add a mark after it. Instances are
 * immutable, and DEFAULT_LTR and DEFAULT_RTL are shared ready-made contexts.
 */
package app.compat.ui;

import android.text.SpannableStringBuilder;

public final class BidiFormatter {
    public static final String LRM_MARK;
    public static final String RLM_MARK;
    public static final BidiFormatter DEFAULT_LTR;
    public static final BidiFormatter DEFAULT_RTL;
    /**
     * Direction of the surrounding context, true for right-to-left. It decides which mark
     * unicodeWrap may emit.
     */
    public final boolean rtl;

    static {
        DisplayCutoutPatch defaultHeuristic = TextDirectionHeuristics.DEFAULT;
        // U+200E LEFT-TO-RIGHT MARK here and U+200F RIGHT-TO-LEFT MARK below.
        LRM_MARK = Character.toString((char) 8206);
        RLM_MARK = Character.toString((char) 8207);
        DEFAULT_LTR = new BidiFormatter(false);
        DEFAULT_RTL = new BidiFormatter(true);
    }

    public BidiFormatter(boolean rtl) {
        DisplayCutoutPatch ltr = TextDirectionHeuristics.LTR;
        this.rtl = rtl;
    }

    // Returns -1 for left-to-right, 1 for right-to-left and 0 when the start direction is unknown.
    public static int getEntryDirection(CharSequence str) {
        // Scans forward from the start. An empty string skips the loop and yields 0.
        BidiCharCursor cursor = new BidiCharCursor(str);
        cursor.index = 0;
        // Embedding level of the first non-empty character, 0 while none was found
        int firstNonEmptyLevel = 0;
        // Direction of the innermost explicit embedding or override
        int embeddingDirection = 0;
        int embeddingLevel = 0;
        while (true) {
            int index = cursor.index;
            // Stops at the end of the text, or once a character inside an embedding has been
            // recorded. Strong characters at level 0 return directly.
            if (index >= cursor.length || firstNonEmptyLevel != 0) {
                break;
            }
            CharSequence text = cursor.text;
            byte direction;
            // A high surrogate is read as a full code point and the cursor moves past both chars.
            // Other chars below U+0700 come from the cursor's cached table.
            if (Character.isHighSurrogate(cursor.lastChar = text.charAt(index))) {
                int codePoint = Character.codePointAt(text, cursor.index);
                cursor.index += Character.charCount(codePoint);
                direction = Character.getDirectionality(codePoint);
            } else {
                cursor.index++;
                char lastChar = cursor.lastChar;
                if (lastChar < '\u0700') {
                    direction = BidiCharCursor.DIRECTIONALITY_CACHE[lastChar];
                } else {
                    direction = Character.getDirectionality(lastChar);
                }
            }
            // Codes are Character.DIRECTIONALITY_* values: 0 L, 1 R, 2 AL, 9 BN (skipped), 14/15
            // LRE/LRO, 16/17 RLE/RLO, 18 PDF.
            if (direction != 0) {
                if (direction != 1 && direction != 2) {
                    if (direction == 9) {
                        continue;
                    }
                    switch (direction) {
                        case 14:
                        case 15:
                            embeddingLevel++;
                            embeddingDirection = -1;
                            continue;
                        case 16:
                        case 17:
                            embeddingLevel++;
                            embeddingDirection = 1;
                            continue;
                        case 18:
                            embeddingLevel--;
                            embeddingDirection = 0;
                            continue;
                        default:
                            break;
                    }
                } else if (embeddingLevel == 0) {
                    return 1;
                }
            } else if (embeddingLevel == 0) {
                return -1;
            }
            // Reached for neutrals and for strong characters inside an embedding. At level 0 this
            // stores 0, so scanning goes on.
            firstNonEmptyLevel = embeddingLevel;
        }
        // Example: U+202B then 'a'. The RLE raises the level to 1 and sets direction 1, then 'a'
        // records level 1, so 1 is returned.
        if (firstNonEmptyLevel != 0) {
            if (embeddingDirection != 0) {
                return embeddingDirection;
            }
            // Walk back to the embedding that encloses the first non-empty character
            while (cursor.index > 0) {
                switch (cursor.previousDirectionality()) {
                    case 14:
                    case 15:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case 16:
                    case 17:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case 18:
                        embeddingLevel++;
                        continue;
                    default:
                        continue;
                }
                embeddingLevel--;
            }
        }
        return 0;
    }

    // Returns -1 for left-to-right, 1 for right-to-left and 0 when the end direction is unknown.
    public static int getExitDirection(CharSequence str) {
        // Scans backward from the end. An empty string, or reaching the start without a decision,
        // yields 0.
        BidiCharCursor cursor = new BidiCharCursor(str);
        cursor.index = cursor.length;
        int embeddingLevelStream = 0;
        outer:
        while (true) {
            // lastNonEmptyLevel is the level of the last non-neutral character met going backward,
            // 0 until one is found. Each continue outer refreshes it from the current level.
            int lastNonEmptyLevel = embeddingLevelStream;
            while (cursor.index > 0) {
                byte direction = cursor.previousDirectionality();
                if (direction != 0) {
                    if (direction != 1 && direction != 2) {
                        if (direction != 9) {
                            switch (direction) {
                                case 14:
                                case 15:
                                    // Example: U+202B, Hebrew alef, U+202C, read from the end. The
                                    // PDF gives level 1, the alef records level 1, then the RLE at
                                    // that level returns 1.
                                    if (lastNonEmptyLevel == embeddingLevelStream) {
                                        return -1;
                                    }
                                    break;
                                case 16:
                                case 17:
                                    if (lastNonEmptyLevel == embeddingLevelStream) {
                                        return 1;
                                    }
                                    break;
                                // Going backward, a PDF opens an embedding, so the level rises.
                                // The matching opener lowers it again.
                                case 18:
                                    embeddingLevelStream++;
                                    continue;
                                default:
                                    if (lastNonEmptyLevel == 0) {
                                        continue outer;
                                    }
                                    continue;
                            }
                            embeddingLevelStream--;
                        }
                        continue;
                    }
                    if (embeddingLevelStream != 0) {
                        if (lastNonEmptyLevel == 0) {
                            continue outer;
                        }
                        continue;
                    }
                    return 1;
                }
                // A strong left-to-right character outside any embedding decides the exit
                // direction at once.
                if (embeddingLevelStream == 0) {
                    return -1;
                }
                if (lastNonEmptyLevel == 0) {
                    continue outer;
                }
            }
            return 0;
        }
    }

    public final SpannableStringBuilder unicodeWrap(CharSequence str) {
        DisplayCutoutPatch _sDefaultTextDirectionHeuristic = TextDirectionHeuristics.DEFAULT;
        // Null input returns null before any scan.
        if (str == null) {
            return null;
        }
        // isRtl guesses the text's own direction with the default heuristic. rtlBefore and
        // rtlAfter re-check it with the fixed RTL or LTR heuristic that matches that guess.
        boolean isRtl = _sDefaultTextDirectionHeuristic.isRtl(str.length(), str);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        boolean rtlBefore = (isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR).isRtl(str.length(), str);
        String s1 = "";
        // An LTR context gets a leading LRM when the text is, or starts, right-to-left. An RTL
        // context gets an RLM in the mirror case. getEntryDirection runs only when the first test
        // fails.
        sb.append(!this.rtl && (rtlBefore || getEntryDirection(str) == 1) ? LRM_MARK
                : this.rtl && (!rtlBefore || getEntryDirection(str) == -1) ? RLM_MARK : "");
        // Text whose direction differs from the context is opened with U+202B RLE or U+202A LRE
        // and closed with U+202C PDF.
        if (isRtl != this.rtl) {
            sb.append(isRtl ? (char) 8235 : (char) 8234);
            sb.append(str);
            sb.append((char) 8236);
        } else {
            sb.append(str);
        }
        boolean rtlAfter = (isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR).isRtl(str.length(), str);
        // The trailing mark follows the same rule as the leading one, using the exit direction
        // instead of the entry direction.
        if (!this.rtl && (rtlAfter || getExitDirection(str) == 1)) {
            s1 = LRM_MARK;
        } else if (this.rtl && (!rtlAfter || getExitDirection(str) == -1)) {
            s1 = RLM_MARK;
        }
        sb.append(s1);
        return sb;
    }

}
