import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

final class Game {
    private static Tile[] tiles;
    private static Trigger[] triggers;
    private static Layer[] layers;
    private static Layer backgroundLayer;
    private static Layer foregroundLayer;
    private static Layer overlayLayer;
    private static int[] settings;
    private static int frameCount;
    private static int tickCount;
    private static int stateTimer;
    private static boolean running;
    private static boolean visible;
    private static int pendingState = 0;
    private static int pendingTimer = 0;
    private static Particle[] particles;
    private static Pickup[] pickups;
    private static Location data = new Location();
    private static char[] prefixChars;
    private static char[] suffixChars;
    private static char[] prefixStyle4;
    private static char[] suffixStyle2;
    private static char[] suffixStyle32;
    private static char[] suffixStyle16;
    private static char[] prefixStyle1;
    private static char[] prefixStyle64;
    private static char[] prefixStyle8;
    private static Sprite font;
    private static int prefixOffset;
    private static int suffixOffset;
    private static final char[] defaultChars;
    private static int fontHeight;
    private static int knownLength;
    private static boolean debugStrings;
    private static int loadingIndex;
    private static boolean loadingPaused;
    private static int archiveId;
    private static int fileOffset;
    private static int[] entries;
    private static int[] fileTable;
    private static DataInputStream archive;
    private static byte[] sliceBytes;
    private static byte[] baBuf;
    private static Hashtable cache;
    private static String[] languages;
    private static int[] textMap;
    private static int[] resourceAliases;
    private static int selectedGroup;
    private static Sprite dialogImage;
    private static String[] dialogItems;
    private static int[] highScores;
    private static int currentLevel;
    private static int dialogType;
    private static char[] titleChars;
    private static char[] footerChars;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int clipAdjust;
    private static boolean layoutReady;
    private static int[] layoutBuffer;
    private static int selectedIndex;
    private static char[][] stringLines;
    private static int textAreaRows;
    private static int scrollableRows;
    private static int topRow;
    private static char[] timeChars;
    private static char[] bestTimeChars;
    private static boolean framed;
    private static boolean modal;
    private static Sprite dialogIcon;
    private static char[] levelText;
    private static int levelTextLength;
    private static char[] scoreText;
    private static int scoreTextLength;
    private static char[] levelDigits;
    private static char[] scoreDigits;
    private static int levelCount;
    private static int levelsPerPage;
    private static int pageNumber;
    private static int levelIndex;
    private static int lineHeight;
    private static Sprite[] sprites;
    private static Sprite helpImage;
    private static int levelNumber;
    private static LevelRecord[] levels;
    private static int difficulty;
    private static String firstOptionalItem;
    private static String secondOptionalItem;
    private static char[] levelPrefix;
    private static char[] scorePrefix;
    private static char[] noScoreChars;
    private static String levelLabel;
    private static String bonusLabel;
    private static String timeLabel;
    private static String bestTimeLabel;
    private static String countLabel;
    private static String scoreLabel;
    private static String totalLabel;
    public static int screenHeight;
    private static int screenWidth;
    private static boolean dialogActive;
    private static int levelTime;
    private static int countValue;
    private static int scoreValue;
    private static int totalValue;

    private static void applyFontStyle(int id) {
        switch (id & 0x4d) {

        case 1:
            prefixChars = prefixStyle1;
            prefixOffset = 0;
            break;
        case 4:
            prefixChars = prefixStyle4;
            prefixOffset = 0;
            break;
        case 8:
            prefixChars = prefixStyle8;
            break;
        case 64:
            prefixChars = prefixStyle64;
            break;
        default:
            prefixChars = defaultChars;
            prefixOffset = -1;
            break;

        }

        switch (id & 0x32) {

        case 2:
            suffixChars = suffixStyle2;
            suffixOffset = 1;
            break;
        case 16:
            suffixChars = suffixStyle16;
            break;
        case 32:
            suffixChars = suffixStyle32;
            break;
        default:
            suffixChars = defaultChars;
            suffixOffset = -1;
            break;

        }

        fontHeight = font.getFrameHeight();
    }

    private static void selectGroup(String lang) {
        selectedGroup = 0;
        if ("multi".equals(lang)) {
            selectedGroup = -1;
        } else {
            for (int groupCount = 0; groupCount < languages.length; groupCount++) {
                if (languages[groupCount].equals(lang)) {
                    selectedGroup = groupCount;
                    break;
                }
            }
        }
        cache.clear();
    }

