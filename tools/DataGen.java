/*
 * Builds every game data file in memory with DataOutputStream, then writes each one to the output
 * folder. The builder helpers append to two shared lists, frames and boxes. A frame's or box's
 * index in its list is the id that later tables refer to, so the order of calls fixes every id.
 * Images are solid-colour PNGs, and each creature type gets 24 animations built from a few
 * generated frames. Maps get a cell grid, an entity table and event scripts. The main table file
 * is put together last because it needs the offsets and the complete frame and box lists gathered
 * before it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given: placeholder art, texts, creature and item tables,
 * maps with their event scripts, and music. Run: java tools/DataGen.java src/main/resources
 */
public class DataGen {
    // images: {colour (alpha in the top byte), width, height}; tile i is image i whole
    static final int[][] IMAGES = {
        {0xff2e6b2e, 16, 16}, {0xff707070, 16, 16}, {0xff3050ff, 12, 14}, {0xffe03030, 12, 12},
        {0xff905020, 14, 12}, {0xff9020c0, 22, 22}, {0xfff0d020, 12, 14}, {0xff20e0e0, 10, 10},
        {0xffb3eaff, 4, 4}, {0xff40a040, 24, 10}, {0xffffffff, 6, 6}, {0xff102040, 176, 220},
        {0xffe02020, 80, 20}, {0xffff8000, 80, 20}, {0xfff0f020, 80, 20}, {0xff20c020, 80, 20},
        {0xff20c0f0, 80, 20}, {0xffe020e0, 80, 20}, {0x00000000, 84, 24}, {0xff3060c0, 100, 60},
        {0xffffffff, 5, 7}, {0xff80ffff, 8, 8}, {0xffffff80, 16, 16}, {0xff604020, 16, 16},
        {0xffff8000, 8, 8}, {0xffff00ff, 8, 8}};
    /**
     * Tile ids are indexes into IMAGES; BLOCKED is ORed into a map cell, as room does for its
     * border walls.
     */
    static final int FLOOR = 0, WALL = 1, BOX = 8, KEY = 9, ARROW = 10, DIGIT = 20, MARKER = 21, FLASH = 22, EXIT = 23;
    static final int BLOCKED = 0x100;
    /**
     * Command codes placed among the command words of a script part.
     */
    static final int DIALOG = 1, PATH = 2, VALUE = 3, REWARD = 4, TIMER = 5, REVIVE = 6, MAP = 7;

    /**
     * Frames added by frame(); a frame's id is its index here, and the main file writes them in
     * this order.
     */
    static List<int[]> frames = new ArrayList<>();
    /**
     * Packed boxes; main adds entry 0 before any box() call, so box id 0 is what flag receives
     * when a creature has no reach.
     */
    static List<Integer> boxes = new ArrayList<>();

    /**
     * Packs the tile id from bit 20 up, and x and y each offset by 512 into 10 bits, so offsets
     * must lie in -512..511; part(BOX, 2, 2) gives 8 << 20 | 514 << 10 | 514.
     */
    static int part(int tile, int x, int y) { return tile << 20 | (x + 512) << 10 | (y + 512); }
    /**
     * Extra frame word: the top bit and bit 26 set, the attack box id from bit 13 and the hit box
     * id in the low 13 bits, so box ids above 8191 would spill into the next field.
     */
    static int flag(int attackBox, int hitBox) { return 0x80000000 | 1 << 26 | attackBox << 13 | hitBox; }
    static int frame(int... parts) { frames.add(parts); return frames.size() - 1; }
    /**
     * Each corner coordinate is shifted by 128 into one byte, so it must lie in -128..127; box(-8,
     * -8, 8, 8) stores the bytes 120, 120, 136, 136.
     */
    static int box(int x1, int y1, int x2, int y2) {
        boxes.add((x1 + 128) << 24 | (y1 + 128) << 16 | (x2 + 128) << 8 | (y2 + 128));
        return boxes.size() - 1;
    }
    static int[] repeat(int count, int value) { int[] a = new int[count]; java.util.Arrays.fill(a, value); return a; }

