import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas holding the game's shared state as statics, plus the text screens, sound playback
 * and the chunked resource archive reader.
 */
final class World extends Canvas implements GameConstants, Runnable {
    private static LabelItem textFont;        // font used for the text screens
    public static LabelItem[] sprites;
    private static Graphics canvasGraphics;   // screen-level Graphics for the repaint pass
    public static int screenId;               // current screen id (set by setState)
    public static boolean dirty;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;
    public static int coins;
    public static int currentZone;
    public static int languageIndex;          // offset of the string pack used for messages
    public static boolean redrawPending;
    public static long stateFlags;
    public static int cursorRow;
    private static int menuReturnItem;        // menu entry selected when leaving a text screen
    public static int elapsedSeconds;
    public static boolean gameOver;
    public static int fadeTimer;
    public static int hideTimeout;
    public static byte difficulty;
    public static byte bossNumber;
    public static boolean hasTarget;
    public static int bonusCount;
    public static String playerName;
    private static int menuReturnScroll;
    private static int textScrollY;           // current scroll position of the text screen
    private static String bodyText;           // text shown on the scrolling text screen
    private static int textPalette;           // font palette of the text (-1 = read from the text)
    private static int textScrollSpeed;       // pixels scrolled per frame
    private static int textAreaHeight;
    private static int textScrollStart;       // scroll position the text starts from
    private static Image backgroundImage;     // off-screen buffer holding the rendered text lines
    private static Graphics backgroundGfx;    // graphics of the off-screen buffer
    private static boolean linesPending;      // text not yet broken into lines
    private static int[] lineStarts;          // character offsets where the text lines start
    private static int lineTotal;             // number of text lines
    private static String[] mimeTypes;        // MIME type table
    private static int[] effectSounds;        // sounds played while effects are enabled
    private static int[] musicTracks;         // sounds played while music is enabled
    private static Player currentPlayer;
    private static ByteArrayInputStream[] soundStreams; // sound data
    private static int[] soundFormats;        // index into mimeTypes per sound (-1 = unknown)
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static int currentTrack;          // id of the last started sound (-1 = none)
    private static int pendingTrack;          // id of the queued sound
    private static int pendingDelay;
    private static int soundDelay;
    private static final byte[] trackPriorities; // a sound does not interrupt one with a lower value
    public static int menuType;
    private static int menuCursor;
    private static int menuItemCount;
    private static String[] menuTexts;
    private static int[] menuAligns;
    private static int menuScroll;
    private static int messageTimer;
    static int canvasWidth = 128;
    static int canvasHeight = 160;
    private static MIDlet midlet;             // main application object
    static World instance;
    private static String archiveName;
    private static InputStream archiveStream;
    private static int archiveMode;           // 1 = resource, 3 = byte array
    private static byte[] archiveBytes;
    private static int archivePos;
    private static int bytesRead;
    private static short pendingCode;         // total number of entries in the archive
    private static int[] codeTable;           // entry offsets of the current chunk
    private static short pendingFlags;        // number of chunks
    private static short[] flagTable;         // first entry of every chunk
    private static int frameCounter;          // current chunk
    private static int frameLimit;            // header byte of the last entry read
    private static boolean isFrameSkipped;
    private static byte[] scratchBuffer;