    private static byte[] readResource(int rid) {
        DataInputStream in;
        byte[] found = null;
        // alias ids are mapped through the alias table first
        if ((rid & 0x1f000000) == 0x06000000) {
            rid = resourceAliases[rid & 0x7fff];
        }
        if ((in = openResource(rid)) != null) {
            try {
                if (sliceBytes != null) {
                    found = sliceBytes;
                } else if (knownLength >= 0) {
                    found = readBytes(in, knownLength);
                } else {
                    ByteArrayOutputStream bal = new ByteArrayOutputStream();
                    int cnt;
                    while ((cnt = in.read(baBuf)) != -1) {
                        bal.write(baBuf, 0, cnt);
                    }
                    in.close();
                    found = bal.toByteArray();
                }
            } catch (IOException ofe) {
            }
        }
        return found;
    }

    private static DataInputStream openResource(int rid) {
        if ((rid & 0x1f000000) == 0x06000000) {
            rid = resourceAliases[rid & 0x7fff];
        }
        knownLength = -1;
        sliceBytes = null;
        try {
            // packed resource: archive id in bits 16..23, entry id in the low 15 bits
            if ((rid & 0x20000000) != 0) {
                int file = rid >>> 16 & 0xff;
                int id = rid & 0x7fff;
                if (file == 255) {
                    file = textMap[selectedGroup] & 0x7fff;
                }
                if (file != archiveId) {
                    loadIndex(file);
                }
                int index;
                for (index = 0; index < entries.length; index++) {
                    if ((entries[index] & 0x7fff) == id) {
                        break;
                    }
                }
                int start = fileTable[index];
                int size = (fileTable[index + 1] - start);
                if (start < fileOffset) {
                    loadIndex(file);
                }
                int skip = start - fileOffset;
                if (skip > 0) {
                    archive.skip(skip);
                }
                sliceBytes = readBytes(archive, size);
                DataInputStream slice = new DataInputStream(new ByteArrayInputStream(sliceBytes));
                fileOffset += (skip + size);
                return slice;
            }
            String rn = "/" + Integer.toHexString(rid & 0x7fff);
            InputStream in = rn.getClass().getResourceAsStream(rn);
            if (in == null) {
                return null;
            }
            return new DataInputStream(in);
        } catch (IOException ifoe) {
            return null;
        }
    }

    private static void loadIndex(int index) {
        try {
            if (archive != null) {
                archive.close();
            }
            archive = openResource(archiveId = (index & 0x7fff));
            boolean shareOffsets = ((index = archive.readUnsignedShort()) & 0x8000) != 0;
            boolean longOffsets = (index & 0x4000) != 0;
            int entryCount;
            entries = new int[(entryCount = archive.readUnsignedShort())];
            fileTable = new int[entryCount + 1];
            fileOffset = 4 + (entryCount << 1) + 4;
            if (longOffsets) {
                fileOffset += (entryCount << 1);
            }
            int queue = 0;
            if (shareOffsets) {
                queue = archive.readUnsignedShort();
                fileOffset += 2;
            }
            for (int i = 0; i < entryCount; i++) {
                if (shareOffsets) {
                    entries[i] = queue + i;
                } else {
                    entries[i] = archive.readUnsignedShort();
                    fileOffset += 2;
                }
                entries[i] |= (archiveId << 16 | 0x20000000);
                fileTable[i] = longOffsets ? archive.readInt() : archive.readUnsignedShort();
            }
            fileTable[entryCount] = archive.readInt();
        } catch (IOException ifoe) {
        }
    }

    private static String readString(int rid) {
        String text = null;
        if ((!debugStrings) || ((rid & 0x20000000) == 0) || (((rid >> 16) & 0xff) != 255)) {
            if (rid != 0 && rid != 32767) {
                try {
                    text = new String(readResource(rid), "UTF-8");
                } catch (Exception ei) {
                }
            }
            return text;
        }
        return String.valueOf(rid);
    }

    private static int[] readIntArray(int rid) {
        if ((rid & 0x1f000000) == 0x05000000) {
            try {
                DataInputStream dis = openResource(rid);
                int[] ar = new int[dis.readUnsignedShort()];
                for (int i = 0; i < ar.length; i++) {
                    ar[i] = dis.readInt();
                }
                return ar;
            } catch (IOException ieo) {
            }
        }
        if ((rid & 0x1f000000) == 0x08000000) {
            loadIndex(rid);
            return entries;
        }
        return new int[]{rid};
    }