    /** 24 animations (direction + 4 * mode): idle, walk, hurt, dead, attack, cast. */
    static short[][] creature(int tile, int reach, int castReach) {
        // Half the larger side makes the hit box a square centred on the sprite; the 22 by 22 boss
        // image gives 11.
        int half = Math.max(IMAGES[tile][1], IMAGES[tile][2]) / 2;
        int hit = box(-half, -half, half, half);
        int idle = frame(part(tile, 0, 0), flag(0, hit)), walk = frame(part(tile, 0, -2));
        // The cast frame gets a square attack box of castReach each way only when castReach is
        // nonzero, otherwise box id 0.
        int cast = frame(part(tile, 0, -1), flag(castReach == 0 ? 0 : box(-castReach, -castReach, castReach, castReach), hit));
        // Unit step for direction indexes 0 to 3, as x then y.
        int[][] steps = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        short[][] anims = new short[24][];
        for (int d = 0; d < 4; d++) {
            int sx = steps[d][0], sy = steps[d][1];
            // The box reaches reach pixels along the facing axis and spans 16 across it; for
            // direction 1 with reach 18 it runs x 0..18, y -8..8.
            int attackBox = reach == 0 ? 0 : box(Math.min(sx * reach, -8 * Math.abs(sy)), Math.min(sy * reach, -8 * Math.abs(sx)),
                Math.max(sx * reach, 8 * Math.abs(sy)), Math.max(sy * reach, 8 * Math.abs(sx)));
            // Only the attack frame depends on direction: the sprite shifts 3 pixels toward the
            // facing.
            int attack = frame(part(tile, sx * 3, sy * 3), flag(attackBox, hit));
            // The index is direction plus 4 times mode, so anims[4 + d] is the walk animation of
            // direction d.
            anims[d] = new short[] {(short)idle};
            anims[4 + d] = new short[] {(short)idle, (short)walk};
            // Hurt alternates four frames, dead five, attack holds two and cast three.
            anims[8 + d] = new short[] {(short)walk, (short)idle, (short)walk, (short)idle};
            anims[12 + d] = new short[] {(short)walk, (short)idle, (short)walk, (short)idle, (short)walk};
            anims[16 + d] = new short[] {(short)attack, (short)attack};
            anims[20 + d] = new short[] {(short)cast, (short)cast, (short)cast};
        }
        return anims;
    }

    /** A creature type's tag: animation speed, level, group. */
    static int tag(int speed, int level, int group) { return speed | level << 4 | group << 10; }

