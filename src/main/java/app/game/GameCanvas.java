/*
 * Runs a full-screen MIDP game canvas. The constructor reads a packed resource index, text blocks
 * and frame tables, then starts a thread whose run loop polls keys, advances a screen-state
 * machine and repaints; with autoRepaint set, each pass is padded to 50 ms. Drawing goes from
 * sprite vectors (image ids plus frame ids) through frameTables, whose packed parts point at
 * packed tile records, to a region and transform of a decoded image. Images are shared through
 * per-image reference counts: loading sprite sets or maps adds references, releasing them removes
 * references, and a load pass decodes every referenced image still missing from one combined
 * resource while dropping unreferenced ones. Text is wrapped and drawn with '$' color runs, and
 * dialog boxes, list menus, the loading overlay and soft-key labels are laid out here. Play itself
 * is handed to a GameScreen and the opening sequence to a GameWorld, and many tables are static so
 * those classes read the same copies.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Two threads use this object: the one started at the end of the constructor runs run(), while
 * paint, keyPressed, keyReleased and the show and hide callbacks arrive from the platform's event
 * thread. Fields such as heldKey, tick, screenState and the box state are read and written by both
 * sides with no synchronization in these methods.
 */
public final class GameCanvas extends Canvas implements Runnable, GameHost {
   /**
    * Built by run() from the measured canvas size; run ticks it in state 0 and paint renders it in
    * states 0 and 66.
    */
   private static GameWorld gameWorld = null;
   public boolean ready = true;
   /**
    * Resource index read once by the constructor: a header int, the offset tables kept in
    * resTables, texts, tile records and frame data.
    */
   private String mainResPath = "/res.png";
   /**
    * Images are stored back to back; resTables[3][i] is the byte offset of image i, and each
    * stored image starts with an unsigned 16-bit length.
    */
   private String imageResPath = "/resimg.png";
   /**
    * Sprite sets; resTables[4][setId] is the byte offset of set setId, used by loadSprites.
    */
   private String uiResPath = "/resUI.bin";
   /**
    * Record tables; resTables[1][setId] is the byte offset used by loadDataSet.
    */
   private String dataSetResPath = "/resDataSets.bin";
   /**
    * Decoded images indexed by image id; an entry stays null until a load pass in updateImageCache
    * decodes it, and a load pass clears it again once its count is zero or below.
    */
   private Image[] images;
   /**
    * Gates the loading overlay in paint together with a positive loadPercent.
    */
   private boolean showProgress = true;
   /**
    * One reference count per image id, raised and lowered by updateImageCache; only ids with a
    * count above zero are kept or decoded by a load pass.
    */
   private static byte[] imageRefCounts;
   /**
    * Offset tables from the resource header, each an int array: table 1 holds record-table
    * offsets, 3 image offsets, 4 sprite-set offsets and 5 one entry per map, so its length bounds
    * the valid map ids.
    */
   private int[][] resTables;
   /**
    * Two ints per tile id t: word 2t packs the image id in bits 24-31 and source x and y as 12-bit
    * values biased by 2048; word 2t+1 packs the transform in bits 24-31 and the width and height
    * as 12-bit values.
    */
   public int[] tiles;
   /**
    * Read from the resource header and handed out by getBox, which answers 0 for a negative index.
    */
   private static int[] boxes;
   /**
    * One sprite vector per sprite-set id, filled on demand by drawFrame the first time a frame
    * part refers to a sprite in that set.
    */
   private static Vector[] imageCaches;
   /**
    * Indexed by the 10-bit reference in a nested frame part: the high byte is the sprite-set id
    * and the low byte the frame within that set.
    */
   private static short[] spriteIndexes;
   /**
    * Each entry lists the packed parts of one frame; the frame-id arrays of sprite vectors index
    * into this table.
    */
   protected static int[][] frameTables;
   /**
    * One list of short arrays per tag, read right after that tag's int in tagValues.
    */
   protected static short[][][] animTables;
   protected static int[] tagValues;
   /**
    * Text blocks from the resource file, with entries 0, 1, 3 and 4 replaced or extended from
    * /CH.txt; several hold many lines that getLine selects by number.
    */
   protected static String[] texts;
   protected static int[] indexTable;
   /**
    * Defaults until run() and every paint overwrite both with the canvas size; the resource header
    * can also set them when its bit 23 is set.
    */
   static short screenWidth = 128;
   static short screenHeight = 128;
   /**
    * Pairs of (device code, game code) bytes, or null; keyPressed swaps a pressed code for the
    * partner of its first matching pair.
    */
   private byte[] keyMap = null;
   private Thread gameThread;
   /**
    * Key code currently held, or 0; written by keyPressed on the event thread and consumed by
    * pollKey on the game thread.
    */
   private int heldKey = 0;
   /**
    * Auto-repeat state: -1 marks a fresh press, a positive value counts polls still to swallow,
    * and 0 lets the held key come back on every poll.
    */
   private byte repeatTimer = 0;
   /**
    * Polls left before a new press gets the initial repeat delay again; pollKey sets it to 16 when
    * it applies a release.
    */
   private byte keyCooldown = 0;
   /**
    * Nonzero after keyReleased saw the held key lifted; the next pollKey still reports the key and
    * then clears it.
    */
   private int keyUpPending = 0;
   /**
    * Frame counter for animation and timing; several states reset it, and paint also increments it
    * while the loading overlay shows.
    */
   private int tick = 0;
   /**
    * First visible line of the open dialog box, or the highlighted main-menu line in state 100.
    */
   int scrollIndex;
   /**
    * Number of scroll positions of the open dialog box; 0 when all its text fits.
    */
   private int scrollMax;
   /**
    * Loading progress in percent; the overlay shows only for values above 0, and a finished load
    * pass sets -1.
    */
   public byte loadPercent;
   /**
    * Record of tipTable shown on the loading overlay; each finished load pass advances it and
    * wraps from 10 back to 0.
    */
   private byte tipIndex = -1;
   private Font font;
   /**
    * Row pitch for all text: font height plus 2 pixels.
    */
   protected byte lineHeight;
   /**
    * Current screen of the state machine shared by run and paint: 0, 1, 2, 3, 66, 100 or 101.
    */
   private byte screenState;
   /**
    * This vector and the other sprite vectors below hold a short[] of image ids at element 0 and a
    * short[] of frame ids at element 1, or nothing while released.
    */
   Vector menuSprites;
   private Vector uiSprites;
   protected Vector extraSprites;
   protected Vector fxSprites;
   protected Vector hudSprites;
   protected Vector iconSprites;
   protected Vector bannerSprites;
   protected Vector bodySprites;
   protected Vector panelSprites;
   protected Vector itemSprites;
   protected Vector leftSprites;
   protected Vector rightSprites;
   private Vector logoSprites;
   protected Vector digitSprites;
   protected Vector bgSprites;
   protected Vector cursorSprites;
   protected Vector stageSprites;
   /**
    * Fourteen slots, each left null by the constructor.
    */
   protected Vector[] slotSprites;
   protected Vector effectSprites;
   protected Vector tileSprites;
   /**
    * Created in state 3 and used by everything from the main menu on; handleDialogInput,
    * setGameMode, the menu branches and the flame text style use it without a null check.
    */
   public GameScreen world;
   /**
    * Ends the run loop, after which run calls Main.exit().
    */
   private boolean exitRequested;
   /**
    * Set by hideNotify and cleared by showNotify; while set, the run loop only sleeps.
    */
   private boolean hidden;
   /**
    * Main-menu action chosen with a confirm key, or -1 while the menu waits; run carries out the
    * action and sets it back to -1.
    */
   private int pendingAction;
   private boolean selectionReset;
   /**
    * Lines of texts[0], split again on every idle menu pass; paint draws the menu panel only while
    * this is non-null.
    */
   private String[] menuLines;
   private String[] textLines;
   /**
    * Id of each line of texts[0]: the number before a leading "id:", or the line's position when
    * there is none.
    */
   private int[] lineIds;
   /**
    * Ids parsed from texts[1] by parseIndexedLines.
    */
   private int[] textLineIds;
   /**
    * Set by hideNotify outside state 66; run skips all updates and paint shows only the pause
    * screen until '#' is pressed.
    */
   private boolean paused;
   /**
    * While set, run and paint show choices as a scrollable list in place of the current screen.
    */
   public boolean choiceMode;
   /**
    * While set, confirm toggles soundOn in run and paint shows the sound list.
    */
   private boolean soundMenuOpen;
   /**
    * This vector and mapSprites, introSprites, buttonSprites, characterSprites, trapSprites,
    * dialogSprites, menuBgSprites and backgroundSprites receive record tables from loadDataSet in
    * the constructor, so they follow the readField layout rather than the sprite-vector layout.
    */
   Vector titleSprites;
   Vector mapSprites;
   Vector introSprites;
   Vector buttonSprites;
   Vector characterSprites;
   /**
    * Record tables 1 and 6, loaded by the constructor in the readField layout.
    */
   Vector itemTable;
   Vector creatureTable;
   Vector trapSprites;
   Vector dialogSprites;
   private Vector menuBgSprites;
   private Vector backgroundSprites;
   /**
    * Record table 10; field 0 of record tipIndex is the tip text on the loading overlay.
    */
   private Vector tipTable;
   /**
    * Toggles colored runs in text: an opening marker is followed by one color code character, and
    * the next marker closes the run.
    */
   private char colorMarker;
   /**
    * Scratch list used only inside wrapMarked, which creates it and sets it back to null before
    * returning.
    */
   private Vector lineBuffer;
   /**
    * Colors for code characters: '0' to '9' pick entries 0 to 9, and letters pick entries from 9
    * upward.
    */
   private int[] colorPalette;
   /**
    * Menu arrow animation: 0 none, 1 plays leftSprites after a left or up move, 2 plays
    * rightSprites after any other move.
    */
   private int arrowState;
   /**
    * Lines of the open dialog box; paint draws a box only while this is non-null.
    */
   private String[] wrappedLines;
   private String[] wrappedLinesAlt;
   private short boxWidth;
   private short boxHeight;
   private short boxX;
   private short boxY;
   /**
    * Bits 1, 2 and 4 enable soft-key labels and key actions of the box; any of them also reserves
    * a line plus extra height for the labels.
    */
   private byte boxFlags;
   private byte boxAlign;
   /**
    * Layout picked by layoutDialog: 1 and 3 centered, 2 full screen, the rest along the bottom.
    */
   private byte boxStyle;
   /**
    * False hides the box text, portrait and labels while the frame itself is still drawn.
    */
   boolean boxVisible;
   /**
    * Frame ids of a portrait drawn on the dialog box edge, or null.
    */
   public short[] boxFrame;
   boolean leftAligned;
   /**
    * Result of the last box key: 0 none, 1 confirm, 2 back, 4 dismissed or flag 4; the menu
    * actions read it to decide how to go on.
    */
   int boxAction;
   /**
    * Set while a scrolling text of state 2 is running; run does not advance tick meanwhile.
    */
   private boolean scrollingText;
   /**
    * When set, run repaints after each pass and pads the pass to 50 ms.
    */
   public static boolean autoRepaint;
   /**
    * Set while menu sprites are released or swapped; in updateImageCache it blocks the tick reset
    * and the tip advance.
    */
   private boolean rebuilding;
   /**
    * Set while menu action 1 swaps sprites and loads a save; paint skips the menu drawing
    * meanwhile.
    */
   public boolean transitioning;
   /**
    * Wrapped lines of texts[3] shown while choiceMode is set.
    */
   public String[] choices;
   /**
    * Vertical shift of the scrolling text in pixels, lowered by one per paint.
    */
   private int scrollOffset;
   /**
    * Paint calls counted after a looping scroll has run off; past 20 the scroll restarts.
    */
   private int idleTicks;
   /**
    * Row index that drawScrollBar uses to place the thumb.
    */
   int rowIndex;
   /**
    * uiSprites part drawn as the left soft-key label, or -1 for none; paint rewrites both soft
    * keys on many frames.
    */
   private int leftSoftkey;
   private int rightSoftkey;
   /**
    * Shared MIDI player for background music; null while stopped.
    */
   private static Player midiPlayer;
   /**
    * Whether music plays; chosen at startup and in the sound list, and set again by startMusic.
    */
   public static boolean soundOn;
   /**
    * Number of the MIDI file played in state 101, as /<n>.mid.
    */
   public static byte musicTrack;
   /**
    * Player for the short clip played when sound is chosen during the opening; closed when the
    * opening ends.
    */
   private Player sfxPlayer;