    private static void updateTextScreen() {
        if (musicEnabled && !isSoundPlaying() && (screenId == 6 || screenId == 25)) {
            try {
                // Screens 6 and 25 restart track 0 whenever it stops. The sleep blocks the calling
                // thread for half a second before the restart.
                Thread.sleep(500L);
            } catch (Exception ex) {}
            playSound(0);
        }
        setClipRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(0);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        if (screenId != 24) {
            textFont.drawString(canvasGraphics, getString(0, 6), 64, 1, 17);
        }
        if (screenId == 24 || screenId == 25) {
            sprites[25].paintFrame(canvasGraphics, 16, 1, 146, 0, 0, 0, 4);
        }
        setClipRect(canvasGraphics, 0, 0, 128, 147);
        setClipRect(canvasGraphics, 0, 42, 128, textAreaHeight - 20);
        if (bodyText == null) {
            bodyText = getString(0, 44);
            if (screenId != 6 && screenId != 25) {
                if (screenId == 24) {
                    bodyText = getString(0, 44);
                }
            } else {
                // Insert the application version in place of "$VVV"
                int versionPos = (bodyText = getString(0, 26)).indexOf("$VVV");
                // The string must contain "$VVV". With indexOf at -1, substring(0, -1) throws.
                bodyText = new StringBuffer().append(bodyText.substring(0, versionPos))
                        .append(((MIDlet) GloftTDKM.instance).getAppProperty("MIDlet-Version"))
                        .append(bodyText.substring(versionPos + 4)).toString();
            }
        }
        Graphics g = canvasGraphics;
        String text = bodyText;
        int scrollPos = textScrollY;
        int areaHeight = textAreaHeight;
        // Buffer height is the text area rounded up to whole 14-pixel lines plus one spare line,
        // so it is always taller than the area. For example, 100 gives (7 + 1) * 14 = 112.
        int bufferHeight = (textAreaHeight / 14 + 1) * 14;
        if (linesPending) {
            breakTextLines(text);
            linesPending = false;
        }
        int line;
        boolean finished;
        // The text scrolls up as textScrollY falls, so the line index grows by one every 14 pixels
        // from textScrollStart. The screen ends once the index passes the last line plus the lines
        // that fit in the start offset.
        if ((line = (textScrollStart - scrollPos) / 14) >= lineTotal + textScrollStart / 14) {
            finished = true;
        } else {
            // Render the next line into the wrapping off-screen buffer
            int lineY = line * 14 % bufferHeight;
            backgroundGfx.setColor(0);
            fillRect(backgroundGfx, 0, lineY, 128, 14);
            if (screenId != 6 && screenId != 25) {
                textFont.setPalette(3);
            } else {
                textFont.setPalette(textPalette);
            }
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                RenderBase.substringStart = lineStarts[line] + (line > 0 ? 2 : 0);
                RenderBase.substringEnd = lineStarts[line + 1];
            } else {
                RenderBase.substringStart = lineStarts[line] + (line > 0 ? 1 : 0);
                RenderBase.substringEnd = lineStarts[line + 1];
            }
            textFont.drawString(backgroundGfx, text, 64, lineY + 2, 17, false);
            if (screenId == 6 || screenId == 25) {
                textPalette = textFont.getPalette();
            }
            // Java's % keeps the sign, so wrapY can be negative. For example, scrollPos 0 with
            // bufferHeight 112 gives -22, drawn at y 0. A second copy fills the gap whenever one
            // buffer does not reach the bottom of the area.
            int wrapY = (scrollPos - 22) % bufferHeight;
            g.drawImage(backgroundImage, 0, wrapY + 22, 20);
            if (wrapY + bufferHeight < areaHeight) {
                g.drawImage(backgroundImage, 0, wrapY + 22 + bufferHeight, 20);
            }
            finished = false;
        }
        textScrollY -= textScrollSpeed;
        if (finished) {
            // When the last line has gone, scrolling starts over from textScrollStart.
            textScrollY = textScrollStart;
        }
        RenderBase.substringStart = -1;
        RenderBase.substringEnd = -1;
        textFont.setPalette(0);
        drawSoftKeys(screenId != 24 && screenId != 25 ? getString(0, 17) : "", screenId == 6 ? "" : getString(0, 16));
        // Speed falls back to 2 every frame. The held key raises it to 4 only for the next frame,
        // so fast scrolling lasts only while the key is held.
        textScrollSpeed = 2;
        if (isKeyPressed(327712) && screenId == 20) {
            setState(9);
            // Text and palette are cleared so the next text screen reads its own string and
            // palette again.
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            return;
        }
        if (isKeyPressed(262144) && screenId == 24) {
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            setState(25);
            return;
        }
        if (isKeyPressed(262144) && screenId == 25) {
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            if (Storage.hasData()) {
                setState(27);
            } else {
                setState(2);
            }
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            return;
        }
        if (isKeyHeld(65568) && (screenId == 25 || screenId == 6)) {
            textScrollSpeed = 4;
            return;
        }
        if (isKeyPressed(131072) && screenId != 24 && screenId != 25 && screenId != 20) {
            setState(2);
            menuReturnItem = 8;
            freeTextBuffer();
            menuReturnScroll = 0;
            bodyText = null;
            textScrollSpeed = 2;
            textPalette = -1;
            playSound(18);
        }
    }

    /**
     * Dropping both references lets the off-screen buffer be collected. The gc call is only a
     * hint.
     */
    private static void freeTextBuffer() {
        backgroundImage = null;
        backgroundGfx = null;
        System.gc();
    }

    // Splits the text into lines no wider than 128 pixels
    private static void breakTextLines(String text) {
        int lineCount = 0;
        int lineWidth = 0;
        int charsInLine = 0;
        int length = text.length();
        // At most 400 breaks fit, and lineStarts must hold lineCount + 1 entries.
        int[] breaks = new int[400];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = 0;
        }
        lineStarts[0] = -1;
        lineTotal = 0;
        for (int i = 0; i < length; i++) {
            // Only the first backslash-digit pair sets the palette, and only while it is still -1.
            // For example, "\3" gives palette 3.
            if (textPalette == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                textPalette = text.charAt(i + 1) - 48;
            }
            // A newline ends the line only while the width is within 128. Otherwise the overflow
            // branch below handles it.
            if (text.charAt(i) == '\n' && lineWidth <= 128) {
                breaks[lineCount++] = i;
                lineStarts[lineCount] = i;
                charsInLine = 0;
                lineWidth = 0;
            } else {
                // Width is checked only at a space, a newline or the last character, so a line is
                // wrapped only once such a character is reached. It then steps back to the last
                // space.
                if ((text.charAt(i) == '\n' || text.charAt(i) == ' ' || i == length - 1) && lineWidth > 128) {
                    // Step back to the last space of the line
                    do {
                        i--;
                    } while (text.charAt(i) != ' ' && i > (lineCount > 0 ? breaks[lineCount - 1] : 0));
                    // If no space lies after the previous break, the line is cut after charsInLine
                    // characters instead.
                    if (i == (lineCount > 0 ? breaks[lineCount - 1] : 0)) {
                        i = (lineCount > 0 ? breaks[lineCount - 1] : 0) + charsInLine;
                    }
                    breaks[lineCount++] = i;
                    lineStarts[lineCount] = i;
                    charsInLine = 0;
                    lineWidth = 0;
                    // After continue, i++ resumes after the break character, whose width is never
                    // added.
                    continue;
                }
                lineWidth += textFont.getCharWidth(text.charAt(i));
                charsInLine++;
            }
        }
        if (textPalette == -1) {
            textPalette = 0;
        }
        breaks[lineCount++] = length;
        lineStarts[lineCount] = text.length();
        lineTotal = lineCount;
    }

    private static void queueSound(int track) {
        pendingTrack = track;
        pendingDelay = soundDelay;
    }

    private static boolean isMusicTrack(int track) {
        for (int i = 0; i < musicTracks.length; i++) {
            if (track == musicTracks[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sounds are the first 21 entries of archive "/3". The header byte of each entry selects the
     * MIME type, and only 0 to 3 are kept. A sound that fails to load keeps its previous slot.
     */
    private static void loadSounds() {
        openArchive("/3");
        for (int i = 0; i < 21; i++) {
            try {
                soundStreams[i] = new ByteArrayInputStream(readChunk(i));
                soundFormats[i] = frameLimit;
                if (soundFormats[i] < 0 || soundFormats[i] > 3) {
                    soundFormats[i] = -1;
                }
            } catch (Exception ex) {}
        }
        resetStream();
    }

    private static boolean isSoundPlaying() {
        if (currentTrack < 0) {
            return false;
        }
        // 400 = Player.STARTED
        if (currentPlayer != null && currentPlayer.getState() == 400) {
            return true;
        }
        return false;
    }

    public static void playSound(int track) {
        if (track != -1 && (soundEnabled || musicEnabled)) {
            // A listed effect plays when effects are on. Any other track plays only when music is
            // on and the track is in musicTracks.
            allowed: {
                if (effectsEnabled) {
                    boolean isEffect = false;
                    for (int i = 0; i < effectSounds.length; i++) {
                        if (track == effectSounds[i]) {
                            isEffect = true;
                            break;
                        }
                    }
                    if (isEffect) {
                        break allowed;
                    }
                }
                if (!musicEnabled || !isMusicTrack(track)) {
                    return;
                }
            }
            // A playing sound is replaced only by a different track whose priority value is not
            // higher. Equal values do interrupt.
            if (isSoundPlaying() && (trackPriorities[currentTrack] < trackPriorities[track] || track == currentTrack)) {
                return;
            }
            stopSound();
            try {
                if (currentPlayer == null) {
                    soundStreams[track].reset();
                    // A format of -1 makes mimeTypes[-1] throw. The catch below then closes the
                    // player, so that sound never plays.
                    currentPlayer = Manager.createPlayer(soundStreams[track], mimeTypes[soundFormats[track]]);
                }
                currentPlayer.start();
                // The track is recorded only after start succeeds.
                currentTrack = track;
            } catch (Exception ex) {
                try {
                    if (currentPlayer != null) {
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                } catch (Exception ex2) {}
            }
        }
    }

    private static void stopSound() {
        pendingTrack = -1;
        pendingDelay = -1;
        // Clearing the queue happens even when nothing is playing.
        if (currentTrack < 0) {
            return;
        }
        if (currentPlayer == null) {
            return;
        }
        try {
            currentPlayer.stop();
            try {
                if (currentPlayer != null) {
                    currentPlayer.close();
                    currentPlayer = null;
                }
            } catch (Exception ex) {}
        } catch (Exception ex) {}
    }

    public static boolean loadTextItems(int menuId, int pack, int firstItem, int lastItem) {
        menuScroll = 0;
        // Returns false with menuType unchanged, though menuScroll is still reset.
        if (firstItem == -1) {
            return false;
        }
        menuType = menuId;
        // Types 0, 4, 5 and 7 hold a single text in menuTexts[0]. Other types load a range, and a
        // reversed range is clamped to one item.
        if (menuId != 0 && menuId != 4 && menuId != 5 && menuId != 7) {
            if (lastItem < firstItem) {
                lastItem = firstItem;
            }
            menuItemCount = lastItem - firstItem + 1;
            for (int i = 0; i < menuItemCount; i++) {
                // A leading digit gives the alignment of the item
                String x = getString(pack, firstItem + i);
                // Strings must not be empty. A leading digit is the alignment, and the character
                // after it is skipped by substring(2). Without a digit the alignment is 4.
                if (x.charAt(0) >= '0' && x.charAt(0) <= '9') {
                    menuAligns[i] = x.charAt(0) - '0';
                    menuTexts[i] = x.substring(2, x.length());
                } else {
                    menuAligns[i] = 4;
                    menuTexts[i] = x.substring(0, x.length());
                }
            }
            menuCursor = 0;
        } else {
            String x = getString(pack, firstItem);
            if (x.charAt(0) >= '0' && x.charAt(0) <= '9') {
                x = x.substring(2, x.length());
            }
            menuTexts[0] = x;
        }
        return true;
    }

    private static void drawBanner(int x, int y, int width, int height) {
        canvasGraphics.setColor(0);
        fillRect(canvasGraphics, 0, y, 128, height);
        canvasGraphics.setColor(5100522);
        sprites[16].drawFrame(canvasGraphics, 75, 64, y - 2, 0, 0, 0);
        canvasGraphics.setColor(3306690);
        sprites[16].drawFrame(canvasGraphics, 75, 64, y + height, 0, 0, 0);
    }

    public static void showMessage(int textId, int key) {
        if (isKeyTriggered(key)) {
            playSound(17);
            clearKey(key);
            messageTimer = 12;
            // Messages come from pack 1 + languageIndex.
            String x = getString(1 + languageIndex, textId);
            if (x.charAt(0) >= '0' && x.charAt(0) <= '9') {
                x = x.substring(2, x.length());
            }
            menuTexts[0] = x;
            menuScroll = 0;
        }
    }

    // Formats seconds as m:ss
    private static String formatTime(int seconds) {
        String s = new StringBuffer().append(seconds / 60).append(":").toString();
        int secs;
        // The sign stays only on the minutes. For example, 125 gives "2:05" and -65 gives "-1:05".
        if ((secs = seconds % 60) < 0) {
            secs = -secs;
        }
        if (secs < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        return new StringBuffer().append(s).append("").append(secs).toString();
    }

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Chunk k holds the entries from flagTable[k] up to the next chunk's first entry, or up to the
     * total for the last chunk. It needs count + 1 little-endian offsets so each entry's length is
     * the difference of two neighbours. For example, total 21 with flagTable {0, 15} gives 16
     * offsets for chunk 0 and 7 for chunk 1.
     */
    private static void readOffsetTable() {
        // Read offset table...
        int count;
        if (frameCounter == pendingFlags - 1) {
            count = pendingCode - flagTable[frameCounter];
        } else {
            count = flagTable[frameCounter + 1] - flagTable[frameCounter];
        }
        codeTable = new int [count + 1];
        for (int i = 0; i < count + 1; i ++) {
            codeTable[i] = readInt();
        }
    }

    private static void openArchive(String x) {
        archiveMode = 1;
        // Reopen only when a different archive is asked for...
        if (archiveName == null || x == null || x.compareTo(archiveName) != 0) {
            resetStream();
            archiveName = x;
            archiveBytes = null;
            archivePos = 0;
            archiveStream = openResourceStream(archiveName);
            pendingCode = (short) readShort();
            pendingFlags = (short) readShort();
            flagTable = new short [pendingFlags];
            for (int i = 0; i < pendingFlags; i ++) {
                flagTable[i] = (short) readShort();
            }
            // Start with the first chunk...
            frameCounter = 0;
            // Read offset table...
            readOffsetTable();
        }
    }

    private static InputStream openResourceStream(String name) {
        InputStream is = null;
        if (archiveMode == 3) {
            is = new ByteArrayInputStream(archiveBytes, archivePos, archiveBytes.length - archivePos);
        } else if (archiveMode == 1) {
            is = "".getClass().getResourceAsStream (name);
        }
        return is;
    }

    private static void resetStream() {
        closeStream();
        if (archiveMode == 3) {
            archiveBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (archiveStream != null) {
            try {
                archiveStream.close();
            }
            catch(Exception ignore){}
            archiveStream = null;
        }
        bytesRead = 0;
    }

    private static int seekPosition(int x) {
        int fileIndex;
        // Picks the last chunk whose first entry is at most x.
        for (fileIndex = pendingFlags - 1; fileIndex >= 0 && flagTable[fileIndex] > x; fileIndex--) {}
        // Open next chunk if needed...
        if (frameCounter != fileIndex) {
            frameCounter = fileIndex;
            resetStream();
            if (frameCounter == 0) {
                String s = archiveName;
                // The name is nulled so openArchive does not skip the reopen.
                archiveName = null;
                openArchive(s);
            } else {
                // Chunks after 0 live in files named archiveName + "." + chunk number.
                archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(frameCounter).toString());
                // Read offset table...
                readOffsetTable();
            }
        } else if (archiveStream == null) {
            if (frameCounter == 0) {
                String s = archiveName;
                archiveName = null;
                openArchive(s);
            } else {
                archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(frameCounter).toString());
            }
        }
        // Relative position...
        x -= flagTable[frameCounter];
        // Read the data size...
        int offset = codeTable[x];
        int len = codeTable[x + 1] - codeTable[x];
        // Move pointer to data; reopen the stream to go backwards...
        int delta = offset;
        if (bytesRead != delta) {
            if (bytesRead > delta) {
                closeStream();
                if (frameCounter == 0) {
                    archiveStream = openResourceStream(archiveName);
                } else {
                    archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(frameCounter).toString());
                }
            } else {
                delta -= bytesRead;
            }
            skipBytes(delta);
        }
        isFrameSkipped = false;
        // The first byte of every non-empty entry is a header byte kept in frameLimit and left out
        // of the returned length. An empty entry leaves frameLimit unchanged.
        if (len > 0) {
            frameLimit = readByte() & 0xFF;
            len--;
        }
        return len;
    }

    private static byte [] readChunk(int x) {
        byte [] data;
        readFully(data = new byte [ seekPosition(x)], 0, data.length);
        return data;
    }

    private static void skipBytes(int len) {
        if (len == 0) {
            return;
        }
        if (archiveMode == 3) {
            bytesRead += len;
            try {
                for (; len > 0; len -= (int) archiveStream.skip(len)) {}
            } catch (Exception e) { }
            return;
        }
        if (scratchBuffer == null) {
            scratchBuffer = new byte [256];
        }
        for (; len > 256; len -= 256) {
            readFully(scratchBuffer, 0, 256);
        }
        if (len > 0) {
            readFully(scratchBuffer, 0, len);
        }
    }

    private static int readByte() {
        int ch = 0;
        try {
            // At end of stream read() returns -1. Callers mask it with 0xFF, which turns it into
            // 255.
            ch = archiveStream.read();
        }
        catch (Exception e) { }
        // bytesRead advances even when the read fails.
        bytesRead++;
        return ch;
    }

    private static int readShort() {
        int short0 = readByte() & 0xFF;
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return short0 | (readByte() & 0xFF) << 8;
    }

    private static int readInt() {
        int ch1 = readByte() & 0xFF;
        int ch2 = readByte() & 0xFF;
        int ch3 = readByte() & 0xFF;
        int ch4 = readByte() & 0xFF;
        return ch1 | ch2 << 8 | ch3 << 16 | ch4 << 24;
    }

    // Reads len bytes into the start of data
    private static int readFully(byte[] data, int offset, int len) {
        int pos = 0;
        int remaining = len;
        try
        {
            while (remaining > 0)
            {
                int read = archiveStream.read(data, pos, remaining);
                remaining -= read;
                pos += read;
            }
        }
        catch (Exception e){ }
        // The full length is counted even if the read stopped early.
        bytesRead += len;
        return len;
    }

    private static void setRgbColor(Graphics g, int red, int green, int blue) {
        // Each component must be 0 to 255. For example, (255, 128, 0) gives 0xFF8000.
        g.setColor(red << 16 | green << 8 | blue);
    }

    static int getClipX(Graphics g) { return g.getClipX(); }
    static int getClipY(Graphics g) { return g.getClipY(); }
    static int getClipWidth(Graphics g) { return g.getClipWidth(); }
    static int getClipHeight(Graphics g) { return g.getClipHeight(); }
    static void setClipRect(Graphics g,int x,int y,int w,int h) { g.setClip(x,y,w,h); }
    static boolean isGraphicsValid(Graphics g) { return g != null; }
    static void drawLine(Graphics g,int x1,int y1,int x2,int y2) { g.drawLine(x1,y1,x2,y2); }
    static void fillRect(Graphics g,int x,int y,int width,int height) { g.fillRect(x,y,width,height); }
    static void drawRect(Graphics g,int x,int y,int width,int height) { g.drawRect(x,y,width,height); }
    static void fillArc(Graphics g,int x,int y,int width,int height,int startAngle,int arcAngle) { g.fillArc(x,y,width,height,startAngle,arcAngle); }
    static void drawArc(Graphics g,int x,int y,int width,int height,int startAngle,int arcAngle) { g.drawArc(x,y,width,height,startAngle,arcAngle); }
    /**
     * Outline edges are drawn first so the edge pixels are painted as well as the interior.
     */
    static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3) { drawLine(g,x1,y1,x2,y2); drawLine(g,x1,y1,x3,y3); drawLine(g,x3,y3,x2,y2); g.fillTriangle(x1,y1,x2,y2,x3,y3); }
    static final Image createImageFromRgb(int[] rgb, int width, int height, boolean processAlpha){ return Image.createRGBImage(rgb, width, height, processAlpha); }
    static void drawRgbTransformed(Graphics g, int[] rgbData,int offset,int scanlength,int x,int y,int width,int height,boolean transparency,boolean hasAlpha,int transform,int argbTransparency,boolean optiLight)
    {
        if (transform != 0)
        {
            int savedWidth = 0;
            // transforms with bit 4 set swap the sides of the image
            if ((transform & 4) != 0)
            {
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = RenderBase.transformRgb(rgbData,width,height,transform,null);
            if ((transform & 4) != 0)
            {
                height = savedWidth;
            }
        }
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The translation is removed and added back into the coordinates, so the pixels land where
        // a translated draw would put them.
        g.translate(-translateX, -translateY);
        g.drawRGB(rgbData, offset, scanlength,x + translateX, y + translateY, width, height, transparency);
        g.translate(translateX, translateY);
    }

    private static boolean platformRequestUrl(String url)
    {
        try
        {
            return midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Returns the index after the written byte, ready for the next write.
     */
    private static int putByte(byte[] buffer, int bufferOffset, byte value) {
        buffer[bufferOffset++] = value;
        return bufferOffset;
    }
}