    public static void main(String[] args) throws IOException {
        // The output folder is the first argument, or src/main/resources when none is given.
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Creates the output folder together with the logo subfolder that the sound file is
        // written into.
        new File(out, "logo").mkdirs();
        // Must come before any box() call so that every generated box id is 1 or more.
        boxes.add(0);

        // images, each a length and a PNG
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        DataOutputStream images = new DataOutputStream(imageFile);
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            // ARGB keeps the alpha byte, so image 18 with colour 0 comes out fully transparent.
            BufferedImage image = new BufferedImage(IMAGES[i][1], IMAGES[i][2], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < IMAGES[i][2]; y++)
                for (int x = 0; x < IMAGES[i][1]; x++)
                    image.setRGB(x, y, IMAGES[i][0]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // Each offset is taken before the length is written, so it points at a two-byte PNG
            // length followed by the PNG bytes.
            imageOffsets[i] = images.size();
            // writeShort keeps only 16 bits, so each PNG must stay under 65536 bytes.
            images.writeShort(png.size());
            png.writeTo(images);
        }

        // sprite frames
        int ui0 = frame(part(BOX, 2, 2), part(BOX, 2, 2), part(ARROW, 3, 3), part(ARROW, 3, 3),
            part(KEY, 12, 5), part(KEY, 12, 5), part(KEY, 12, 5), part(KEY, 12, 5));
        // Eight copies of the box tile; digitFrames uses this frame for every slot not set below.
        int nine = frame(repeat(8, part(BOX, 2, 2)));
        int marker = frame(repeat(24, part(MARKER, 0, -4)));
        int flash = frame(part(FLASH, 0, 0));
        int digits = frame(repeat(48, part(DIGIT, 2, 3)));
        int scroll = frame(part(ARROW, 3, 3), part(ARROW, 3, 3), part(ARROW, 3, 3));
        int[] menuItems = new int[6];
        for (int k = 0; k < 6; k++) menuItems[k] = frame(part(12 + k, 0, -22));
        int panel = frame(part(18, 0, -22));
        int[] left = new int[3], right = new int[3], logo = new int[10];
        // Arrow frames step 2 pixels further out on each frame, left and right of centre.
        for (int k = 0; k < 3; k++) { left[k] = frame(part(ARROW, -50 - 2 * k, -22)); right[k] = frame(part(ARROW, 50 + 2 * k, -22)); }
        // The logo frames alternate between two heights one pixel apart.
        for (int k = 0; k < 10; k++) logo[k] = frame(part(19, 0, -30 + k % 2));
        int potion = frame(part(24, 0, 0)), power = frame(part(25, 0, 0));
        // A 25-frame list: box frames everywhere except slot 6, which holds the digit frame, and
        // slot 24, which holds the arrows.
        int[] digitFrames = new int[25];
        java.util.Arrays.fill(digitFrames, nine);
        digitFrames[6] = digits;
        digitFrames[24] = scroll;

        // creature types: player, slime, wolf, boss, villager, the skills' moving effect
        int[] tags = {tag(2, 0, 0), tag(2, 1, 0), tag(2, 2, 0), tag(2, 16, 0), tag(3, 40, 0), tag(1, 1, 1)};
        // Must stay in the same order as tags, one animation table per type; a reach of 0 gives no
        // attack box and a castReach of 0 no cast box.
        short[][][] anims = {creature(2, 18, 40), creature(3, 16, 0), creature(4, 18, 0), creature(5, 24, 40),
            creature(6, 0, 0), creature(7, 0, 0)};
        // The moving effect's frames all take this box as both attack and hit box, replacing their
        // flag word but keeping the first part. Its idle, walk and cast ids are shared by all
        // directions, so some frames are overwritten more than once with the same value.
        int summonBox = box(-8, -8, 8, 8);
        for (short[] anim : anims[5])
            for (short f : anim) frames.set(f, new int[] {frames.get(f)[0], flag(summonBox, summonBox)});

        // sprite sets: image ids and frames
        int[][][] sets = {
            {{11}, {frame(part(11, 0, 0))}}, {{BOX, KEY, ARROW}, {ui0, nine, nine}}, {{MARKER}, {marker}},
            {{FLASH}, {flash}}, {{FLASH}, {flash}}, {{FLASH}, {flash, flash}}, {{FLASH}, {flash, flash}},
            {{2}, {anims[0][0][0]}}, {{12, 13, 14, 15, 16, 17}, menuItems}, {{18}, {panel}}, {{ARROW}, left},
            {{ARROW}, right}, {{19}, logo}, {{BOX, DIGIT, ARROW}, digitFrames}, {{FLASH}, {flash, flash}}};
        ByteArrayOutputStream uiFile = new ByteArrayOutputStream();
        DataOutputStream ui = new DataOutputStream(uiFile);
        int[] setOffsets = new int[sets.length];
        // Each set is its image id list followed by its frame id list, both written as
        // short-counted short arrays.
        for (int s = 0; s < sets.length; s++) {
            setOffsets[s] = ui.size();
            shorts(ui, sets[s][0]);
            shorts(ui, sets[s][1]);
        }

        // data sets: 1 items, 6 creatures, 10 loading tips; the others are empty
        ByteArrayOutputStream dataFile = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(dataFile);
        // Twelve fixed slots; a set's number is its slot, and the offsets are written into the
        // main file.
        int[] dataOffsets = new int[12];
        for (int s = 0; s < 12; s++) {
            dataOffsets[s] = data.size();
            if (s == 1)
                dataSet(data, new String[] {"name", "text", "heal", "power", "icon"}, 2, new Object[][] {
                    {"-", "-", 0, 0, potion}, {"\u836f\u6c34", "\u6062\u590d60\u751f\u547d", 60, 0, potion},
                    {"\u529b\u91cf\u836f\u6c34", "\u653b\u51fb\u52a0\u5f3a", 0, 200, power}});
            else if (s == 6)
                dataSet(data, new String[] {"name", "digits", "hp", "attack", "critical", "defence", "sight", "pause", "speed",
                    "loot1", "loot2", "loot3", "loot4", "loot5", "gold", "money", "spare", "spare2"}, 2, new Object[][] {
                    {"\u52c7\u8005", "000", 200, 30, 15, 5, 0, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {"\u53f2\u83b1\u59c6", "000", 60, 12, 0, 2, 4, 8, 2, 1, 0, 0, 0, 0, 10, 10, 0, 0},
                    {"\u91ce\u72fc", "000", 100, 18, 0, 4, 5, 6, 3, 1, 2, 0, 0, 0, 20, 20, 0, 0},
                    {"\u9b54\u738b", "000", 400, 25, 0, 6, 6, 4, 2, 2, 2, 0, 0, 0, 100, 100, 0, 0},
                    {"\u6751\u6c11", "000", 100, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
            else if (s == 10) {
                // Loading tips, turned into one single-text record each below.
                String[] tips = {"\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355", "\u6309\u786e\u5b9a\u952e\u653b\u51fb",
                    "\u6309\u6570\u5b57\u952e\u65bd\u653e\u6280\u80fd", "\u9b54\u738b\u4f1a\u653e\u51fa\u9b54\u6cd5",
                    "\u53ef\u4ee5\u5728\u83dc\u5355\u91cc\u5b58\u6863", "\u6389\u843d\u7684\u7269\u54c1\u8d70\u8fc7\u53bb\u5c31\u80fd\u6361\u8d77",
                    "\u6740\u6b7b\u602a\u7269\u53ef\u4ee5\u83b7\u5f97\u91d1\u94b1", "\u53f2\u83b1\u59c6\u4f1a\u590d\u6d3b",
                    "\u8bd5\u8bd5\u548c\u6751\u6c11\u8bf4\u8bdd", "\u5730\u56fe\u8fb9\u7f18\u6709\u51fa\u53e3",
                    "\u4f7f\u7528\u836f\u6c34\u6062\u590d\u751f\u547d"};
                Object[][] records = new Object[tips.length][];
                for (int i = 0; i < tips.length; i++) records[i] = new Object[] {tips[i]};
                // One text field and no number fields, with one record per tip.
                dataSet(data, new String[] {"\u6b63\u5728\u8f7d\u5165\u6e38\u620f\u8d44\u6e90"}, 1, records);
            } else
                dataSet(data, new String[] {"-"}, 1, new Object[0][]);
        }

        // maps: each entry of table 0 is column, row, type (-1 none, -2 an item), event, direction, record
        int[][] mapCells0 = room(20, 16);
        // Rows come first in the grid: this blocks column 9 from row 5 to row 9.
        for (int r = 5; r < 10; r++) mapCells0[r][9] = WALL | BLOCKED;
        // Replaces a border wall on the right edge with an exit cell that carries no BLOCKED bit.
        mapCells0[8][19] = EXIT;
        // After two leading values, six ints per entity: column, row, type, event, direction,
        // record. For example, 6, 3, 4, 1, 0, 4 is type 4 at column 6, row 3, with event 1 and
        // record 4.
        int[] table0 = {3, 3,
            6, 3, 4, 1, 0, 4,
            10, 4, 1, 4, 0, 1,
            13, 11, 1, 0, 0, 1,
            5, 11, 2, 0, 1, 2,
            16, 13, 3, 0, 2, 3,
            19, 8, -1, 2, 0, -1,
            1, 14, -1, 3, 0, -1,
            3, 6, -2, 0, 0, 1};
        // Each event pairs its text list with a script joined from one or more parts.
        Object[][] events0 = {
            {new String[] {"\u4f60\u597d\uff0c\u52c7\u8005\uff01|\u9b54\u738b\u5c31\u5728\u68ee\u6797\u6df1\u5904\u3002|\u8ddf\u6211\u6765\u3002",
                "\u5c0f\u5fc3\u9b54\u738b\uff01|\u5b83\u4f1a\u653e\u51fa\u9b54\u6cd5\u3002"},
             script(part(4, 0, DIALOG, 0, 4, PATH, 2, 6, 5, 7, 5, VALUE, 1, REWARD, 50, 4, TIMER, 3, 100), part(4, 1, DIALOG, 1, 4))},
            {new String[] {"-"}, script(part(4, -1, MAP, 1, 1, 3))},
            {new String[] {"\u8fdc\u5904\u4f20\u6765\u4e86\u949f\u58f0\u3002"}, script(part(8, -1, DIALOG, 0, -1, REWARD, 20, 4))},
            {new String[] {"-"}, script(part(2, -1, REVIVE, 60), part(8, -1, REVIVE, 0))}};
        map(new File(out, "resmap0.bin"), mapCells0, table0, events0);
        int[][] mapCells1 = room(10, 8);
        mapCells1[4][0] = EXIT;
        // A 10 by 8 room with its exit on the left edge, two leading values, and two six-int
        // entries; the second one places type 1 at column 6, row 4.
        map(new File(out, "resmap1.bin"), mapCells1, new int[] {1, 3, 0, 4, -1, 1, 0, -1, 6, 4, 1, 0, 3, 1},
            new Object[][] {{new String[] {"-"}, script(part(4, -1, MAP, 0, 18, 8))}});

        // the main file: tables, texts, boxes, tiles, frames, creature types
        ByteArrayOutputStream resFile = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resFile);
        // The reader takes these sections in exactly this order, so inserting or moving a write
        // shifts every later section.
        res.writeInt(6 << 24);
        ints(res, new int[] {0});
        ints(res, dataOffsets);
        ints(res, new int[] {0});
        // The offsets point into the image file built above and the next line's into the UI file.
        ints(res, imageOffsets);
        ints(res, setOffsets);
        ints(res, new int[] {0, 1});
        res.writeUTF("");
        String[] texts = new String[30];
        // Unused slots hold "-"; slot 3 is the only empty one.
        java.util.Arrays.fill(texts, "-");
        texts[3] = "";
        texts[5] = "\u786e\u5b9a\n\u8fd4\u56de\n\u7ee7\u7eed\n\u53d6\u6d88\n\u662f\n\u5426";
        texts[27] = "\u5f88\u4e45\u4ee5\u524d|\u9b54\u738b\u5360\u636e\u4e86\u68ee\u6797|\u52c7\u8005\u51fa\u53d1\u4e86";
        texts[28] = texts[27];
        texts[29] = texts[27];
        // A short count, then each text as writeUTF output, which limits each one to 65535 encoded
        // bytes.
        res.writeShort(texts.length);
        for (String t : texts) res.writeUTF(t);
        ints(res, new int[] {0});
        ints(res, boxes.stream().mapToInt(Integer::intValue).toArray());
        shorts(res, new int[] {0});
        res.writeShort(IMAGES.length);
        for (int i = 0; i < IMAGES.length; i++) {
            // One tile per image, with the image id in the top byte.
            res.writeInt(i << 24 | 2048 << 12 | 2048);
            // Width from bit 12 and height in the low 12 bits; image 5 gives 22 << 12 | 22 =
            // 90134, so the height must stay below 4096.
            res.writeInt(IMAGES[i][1] << 12 | IMAGES[i][2]);
        }
        // Written only after every frame() call and the effect rewrite, so all frame ids used
        // above exist here.
        res.writeShort(frames.size());
        for (int[] f : frames) ints(res, f);
        // Creature types are counted in one byte; each type's tag is followed by its 24
        // animations.
        res.writeByte(tags.length);
        for (int t = 0; t < tags.length; t++) {
            res.writeInt(tags[t]);
            res.writeByte(anims[t].length);
            for (short[] anim : anims[t]) shorts(res, toInts(anim));
        }

        write(new File(out, "res.png"), resFile.toByteArray());
        write(new File(out, "resimg.png"), imageFile.toByteArray());
        write(new File(out, "resUI.bin"), uiFile.toByteArray());
        write(new File(out, "resDataSets.bin"), dataFile.toByteArray());
        // The CH_TXT lines joined with newlines, plus a trailing newline, encoded as UTF-8.
        write(new File(out, "CH.txt"), String.join("\n", CH_TXT).concat("\n").getBytes("UTF-8"));
        // The same MIDI bytes serve all three music files.
        for (String music : new String[] {"0", "1", "4"}) write(new File(out, music + ".mid"), midi());
        byte[] mp3 = new byte[417 * 4];
        // Four blocks of 417 bytes, each starting with the same four bytes; the rest stay zero.
        for (int f = 0; f < 4; f++) { mp3[417 * f] = (byte)0xff; mp3[417 * f + 1] = (byte)0xfb; mp3[417 * f + 2] = (byte)0x90; mp3[417 * f + 3] = 0x64; }
        write(new File(out, "logo/sound1.mp3"), mp3);
    }

    /**
     * Lines of '|'-separated texts; entries on the first line carry a number and colon prefix.
     */
    static final String[] CH_TXT = {
        "0:\u65b0\u6e38\u620f|1:\u7ee7\u7eed\u6e38\u620f|2:\u58f0\u97f3|3:\u5e2e\u52a9|4:\u66f4\u591a\u6e38\u620f|5:\u9000\u51fa",
        "\u83dc\u5355|\u7269\u54c1|\u6280\u80fd|\u4efb\u52a1|\u63d0\u793a|\u4fdd\u5b58|\u5df2\u4fdd\u5b58|\u83b7\u5f97|\u6ca1\u6709|\u6e38\u620f\u7ed3\u675f"
            + "|\u65a9\u51fb\uff1a\u5411\u524d\u65b9\u53d1\u51fa\u5251\u6c14\uff0c\u6309%0\u952e|\u672a\u5b66\u4f1a"
            + "|\u706b\u7403\uff1a\u6309%0\u952e|\u51b0\u9525\uff1a\u6309%0\u952e|\u51b0\u51bb\uff1a\u5b9a\u4f4f\u9762\u524d\u7684\u654c\u4eba\uff0c\u6309%0\u952e"
            + "|\u96f7\u7535\uff1a\u6309%0\u952e|\u6012\u65a9\uff1a\u91cd\u51fb\u9762\u524d\u7684\u654c\u4eba\uff0c\u6309#\u952e"
            + "|\u6d88\u706d\u53f2\u83b1\u59c6\uff1a\u5df2\u6d88\u706d%0\u53ea|\u6d88\u706d\u91ce\u72fc\uff1a\u5df2\u6d88\u706d%0\u53ea"
            + "|\u51fb\u8d25\u9b54\u738b\uff1a%0|\u4fdd\u62a4\u6751\u6c11|\u63a2\u7d22\u68ee\u6797|\u6536\u96c6\u836f\u6c34"
            + "|\u79fb\u52a8|\u65b9\u5411\u952e\u62162/4/6/8\u79fb\u52a8\u3002|\u6218\u6597|\u786e\u5b9a\u952e\u62165\u653b\u51fb\uff0c1/3/7/9/0/#\u65bd\u653e\u6280\u80fd\u3002"
            + "|\u83dc\u5355|\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53ef\u4ee5\u4fdd\u5b58\u3002",
        "-|\u8f7d\u5165\u4e2d|\u6ca1\u6709\u5b58\u6863|-|-|-|\u5f00\u542f\u58f0\u97f3\u5417\uff1f|\u5df2\u6709\u5b58\u6863\uff0c\u8986\u76d6\u5417\uff1f"
            + "|-|-|-|-|\u786e\u5b9a\u9000\u51fa\u5417\uff1f|-|http://localhost/games|-|-|\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355",
        "\u3010\u64cd\u4f5c\u3011|\u65b9\u5411\u952e/2468\uff1a\u79fb\u52a8|\u786e\u5b9a/5\uff1a\u653b\u51fb|1\uff1a\u65a9\u51fb|3\uff1a\u706b\u7403"
            + "|7\uff1a\u51b0\u9525|9\uff1a\u96f7\u7535|0\uff1a\u51b0\u51bb|#\uff1a\u6012\u65a9|\u5de6\u8f6f\u952e\uff1a\u83dc\u5355"
            + "|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u3010\u6e38\u620f\u3011|\u6253\u8d25\u602a\u7269\u83b7\u5f97\u91d1\u94b1"
            + "|\u8d70\u8fc7\u6389\u843d\u7684\u7269\u54c1\u5c31\u80fd\u6361\u8d77|\u5728\u83dc\u5355\u4e2d\u4f7f\u7528\u7269\u54c1"
            + "|\u78b0\u5230\u6751\u6c11\u5c31\u80fd\u4ea4\u8c08|\u8d70\u5230\u5730\u56fe\u8fb9\u7f18\u7684\u51fa\u53e3\u8fdb\u5165\u4e0b\u4e00\u5f20\u5730\u56fe"
            + "|\u9b54\u738b\u4f1a\u653e\u51fa\u9b54\u6cd5|\u751f\u547d\u4e3a0\u65f6\u6e38\u620f\u7ed3\u675f|\u5728\u83dc\u5355\u4e2d\u4fdd\u5b58\u6e38\u620f"
            + "|\u3010\u5173\u4e8e\u3011|\u68ee\u6797\u52c7\u8005 1.0"};

    /**
     * The border cells are blocked walls and the inside is floor, indexed cells[row][column].
     */
    static int[][] room(int cols, int rows) {
        int[][] cells = new int[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                cells[r][c] = r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? WALL | BLOCKED : FLOOR;
        return cells;
    }

    /** A script part: trigger, event value (-1 any), length, commands. */
    static int[] part(int trigger, int value, int... commands) {
        // A call with exactly three ints resolves to the tile packer, which returns an int, so
        // every script part needs at least two command words. The third word is the command count.
        int[] p = new int[commands.length + 3];
        p[0] = trigger; p[1] = value; p[2] = commands.length;
        System.arraycopy(commands, 0, p, 3, commands.length);
        return p;
    }

    /**
     * Joins the parts end to end with no separator; each part's own count word keeps the parts
     * apart.
     */
    static int[] script(int[]... parts) {
        List<Integer> all = new ArrayList<>();
        for (int[] p : parts) for (int v : p) all.add(v);
        return all.stream().mapToInt(Integer::intValue).toArray();
    }

    static void map(File file, int[][] cells, int[] table0, Object[][] events) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("");
        // The tile ids this map may use, matching the tile constants and image indexes above.
        shorts(out, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 21, 22, 23, 24, 25});
        out.writeShort(1);
        out.writeUTF("-");
        ints(out, table0);
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 0, 0});
        for (int i = 0; i < 5; i++) out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // Each event is written as a short-counted list of texts followed by its int script.
        out.writeShort(events.length);
        for (Object[] event : events) {
            String[] texts = (String[])event[0];
            out.writeShort(texts.length);
            for (String t : texts) out.writeUTF(t);
            ints(out, (int[])event[1]);
        }
        // Width and height go in single bytes, so a map must be under 256 cells on each side.
        out.writeByte(cells[0].length);
        out.writeByte(cells.length);
        // Cells are written row by row, one int each.
        for (int[] row : cells) for (int v : row) out.writeInt(v);
        write(file, bytes.toByteArray());
    }