    private static byte[][] readResources(int[] rids) {
        byte[][] resources = new byte[rids.length][];
        for (loadingIndex = 0; loadingIndex < rids.length; loadingIndex++) {
            while (loadingPaused) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException iee) {
                }
            }
            resources[loadingIndex] = readResource(rids[loadingIndex]);
        }
        return resources;
    }

    private static void resetLayout(int pattern) {
        dialogType = pattern;
        layoutReady = false;
        clipX = 0;
        clipY = 0;
        clipW = screenWidth;
        clipH = screenHeight;
        clipAdjust = 0;
        dialogImage = null;
        dialogItems = null;
        stringLines = null;
        setTitles((String) null, (String) null);
    }

    private static void showMenu(String[] items, String firstText, String secondText) {
        framed = false;
        modal = false;
        resetLayout(1);
        dialogItems = items;
        selectedIndex = 0;
        setTitles(firstText, secondText);
        refreshView();
    }

    private static void setTitles(String first, String second) {
        titleChars = null;
        footerChars = null;
        if (first != null) {
            titleChars = first.toCharArray();
        }
        if (second != null) {
            footerChars = second.toCharArray();
        }
    }

    private static void showMessage(String message, String menuTitle, boolean border, boolean modalDialog, Sprite icon) {
        framed = border;
        modal = modalDialog;
        dialogIcon = icon;
        resetLayout(3);
        dialogItems = new String[]{message};
        setTitles(menuTitle, null);
        refreshView();
    }

    private static String buildStatusText() {
        int textLength = writeTime(timeChars, levelTime);
        int rorLength = writeTime(bestTimeChars, levels[levelIndex].bestTime);
        int bl = (levelTime < parTime()) ? 1000 : 500;
        String bf = "" + (levelLabel) + " " + (levelNumber) + "\n";
        if (difficulty != 3) {
            bf += (bonusLabel) + " " + bl + "\n\n";
        }
        return bf + (timeLabel) + " " + (String.valueOf(timeChars, 0, textLength)) + "\n" + (bestTimeLabel) + " " + (String.valueOf(bestTimeChars, 0, rorLength)) + "\n\n" + (countLabel) + " " + (countValue) + "\n" + (scoreLabel) + " " + (scoreValue) + "\n" + (totalLabel) + " " + (totalValue);
    }

    private static void showDialog(String questionMessage, String affirmativeMessage) {
        layoutReady = true;
        showMessage(affirmativeMessage, questionMessage, true, false, null);
        layoutAtPos((screenWidth >> 1), (screenHeight >> 1),
                0, (screenHeight - lineHeight - font.getFrameHeight()) * 9 / 10,
                304);
        applyFontStyle(0);
        dialogActive = true;
    }

    private static void refreshView() {
        String contents = null;
        switch (dialogType) {
        case 1: {
            StringBuffer contentsBuffer = new StringBuffer(500);
            for (int i = 0; i < dialogItems.length; i++) {
                contentsBuffer.append('\u000b').append(dialogItems[i]).append('\n');
            }
            contents = contentsBuffer.toString();
            break;
        }
        case 2: {
            StringBuffer levelBuffer = new StringBuffer(500);
            levelBuffer.append('\u000b').append("level ").append(currentLevel).append('\n')
                    .append('\u000b').append("score ").append(0);
            contents = levelBuffer.toString();
            break;
        }
        case 3:
            contents = dialogItems[0];
            break;
        case 4:
            layoutAtSize(clipW, clipH);
            break;
        case 5:
            layoutAtSize(dialogImage.getFrameWidth(), dialogImage.getFrameHeight());
            break;
        case 6:
            contents = buildItemList();
            break;
        default:
            break;
        }
        if (contents != null) {
            wrapText(contents);
        }
        layoutReady = true;
    }

    private static String buildItemList() {
        int spaceLen = charWidth(' ');
        StringBuffer buf = new StringBuffer(500);
        String[] scores = new String[highScores.length];
        int maxScoreLength = 0;
        for (int i = 0; i < highScores.length; i++) {
            scores[i] = (String.valueOf(i + 1));
            maxScoreLength = Math.max(maxScoreLength, stringWidth(scores[i]));
        }
        int prefixWidth = maxScoreLength + stringWidth(". ");
        for (int i = 0; i < highScores.length; i++) {
            String score = String.valueOf(highScores[i]);
            int rightAlignSpace = (clipW - 4 - 4 - 1 - prefixWidth
                    - stringWidth(dialogItems[i]) - stringWidth(score));
            int blanks = (maxScoreLength - stringWidth(scores[i]));
            // '\u0002' pads by single pixels where a full space is too wide
            while (--blanks >= 0) {
                buf.append('\u0002');
            }
            buf.append(scores[i]).append(". ").append(dialogItems[i]);
            int spaces = (rightAlignSpace / spaceLen);
            int widthRemain = rightAlignSpace - spaces * spaceLen;
            while (--spaces >= 0) {
                buf.append(' ');
            }
            while (--widthRemain >= 0) {
                buf.append('\u0002');
            }
            buf.append(score).append('\n');
        }
        return buf.toString();
    }

    // Splits the text into lines; stores the chars and per-line offsets, lengths and widths.
    private static void wrapText(String str) {
        if (str == null) {
            return;
        }
        int totalRoom = clipW - 4 - 4;
        int cursor = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int wordStart = 0;
        int strLength = str.length();
        StringBuffer offsets = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] strArray = str.toCharArray();
        while (cursor < strLength) {
            char c = strArray[cursor];
            switch (c) {
            case '\n':
                offsets.append((char) lineStart);
                lengths.append((char) (cursor - lineStart));
                widths.append((char) lineWidth);
                lineWidth = 0;
                cursor++;
                wordStart = cursor;
                lineStart = cursor;
                continue;
            case '\u000b':
            case '\f':
                // skipped at the start of a line
                if (lineWidth == 0) {
                    cursor++;
                    continue;
                }
            case ' ':
                wordStart = cursor;
                break;
            default:
                break;
            }
            int previousWidth = lineWidth;
            if ((lineWidth += charWidth(c)) >= totalRoom) {
                offsets.append((char) lineStart);
                widths.append((char) previousWidth);
                if (lineStart == wordStart) {
                    lengths.append((char) (cursor - lineStart));
                    wordStart = cursor;
                    lineWidth = charWidth(c);
                } else {
                    lengths.append((char) (wordStart - lineStart));
                    if (strArray[wordStart] == ' ') {
                        wordStart++;
                    }
                    lineWidth = measureString(strArray, wordStart, cursor + 1 - wordStart);
                }
                lineStart = wordStart;
            }
            cursor++;
        }
        if (strLength - lineStart > 0) {
            offsets.append((char) lineStart);
            lengths.append((char) (strLength - lineStart));
            widths.append((char) measureString(strArray, lineStart, strLength - lineStart));
        }
        stringLines = new char[][]{strArray, offsets.toString().toCharArray(), lengths.toString().toCharArray(),
            widths.toString().toCharArray()};
        int lineCount = stringLines[1].length;
        textAreaRows = Math.min(lineCount, availableHeight() / lineHeight);
        scrollableRows = lineCount - textAreaRows + 1;
        topRow = 0;
        int width = 0;
        if ((clipAdjust & 0x40) != 0) {
            for (int i = 0; i < stringLines[3].length; i++) {
                width = Math.max(stringLines[3][i], width);
            }
        } else {
            width = clipW;
        }
        int height = textAreaRows * lineHeight;
        if (dialogIcon != null) {
            height += dialogIcon.getFrameHeight();
        }
        layoutAtSize(width + 4 + 4, height + 4);
    }

    private static String getSelectedItem() {
        String selected = null;
        switch (dialogType) {
        case 1:
            selected = dialogItems[selectedIndex];
            break;
        }
        return selected;
    }

    private static void selectItem(int itemNumber) {
        switch (dialogType) {
        case 1: {
                selectedIndex = (itemNumber + dialogItems.length) % dialogItems.length;
                if (selectedIndex < topRow) {
                    topRow = selectedIndex;
                } else if (selectedIndex >= ((topRow) + textAreaRows)) {
                    topRow = selectedIndex - textAreaRows + 1;
                }
                break;
            }
        case 2: {
            levelsPerPage = levelCount = difficulty == 3 ? 0 : 10;
            int level = Math.min(Math.max(itemNumber, 0), levelCount - 1);
            if (difficulty == 3 || levels[recordIndex(level)].unlocked != 0) {
                selectedIndex = level;
                pageNumber = level / levelsPerPage + 1;
                levelIndex = recordIndex(selectedIndex);
            }
            System.arraycopy(levelPrefix, 0, levelText, 0, levelPrefix.length);
            levelText[levelPrefix.length] = ' ';
            int levelLen = writeDigits(levelDigits, selectedIndex + 1);
            System.arraycopy(levelDigits, 0, levelText, levelPrefix.length + 1, levelLen);
            levelTextLength = levelPrefix.length + 1 + levelLen;
            System.arraycopy(scorePrefix, 0, scoreText, 0, scorePrefix.length);
            scoreText[scorePrefix.length] = ' ';
            int points = levels[levelIndex].score;
            if (points > 0) {
                int pointsLen = writeDigits(scoreDigits, points);
                System.arraycopy(scoreDigits, 0, scoreText, scorePrefix.length + 1, pointsLen);
                scoreTextLength = scorePrefix.length + 1 + pointsLen;
            } else {
                System.arraycopy(
                        noScoreChars, 0, scoreText, scorePrefix.length + 1, noScoreChars.length);
                scoreTextLength = scorePrefix.length + 1 + noScoreChars.length;
            }
            break;
        }
        }
    }

    // Each difficulty holds 10 level records.
    private static int recordIndex(int value) {
        int offset = 0;
        for (int i = 0; i < difficulty; i++) {
            offset += 10;
        }
        return offset + value;
    }

    private static int findNextItem(int selectedItem, int direction) {
        boolean skip = true;
        int item = selectedItem;
        while (skip) {
            item = (item + direction + dialogItems.length) % dialogItems.length;
            if ((dialogItems[item] == secondOptionalItem)
                    && !isOptionEnabled(2)) {
                skip = true;
            } else if ((dialogItems[item] == firstOptionalItem) && !isOptionEnabled(1)) {
                skip = true;
            } else {
                skip = false;
            }
            if (item == selectedItem) {
                break;
            }
        }
        return item;
    }

    private static void paintTitles(Graphics g, int startY, int footerY) {
        useFont(sprites[6], 15906560);
        if (titleChars != null) {
            drawChars(g, titleChars, screenWidth / 2, startY, 17);
        }
        if (footerChars != null) {
            drawChars(g, footerChars, screenWidth / 2, footerY, 17);
        }
    }

    private static void paintHelp(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        if (helpImage != null) {
            helpImage.fastDrawFrame(g, screenWidth >> 1, 0, 17);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static int availableHeight() {
        int height = (clipH - 4);
        if (titleChars != null) {
            height -= (lineHeight + 2);
        }
        if (footerChars != null) {
            height -= (lineHeight + 2);
        }
        return height;
    }

    private static void layoutAtPos(int cx, int cy, int cw, int ch, int cAdjust) {
        clipX = cx;
        clipY = cy;
        clipW = cw;
        clipH = ch;
        clipAdjust = cAdjust;
        layoutAxis(clipX, clipW, screenWidth, (clipAdjust & 0x10) != 0,
                (clipAdjust & 2) != 0,
                (clipAdjust & 0x100) != 0,
                (clipAdjust & 0x40) != 0);
        clipX = layoutBuffer[0];
        clipW = layoutBuffer[1];
        layoutAxis(clipY, clipH, screenHeight, (clipAdjust & 0x20) != 0,
                (clipAdjust & 8) != 0,
                (clipAdjust & 0x200) != 0,
                (clipAdjust & 0x80) != 0);
        clipY = layoutBuffer[0];
        clipH = layoutBuffer[1];
        refreshView();
    }

    private static void layoutAtSize(int cw, int ch) {
        if (titleChars != null) {
            ch += lineHeight + 2;
        }
        if (footerChars != null) {
            ch += lineHeight + 2;
        }
        layoutAxisSimple(clipX, clipW, cw, (clipAdjust & 0x10) != 0,
                (clipAdjust & 2) != 0, (clipAdjust & 0x40) != 0);
        clipX = layoutBuffer[0];
        clipW = layoutBuffer[1];
        layoutAxisSimple(clipY, clipH, ch, (clipAdjust & 0x20) != 0,
                (clipAdjust & 8) != 0, (clipAdjust & 0x80) != 0);
        clipY = layoutBuffer[0];
        clipH = layoutBuffer[1];
        clipAdjust = 0;
    }

    private static void layoutAxis(int pos, int size, int screen, boolean center, boolean bottom,
            boolean fromCenter, boolean fromEdge) {
        if (fromCenter || fromEdge) {

            if (center) {
                size = screen;
            } else if (bottom) {
                size = pos;
            } else {
                size = screen - pos;
            }
        }
        if (center) {
            pos -= size / 2;
        } else if (bottom) {
            pos -= size;
        }
        layoutBuffer[0] = pos;
        layoutBuffer[1] = size;
    }

    private static void layoutAxisSimple(int pos, int size, int screen, boolean center, boolean bottom,
            boolean fromEdge) {
        if (fromEdge) {
            if (center) {
                pos += (size - screen) / 2;
            } else if (bottom) {
                pos = size - screen;
            }
            size = screen;
        }
        layoutBuffer[0] = pos;
        layoutBuffer[1] = size;
    }

}