   /**
    * Builds empty vectors, then parses /res.png in a fixed order; any exception is swallowed, so a
    * broken resource leaves the tables partly filled and no game thread started, while full-screen
    * mode is still requested.
    */
   public GameCanvas() {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Every text layout in this class steps by this pitch.
      this.lineHeight = (byte)(this.font.getHeight() + 2);
      this.menuSprites = new Vector();
      this.uiSprites = new Vector();
      this.extraSprites = new Vector();
      this.fxSprites = new Vector();
      this.hudSprites = new Vector();
      this.iconSprites = new Vector();
      this.bannerSprites = new Vector();
      this.bodySprites = new Vector();
      this.panelSprites = new Vector();
      this.itemSprites = new Vector();
      this.leftSprites = new Vector();
      this.rightSprites = new Vector();
      this.logoSprites = new Vector();
      this.digitSprites = new Vector();
      this.bgSprites = new Vector();
      this.cursorSprites = new Vector();
      this.stageSprites = new Vector();
      this.slotSprites = new Vector[14];
      this.effectSprites = new Vector();
      this.tileSprites = new Vector();
      this.exitRequested = false;
      this.hidden = false;
      this.pendingAction = -1;
      this.selectionReset = true;
      this.menuLines = null;
      this.textLines = null;
      this.lineIds = null;
      this.textLineIds = null;
      this.paused = false;
      this.choiceMode = false;
      this.soundMenuOpen = false;
      this.titleSprites = new Vector();
      this.mapSprites = new Vector();
      this.introSprites = new Vector();
      this.buttonSprites = new Vector();
      this.characterSprites = new Vector();
      this.itemTable = new Vector();
      this.creatureTable = new Vector();
      this.trapSprites = new Vector();
      this.menuBgSprites = new Vector();
      this.backgroundSprites = new Vector();
      this.dialogSprites = new Vector();
      this.tipTable = new Vector();
      this.colorMarker = '$';
      this.lineBuffer = null;
      // Entry 0 is -1, which setColor draws as white because it ignores the top byte.
      this.colorPalette = new int[]{
         -1, 0xff0000, 0x35fb00, 0x22c835, 0xedce00, 0xe25ae0, 0x0000ff, 0xfff090, 0xf60f00, 0xf0ff00, 0x0ff300, 0xf00f00, 0xff0000, 0x0ff000, 0x0f0f00, 0x0ffff0, 0xf0ff0f, 0xff0ff0, 0x0ffff0, 0x0ff0f0, 0x000f00, 0xf00000, 0xff00f0, 0x00ffff
      };
      this.arrowState = 0;
      this.wrappedLines = null;
      this.wrappedLinesAlt = null;
      this.boxVisible = false;
      this.boxFrame = null;
      this.leftAligned = true;
      this.boxAction = 0;
      this.scrollingText = false;
      this.rebuilding = false;
      this.transitioning = false;
      this.idleTicks = 0;
      this.rowIndex = 0;
      // Initial soft-key parts: 5 on the left, 6 on the right.
      this.leftSoftkey = 5;
      this.rightSoftkey = 6;

      try {
         InputStream input = this.getClass().getResourceAsStream(this.mainResPath);
         DataInputStream stream = new DataInputStream(input);
         // Bits 24-31 give the number of offset tables that follow, each a length-prefixed int
         // array.
         int header = stream.readInt();
         // bit 23 of the header says whether screen size and key remapping follow
         byte screenInfoFlag = (byte)(header >> 23 & 1);
         this.resTables = new int[header >> 24][];

         for (int index = 0; index < this.resTables.length; index++) {
            this.resTables[index] = (int[])readArray(stream, 0, 1);
         }

         // Image and sprite-set counts come from the lengths of offset tables 3 and 4, so those
         // tables need exactly one entry per image and per set.
         this.images = new Image[this.resTables[3].length];
         imageRefCounts = new byte[this.images.length];
         imageCaches = new Vector[this.resTables[4].length];

         for (int index = 0; index < imageCaches.length; index++) {
            imageCaches[index] = new Vector();
         }

         for (int index = 0; index < imageRefCounts.length; index++) {
            imageRefCounts[index] = 0;
         }

         // Reads and discards a UTF string.
         stream.readUTF();
         // Texts are read before loadTexts, which replaces or appends to some of these entries.
         texts = (String[])readArray(stream, 0, 0);
         this.loadTexts();
         indexTable = (int[])readArray(stream, 0, 1);
         boxes = (int[])readArray(stream, 0, 1);
         spriteIndexes = (short[])readArray(stream, 0, 2);
         // The stored count is in tiles and each tile takes two ints, so 300 tiles give a 600-int
         // array.
         this.tiles = new int[stream.readShort() << 1];
         this.tiles = (int[])readArray(stream, this.tiles.length, 1);
         short frameTotal;
         frameTables = new int[frameTotal = stream.readShort()][];

         for (int index = 0; index < frameTotal; index++) {
            frameTables[index] = (int[])readArray(stream, 0, 1);
         }

         // Counts are single bytes widened to 0..255 by adding 256 to negative values, so a byte
         // 0xC8 gives 200.
         int tagCount;
         if ((tagCount = stream.readByte()) < 0) {
            tagCount += 256;
         }

         tagValues = new int[tagCount];
         animTables = new short[tagCount][][];

         for (int tag = 0; tag < tagCount; tag++) {
            tagValues[tag] = stream.readInt();
            short animCount;
            if ((animCount = (short)stream.readByte()) < 0) {
               animCount += 256;
            }

            animTables[tag] = new short[animCount][];

            for (int anim = 0; anim < animCount; anim++) {
               animTables[tag][anim] = (short[])readArray(stream, 0, 2);
            }
         }

         // Optional trailer: one discarded byte, the screen size, then a count of key pairs
         // followed by twice that many bytes.
         if (screenInfoFlag != 0) {
            stream.readByte();
            screenWidth = stream.readShort();
            screenHeight = stream.readShort();
            byte keyPairs;
            if ((keyPairs = stream.readByte()) > 0) {
               this.keyMap = (byte[])readArray(stream, keyPairs << 1, 3);
            }
         }

         stream.close();
         // Loads record tables 0 to 11; each call opens its own stream and seeks from the start,
         // so the order of these calls does not matter.
         this.loadDataSet(0, this.titleSprites);
         this.loadDataSet(2, this.mapSprites);
         this.loadDataSet(3, this.introSprites);
         this.loadDataSet(11, this.dialogSprites);
         this.loadDataSet(5, this.buttonSprites);
         this.loadDataSet(4, this.characterSprites);
         this.loadDataSet(1, this.itemTable);
         this.loadDataSet(6, this.creatureTable);
         this.loadDataSet(7, this.trapSprites);
         this.loadDataSet(10, this.tipTable);
         this.loadDataSet(8, this.menuBgSprites);
         this.loadDataSet(9, this.backgroundSprites);
         // The game thread starts last, after every table it reads is in place.
         this.gameThread = new Thread(this);
         this.gameThread.start();
      } catch (Exception e) {
      }

      // Runs even when loading failed, because the exception is caught above.
      this.setFullScreenMode(true);
   }

   // Each line of /CH.txt fills one text slot; '|' inside a line stands for a line break.
   private void loadTexts() {
      try {
         InputStream input = this.getClass().getResourceAsStream("/CH.txt");
         InputStreamReader reader = new InputStreamReader(input, "UTF-8");
         // The first four lines of /CH.txt fill texts[0], texts[1], texts[4] and texts[3] in that
         // order.
         int[] targets = new int[]{0, 1, 4, 3};

         for (int section = 0; section < targets.length; section++) {
            String line = "";
            char ch = ' ';

            // Reads one line character by character; end of stream counts as a newline, so missing
            // lines come out empty, and '\r' is dropped so CRLF files read the same.
            while (ch != '\n') {
               int read = reader.read();
               if ((ch = read < 0 ? '\n' : (char)read) != '\r' && ch != '\n') {
                  if (ch == '|') {
                     line += '\n';
                     continue;
                  }

                  line += ch;
               }
            }

            // Section 0 also fills lineIds for the menu, section 1 fills textLineIds, section 2
            // replaces texts[4] as is, and section 3 appends to the text already in texts[3].
            if (section == 0) {
               texts[targets[section]] = this.parseNumberedText(line);
            } else if (section == 2) {
               texts[targets[section]] = line;
            } else if (section == 1) {
               texts[targets[section]] = this.parseIndexedLines(line);
            } else if (section == 3) {
               texts[targets[section]] += line;
            }
         }

         input.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Splits the block into lines, takes a number before the first ':' as the line's id (else its
    * position) and returns the lines joined without those prefixes; "7:Start\nHelp" gives ids {7,
    * 1} and "Start\nHelp". A non-numeric prefix makes parseInt throw, which escapes loadTexts and
    * ends loading in the constructor.
    */
   private String parseIndexedLines(String text) {
      this.textLines = splitByChar(text, '\n');
      this.textLineIds = new int[this.textLines.length];

      for (int index = 0; index < this.textLines.length; index++) {
         int colon;
         if ((colon = this.textLines[index].indexOf(":")) > 0) {
            this.textLineIds[index] = Integer.parseInt(this.textLines[index].substring(0, colon));
            this.textLines[index] = this.textLines[index].substring(colon + 1);
         } else {
            this.textLineIds[index] = index;
         }
      }

      String result = "";

      for (int index = 0; index < this.textLines.length; index++) {
         result += this.textLines[index];
         result += '\n';
      }

      // trim drops the newline added after the last line, together with any spaces at either end
      // of the whole block.
      return result.trim();
   }

   /**
    * Same parsing as parseIndexedLines, but the ids go to lineIds, which the main menu uses to
    * turn the highlighted line into an action.
    */
   private String parseNumberedText(String text) {
      String[] lines = splitByChar(text, '\n');
      this.lineIds = new int[lines.length];

      for (int index = 0; index < lines.length; index++) {
         int colon;
         if ((colon = lines[index].indexOf(":")) > 0) {
            this.lineIds[index] = Integer.parseInt(lines[index].substring(0, colon));
            lines[index] = lines[index].substring(colon + 1);
         } else {
            this.lineIds[index] = index;
         }
      }

      String result = "";

      for (int index = 0; index < lines.length; index++) {
         result += lines[index];
         result += '\n';
      }

      return result.trim();
   }

   /**
    * Empties the screen's sprite lists and map data and drops the references held by the map's
    * tile ids; mode 0 only decrements, so no image is decoded here.
    */
   final void clearScene(GameScreen screen) {
      screen.sprites.removeAllElements();
      GameScreen.cacheA.removeAllElements();
      GameScreen.cacheB.removeAllElements();
      screen.pending.removeAllElements();
      // Passes the override pairs of the map id that world.getValue(2, 0, false) returns, under
      // the same non-empty, even-length test that loadMap applies.
      this.updateImageCache(screen.tileIds, 0, GameScreen.tileOverrides[this.world.getValue(2, 0, false)] != null && GameScreen.tileOverrides[this.world.getValue(2, 0, false)].length > 0 && (GameScreen.tileOverrides[this.world.getValue(2, 0, false)].length & 1) == 0 ? GameScreen.tileOverrides[this.world.getValue(2, 0, false)] : null, false);
      screen.tileIds = null;
      screen.mapHeader = null;
      screen.mapFlags = null;
      screen.mapShorts = null;
      screen.textTable = null;
      GameScreen.intTables = null;
      GameScreen.mapCodes = null;
   }

   /**
    * Reads a map file only far enough to count its text tables: returns the extra-table count plus
    * one, 0 when reading fails, or -1 for an id outside resTables[5].
    */
   final int loadMapInfo(int mapId, GameScreen screen) {
      if (this.resTables[5] != null && mapId >= 0 && mapId < this.resTables[5].length) {
         int textCount = 0;
         String path = "/resmap" + mapId + ".bin";
         InputStream input = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);

         try {
            // Each read follows loadMap's layout but discards the data, since only the final count
            // is returned.
            stream.readUTF();
            readArray(stream, 0, 2);
            readArray(stream, 0, 0);
            readArray(stream, 0, 1);
            screen.mapHeader = new byte[12];
            stream.readFully(screen.mapHeader);
            readArray(stream, 5, 1);
            short pairCount;
            if ((pairCount = stream.readShort()) > 0) {
               readArray(stream, pairCount << 1, 2);
            }

            for (int table = 0; table < 2; table++) {
               stream.readFully(new byte[stream.readShort()]);
            }

            textCount = stream.readShort() + 1;
            stream.close();
         } catch (Exception e) {
         }

         return textCount;
      } else {
         return -1;
      }
   }