    /** Fields (the first textCount are texts) and records of a data set, as GameCanvas.loadDataSet reads it. */
    static void dataSet(DataOutputStream out, String[] names, int textCount, Object[][] records) throws IOException {
        out.writeShort(names.length);
        out.writeShort(records.length);
        for (String n : names) out.writeUTF(n);
        // Text fields store their index shifted left 8; number fields set bit 0 and store their
        // index among the numbers, so with textCount 2, field 3 writes 1 | 1 << 8 = 257.
        for (int f = 0; f < names.length; f++) out.writeInt(f < textCount ? f << 8 : 1 | (f - textCount) << 8);
        out.writeShort(textCount);
        out.writeShort(names.length - textCount);
        for (Object[] r : records) {
            // Each record must hold its texts first as Strings, then Integers in field order; any
            // other type throws ClassCastException.
            for (int f = 0; f < textCount; f++) out.writeUTF((String)r[f]);
            for (int f = textCount; f < names.length; f++) out.writeInt((Integer)r[f]);
        }
    }

    static byte[] midi() {
        // A fixed, minimal standard MIDI file: a header chunk and then one track chunk of 12
        // bytes.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte)0x90, 60, 1, 96, (byte)0x80, 60, 0, 0, (byte)0xff, 0x2f, 0};
    }

    static int[] toInts(short[] a) { int[] r = new int[a.length]; for (int i = 0; i < a.length; i++) r[i] = a[i]; return r; }
    /**
     * A short count followed by the values; the reader uses the count to know where the next
     * section starts.
     */
    static void ints(DataOutputStream out, int[] a) throws IOException { out.writeShort(a.length); for (int v : a) out.writeInt(v); }
    static void shorts(DataOutputStream out, int[] a) throws IOException { out.writeShort(a.length); for (int v : a) out.writeShort(v); }
    /**
     * try-with-resources closes the stream even when the write fails.
     */
    static void write(File file, byte[] bytes) throws IOException { try (FileOutputStream f = new FileOutputStream(file)) { f.write(bytes); } }
}