   /**
    * Clears the scene, fills the screen and the GameScreen statics from /resmap<id>.bin, and then
    * takes references on the map's images and decodes missing ones; returns false only for an
    * out-of-range id and true even when reading failed.
    */
   final boolean loadMap(int mapId, GameScreen screen, boolean showLoading) {
      this.clearScene(screen);
      if (this.resTables[5] != null && mapId >= 0 && mapId < this.resTables[5].length) {
         String path = "/resmap" + mapId + ".bin";
         InputStream input = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);

         try {
            try {
               stream.readUTF();
               screen.tileIds = (short[])readArray(stream, 0, 2);
               // Override pairs (from, to) rewrite tile ids, each pair changing only the first
               // matching tile, so overrides {4, 9} turn {2, 4, 4} into {2, 9, 4}.
               if (GameScreen.tileOverrides[mapId] != null && GameScreen.tileOverrides[mapId].length > 0 && (GameScreen.tileOverrides[mapId].length & 1) == 0) {
                  for (int pair = 0; pair < GameScreen.tileOverrides[mapId].length; pair += 2) {
                     for (int tile = 0; tile < screen.tileIds.length; tile++) {
                        if (GameScreen.tileOverrides[mapId][pair] == screen.tileIds[tile]) {
                           screen.tileIds[tile] = GameScreen.tileOverrides[mapId][pair + 1];
                           break;
                        }
                     }
                  }
               }

               // The first string and int tables come before the header but end up at index 0 of
               // the text and int tables built below.
               String[] firstTexts = (String[])readArray(stream, 0, 0);
               int[] firstInts = (int[])readArray(stream, 0, 1);
               screen.mapHeader = new byte[12];
               stream.readFully(screen.mapHeader);
               // Five flag ints follow the 12-byte header with no length prefix.
               screen.mapFlags = (int[])readArray(stream, 5, 1);
               short pairCount;
               if ((pairCount = stream.readShort()) > 0) {
                  screen.mapShorts = (short[])readArray(stream, pairCount << 1, 2);
               }

               for (int table = 0; table < 2; table++) {
                  short length = stream.readShort();
                  GameScreen.pairTables[table] = new short[length];

                  for (int index = 0; index < length; index++) {
                     short value;
                     // Entries are stored as single bytes and widened to 0..255.
                     if ((value = (short)stream.readByte()) < 0) {
                        value += 256;
                     }

                     GameScreen.pairTables[table][index] = value;
                  }
               }

               short extraTables = stream.readShort();
               screen.textTable = new String[extraTables + 1][];
               GameScreen.intTables = new int[extraTables + 1][];
               screen.textTable[0] = firstTexts;
               GameScreen.intTables[0] = firstInts;

               for (int table = 0; table < extraTables; table++) {
                  screen.textTable[table + 1] = (String[])readArray(stream, 0, 0);
                  GameScreen.intTables[table + 1] = (int[])readArray(stream, 0, 1);
               }

               // Map codes come as rows of exactly columns ints each, with both counts stored as
               // single bytes.
               byte columns = stream.readByte();
               byte rows;
               GameScreen.mapCodes = new int[rows = stream.readByte()][];

               for (int row = 0; row < rows; row++) {
                  GameScreen.mapCodes[row] = (int[])readArray(stream, columns, 1);
               }

               // Map extent in pixels: 10 columns, 8 rows, header[6] = 16 and header[9] = 0 give
               // layout[8] = 160; layout[9] combines rows with header[8] and columns with
               // header[7] the same way.
               screen.layout[8] = (short)(columns * screen.mapHeader[6] + rows * screen.mapHeader[9]);
               screen.layout[9] = (short)(rows * screen.mapHeader[8] + columns * screen.mapHeader[7]);
               screen.layout[10] = (short)columns;
               screen.layout[11] = (short)rows;
               // layout[12] and layout[13] hold the screen center.
               screen.layout[12] = (short)(screenWidth >> 1);
               screen.layout[13] = (short)(screenHeight >> 1);
            } catch (Exception e) {
            }

            stream.close();
            // Runs after the stream is closed; mode 3 adds references for the rewritten tile ids
            // and decodes any missing image, showing progress when showLoading is set.
            this.updateImageCache(screen.tileIds, 3, GameScreen.tileOverrides[mapId] != null && GameScreen.tileOverrides[mapId].length > 0 && (GameScreen.tileOverrides[mapId].length & 1) == 0 ? GameScreen.tileOverrides[mapId] : null, true);
         } catch (Exception e) {
         }

         return true;
      } else {
         return false;
      }
   }

   // type: 0 String[], 1 int[], 2 short[], 3 byte[], 4 boolean[]; a count <= 0 is read from the stream
   protected static Object readArray(DataInputStream stream, int count, int type) {
      try {
         // A caller passes a positive count for arrays stored without a length prefix; otherwise a
         // signed 16-bit length is read, which limits arrays to 32767 elements.
         if (count <= 0) {
            count = stream.readShort();
         }

         // A stored length of 0 or below gives null rather than an empty array, matching
         // writeArray, which writes 0 for null.
         if (count <= 0) {
            return null;
         } else {
            switch (type) {
               case 0: {
                  String[] strings = new String[count];

                  for (int index = 0; index < count; index++) {
                     strings[index] = stream.readUTF();
                  }

                  return strings;
               }
               case 1:
                  int[] ints = new int[count];

                  for (int index = 0; index < count; index++) {
                     ints[index] = stream.readInt();
                  }

                  return ints;
               case 2:
                  short[] shorts = new short[count];

                  for (int index = 0; index < count; index++) {
                     shorts[index] = stream.readShort();
                  }

                  return shorts;
               case 3:
                  byte[] bytes = new byte[count];
                  stream.readFully(bytes);
                  return bytes;
               case 4:
                  boolean[] flags = new boolean[count];

                  for (int index = 0; index < count; index++) {
                     flags[index] = stream.readBoolean();
                  }

                  return flags;
               default:
                  return null;
            }
         }
      } catch (Throwable e) {
         // The caught throwable, checked or not, reaches the caller unchanged rather than wrapped.
         throw rethrow(e);
      }
   }

   /**
    * Writes a 16-bit length and then the elements in the encoding readArray expects, so an array
    * written with type t reads back with type t; null writes length 0, and lengths must stay below
    * 32768 to read back.
    */
   protected static void writeArray(DataOutputStream stream, Object array, int type) {
      try {
         if (array == null) {
            stream.writeShort(0);
         } else {
            switch (type) {
               case 0: {
                  String[] strings = (String[])array;
                  stream.writeShort(strings.length);

                  for (int index = 0; index < strings.length; index++) {
                     stream.writeUTF(strings[index]);
                  }

                  return;
               }
               case 1:
                  int[] ints = (int[])array;
                  stream.writeShort(ints.length);

                  for (int index = 0; index < ints.length; index++) {
                     stream.writeInt(ints[index]);
                  }

                  return;
               case 2:
                  short[] shorts = (short[])array;
                  stream.writeShort(shorts.length);

                  for (int index = 0; index < shorts.length; index++) {
                     stream.writeShort(shorts[index]);
                  }

                  return;
               case 3:
                  byte[] bytes = (byte[])array;
                  stream.writeShort(bytes.length);
                  // Byte arrays are written whole right after the length.
                  stream.write(bytes);
                  return;
               case 4:
                  boolean[] flags = (boolean[])array;
                  stream.writeShort(flags.length);

                  for (int index = 0; index < flags.length; index++) {
                     stream.writeBoolean(flags[index]);
                  }
            }
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Checks the descriptor list in element 1 of a record table: a low byte of 0 marks a text
    * field, and a field number past the list counts as not text.
    */
   static boolean isTextField(Vector table, int field) {
      int[] fields = (int[])table.elementAt(1);
      if (field >= fields.length) {
         return false;
      } else {
         return (fields[field] & 255) == 0;
      }
   }

   // Field descriptor: low byte type (0 = text), then index, bit shift and bit width.
   static int readField(Vector table, int record, int field, int column, String[] text, boolean signed) {
      // Record r sits at elements 2r+2 (its texts) and 2r+3 (its ints); a record past the end
      // returns 0 and leaves text untouched.
      int slot;
      if ((slot = (record << 1) + 2) + 1 >= table.size()) {
         return 0;
      } else {
         int[] fields = (int[])table.elementAt(1);
         if (field >= fields.length) {
            return 0;
         } else {
            int descriptor;
            int index = (descriptor = fields[field]) >> 8 & 255;
            int shift = descriptor >> 16 & 255;
            int bits = descriptor >>> 24;
            // Text fields write their string into text[0] when text is given and return 0.
            if ((descriptor & 255) == 0) {
               if (text != null) {
                  text[0] = ((String[])table.elementAt(slot))[index];
               }

               return 0;
            } else {
               // Numeric fields shift the stored int right by shift; widths 8 and 16 then
               // sign-extend the low byte or short, 32 keeps the value, and any other width
               // returns the shifted value as is. Descriptor 0x08100201 reads int 2, shifts 16 and
               // takes 8 bits, so 0x00AB1234 yields -85.
               int value = ((int[])table.elementAt(slot + 1))[index] >> shift;
               if (bits == 8) {
                  value = (byte)value & (byte)((1 << bits) - 1);
               } else if (bits == 16) {
                  value = (short)value & (short)((1 << bits) - 1);
               } else if (bits == 32) {
                  value &= (int)((1L << bits) - 1);
               }

               return value;
            }
         }
      }
   }

   // mode bit 1 adds references (else removes), bit 2 frees unused images and loads missing ones
   private void updateImageCache(short[] imageIds, int mode, short[] overrides, boolean showLoading) {
      // Every id from 0 to images.length - 1 moves its count by one, once per occurrence; ids
      // outside that range are ignored.
      if (imageIds != null) {
         for (int index = 0; index < imageIds.length; index++) {
            short imageId;
            if ((imageId = imageIds[index]) >= 0 && imageId < this.images.length) {
               if ((mode & 1) != 0) {
                  imageRefCounts[imageId]++;
               } else {
                  imageRefCounts[imageId]--;
               }
            }
         }
      }

      // Override sources whose count is not positive lose their decoded image at once, in any
      // mode.
      if (overrides != null) {
         for (int index = 0; index < overrides.length; index += 2) {
            if (imageRefCounts[overrides[index]] <= 0) {
               this.images[overrides[index]] = null;
            }
         }
      }

      if ((mode & 2) != 0) {
         int missing = 0;

         // The load pass first frees every unreferenced image and counts referenced ones still
         // missing; when none are missing the image file is not opened.
         for (int index = 0; index < imageRefCounts.length; index++) {
            if (imageRefCounts[index] <= 0) {
               this.images[index] = null;
            } else if (this.images[index] == null) {
               missing++;
            }
         }

         if (missing > 0) {
            // On screens after the startup ones, a visible load restarts tick unless the menu is
            // rebuilding.
            if (this.screenState >= 3 && showLoading && !this.rebuilding) {
               this.tick = 0;
            }

            int loaded = 0;

            try {
               InputStream input = this.getClass().getResourceAsStream(this.imageResPath);
               DataInputStream stream = new DataInputStream(input);
               // The stream starts at image 0's offset; for each id it either reads a
               // length-prefixed image, which must end where the next offset begins, or skips by
               // the offset difference to the next id.
               stream.skipBytes(this.resTables[3][0]);
               int sinceLoad = 0;

               for (int imageId = 0; imageId < imageRefCounts.length; imageId++) {
                  sinceLoad++;
                  if (imageRefCounts[imageId] > 0 && this.images[imageId] == null) {
                     int length;
                     // Adding 65536 reads the length as unsigned, so a stored 0xFFF0 means 65520
                     // bytes.
                     if ((length = stream.readShort()) < 0) {
                        length += 65536;
                     }

                     byte[] data = new byte[length];
                     stream.readFully(data);
                     // When an override pair names this id as its target, the decoded image is
                     // stored under the pair's source id instead, the first such pair winning;
                     // otherwise it is stored under its own id.
                     if (overrides != null) {
                        int pair;
                        for (pair = 0; pair < overrides.length / 2; pair++) {
                           if (overrides[(pair << 1) + 1] == imageId) {
                              this.images[overrides[pair << 1]] = Image.createImage(data, 0, length);
                              break;
                           }
                        }

                        if (pair == overrides.length / 2) {
                           this.images[imageId] = Image.createImage(data, 0, length);
                        }
                     } else {
                        this.images[imageId] = Image.createImage(data, 0, length);
                     }

                     sinceLoad = 0;
                     loaded++;
                  } else if (imageId + 1 < imageRefCounts.length) {
                     stream.skipBytes(this.resTables[3][imageId + 1] - this.resTables[3][imageId]);
                  }

                  // Progress is reported right after each decode and every tenth id after it, as
                  // 10 + loaded * 90 / missing, so 10 of 20 missing images shows 55 percent.
                  if (this.screenState > 3 && showLoading && sinceLoad % 10 == 0) {
                     this.loadPercent = (byte)(10 + loaded * 90 / missing);
                     this.requestRepaint();
                  }
               }

               // Ends the overlay with -1 and moves to the next tip, cycling 0 to 10.
               if (this.loadPercent >= 0 && !this.rebuilding) {
                  this.loadPercent = -1;
                  if (this.tipIndex < 10) {
                     this.tipIndex++;
                  } else {
                     this.tipIndex = 0;
                  }

                  this.requestRepaint();
               }

               stream.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Drops the references of the vector's image ids without decoding anything and empties it, so
    * it can be loaded again; an empty vector simply stays empty.
    */
   final void releaseSprites(Vector sprites) {
      if (sprites.size() > 0) {
         this.updateImageCache((short[])sprites.elementAt(0), 0, null, false);
      }

      sprites.removeAllElements();
   }

   /**
    * Replaces the vector's contents with sprite set setId from /resUI.bin: old references are
    * released, image and frame ids read, and new references taken. With loadImages a load pass
    * runs at once; otherwise the images wait for a later pass. Returns true in every case.
    */
   final boolean loadSprites(int setId, Vector sprites, boolean loadImages) {
      this.releaseSprites(sprites);
      String path = this.uiResPath;
      InputStream input = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);
      short[] imageIds = null;

      try {
         try {
            stream.skip(this.resTables[4][setId]);
            imageIds = (short[])readArray(stream, 0, 2);
            short[] frames = (short[])readArray(stream, 0, 2);
            sprites.addElement(imageIds);
            sprites.addElement(frames);
         } catch (Exception e) {
         }

         stream.close();
         this.updateImageCache(imageIds, loadImages ? 3 : 1, null, false);
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Reads record table setId from /resDataSets.bin: field names, field descriptors, then a
    * String[] and an int[] of fixed lengths for each record, the layout readField indexes. A
    * failure keeps whatever was read so far, and true is returned in every case.
    */
   private boolean loadDataSet(int setId, Vector table) {
      table.removeAllElements();
      String path = this.dataSetResPath;
      InputStream input = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);

      try {
         try {
            stream.skip(this.resTables[1][setId]);
            short fieldCount = stream.readShort();
            short recordCount = stream.readShort();
            // Names and descriptors hold fieldCount entries with no length prefix; a fieldCount of
            // 0 makes readArray read a length from the stream instead.
            String[] names = (String[])readArray(stream, fieldCount, 0);
            int[] descriptors = (int[])readArray(stream, fieldCount, 1);
            table.addElement(names);
            table.addElement(descriptors);
            short textCount = stream.readShort();
            short intCount = stream.readShort();

            for (int record = 0; record < recordCount; record++) {
               String[] recordTexts = new String[textCount];

               for (int index = 0; index < textCount; index++) {
                  recordTexts[index] = stream.readUTF();
               }

               table.addElement(recordTexts);
               int[] recordInts = new int[intCount];

               for (int index = 0; index < intCount; index++) {
                  recordInts[index] = stream.readInt();
               }

               table.addElement(recordInts);
            }
         } catch (Exception e) {
         }

         stream.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Draws one entry of a frame-id list at (x, y): frame is taken modulo the list length, a
    * negative part draws every part, and clip limits the tile drawing.
    */
   final void drawFrame(Graphics g, short[] frames, int x, int y, int frame, int part, short[] clip) {
      int index = frame % frames.length;
      int[] parts = frameTables[frames[index]];

      for (int partIndex = 0; partIndex < parts.length; partIndex++) {
         if (part < 0 || partIndex == part) {
            // Parts with bit 31 set are special: those whose top two bits are both set draw a
            // sprite from another set, and the rest are flag parts that are not drawn.
            if (parts[partIndex] >> 31 != 0) {
               // nested sprite reference
               if (parts[partIndex] >> 30 == -1) {
                  // A nested part packs a 10-bit sprite reference and two 10-bit offsets biased by
                  // 512, so offset bits 515 mean +3 and 508 mean -4.
                  int spriteRef = parts[partIndex] >> 20 & 1023;
                  int offsetX = (parts[partIndex] >> 10 & 1023) - 512;
                  int offsetY = (parts[partIndex] & 1023) - 512;
                  int setId = spriteIndexes[spriteRef] >> 8 & 255;
                  int subFrame = spriteIndexes[spriteRef] & 255;
                  // The referenced set is loaded with its images on first use and then stays in
                  // imageCaches.
                  if (imageCaches[setId].size() <= 0) {
                     this.loadSprites(setId, imageCaches[setId], true);
                  }

                  this.drawSprite(g, imageCaches[setId], x + offsetX, y + offsetY, subFrame, -1);
               }
            } else {
               // Plain parts pack an 11-bit tile id in bits 20-30 and the same biased offsets.
               try {
                  this.drawSpriteWithClipTile(g, parts[partIndex] >> 20 & 2047, x + ((parts[partIndex] >> 10 & 1023) - 512), y + ((parts[partIndex] & 1023) - 512), clip, 0);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   final void drawSprite(Graphics g, Vector sprites, int x, int y, int frame, int part) {
      this.drawSpriteWithClip(g, sprites, x, y, frame, part, null);
   }

   /**
    * A vector with fewer than two elements, such as a released one, draws nothing.
    */
   final void drawSpriteWithClip(Graphics g, Vector sprites, int x, int y, int frame, int part, short[] clip) {
      if (sprites.size() >= 2) {
         this.drawFrame(g, (short[])sprites.elementAt(1), x, y, frame, part, clip);
      }
   }

   /**
    * Number of frame ids in a sprite vector, 0 when it is empty.
    */
   static int frameCount(Vector sprites) {
      return sprites.size() < 2 ? 0 : ((short[])sprites.elementAt(1)).length;
   }

   /**
    * Image id of the given part of the vector's first frame entry, read from its tile record; -1
    * for an empty vector or part -1.
    */
   final int getSpriteTile(Vector sprites, int frame, int part) {
      if (sprites.size() >= 2 && part != -1) {
         short[] frames = (short[])sprites.elementAt(1);
         return this.tiles[(frameTables[frames[0]][part] >> 20 & 2047) << 1] >>> 24;
      } else {
         return -1;
      }
   }

   /**
    * Draws tile tile centered on (x, y); clip, when given, holds left, top, right and bottom.
    */
   final void drawSpriteWithClipTile(Graphics g, int tile, int x, int y, short[] clip, int unused) {
      int tileIndex = tile << 1;
      int imageId = this.tiles[tileIndex] >>> 24;
      // Image 37 is swapped for the image of bodySprites part variant - 1 when the player has type
      // 7, skillTable[6][0] is above 1 and the variant is nonzero.
      if (this.world != null && this.world.player != null && PlayerSkills.skillTable != null && this.world.player.getType() == 7 && PlayerSkills.skillTable[6][0] > 1 && this.tiles[tileIndex] >>> 24 == 37 && this.world.player.variant != 0) {
         imageId = this.getSpriteTile(this.bodySprites, 0, this.world.player.variant - 1);
      }

      if (imageId < 0) {
         return;
      }

      Image image = this.images[imageId];
      int srcX = (this.tiles[tileIndex] >> 12 & 4095) - 2048;
      int srcY = (this.tiles[tileIndex] & 4095) - 2048;
      int transform = this.tiles[tileIndex + 1] >>> 24;
      int width = this.tiles[tileIndex + 1] >> 12 & 4095;
      int height = this.tiles[tileIndex + 1] & 4095;
      if (image == null) {
         // Tiles of world.specialImage are not drawn while skillTable[6][1] is 0, and are drawn
         // from the next image id while it is at most 5.
         return;
      } else if (this.world != null && this.tiles[tileIndex] >>> 24 == this.world.specialImage && this.world.player != null && PlayerSkills.skillTable != null && PlayerSkills.skillTable[6][1] == 0) {
         return;
      } else {
         if (this.world != null && this.tiles[tileIndex] >>> 24 == this.world.specialImage && this.world.player != null && PlayerSkills.skillTable != null && PlayerSkills.skillTable[6][1] <= 5) {
            image = this.images[this.world.specialImage + 1];
         }

         // (x, y) is the tile center, so a 20 by 10 tile at (50, 40) starts at (40, 35).
         int drawX = x - (width >> 1);
         int drawY = y - (height >> 1);
         int left = drawX;
         int top = drawY;
         int right = width + left;
         int bottom = height + top;
         // The clip narrows only the rectangle later passed to setClip; the draw position does not
         // move.
         if (clip != null) {
            if (left < clip[0]) {
               left = clip[0];
            }

            if (top < clip[1]) {
               top = clip[1];
            }

            if (right > clip[2]) {
               right = clip[2];
            }

            if (bottom > clip[3]) {
               bottom = clip[3];
            }
         }

         // Nothing is drawn when the clipped rectangle is empty or lies wholly above or left of
         // the screen.
         if (right > left && bottom > top) {
            if (right > 0 && bottom > 0) {
               // A negative source origin trims the region and moves the draw point by the same
               // amount, so the visible pixels stay where they were.
               if (srcX < 0) {
                  width += srcX;
                  drawX -= srcX;
                  srcX = 0;
               }

               if (srcY < 0) {
                  height += srcY;
                  drawY -= srcY;
                  srcY = 0;
               }

               // The region is cut to the image size, since drawRegion rejects a region reaching
               // outside the image.
               if (srcX + width > image.getWidth()) {
                  width = image.getWidth() - srcX;
               }

               if (srcY + height > image.getHeight()) {
                  height = image.getHeight() - srcY;
               }

               // Quarter turns draw a height-by-width box around the same center, so a 20 by 10
               // tile gets a 10 by 20 clip moved by (5, -5).
               if (transform == 3 && width != height) {
                  g.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
               } else if (transform == 1 && width != height) {
                  g.setClip(left + (width - height) / 2, top + (height - width) / 2, height, width);
               } else {
                  g.setClip(left, top, right - left, bottom - top);
               }

               switch (transform) {
                  case 0:
                     // Transform 0 draws the whole image shifted so the region lands at (drawX,
                     // drawY) and leaves the clip to cut away the rest; anchor 20 is TOP | LEFT.
                     g.drawImage(image, drawX - srcX, drawY - srcY, 20);
                     break;
                  case 1:
                     // Transforms 1 to 5 map to turns of 270, 180 and 90 degrees, a mirror, and a
                     // mirror with a 180-degree turn.
                     g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT270, drawX + (width - height) / 2, drawY + (height - width) / 2, 20);
                     break;
                  case 2:
                     g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, drawX, drawY, 20);
                     break;
                  case 3:
                     g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT90, drawX + (width - height) / 2, drawY + (height - width) / 2, 20);
                     break;
                  case 4:
                     g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, drawX, drawY, 20);
                     break;
                  case 5:
                     g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 20);
               }

               // Restores the full-screen clip for the next drawing call.
               g.setClip(0, 0, screenWidth, screenHeight);
            }
         }
      }
   }

   /**
    * Writes into bounds the rectangle covered at (x, y) by part 0 of the list entry at 16 modulo
    * the list length.
    */
   final void drawSpriteFrame(int x, int y, Vector sprites, int frame, short[] bounds, int part) {
      if (sprites.size() >= 2) {
         short[] frames = (short[])sprites.elementAt(1);
         this.unionFrameBounds(x, y, frames[16 % frames.length], bounds, 0);
      }
   }

   /**
    * Screen rectangle of a tile centered at (x, y), with width and height swapped for quarter
    * turns: a 20 by 10 tile with transform 1 at (50, 40) gives {45, 30, 55, 50}.
    */
   private void computeTileBounds(int x, int y, int tile, short[] bounds) {
      int tileIndex = tile << 1;
      int width = this.tiles[tileIndex + 1] >> 12 & 4095;
      int height = this.tiles[tileIndex + 1] & 4095;
      int transform;
      // rotated tiles swap width and height
      if ((transform = this.tiles[tileIndex + 1] >>> 24) == 1 || transform == 3) {
         // Three XORs swap the two values without a temporary.
         width = width ^ height;
         height = width ^ height;
         width = width ^ height;
      }

      bounds[0] = (short)(x - (width >> 1));
      bounds[1] = (short)(y - (height >> 1));
      bounds[2] = (short)(bounds[0] + width);
      bounds[3] = (short)(bounds[1] + height);
   }

   /**
    * Grows bounds to cover every selected tile part of frame frameId placed at (x, y): the first
    * match sets it, later ones widen it, so parts covering {0, 0, 10, 10} and {5, -5, 20, 8} give
    * {0, -5, 20, 10}. Bit 31 of frameId is masked off, special parts are skipped, and bounds stays
    * untouched when no part qualifies.
    */
   final void unionFrameBounds(int x, int y, int frameId, short[] bounds, int part) {
      short[] partBounds = new short[]{0, 0, 0, 0};
      int found = 0;
      int[] parts;
      if ((parts = frameTables[frameId & 0x7fffffff]).length <= 0) {
         return;
      } else {
         for (int partIndex = 0; partIndex < parts.length; partIndex++) {
            if ((part < 0 || partIndex == part) && parts[partIndex] >= 0) {
               int tile = parts[partIndex] >> 20 & 2047;
               int offsetX = (parts[partIndex] >> 10 & 1023) - 512;
               int offsetY = (parts[partIndex] & 1023) - 512;
               if (found == 0) {
                  this.computeTileBounds(x + offsetX, y + offsetY, tile, bounds);
                  found = 1;
               } else {
                  this.computeTileBounds(x + offsetX, y + offsetY, tile, partBounds);
                  if (bounds[0] > partBounds[0]) {
                     bounds[0] = partBounds[0];
                  }

                  if (bounds[1] > partBounds[1]) {
                     bounds[1] = partBounds[1];
                  }

                  if (bounds[2] < partBounds[2]) {
                     bounds[2] = partBounds[2];
                  }

                  if (bounds[3] < partBounds[3]) {
                     bounds[3] = partBounds[3];
                  }
               }
            }
         }
      }
   }

   /**
    * Rectangles are {left, top, right, bottom} with exclusive right and bottom, so {0, 0, 10, 10}
    * and {10, 0, 20, 10} only touch and give false.
    */
   static boolean rectsOverlap(short[] first, short[] second) {
      if (first[2] <= second[0] || first[0] >= second[2] || first[3] <= second[1] || first[1] >= second[3]) {
         return false;
      } else {
         return true;
      }
   }

   // Replaces %0..%9 with the matching argument.
   static String formatArgs(String format, String[] args) {
      String result = "";

      for (int index = 0; index < format.length(); index++) {
         char ch;
         if ((ch = format.charAt(index)) != '%') {
            result += ch;
         } else {
            // A '%' before any other character emits that character, so "%%" gives "%"; a missing
            // or null argument emits nothing, and a '%' at the very end makes charAt throw. "%0
            // scored %1%%" with {"Red", "5"} gives "Red scored 5%".
            index++;
            char next;
            if ((next = format.charAt(index)) >= '0' && next <= '9') {
               int argIndex;
               if ((argIndex = next - '0') < args.length && args[argIndex] != null) {
                  result += args[argIndex];
               }
            } else {
               result += next;
            }
         }
      }

      return result;
   }

   /**
    * Queues a repaint and blocks until paint has run, so loading code on the game thread can show
    * progress while it works.
    */
   final void requestRepaint() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * An interrupt just ends the sleep early.
    */
   static void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }
   }

   final String getHelpText(int first, int second) {
      return 4 >= texts.length ? null : getLine(texts[4], 17);
   }

   /**
    * Returns the zero-based line'th line, or "" when there are fewer lines: getLine("a\nb\nc", 1)
    * gives "b", and a negative index gives the first line.
    */
   static String getLine(String text, int line) {
      while (text.length() > 0) {
         int newline;
         String current;
         if ((newline = text.indexOf('\n')) < 0) {
            current = text;
            text = "";
         } else {
            current = text.substring(0, newline);
            text = text.substring(newline + 1);
         }

         if (line <= 0) {
            return current;
         }

         line--;
      }

      return "";
   }

   /**
    * Fills widths with each line's pixel width and returns the largest; widths needs room for
    * every line, null lines give 0, and an empty array fails on lines[0].
    */
   final int measureWidths(String[] lines, int[] widths, boolean stripped) {
      if (lines == null) {
         return 0;
      } else {
         int maxWidth = this.measureText(lines[0], false);
         widths[0] = maxWidth;

         for (int index = 1; index < lines.length; index++) {
            int width = this.measureText(lines[index], false);
            widths[index] = width;
            if (maxWidth < width) {
               maxWidth = width;
            }
         }

         return maxWidth;
      }
   }

   /**
    * With stripped set, markers and their codes are removed first, so "$2Hi$" measures as "Hi".
    */
   final int measureText(String text, boolean stripped) {
      return this.font.stringWidth(stripped ? this.stripMarkers(text) : text);
   }

   final String[] splitLines(String text) {
      return splitByChar(text, '\n');
   }

   /**
    * Splits at every separator and returns at least one string: "a,,b" gives {"a", "", "b"}, ""
    * gives {""}, and a trailing separator adds an empty last element.
    */
   static String[] splitByChar(String text, char separator) {
      Vector parts = new Vector();

      int position;
      while ((position = text.indexOf(separator)) >= 0) {
         parts.addElement(text.substring(0, position));
         text = text.substring(position + 1);
      }

      parts.addElement(text);
      String[] result = new String[parts.size()];

      for (int index = 0; index < parts.size(); index++) {
         result[index] = (String)parts.elementAt(index);
      }

      parts.removeAllElements();
      return result;
   }

   /**
    * Greedy wrap by characters, not words: each character joins the line while it stays within
    * maxWidth, '\n' forces a break, and an empty last line is dropped. A first character wider
    * than maxWidth leaves an empty first line.
    */
   final String[] wrapText(String text, int maxWidth) {
      Vector lines = new Vector();
      int length = text.length();
      String line = "";

      for (int index = 0; index < length; index++) {
         char ch;
         if ((ch = text.charAt(index)) == '\n') {
            lines.addElement(line);
            line = "";
         } else {
            String extended = line + ch;
            if (this.font.stringWidth(extended) > maxWidth) {
               lines.addElement(line);
               line = "" + ch;
            } else {
               line = extended;
            }
         }
      }

      if (line.length() > 0) {
         lines.addElement(line);
      }

      String[] result = new String[lines.size()];

      for (int index = 0; index < lines.size(); index++) {
         result[index] = (String)lines.elementAt(index);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Draws text with its top-left at (x, y) over a copy in shadowColor one pixel right and down.
    */
   private static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor) {
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y + 1, 20);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   // Wraps text that may contain color markers; an open color is closed at a break and reopened on the next line.
   public final String[] wrapMarked(String text, char separator, int maxWidth) {
      int position = 0;
      int lineStart = 0;
      int width = 0;
      int length = text.length();
      boolean inColor = false;
      String prefix = "";
      String colorCode = "";
      if (this.lineBuffer == null) {
         this.lineBuffer = new Vector();
      }

      this.lineBuffer.removeAllElements();

      while (true) {
         if (position >= length) {
            // At the end of the text the last segment is added even when empty, closed with '$' if
            // a color run is still open.
            this.lineBuffer.addElement(prefix + text.substring(lineStart, position) + (inColor ? "$" : ""));
            int size;
            String[] result = new String[size = this.lineBuffer.size()];

            for (int index = 0; index < size; index++) {
               result[index] = (String)this.lineBuffer.elementAt(index);
            }

            this.lineBuffer.removeAllElements();
            // The scratch list is dropped after every call, so the next call builds a new one.
            this.lineBuffer = null;
            return result;
         }

         char ch;
         // An opening marker saves '$' plus its code character as colorCode and skips the code
         // character; neither marker nor the code adds width.
         if ((ch = text.charAt(position)) == this.colorMarker) {
            inColor = !inColor;
            position++;
            if (!inColor) {
               colorCode = "";
               continue;
            }

            colorCode = text.substring(position - 1, position - 1 + 2);
         } else {
            width += this.font.charWidth(ch);
            // '|' and '\n' end a line; the break character itself is not kept.
            if (ch == '|' || ch == '\n') {
               this.lineBuffer.addElement(prefix + text.substring(lineStart, position) + (inColor ? "$" : ""));
               // A line broken inside a color run is closed with '$' and the next line reopens it
               // with colorCode, so "$1ab|cd$" yields "$1ab$" and "$1cd$".
               prefix = inColor ? colorCode : "";
               width = 0;
               position++;
               lineStart = position;
               continue;
            }

            // On overflow, the character that did not fit starts the next line and its width seeds
            // the new count.
            if (width > maxWidth) {
               this.lineBuffer.addElement(prefix + text.substring(lineStart, position) + (inColor ? "$" : ""));
               if (inColor) {
                  prefix = colorCode;
               } else {
                  prefix = "";
               }

               width = this.font.charWidth(ch);
               lineStart = position++;
               continue;
            }
         }

         position++;
      }
   }

   /**
    * Returns text without markers or code characters, and "" for null: "$2Hi$ there" gives "Hi
    * there".
    */
   public final String stripMarkers(String text) {
      if (text == null) {
         return "";
      } else {
         StringBuffer buffer = new StringBuffer();
         boolean inColor = false;

         for (int index = 0; index < text.length(); index++) {
            char ch;
            if ((ch = text.charAt(index)) == this.colorMarker) {
               inColor = !inColor;
               // an opening marker is followed by its color code
               if (inColor) {
                  index++;
               }
            } else {
               buffer.append(ch);
            }
         }

         return buffer.toString();
      }
   }

   /**
    * Draws one character at a time from (x, y), top-left placed since drawChar treats anchor 0 as
    * TOP | LEFT; characters inside a run use the palette color of its code, the rest use color.
    */
   public final void drawColoredText(Graphics g, String text, int x, int y, int anchor, int color) {
      boolean inColor = false;
      int offset = 0;
      if (text == null) {
         return;
      } else {
         for (int index = 0; index < text.length(); index++) {
            char ch;
            if ((ch = text.charAt(index)) == this.colorMarker) {
               inColor = !inColor;
               if (inColor) {
                  // A marker as the last character ends the drawing.
                  if (++index >= text.length()) {
                     return;
                  }

                  char code;
                  if ((code = text.charAt(index)) >= '0' && code <= '9') {
                     g.setColor(this.colorPalette[code - '0']);
                  } else if (code >= 'a' && code <= 'z') {
                     // Letter codes map to code - 'a' + 9, so 'c' picks entry 11 (0xf00f00) and
                     // the 24 entries reach up to 'o'; other characters keep the previous color.
                     g.setColor(this.colorPalette[code - 'a' + 9]);
                  }
               }
            } else {
               if (!inColor) {
                  g.setColor(color);
               }

               g.drawChar(ch, x + offset, y, 0);
               // Advances by each character's width in g's current font.
               offset += g.getFont().charWidth(ch);
            }
         }
      }
   }

   /**
    * Draws the box frame (uiSprites frame 1 with a light blue fill) and, when boxVisible, the
    * portrait, the lines from firstLine on and a down arrow while more scroll positions remain.
    */
   private void drawDialog(Graphics g, int x, int y, int width, int height, String[] lines, int firstLine, short[] portrait, boolean centered) {
      this.drawNineSlice(g, this.uiSprites, 1, x, y, width, height, 0xb3eaff, 4, 2, 0);
      if (!this.boxVisible) {
         return;
      } else {
         if (portrait != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            this.unionFrameBounds(0, 0, portrait[0], bounds, -1);
            if (this.leftAligned) {
               // The portrait sits on the box's top edge, at the left or right per leftAligned,
               // switching between frames 0 and 1 every 6 ticks.
               this.drawFrame(g, portrait, x - bounds[0], y - bounds[3] + 3, this.tick / 6 % 2, -1, null);
            } else {
               this.drawFrame(g, portrait, x + width - bounds[0] - bounds[2] + 4, y - bounds[3], this.tick / 6 % 2, -1, null);
            }
         }

         g.setClip(x, y, width, height);
         int lineY = y + 3;
         // A box with label flags gives one line to the labels; centered text is also moved down
         // by half of the unused lines.
         int visibleLines = height / this.lineHeight;
         if (this.wrappedLines != null && (this.boxFlags & 7) != 0) {
            visibleLines--;
         }

         if (centered && lines.length < visibleLines) {
            lineY += (visibleLines - lines.length) * this.lineHeight / 2;
         }

         int lineIndex;
         for (int row = 0; row < visibleLines && (lineIndex = row + firstLine) < lines.length; row++) {
            // Centered lines start at (screenWidth - width) / 2, since '-' binds tighter than
            // '>>'.
            this.drawColoredText(g, lines[lineIndex], centered ? screenWidth - this.measureText(lines[lineIndex], true) >> 1 : x + 4 + 1, lineY, 0, 0);
            lineY += this.lineHeight;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         if (this.scrollIndex + 1 < this.scrollMax) {
            this.drawSprite(g, this.uiSprites, screenWidth / 2 - 1, y + height - 4, 0, 3);
         }
      }
   }

   // anchor: low nibble 1 center / 2 right, high nibble 16 middle / 32 bottom; style bit 8 draws a flame effect
   public final void drawStyledText(Graphics g, int x, int y, String text, int anchor, int style, int color, int outlineColor) {
      if (text != null) {
         // Anchor 16 lifts y by half a line and 32 by a whole line; y then moves down by 2 pixels.
         switch (anchor & 240) {
            case 16:
               y -= this.lineHeight >> 1;
               break;
            case 32:
               y -= this.lineHeight;
         }

         y += 2;
         Font textFont = this.font;
         g.setFont(textFont);
         switch (anchor & 15) {
            case 1:
               x -= textFont.stringWidth(text) >> 1;
               break;
            case 2:
               x -= textFont.stringWidth(text);
         }

         // The flame effect calls world.random, so world must exist; it draws random red-to-yellow
         // copies under the text.
         if ((style & 8) == 8) {
            for (int pass = 0; pass < 4; pass++) {
               g.setColor(255, this.world.random(8) * 15, 0);
               g.drawString(text, x - 2 + this.world.random(5), y - this.world.random(8) - 4, 20);
            }

            for (int pass = 0; pass < 4; pass++) {
               g.setColor(255, (this.world.random(8) + 4) * 15, 0);
               g.drawString(text, x - 2 + this.world.random(5), y - this.world.random(6) - 2, 20);
            }

            for (int pass = 0; pass < 5 + this.world.random(5); pass++) {
               g.setColor(255, (this.world.random(8) + 8) * 15, 0);
               g.drawString(text, x - 2 + this.world.random(5), y + 2 - this.world.random(6), 20);
            }
         }

         // Style low bits: 1 adds a shadow in outlineColor, 2 draws color one pixel off with
         // outlineColor on top and returns, 3 draws an eight-way outline, and 0 draws plain text.
         switch (style & 7) {
            case 1:
               g.setColor(outlineColor);
               g.drawString(text, x + 1, y + 1, 20);
               break;
            case 2:
               g.setColor(color);
               g.drawString(text, x + 1, y + 1, 20);
               g.setColor(outlineColor);
               g.drawString(text, x, y, 20);
               return;
            case 3:
               g.setColor(outlineColor);
               g.drawString(text, x - 1, y - 1, 20);
               g.drawString(text, x + 1, y - 1, 20);
               g.drawString(text, x + 1, y + 1, 20);
               g.drawString(text, x - 1, y + 1, 20);
               g.drawString(text, x, y - 1, 20);
               g.drawString(text, x, y + 1, 20);
               g.drawString(text, x - 1, y, 20);
               g.drawString(text, x + 1, y, 20);
         }

         g.setColor(color);
         g.drawString(text, x, y, 20);
      }
   }

   /**
    * Like unionFrameBounds for entry frame (modulo the list) of a sprite vector; an empty vector
    * leaves bounds unchanged.
    */
   final void getImageBounds(int x, int y, Vector sprites, int frame, short[] bounds, int part) {
      if (sprites.size() >= 2) {
         short[] frames = (short[])sprites.elementAt(1);
         this.unionFrameBounds(x, y, frames[frame % frames.length], bounds, part);
      }
   }

   /**
    * Returns the widest selected part of a frame as computeFrameBounds reports it, or 0 for an
    * empty vector; with parts of 16 by 8 and 10 by 20 it gives 16, and getSpriteHeight gives 20.
    */
   final short getSpriteWidth(Vector sprites, int frame, int part) {
      if (sprites.size() < 2) {
         return 0;
      } else {
         short[] frames = (short[])sprites.elementAt(1);
         int index = frame % frames.length;
         short[] bounds = new short[4];
         this.computeFrameBounds(frames[index], bounds, part);
         return bounds[2];
      }
   }

   final short getSpriteHeight(Vector sprites, int frame, int part) {
      if (sprites.size() < 2) {
         return 0;
      } else {
         short[] frames = (short[])sprites.elementAt(1);
         int index = frame % frames.length;
         short[] bounds = new short[4];
         this.computeFrameBounds(frames[index], bounds, part);
         return bounds[3];
      }
   }

   /**
    * Sets bounds[2] and bounds[3] to the largest width and height among the selected tile parts;
    * bounds[0] and bounds[1] start at the first part's offset and are lowered to 0 or less when
    * more parts follow. Special parts are skipped, and bounds keeps its input when nothing
    * qualifies.
    */
   private void computeFrameBounds(int frameId, short[] bounds, int part) {
      short[] partBounds = new short[]{0, 0, 0, 0};
      int found = 0;
      int[] parts;
      if ((parts = frameTables[frameId & 0x7fffffff]).length <= 0) {
         return;
      } else {
         for (int partIndex = 0; partIndex < parts.length; partIndex++) {
            if ((part < 0 || partIndex == part) && parts[partIndex] >= 0) {
               int tile = parts[partIndex] >> 20 & 2047;
               int offsetX = (parts[partIndex] >> 10 & 1023) - 512;
               int offsetY = (parts[partIndex] & 1023) - 512;
               if (found == 0) {
                  this.computeTileSize(tile, bounds);
                  bounds[0] = (short)offsetX;
                  bounds[1] = (short)offsetY;
                  found = 1;
               } else {
                  this.computeTileSize(tile, partBounds);
                  if (bounds[0] > partBounds[0]) {
                     bounds[0] = partBounds[0];
                  }

                  if (bounds[1] > partBounds[1]) {
                     bounds[1] = partBounds[1];
                  }

                  if (bounds[2] < partBounds[2]) {
                     bounds[2] = partBounds[2];
                  }

                  if (bounds[3] < partBounds[3]) {
                     bounds[3] = partBounds[3];
                  }
               }
            }
         }
      }
   }

   /**
    * Like computeTileBounds with the origin at 0, so only the turned width and height are filled
    * in.
    */
   private void computeTileSize(int tile, short[] bounds) {
      int tileIndex = tile << 1;
      int width = this.tiles[tileIndex + 1] >> 12 & 4095;
      int height = this.tiles[tileIndex + 1] & 4095;
      int transform;
      if ((transform = this.tiles[tileIndex + 1] >>> 24) == 1 || transform == 3) {
         width = width ^ height;
         height = width ^ height;
         width = width ^ height;
      }

      bounds[0] = 0;
      bounds[1] = 0;
      bounds[2] = (short)width;
      bounds[3] = (short)height;
   }

   // fillColor -100 draws no fill, -50 tiles frame 17 as background
   private void drawBoxFromVector(Graphics g, int x, int y, int width, int height, Vector sprites, int frame, int fillColor, int inset, int sideMargin, int edgeMargin) {
      if (width != 0 && height != 0) {
         // The box rectangle as left, top, right and bottom; every edge and corner part is clipped
         // to it.
         short[] clip = new short[]{(short)x, (short)y, (short)(x + width), (short)(y + height)};
         if (fillColor != -100 && fillColor != -50) {
            g.setColor(fillColor);
            g.setClip(x, y, width, height);
            g.fillRect(x + inset / 2, y + inset / 2, width - inset, height - inset);
         }

         if (fillColor == -50) {
            short[] area = new short[]{(short)x, (short)y, (short)(x + width), (short)(y + height)};
            // Frame 0 moves the tiled background 4 pixels in on the left and right.
            if (frame == 0) {
               area[0] = (short)(x + 4);
               area[1] = (short)y;
               area[2] = (short)(x + width - 4);
               clip[3] = (short)(y + height);
            }

            // A fixed 4 by 9 grid at 60 by 24 pixel steps covers up to 240 by 216 pixels of the
            // area.
            for (int column = 0; column < 4; column++) {
               for (int row = 0; row < 9; row++) {
                  this.drawSpriteWithClip(g, sprites, area[0] + column * 60, area[1] + row * 24, 17, -1, area);
               }
            }

            g.setClip(x, y, width, height);
         }

         // Part 0 is the top-left corner, and its height and width set the steps of the side and
         // edge loops, so they need to be positive for the loops to advance.
         short cornerHeight = this.getSpriteHeight(sprites, frame, 0);
         short cornerWidth = this.getSpriteWidth(sprites, frame, 0);
         short sideWidth = this.getSpriteWidth(sprites, frame, 6);
         short edgeHeight = this.getSpriteHeight(sprites, frame, 4);

         // Sides use parts 6 and 7 and the top and bottom edges parts 4 and 5, repeated between
         // the corners; corners 0 to 3 are drawn last, on top.
         for (int sideY = cornerHeight + y; sideY < height + y - cornerHeight; sideY += cornerHeight) {
            this.drawSpriteWithClip(g, sprites, x + sideMargin, sideY, frame, 6, clip);
            this.drawSpriteWithClip(g, sprites, x + width - sideWidth - sideMargin, sideY, frame, 7, clip);
         }

         for (int edgeX = cornerWidth + x; edgeX < width + x - cornerWidth; edgeX += cornerWidth) {
            this.drawSpriteWithClip(g, sprites, edgeX, y + edgeMargin, frame, 4, clip);
            this.drawSpriteWithClip(g, sprites, edgeX, y + height - edgeHeight - edgeMargin, frame, 5, clip);
         }

         this.drawSpriteWithClip(g, sprites, x, y, frame, 0, clip);
         this.drawSpriteWithClip(g, sprites, x, y + height - cornerHeight, frame, 1, clip);
         this.drawSpriteWithClip(g, sprites, x + width - cornerWidth, y, frame, 2, clip);
         this.drawSpriteWithClip(g, sprites, x + width - cornerWidth, y + height - cornerHeight, frame, 3, clip);
      }
   }

   /**
    * Draws a box from digitSprites frame frame with the fill rules of drawBoxFromVector.
    */
   protected final void drawBoxAt(Graphics g, int frame, int x, int y, int width, int height, int fillColor, int inset, int sideMargin, int edgeMargin) {
      this.drawBoxFromVector(g, x, y, width, height, this.digitSprites, frame, fillColor, inset, sideMargin, 0);
   }

   private void drawNineSlice(Graphics g, Vector sprites, int frame, int x, int y, int width, int height, int fillColor, int inset, int sideMargin, int edgeMargin) {
      this.drawBoxFromVector(g, x, y, width, height, sprites, frame, fillColor, inset, sideMargin, 0);
   }

   /**
    * Draws value with digit sprites centered in area's width at area's top, using parts digit +
    * digitBase spaced 10 pixels for bases 28 and 38, 5 for base 0 and 0 otherwise. 42 at spacing
    * 10 in an area from 0 to 40 starts at 10 and draws at 10 and 20; negative values draw nothing.
    */
   public final void drawNumber(Graphics g, short[] area, int value, int flags, int digitBase) {
      if (value < 0) {
         return;
      } else {
         String digits = "" + value;
         int spacing = 0;
         if (digitBase != 28 && digitBase != 38) {
            if (digitBase == 0) {
               spacing = 5;
            }
         } else {
            spacing = 10;
         }

         int length = digits.length();
         int startX = area[0] + (area[2] - area[0] - length * spacing >> 1);
         short startY = area[1];

         for (int index = 0; index < length; index++) {
            this.drawSprite(g, this.digitSprites, startX + index * spacing, startY, 6, Integer.parseInt(digits.substring(index, index + 1)) + digitBase);
         }
      }
   }

   /**
    * Draws value left to right in 6-pixel steps with parts digit + style * 11, optionally followed
    * by part style * 11 + 10, and returns the width drawn; 305 in style 1 uses parts 14, 11 and 16
    * and returns 18 without the suffix. Negative values return -1.
    */
   public final int drawInteger(Graphics g, int x, int y, int value, int style, boolean withSuffix) {
      int width = 0;
      int digitBase = style * 11;
      if (value < 0) {
         return -1;
      } else {
         String digits;
         int length = (digits = "" + value).length();

         for (int index = 0; index < length; index++) {
            int digit = Integer.parseInt(digits.substring(index, index + 1));
            width += 6;
            this.drawSprite(g, this.digitSprites, x + index * 6, y, 6, digit + digitBase);
         }

         if (withSuffix) {
            this.drawSprite(g, this.digitSprites, x + width, y, 6, digitBase + 10);
            width += this.getSpriteWidth(this.digitSprites, 6, digitBase + 10);
         }

         return width;
      }
   }

   /**
    * Passes count as wrapCount, so wrapping upward lands on the last entry.
    */
   final int navigate(int index, int count, int key, int mode) {
      return navigateIndex(index, count, key, mode, 1, count);
   }

   // Moves a selection by key code (arrows or 2/4/6/8); mode bits enable directions, 0x10 enables wrapping.
   private static int navigateIndex(int index, int count, int key, int mode, int step, int wrapCount) {
      // Mode bits: 8 down (-2 or 8), 2 right (-4 or 6), 4 up (-1 or 2), 1 left (-3 or 4). Mode 12
      // moves up and down without wrapping; mode 31 allows all four and wraps, so index 0 of 5
      // with key 2 becomes 4.
      if ((key == -2 || key == KEY_NUM8) && (mode & 8) != 0) {
         if (index + 1 < count) {
            index++;
         } else if ((mode & 16) != 0) {
            index = 0;
         }
      }

      if ((key == -4 || key == KEY_NUM6) && (mode & 2) != 0) {
         if (index + 1 < count) {
            index++;
         } else if ((mode & 16) != 0) {
            index = 0;
         }
      }

      if ((key == -1 || key == KEY_NUM2) && (mode & 4) != 0) {
         if (index - 1 >= 0) {
            index--;
         } else if ((mode & 16) != 0) {
            // Wrapping upward goes to wrapCount - 1, pulled back by one when that is not below
            // count.
            if ((index = wrapCount - 1) >= count) {
               index--;
            }
         }
      }

      if ((key == -3 || key == KEY_NUM4) && (mode & 1) != 0) {
         if (index - 1 >= 0) {
            index--;
         } else if ((mode & 16) != 0) {
            index = count - 1;
         }
      }

      return index;
   }

   /**
    * Wraps the player's text textId in variant variant to maxWidth into GameScreen.dialogText; id
    * 0 clears it.
    */
   final void setDialogText(int textId, int variant, int maxWidth) {
      if (textId == 0) {
         GameScreen.dialogText = null;
      } else {
         GameScreen.dialogText = this.wrapMarked(this.world.player.getText(textId, variant), '|', maxWidth);
      }
   }

   /**
    * Shows a box in style style with portrait frames and flags 8, which draws no labels and, in
    * handleDialogInput, reports no action once the box ends.
    */
   final void showDialog(String text, short[] portrait, int style) {
      this.layoutDialog(text, portrait, style, 8);
   }

   /**
    * Shows a bottom box (style 4 falls into the default layout) with flags 11: confirm and back
    * labels, confirm giving boxAction 1 and back giving 2.
    */
   final void showMessage(String text, int style) {
      this.layoutDialog(text, null, 4, 11);
   }

   // style 1 and 3 center the box, 2 fills the screen; flags bits 1..4 pick the soft key labels
   final void layoutDialog(String text, short[] portrait, int style, int flags) {
      this.boxStyle = (byte)style;
      int width;
      int maxHeight;
      int minHeight;
      switch (style) {
         case 0:
            width = screenWidth - 8;
            minHeight = maxHeight = 3 * this.lineHeight + 6;
            break;
         case 1:
            width = screenWidth >> 1;
            maxHeight = 6 * this.lineHeight + 6;
            minHeight = 3 * this.lineHeight + 6;
            break;
         case 2:
            width = screenWidth;
            minHeight = maxHeight = screenHeight;
            break;
         case 3:
            width = screenWidth - 8;
            maxHeight = 6 * this.lineHeight + 6;
            minHeight = 2 * this.lineHeight + 6;
            break;
         default:
            width = screenWidth - 8;
            minHeight = maxHeight = 3 * this.lineHeight + 6;
      }

      this.boxWidth = (short)width;
      this.boxFrame = portrait;
      // Text wraps 8 pixels narrower than the box; the full-screen style wraps to three quarters
      // of the screen width.
      int textWidth = this.boxWidth - 8;
      this.boxFlags = (byte)flags;
      if (this.boxStyle == 2) {
         this.wrappedLines = this.wrapMarked(text, '|', width - screenWidth / 4);
      } else {
         this.wrappedLines = this.wrapMarked(text, '|', textWidth);
      }

      // Height is lines times lineHeight plus 6, plus one line and 8 pixels for labels; with
      // lineHeight 14, style 0 and 5 lines under flags 11 that is 98, above the 48 limit, so
      // scrollMax becomes (98 - 48) / 14 + 1 = 4 and the box is 48 high.
      this.boxHeight = (short)(this.wrappedLines.length * this.lineHeight + 6);
      if ((this.boxFlags & 7) != 0) {
         this.boxHeight += this.lineHeight + 8;
      }

      if (this.boxHeight > maxHeight) {
         this.scrollMax = (this.boxHeight - maxHeight) / this.lineHeight;
         this.boxHeight = (short)maxHeight;
         this.scrollMax++;
      } else {
         // Text that fits is clamped between minHeight and maxHeight without the label allowance.
         this.boxHeight = (short)Math.min(Math.max(this.wrappedLines.length * this.lineHeight + 6, minHeight), maxHeight);
         this.scrollMax = 0;
      }

      this.boxAction = 0;
      this.scrollIndex = 0;
      this.boxAlign = 0;
      int top;
      short left;
      switch (style) {
         case 1:
         case 3:
            top = (screenHeight - this.boxHeight) / 2;
            left = (short)((screenWidth - this.boxWidth) / 2);
            break;
         default:
            // Other styles sit 4 pixels above the bottom, centered horizontally.
            top = screenHeight - this.boxHeight - 4;
            left = (short)((screenWidth - this.boxWidth) / 2);
      }

      this.boxY = (short)top;
      this.boxX = left;
      this.boxVisible = true;
      // GameScreen.boxActive sends keys to handleDialogInput in states 100 and 101 until the box
      // ends.
      GameScreen.boxActive = true;
   }

   /**
    * Scrolls the box with up and down, then turns confirm and back keys into boxAction according
    * to boxFlags; any nonzero action ends the box, and its text and portrait are dropped once
    * GameScreen.boxClosed is set.
    */
   private void handleDialogInput(int key) {
      if (key != 0) {
         if (this.scrollMax > 0) {
            this.scrollIndex = navigateIndex(this.scrollIndex, this.scrollMax, key, 12, 1, this.scrollMax);
         }

         switch (key) {
            case -8:
            case -7:
               // With no label flags, back both sets world.cancelled and closes the box.
               if ((this.boxFlags & 7) == 0) {
                  this.boxAction = 4;
                  this.world.cancelled = true;
                  GameScreen.boxClosed = true;
               }

               if ((this.boxFlags & 2) == 2) {
                  this.boxAction = 2;
                  GameScreen.boxClosed = true;
                  break;
               }

               if ((this.boxFlags & 4) == 4) {
                  this.boxAction = 4;
               }
               break;
            case -6:
            case -5:
            case KEY_NUM5:
               if ((this.boxFlags & 7) == 0) {
                  this.boxAction = 4;
                  GameScreen.boxClosed = true;
               }

               // With flag 1, confirm gives action 1 but leaves boxClosed as it was.
               if ((this.boxFlags & 1) == 1) {
                  this.boxAction = 1;
               }

               if ((this.boxFlags & 4) == 4) {
                  this.boxAction = 4;
               }
         }
      }

      // Keys are cleared on every call, so one press acts once and no repeat reaches the box.
      this.resetKeys();
      if (this.boxAction != 0) {
         GameScreen.boxActive = false;
         this.resetKeys();
         // A box with exactly flags 8 reports no action to the caller.
         if (this.boxFlags == 8) {
            this.boxAction = 0;
         }

         if (GameScreen.boxClosed) {
            this.boxFrame = null;
            this.wrappedLines = null;
            this.wrappedLinesAlt = null;
         }
      }
   }

   // Key codes: -6/-5/53 confirm (left soft key, fire, 5), -7/-8 back (right soft key, clear).
   public final void run() {
      // The opening world is created on this thread with the real canvas size before the loop
      // starts.
      screenWidth = (short)this.getWidth();
      screenHeight = (short)this.getHeight();
      gameWorld = new GameWorld(screenWidth, screenHeight, this);

      try {
         long frameStart = System.currentTimeMillis();

         while (!this.exitRequested) {
            // While hidden the loop only sleeps, longer during the opening screen.
            if (this.hidden) {
               if (this.screenState == 0) {
                  sleepMillis(200L);
               } else {
                  sleepMillis(50L);
               }
            } else {
               if (!this.paused) {
                  // The sound list, the choice list and the screen states exclude each other, so
                  // only one of them takes the key on a pass.
                  if (this.soundMenuOpen) {
                     switch (this.pollKey()) {
                        case -8:
                        case -7:
                           this.world.flags = 63;
                           this.soundMenuOpen = false;
                           break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                           // Confirm flips soundOn, and playStateMusic then starts or stops the
                           // state's music to match.
                           soundOn = !soundOn;
                           this.playStateMusic();
                     }

                     this.resetKeys();
                  } else if (this.choiceMode) {
                     int key;
                     if ((key = this.pollKey()) != 0) {
                        this.world.menuIndices[0] = this.navigate(this.world.menuIndices[0], this.choices.length, key, 12);
                        switch (key) {
                           case -8:
                           case -7:
                              this.resetKeys();
                              this.choiceMode = false;
                              this.choices = null;
                              this.world.flags = 63;
                        }
                     }
                  } else {
                     switch (this.screenState) {
                        case 0: {
                           int key = this.pollKey();
                           // In phase 2 of the opening, the left soft key turns sound on and plays
                           // a short clip, the right soft key turns it off, and either moves to
                           // phase 1.
                           if (GameWorld.phase == 2) {
                              if (key == -6) {
                                 GameWorld.running = true;
                                 soundOn = true;
                                 GameWorld.phase = 1;

                                 try {
                                    this.sfxPlayer = Manager.createPlayer(Main.app.getClass().getResourceAsStream("/logo/sound1.mp3"), "audio/mpeg");
                                    this.sfxPlayer.realize();
                                    // The volume is set to 60 of 100 when the player offers a
                                    // VolumeControl.
                                    VolumeControl control = (VolumeControl)this.sfxPlayer.getControl("VolumeControl");
                                    System.out.println("初始化音乐");
                                    if (control != null) {
                                       control.setLevel(60);
                                    }
                                 } catch (Exception e) {
                                    System.out.println("初始化音乐失败");
                                 }

                                 try {
                                    System.out.println("有1");
                                    if (this.sfxPlayer != null) {
                                       this.sfxPlayer.start();
                                    }
                                 } catch (Exception e) {
                                 }
                              } else if (key == -7) {
                                 GameWorld.running = true;
                                 GameWorld.phase = 1;
                                 soundOn = false;
                              }
                           }

                           gameWorld.tick();
                           // Once the opening stops running it is stopped, the clip is closed and
                           // loading (state 3) begins; playStateMusic then stops music, since
                           // state 3 has none.
                           if (!GameWorld.running) {
                              gameWorld.stop();
                              if (this.sfxPlayer != null) {
                                 this.sfxPlayer.close();
                                 this.sfxPlayer = null;
                              }

                              if (this.tick <= 0) {
                                 this.resetKeys();
                                 this.setScreenState((byte)1);
                              }

                              this.setScreenState((byte)3);
                              this.playStateMusic();
                           }

                           this.resetKeys();
                           break;
                        }
                        case 1: {
                           int key;
                           // State 1 waits for either soft key to choose sound on or off, then
                           // goes to loading.
                           if ((key = this.pollKey()) != -6 && key != -7) {
                              break;
                           }

                           if (key == -6) {
                              soundOn = true;
                              this.playStateMusic();
                           } else if (key == -7) {
                              soundOn = false;
                           }

                           this.setScreenState((byte)3);
                           break;
                        }
                        case 2:
                           // At tick 75 the second scrolling text starts; tick steps once to 76
                           // and then holds while paint scrolls the text.
                           if (this.tick == 75) {
                              this.scrollOffset = 0;
                              this.tick++;
                              this.scrollingText = true;
                              GameScreen.dialogText = this.wrapMarked(texts[28], '|', screenWidth - 40);
                              break;
                           }

                           if (!this.paused && !this.scrollingText) {
                              this.tick++;
                           }
                           break;
                        case 3:
                           // Each sprite set only takes references here, then one load pass
                           // decodes every missing image before the menu screen (state 100) is
                           // built.
                           this.setProgress(5);
                           this.loadSprites(0, this.menuSprites, false);
                           this.setProgress(15);
                           this.loadSprites(9, this.panelSprites, false);
                           this.setProgress(25);
                           this.loadSprites(8, this.itemSprites, false);
                           this.setProgress(35);
                           this.loadSprites(10, this.leftSprites, false);
                           this.setProgress(45);
                           this.loadSprites(11, this.rightSprites, false);
                           this.setProgress(65);
                           this.loadSprites(7, this.bodySprites, false);
                           this.setProgress(75);
                           this.loadSprites(1, this.uiSprites, false);
                           this.setProgress(100);
                           this.updateImageCache(null, 3, null, true);
                           // The screen gets the number of maps, 0 when there is no map table.
                           this.world = new GameScreen(this, this.resTables[5] == null ? 0 : this.resTables[5].length);
                           this.setScreenState((byte)100);
                           break;
                        case 66: {
                           int key;
                           if ((key = this.pollKey()) == -6) {
                              try {
                                 Main.app.platformRequest(getLine(texts[4], 14));
                              } catch (Exception e) {
                              }

                              this.exitRequested = true;
                           }

                           if (key == -7) {
                              this.exitRequested = true;
                           }
                           break;
                        }
                        case 100: {
                           int key = this.pollKey();
                           // An open box takes every key until it ends.
                           if (GameScreen.boxActive) {
                              this.handleDialogInput(key);
                              break;
                           }

                           switch (this.pendingAction) {
                              case -1: {
                                 this.selectionReset = false;
                                 // While no action is pending the lines are split again each pass;
                                 // moving the highlight restarts counters[3] and picks the arrow
                                 // animation from the key direction.
                                 this.menuLines = splitByChar(texts[0], '\n');
                                 this.world.flags = 127;
                                 this.tick++;
                                 if (key != 0) {
                                    int previous = this.scrollIndex;
                                    this.scrollIndex = this.navigate(this.scrollIndex, this.menuLines.length, key, 31);
                                    if (previous != this.scrollIndex) {
                                       GameScreen.counters[3] = 0;
                                       if (key != -3 && key != KEY_NUM4 && key != -1 && key != KEY_NUM2) {
                                          this.arrowState = 2;
                                       } else {
                                          this.arrowState = 1;
                                       }
                                    }

                                    switch (key) {
                                       case -8:
                                       case -7:
                                          break;
                                       case -6:
                                       case -5:
                                       case KEY_NUM5:
                                          // Confirm turns the highlighted line into an action
                                          // through lineIds, so a line "3:..." runs action 3.
                                          this.pendingAction = this.lineIds[this.scrollIndex];
                                    }
                                 }
                                 break;
                              }
                              case 0:
                                 // With a save, action 0 asks first: the message opens a box,
                                 // later passes see its boxAction, and only confirm (1) goes on
                                 // while any other answer returns to the menu.
                                 if (this.boxAction == 0 && this.world.hasSave()) {
                                    this.showMessage(getLine(texts[4], 7), 4);
                                    break;
                                 }

                                 if (this.world.hasSave() && this.boxAction != 1) {
                                    this.boxAction = 0;
                                 } else {
                                    // Releases the menu sprite sets, resets the world, starts the
                                    // first scrolling text from texts[27] and enters state 2 with
                                    // its music and no soft keys.
                                    this.rebuilding = true;
                                    this.setProgress(1);
                                    this.world.prepare();
                                    this.releaseSprites(this.menuSprites);
                                    this.setProgress(3);
                                    this.releaseSprites(this.panelSprites);
                                    this.setProgress(5);
                                    this.releaseSprites(this.itemSprites);
                                    this.setProgress(7);
                                    this.releaseSprites(this.leftSprites);
                                    this.setProgress(9);
                                    this.releaseSprites(this.rightSprites);
                                    this.setProgress(10);
                                    this.rebuilding = false;
                                    this.world.clearAll();
                                    this.menuLines = null;
                                    this.world.sync = true;
                                    this.world.getValue(0, 0, true);
                                    this.world.sync = true;
                                    this.tick = 0;
                                    this.scrollingText = true;
                                    this.scrollOffset = 0;
                                    GameScreen.dialogText = this.wrapMarked(texts[27], '|', screenWidth - 40);
                                    this.loadSprites(12, this.logoSprites, true);
                                    this.setScreenState((byte)2);
                                    this.playStateMusic();
                                    this.leftSoftkey = -1;
                                    this.rightSoftkey = -1;
                                 }

                                 this.pendingAction = -1;
                                 break;
                              case 1:
                                 if (this.world.hasSave()) {
                                    this.rebuilding = true;
                                    this.transitioning = true;
                                    this.setProgress(2);
                                    this.releaseSprites(this.menuSprites);
                                    this.releaseSprites(this.panelSprites);
                                    this.setProgress(4);
                                    this.releaseSprites(this.itemSprites);
                                    this.releaseSprites(this.leftSprites);
                                    this.setProgress(6);
                                    this.releaseSprites(this.rightSprites);
                                    this.loadSprites(7, this.bodySprites, false);
                                    this.loadSprites(13, this.digitSprites, false);
                                    this.setProgress(8);
                                    this.rebuilding = false;
                                    if (this.world.loadGame()) {
                                       this.world.player.enableAllItems();
                                       this.setScreenState((byte)101);
                                       this.world.startTime2 = System.currentTimeMillis();
                                    }

                                    this.transitioning = false;
                                 } else {
                                    this.layoutDialog(getLine(texts[4], 2), null, 1, 8);
                                 }

                                 this.boxAction = 0;
                                 this.pendingAction = -1;
                                 break;
                              case 2:
                                 // Action 2 opens the sound list, 3 the choice list of texts[3], 4
                                 // starts a BackgroundWorker thread, and 5 asks before exiting.
                                 this.pendingAction = -1;
                                 this.soundMenuOpen = true;
                                 break;
                              case 3:
                                 this.pendingAction = -1;
                                 this.choices = this.wrapText(texts[3], screenWidth - 8);
                                 this.world.menuIndices[0] = 0;
                                 this.choiceMode = true;
                                 break;
                              case 4:
                                 (new Thread(new BackgroundWorker(this))).start();
                                 this.pendingAction = -1;
                                 break;
                              case 5:
                                 // Action 5 shows a message first; confirm (boxAction 1) ends the
                                 // loop, and any other answer returns to the menu.
                                 if (this.boxAction == 0) {
                                    this.showMessage(getLine(texts[4], 12), 4);
                                    break;
                                 }

                                 if (this.boxAction == 1) {
                                    this.exitRequested = true;
                                    break;
                                 }

                                 this.boxAction = 0;
                                 this.pendingAction = -1;
                                 this.setScreenState((byte)100);
                           }

                           // counters[3] drives the menu arrow and list arrow animations and grows
                           // on every menu pass.
                           GameScreen.counters[3]++;
                           this.resetKeys();
                           break;
                        }
                        case 101: {
                           // On each state-101 pass tick and the world advance even while a box
                           // takes the keys.
                           this.tick++;
                           this.world.tick();
                           int key = this.pollKey();
                           if (GameScreen.boxActive) {
                              this.handleDialogInput(key);
                              break;
                           }

                           // world.update runs only when handleKey returns true.
                           if (this.world.handleKey(key)) {
                              this.world.update();
                           }
                        }
                     }
                  }
               }

               if (autoRepaint) {
                  this.repaint();
                  this.serviceRepaints();
               }
            }

            long now;
            // With autoRepaint, each pass lasts at least 50 ms, about 20 per second; a pass that
            // took 30 ms sleeps the remaining 20.
            if (autoRepaint && (now = System.currentTimeMillis()) - frameStart < 50L) {
               sleepMillis(50L - (now - frameStart));
            }

            frameStart = System.currentTimeMillis();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Leaving the loop, by exitRequested or by an exception, ends the application.
      Main.exit();
   }

   // Scrolls lines upward and fades them out near the top and bottom of the area.
   private boolean drawScrollingCredits(Graphics g, int baseY, int areaHeight, String[] lines, boolean loop) {
      int shade = 255;
      int lineY = baseY;
      // The fade band ends 42 pixels inside each edge of the area: with baseY 200 and areaHeight
      // 100 full brightness spans 142 to 158, and each further 10 pixels out lowers the shade by
      // 50, so a line at 170 draws at 155.
      int fadeTop = baseY - areaHeight + 42;
      int fadeBottom = baseY - 42;

      for (int index = 0; index < lines.length; index++) {
         if (lineY + this.scrollOffset >= fadeTop && lineY + this.scrollOffset <= fadeBottom) {
            shade = 255;
         }

         if (lineY + this.scrollOffset < fadeTop || lineY + this.scrollOffset > fadeBottom) {
            shade = 205;
         }

         if (lineY + this.scrollOffset < fadeTop - 10 || lineY + this.scrollOffset > fadeBottom + 10) {
            shade = 155;
         }

         if (lineY + this.scrollOffset < fadeTop - 20 || lineY + this.scrollOffset > fadeBottom + 20) {
            shade = 105;
         }

         if (lineY + this.scrollOffset < fadeTop - 30 || lineY + this.scrollOffset > fadeBottom + 30) {
            shade = 55;
         }

         if (lineY + this.scrollOffset < fadeTop - 40 || lineY + this.scrollOffset > fadeBottom + 40) {
            shade = 5;
         }

         g.setColor(shade, shade, 0);
         // Lines are drawn with anchor 17 (TOP | HCENTER), 20 pixels apart.
         g.drawString(lines[index], screenWidth / 2, lineY + this.scrollOffset, 17);
         lineY += 20;
      }

      // Returns true once the last line has moved past the top; with loop, the scroll stops a
      // little after running off, waits 21 calls and restarts from 0. For 3 lines and areaHeight
      // 100 the limits are -140 and -102, so a looping scroll waits at -103.
      if (this.scrollOffset < -((lines.length - 1) * 20 + areaHeight)) {
         return true;
      } else {
         if (this.scrollOffset < -(lines.length * 20 + 42) && loop) {
            this.idleTicks++;
            if (this.idleTicks > 20) {
               this.idleTicks = 0;
               this.scrollOffset = 0;
               return true;
            }
         } else {
            this.scrollOffset--;
         }

         return false;
      }
   }

   /**
    * Draws the current state, then the loading overlay or the open box, then the soft keys; in
    * state 2 it also releases the logo and switches to state 101, and on many frames it rewrites
    * the soft-key fields.
    */
   protected final void paint(Graphics g) {
      g.setFont(this.font);
      // The screen size is read again on every paint, so layout follows size changes.
      screenWidth = (short)this.getWidth();
      screenHeight = (short)this.getHeight();
      // The pause screen replaces everything, soft keys included.
      if (this.paused) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(0xffffff);
         g.drawString("暂停", screenWidth >> 1, screenHeight - g.getFont().getHeight() * 3, 17);
         g.drawString("按键：#", screenWidth >> 1, screenHeight - (g.getFont().getHeight() << 1), 17);
         return;
      }

      // The choice and sound lists use world.menuIndices[0] as their scroll position.
      if (this.choiceMode) {
         this.drawListMenu(g, 0, 0, screenWidth, screenHeight, this.choices, this.world.menuIndices, false, 0);
         this.leftSoftkey = -1;
         this.rightSoftkey = 4;
         this.drawSoftKeys(g);
         return;
      }

      if (this.soundMenuOpen) {
         this.drawListMenu(g, 0, 0, screenWidth, screenHeight, this.wrapText("声音        " + (soundOn ? "开" : "关"), screenWidth - 8), this.world.menuIndices, false, 1);
         this.leftSoftkey = 5;
         this.rightSoftkey = 4;
         this.drawSoftKeys(g);
         return;
      }

      switch (this.screenState) {
         case 0:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (GameWorld.running) {
               gameWorld.render(g);
            }
            break;
         case 1: {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            String[] lines = this.wrapMarked(getLine(texts[4], 6), '|', screenWidth - 40);

            for (int row = 0; row < lines.length; row++) {
               this.drawStyledText(g, screenWidth >> 1, (screenHeight >> 1) + row * 25, lines[row], 17, 0, 0, 0);
            }

            this.drawStyledText(g, 0, screenHeight, getLine(texts[5], 4), 32, 0, 0, 0);
            this.drawStyledText(g, screenWidth, screenHeight, getLine(texts[5], 5), 34, 0, 0, 0);
            break;
         }
         case 2: {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            short logoHeight = this.getSpriteHeight(this.logoSprites, 0, 0);
            // Before tick 70, the first scrolling text runs between two white lines framing the
            // logo band; when it ends scrollingText clears and run advances tick again.
            if (this.tick < 70 && this.scrollingText) {
               g.setColor(-1);
               g.drawLine(0, screenHeight - logoHeight >> 1, screenWidth, screenHeight - logoHeight >> 1);
               g.drawLine(0, screenHeight - (screenHeight - logoHeight >> 1), screenWidth, screenHeight - (screenHeight - logoHeight >> 1));
               g.setClip(0, (screenHeight - logoHeight >> 1) + 1, screenWidth, logoHeight);
               if (this.drawScrollingCredits(g, screenHeight - (screenHeight - logoHeight >> 1), logoHeight, GameScreen.dialogText, false)) {
                  this.scrollingText = false;
                  this.scrollOffset = 0;
               }
               break;
            }

            // The logo animates one frame per tick; at tick 76 the second text scrolls in a loop
            // and is then replaced by texts[29].
            int frames = ((short[])this.logoSprites.elementAt(1)).length;
            short[] clip = new short[]{0, (short)((screenHeight - logoHeight) / 2), screenWidth, (short)((screenHeight - logoHeight) / 2 + logoHeight)};
            this.drawSpriteWithClip(g, this.logoSprites, screenWidth / 2, (screenHeight - logoHeight) / 2 + logoHeight, this.tick % frames, -1, clip);
            g.setColor(-1);
            if (this.tick == 76 && this.scrollingText) {
               g.setClip(0, (screenHeight - logoHeight >> 1) + 1, screenWidth, logoHeight);
               if (this.drawScrollingCredits(g, screenHeight - (screenHeight - logoHeight >> 1), logoHeight, GameScreen.dialogText, true)) {
                  this.scrollingText = false;
                  this.scrollOffset = 0;
                  GameScreen.dialogText = this.wrapMarked(texts[29], '|', screenWidth - 40);
               }
            }

            // After the last logo frame the logo sprites are released, play (state 101) starts,
            // and a load pass frees unreferenced images and decodes missing ones.
            if (this.tick >= frames - 1) {
               this.scrollingText = false;
               this.releaseSprites(this.logoSprites);
               this.setScreenState((byte)101);
               this.updateImageCache(null, 3, null, true);
            }
            break;
         }
         case 66:
            this.leftSoftkey = -1;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draws the opening renderer on black.
            gameWorld.render(g);
            break;
         case 100:
            if (!this.transitioning) {
               this.leftSoftkey = 5;
               this.rightSoftkey = -1;
               // The menu background animates at half the tick rate.
               if (this.menuSprites.size() > 0) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, screenHeight);
                  int frames = ((short[])this.menuSprites.elementAt(1)).length;
                  this.drawSprite(g, this.menuSprites, screenWidth / 2, screenHeight / 2, this.tick / 2 % frames, -1);
               }

               if (this.menuLines != null) {
                  if (this.screenState == 101) {
                     this.world.drawPage(g);
                     this.leftSoftkey = 5;
                     this.rightSoftkey = 6;
                     break;
                  }

                  // The highlighted entry is drawn as frame lineIds[scrollIndex] of itemSprites,
                  // inside a panel sized from itemSprites' width and panelSprites' height.
                  short menuWidth = this.getSpriteWidth(this.itemSprites, 0, 0);
                  short menuHeight = this.getSpriteHeight(this.panelSprites, 0, 0);
                  this.drawNineSlice(g, this.uiSprites, 2, (screenWidth - menuWidth) / 2 - 5, screenHeight - menuHeight - 2 - 2 - 8, menuWidth + 10, menuHeight + 4, 0xb3eaff, 0, 0, 0);
                  this.drawSprite(g, this.itemSprites, screenWidth / 2, screenHeight, this.lineIds[this.scrollIndex], -1);
                  int panelFrames;
                  if ((panelFrames = frameCount(this.panelSprites)) != 0) {
                     this.drawSprite(g, this.panelSprites, screenWidth / 2, screenHeight, this.tick / 2 % panelFrames, -1);
                  }

                  // An arrow animation plays once from counters[3] = 0 and stops at its last
                  // frame.
                  if (this.arrowState != 0) {
                     int arrowFrames = frameCount(this.arrowState == 1 ? this.leftSprites : this.rightSprites);
                     this.drawSprite(g, this.arrowState == 1 ? this.leftSprites : this.rightSprites, screenWidth / 2, screenHeight, GameScreen.counters[3] % arrowFrames, -1);
                     if (GameScreen.counters[3] >= arrowFrames - 1) {
                        this.arrowState = 0;
                     }
                  }
               }
            }
            break;
         case 101:
            // In state 101 the world's value 0 decides the soft keys and whether a menu (7) or a
            // page (14) is drawn over the world; the HUD is drawn in each case.
            if (this.world.getValue(0, 0, false) == 6) {
               this.rightSoftkey = 7;
               this.leftSoftkey = -1;
            }

            this.world.drawWorld(g);
            if (this.world.getValue(0, 0, false) == 7) {
               this.world.drawMenu(g, false);
               this.leftSoftkey = 5;
               this.rightSoftkey = 6;
               HudRenderer.render(g);
            } else if (this.world.getValue(0, 0, false) == 14) {
               this.world.drawPage(g);
               this.leftSoftkey = 5;
               this.rightSoftkey = 6;
               HudRenderer.render(g);
            } else {
               HudRenderer.render(g);
            }
      }

      // The loading overlay hides the soft keys and shows a tip from tipTable field 0 above a bar
      // as wide as its label plus 4, filled to loadPercent: a 60-pixel label gives a 64-pixel bar,
      // 32 pixels filled at 50.
      if (this.loadPercent > 0 && this.showProgress) {
         this.leftSoftkey = -1;
         this.rightSoftkey = -1;
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // readField leaves tip[0] as "" when the record does not exist.
         String[] tip = new String[]{""};
         readField(this.tipTable, this.tipIndex, 0, 0, tip, false);
         String[] tipLines = this.wrapMarked(tip[0], '|', screenWidth - 40);

         for (int row = 0; row < tipLines.length; row++) {
            this.drawColoredText(g, tipLines[row], screenWidth - this.measureText(tipLines[row], true) >> 1, 10 + row * this.lineHeight, 0, -1);
         }

         String label = getLine(texts[4], 1);
         int barWidth = this.font.stringWidth(label) + 4;
         int barX = screenWidth - barWidth >> 1;
         int barY = screenHeight - this.lineHeight - 16;
         g.setColor(0x0a6ea1);
         g.fillRect(barX - 3, barY - 3, barWidth + 6, this.lineHeight + 6);
         g.setColor(0xbbcf84);
         g.fillRect(barX, barY, barWidth * this.loadPercent / 100, this.lineHeight);
         drawShadowText(label, barX + 2, barY + 1, g, 0x005f00, 0xcfcfcf);
         this.tick++;
      } else if (this.wrappedLines != null) {
         short left = this.boxX;
         short top = this.boxY;
         int bottom = top + this.boxHeight;
         // Full-screen boxes draw on black from one eighth of the width and one sixth of the
         // height, using two thirds of the height for lines.
         if (this.boxStyle == 2) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int visibleLines = (screenHeight - screenHeight / 3) / this.lineHeight;
            int textX = screenWidth / 8;
            int textY = screenHeight / 6;
            if (this.wrappedLines != null && (this.boxFlags & 7) != 0) {
               visibleLines--;
            }

            if (this.wrappedLines.length < visibleLines) {
               textY += (visibleLines - this.wrappedLines.length) * this.lineHeight / 2;
            }

            int lineIndex;
            for (int row = 0; row < visibleLines && (lineIndex = row + this.scrollIndex) < this.wrappedLines.length; row++) {
               this.drawColoredText(g, this.wrappedLines[lineIndex], textX + 1, textY + 3, 0, -1);
               textY += this.lineHeight;
            }
         } else {
            this.drawDialog(g, left, top, this.boxWidth, this.boxHeight, this.wrappedLines, this.scrollIndex, this.boxFrame, this.boxStyle == 1);
         }

         if (this.boxVisible) {
            g.setClip(left, top, this.boxWidth, this.boxHeight);
            int labelY = bottom - 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            String[] labels = splitByChar(texts[5], '\n');
            if ((this.boxFlags & 7) == 0 && this.tick / 3 % 3 != 0) {
               this.drawSprite(g, this.uiSprites, screenWidth - 1, bottom + 2, 1, 3);
            }

            if ((this.boxFlags & 4) == 4) {
               this.drawLabelRight(screenWidth - 8, labelY, g, labels[3], true);
            }

            if ((this.boxFlags & 2) == 2) {
               this.drawLabelRight(screenWidth - 8, labelY, g, labels[1], true);
            }

            if ((this.boxFlags & 1) == 1) {
               this.drawLabelRight(8, labelY, g, labels[0], false);
            }

            // An open box hides the sprite soft keys.
            this.leftSoftkey = -1;
            this.rightSoftkey = -1;
         }
      }

      this.drawSoftKeys(g);
   }

   /**
    * Draws parts 0, 1 and 2 of digitSprites frame 24 as top, thumb and bottom at x - 15; the thumb
    * moves thumbStep pixels per rowIndex, and height 120, total 200, step 20 give (120 - 33) / (80
    * / 20 + 1) = 17.
    */
   final void drawScrollBar(Graphics g, int x, int y, int height, int total, int step) {
      int thumbStep = (height - 18 - 15) / ((total - height) / step + 1);
      this.drawSprite(g, this.digitSprites, x - 15, y, 24, 0);
      this.drawSprite(g, this.digitSprites, x - 15, y + 9 + thumbStep * this.rowIndex, 24, 1);
      this.drawSprite(g, this.digitSprites, x - 15, y + height - 9, 24, 2);
   }

   /**
    * Draws a full list box and as many rows as fit in height - 20: a short list is centered
    * vertically, a long one scrolls from topIndex[0], which is clamped to 0 up to lines.length
    * minus the visible rows, with blinking arrows while rows remain below or above.
    */
   private void drawListMenu(Graphics g, int x, int y, int width, int height, String[] lines, int[] topIndex, boolean unused, int anchor) {
      this.measureWidths(lines, new int[lines.length], false);
      int visibleLines = (height - 20) / this.lineHeight;
      this.drawBoxFromVector(g, 0, 0, width, height, this.uiSprites, 2, 0xb3eaff, 0, 0, 0);
      int textY = (height - 20 - lines.length * this.lineHeight) / 2;
      int first = 0;
      int textX;
      switch (anchor & 15) {
         case 1:
            textX = width / 2;
            break;
         case 2:
            textX = width - 2;
            break;
         default:
            textX = 2;
      }

      if (lines.length > visibleLines) {
         if (topIndex[0] >= lines.length - visibleLines) {
            first = lines.length - visibleLines;
            topIndex[0] = first;
         } else if (topIndex[0] <= 0) {
            topIndex[0] = 0;
            first = 0;
         } else {
            first = topIndex[0];
         }

         if (first < lines.length - visibleLines) {
            this.drawSprite(g, this.uiSprites, (width - this.getSpriteWidth(this.uiSprites, 0, 3) >> 1) + 4, height - 5 - this.getSpriteHeight(this.uiSprites, 0, 3) - (GameScreen.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 3);
         }

         if (first > 0) {
            this.drawSprite(g, this.uiSprites, (width + this.getSpriteWidth(this.uiSprites, 0, 3) >> 1) - 4, height - 5 - this.getSpriteHeight(this.uiSprites, 0, 3) - (GameScreen.counters[3] % 8 / 4 == 0 ? 0 : 1), 0, 2);
         }

         textY = 5;
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      for (int row = first; row < visibleLines + first && row < lines.length; row++) {
         g.setColor(0);
         int color = g.getColor();
         // Every row is drawn in black; the low bits of anchor place the text left, centered or
         // right.
         this.drawStyledText(g, textX + 2, textY + (row - first) * this.lineHeight, lines[row], anchor, 0, color, color);
      }
   }

   /**
    * With alignRight, x is the right edge of a label padded 4 pixels on each side; the text is
    * dark gray over a white shadow, its top lineHeight + 1 pixels above y.
    */
   private void drawLabelRight(int x, int y, Graphics g, String text, boolean alignRight) {
      int width = this.font.stringWidth(text) + 8;
      int height = this.lineHeight + 4;
      if (alignRight) {
         x -= width;
      }

      drawShadowText(text, x + 4, y - height + 3, g, 0x3f3f3f, 0xffffff);
   }

   /**
    * The left label sprite sits at the bottom-left corner and the right one ends at the
    * bottom-right, both placed from uiSprites part sizes; -1 draws nothing.
    */
   private void drawSoftKeys(Graphics g) {
      if (this.leftSoftkey != -1) {
         this.drawSprite(g, this.uiSprites, 0, screenHeight - this.getSpriteHeight(this.uiSprites, 0, this.leftSoftkey), 0, this.leftSoftkey);
      }

      if (this.rightSoftkey != -1) {
         this.drawSprite(g, this.uiSprites, screenWidth - this.getSpriteWidth(this.uiSprites, 0, this.rightSoftkey), screenHeight - this.getSpriteHeight(this.uiSprites, 0, this.rightSoftkey), 0, this.rightSoftkey);
      }
   }

   /**
    * Forgets the held key and any pending release, repeat or cooldown, so the key has to be
    * pressed again to act.
    */
   protected final void resetKeys() {
      this.keyUpPending = 0;
      this.heldKey = 0;
      this.repeatTimer = 0;
      this.keyCooldown = 0;
   }

   /**
    * Called once per game pass; returns the held key, 0 for none, or -1000 while a repeat delay
    * runs, a value no handler matches. A fresh press comes back once, then four polls give -1000,
    * then the key returns on every poll until it is released or resetKeys runs.
    */
   private int pollKey() {
      int key = 0;
      if (this.keyCooldown > 0) {
         this.keyCooldown--;
      }

      if (this.repeatTimer > 0) {
         this.repeatTimer--;
         key = -1000;
      } else if (this.heldKey != 0) {
         key = this.heldKey;
         if (this.repeatTimer < 0) {
            this.repeatTimer = 4;
         }
      }

      // The key is taken before the release is applied, so a press and release between two polls
      // is still reported once; a 16-poll cooldown follows.
      if (this.keyUpPending != 0) {
         this.keyUpPending = 0;
         this.heldKey = 0;
         this.repeatTimer = 0;
         this.keyCooldown = 16;
      }

      return key;
   }

   /**
    * Only marks the release; pollKey clears the key on the game thread.
    */
   protected final void keyReleased(int keyCode) {
      if (this.heldKey != 0) {
         this.keyUpPending = -1;
         if (this.keyCooldown <= 0) {
            this.keyCooldown = 8;
         }
      }
   }

   /**
    * Maps the code through keyMap, resumes from the pause screen on '#', and otherwise makes the
    * code the held key; a new key arriving while another is held or during cooldown repeats at
    * once, without the initial delay.
    */
   protected final void keyPressed(int keyCode) {
      if (this.keyMap != null) {
         for (int index = 0; index < this.keyMap.length; index += 2) {
            // Codes are compared with the signed bytes stored in keyMap, so only codes from -128
            // to 127 can be remapped.
            if (keyCode == this.keyMap[index]) {
               keyCode = this.keyMap[index + 1];
               break;
            }
         }
      }

      // '#' resumes from the pause screen
      if (keyCode == KEY_POUND && this.paused) {
         this.paused = !this.paused;
         if (this.world != null) {
            this.world.flags = 63;
         }

         if (this.paused) {
            stopMusic();
         } else {
            this.playStateMusic();
         }
      } else {
         // Pressing the key already held changes nothing.
         if (this.heldKey != keyCode) {
            if (this.heldKey == 0 && this.keyCooldown <= 0) {
               this.repeatTimer = -1;
            } else {
               this.repeatTimer = 0;
            }

            this.heldKey = keyCode;
            this.keyUpPending = 0;
         }
      }
   }

   /**
    * Stops music and pauses play, except in state 66, which is not paused.
    */
   protected final void hideNotify() {
      this.hidden = true;
      stopMusic();
      if (this.screenState != 66) {
         this.paused = true;
      }
   }

   /**
    * Unhides without unpausing, so '#' is still needed to leave the pause screen.
    */
   protected final void showNotify() {
      this.hidden = false;
      if (this.world != null) {
         this.world.flags = 127;
      }
   }

   /**
    * Returns the frame's last part when its top two bits are 10, a flag part, else -1; a frame
    * with no parts fails on index -1.
    */
   public static int getFrameFlag(int frameId) {
      int last;
      return (last = frameTables[frameId][frameTables[frameId].length - 1]) >> 30 == -2 ? last : -1;
   }

   public static int getBox(int index) {
      return index < 0 ? 0 : boxes[index];
   }

   /**
    * Applies a world sub-mode, ignoring mode 1: modes 2, 3 and 4 restart the world timer and load
    * a hint, skill or task text wrapped to 156, 176 or 166 pixels; mode 5 resets paging and the
    * selection; every handled mode restarts counters[3].
    */
   final void setGameMode(int mode) {
      if (mode != 1) {
         this.world.subMode = mode;
         if (this.world.subMode == 0) {
            this.world.subIndex = -1;
         } else if (this.world.subMode == 3) {
            this.world.subIndex = 1;
            this.world.timerActive = true;
            this.world.elapsed = 0;
            this.world.startTime = System.currentTimeMillis();
            if (this.world.subIndex <= 9 && this.world.subIndex > 0) {
               this.setDialogText(PlayerSkills.skillTable[this.world.subIndex - 1][0], PlayerSkills.skillTable[this.world.subIndex - 1][1], 176);
            }
         } else if (this.world.subMode == 4) {
            short textId = 0;
            this.world.subIndex = 0;
            this.world.timerActive = true;
            this.world.elapsed = 0;
            this.world.startTime = System.currentTimeMillis();
            int index = this.world.subIndex;
            // The task text is used only while the index is below 6 * levelCount; otherwise id 0
            // clears the dialog text.
            if (index < 6 * this.world.levelCount) {
               textId = PlayerSkills.taskTable[this.world.subIndex][0];
            }

            this.setDialogText(textId, PlayerSkills.taskTable[this.world.subIndex][2], 166);
         } else if (this.world.subMode == 5) {
            this.world.subIndex = 0;
            this.world.pageIndex = 0;
            this.world.cursorIndex = 0;
            GameScreen.selectedId = -1;
         } else {
            this.world.subIndex = 0;
         }

         GameScreen.counters[3] = 0;
         if (this.world.subMode == 2) {
            GameScreen.dialogText = this.wrapMarked(PlayerSkills.hintTable[this.world.subIndex][0] + '|' + PlayerSkills.hintTable[this.world.subIndex][1], '|', 156);
            this.world.timerActive = true;
            this.world.elapsed = 0;
            this.world.startTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Entering the menu (100) moves the highlight to the first line and starts the menu music;
    * other states only change the field.
    */
   final void setScreenState(byte state) {
      this.screenState = state;
      if (state == 100) {
         this.scrollIndex = 0;
         this.playStateMusic();
      }
   }

   /**
    * Shows percent on the loading overlay at once by repainting synchronously.
    */
   final void setProgress(int percent) {
      this.loadPercent = (byte)percent;
      this.requestRepaint();
   }

   /**
    * Stops any music, then with sound on loops state 2 (/4.mid), 100 (/0.mid) or 101
    * (/<musicTrack>.mid, so track 3 plays /3.mid); other states stay silent.
    */
   public final void playStateMusic() {
      stopMusic();
      if (soundOn) {
         switch (this.screenState) {
            case 2:
               this.playMidi("/4.mid");
               startMusic();
               return;
            case 100:
               this.playMidi("/0.mid");
               startMusic();
               return;
            case 101:
               this.playMidi("/" + musicTrack + ".mid");
               startMusic();
         }
      }
   }

   /**
    * stopMusic has just cleared midiPlayer, so each call builds a new prefetched player that loops
    * without end (loop count -1); a failure leaves midiPlayer null and startMusic then does
    * nothing.
    */
   private void playMidi(String path) {
      stopMusic();

      try {
         if (midiPlayer == null) {
            (midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi")).prefetch();
            midiPlayer.setLoopCount(-1);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Starting music also sets soundOn.
    */
   private static void startMusic() {
      if (midiPlayer != null) {
         try {
            midiPlayer.start();
         } catch (Exception e) {
         }

         soundOn = true;
      }
   }

   /**
    * Closing frees the player; the next playMidi builds a new one.
    */
   public static void stopMusic() {
      if (midiPlayer != null) {
         midiPlayer.close();
         midiPlayer = null;
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      autoRepaint = true;
      soundOn = true;
      musicTrack = 0;
   }
}
