/*
 * Reads a level from the binary asset "/mm<slot>.bin" into arrays of cells, sections with their
 * markers, object groups with their options, and actors. The stream has no tags, so every field
 * must be read in exactly the order shown. The getters index those arrays directly. A per-instance
 * health value is kept between zero and the loaded maximum. Each health change sets static flags
 * that the take methods report once and then clear.
 */
import java.io.IOException;
import java.io.InputStream;

final class MapData {

    /**
     * These stay null until loadLevel runs and are set back to null by release.
     */
    private Cell[] cells = null;
    private Section[] sections = null;
    private ObjectGroup[] groups = null;
    private Actor[] actors = null;
    private String name = null;
    private int health = 0;
    private byte maxHealth = 0;
    private byte threshold = 0;
    /**
     * These are static, so all MapData instances share them; streak counts positive deltas in a
     * row.
     */
    private static int streak = 0;
    private static boolean gained = false;
    private static boolean danger = false;
    private static boolean dropped = false;

    /**
     * Health starts at 0, and these defaults hold until loadLevel reads replacements from the
     * asset.
     */
    public MapData() {
        health = 0;
        maxHealth = 100;
        threshold = 80;
    }

    public final void loadLevel(int slot) throws IOException {
        // For example, slot 3 opens "/mm3.bin".
        String location = new StringBuffer().append("/mm").append(slot).append(".bin").toString();
        InputStream stream = Assets.open(location);

        // Counts and lengths are read as signed bytes, so a value above 127, or the -1 returned at
        // end of stream, makes the array size negative and creation throws.
        byte nameLength = (byte) stream.read();
        byte namebuffer[] = new byte[nameLength];
        stream.read(namebuffer);
        this.name = new String(namebuffer, "UTF-8");
        this.maxHealth = (byte) stream.read();
        this.threshold = (byte) stream.read();
        
        // From here the file holds a count byte followed by that many five-byte cell rows.
        byte rowCount = (byte) stream.read();
        this.cells = new Cell[rowCount];
        for (int row = 0; row < rowCount; row++) {
            this.cells[row] = new Cell();
            this.cells[row].kind = (byte) stream.read();
            this.cells[row].flags = (byte) stream.read();
            this.cells[row].next = (byte) stream.read();
            this.cells[row].mode = (byte) stream.read();
            this.cells[row].modeArg = (byte) stream.read();
        }

        byte limit = (byte) stream.read();
        this.sections = new Section[limit];
        for (int cursor = 0; cursor < limit; cursor++) {
            this.sections[cursor] = new Section();
            // skip an unused byte
            stream.read();
            this.sections[cursor].mode = (byte) stream.read();
            this.sections[cursor].modeArg = (byte) stream.read();

            byte sub = (byte) stream.read();
            this.sections[cursor].markers = new Marker[sub];
            for (int marker = 0; marker < sub; marker++) {
                this.sections[cursor].markers[marker] = new Marker();
                this.sections[cursor].markers[marker].kind = (byte) stream.read();
                this.sections[cursor].markers[marker].variant = (byte) stream.read();
                // Big-endian 16-bit length: Java evaluates the left read first, so bytes 0x01,0x02
                // give 256+2=258.
                short sz = (short) (((stream.read() << 8) | (stream.read() & 0xFF)));
                byte stringbuffer[] = new byte[sz];
                stream.read(stringbuffer);
                this.sections[cursor].markers[marker].label = new String(stringbuffer, "UTF-8");
            }
        }

        byte count = (byte) stream.read();
        this.groups = new ObjectGroup[count];

        for (int group = 0; group < count; group++) {
            this.groups[group] = new ObjectGroup();
            // skip an unused byte
            stream.read();
            this.groups[group].mode = (byte) stream.read();
            this.groups[group].modeArg = (byte) stream.read();
            short sz = (short) (((stream.read() << 8) | (stream.read() & 0xFF)));

            byte stringbuffer[] = new byte[sz];
            stream.read(stringbuffer);
            this.groups[group].label = new String(stringbuffer, "UTF-8");

            // The option count reuses sz but is a single byte, unlike the two-byte label length
            // before it.
            sz = (byte) stream.read();
            this.groups[group].options = new DataRecord[sz];
            for (int option = 0; option < sz; option++) {
                this.groups[group].options[option] = new DataRecord();
                this.groups[group].options[option].mode = (byte) stream.read();
                this.groups[group].options[option].modeArg = (byte) stream.read();
                this.groups[group].options[option].healthDelta = (byte) stream.read();
                // Each option has three byte fields followed by a two-byte big-endian length and
                // that many UTF-8 bytes.
                short strl = (short) (((stream.read() << 8) | (stream.read() & 0xFF)));
                byte strarray[] = new byte[strl];
                stream.read(strarray);
                this.groups[group].options[option].label = new String(strarray, "UTF-8");
            }
        }

        byte actorCount = (byte) stream.read();
        this.actors = new Actor[actorCount];

        for (int index = 0; index < actorCount; index++) {
            this.actors[index] = new Actor();
            // skip an unused byte
            stream.read();
            this.actors[index].mode = (byte) stream.read();
            this.actors[index].modeArg = (byte) stream.read();
            this.actors[index].altMode = (byte) stream.read();
            this.actors[index].altModeArg = (byte) stream.read();
            this.actors[index].healthDelta = (byte) stream.read();
            this.actors[index].altHealthDelta = (byte) stream.read();
            this.actors[index].gameMode = (byte) stream.read();
            this.actors[index].difficulty = (byte) stream.read();
            this.actors[index].variant = (byte) stream.read();

            // The actor message length uses the same two-byte big-endian form as the labels.
            short strln = (short) (((stream.read() << 8) | (stream.read() & 0xFF)));
            byte strarray[] = new byte[strln];
            stream.read(strarray);
            this.actors[index].message = new String(strarray, "UTF-8");
        }
    }

    /**
     * Name, health and limits survive this; the getters throw NullPointerException until loadLevel
     * runs again.
     */
    public final void release() {
        this.cells = null;
        this.sections = null;
        this.groups = null;
        this.actors = null;
    }

    public final Cell getCell(int row) {
        return this.cells[row];
    }

    public final Section getSection(int idx) {
        return this.sections[idx];
    }

    public final ObjectGroup getGroup(int id) {
        return this.groups[id];
    }

    public final Actor getActor(int index) {
        return this.actors[index];
    }

    /**
     * With 5 sections this gives 3, while getLastSectionIndex gives 4.
     */
    public final int getSectionLimit() {
        return this.sections.length - 2;
    }

    public final int getLastSectionIndex() {
        return this.sections.length - 1;
    }

    public final int getHealth() {
        return this.health;
    }

    /**
     * The 90 check uses the unclamped sum. With maxHealth 80, health 75 and delta 20, the sum is
     * 95, so danger is set and health is then clamped to 80.
     */
    public final void adjustHealth(int delta) {
        if (delta > 0) {
            streak++;
            gained = true;
            this.health += delta;
            if (this.health >= 90) {
                danger = true;
            }
        } else {
            // A zero delta also resets streak and gained, but only a negative delta sets dropped.
            streak = 0;
            gained = false;
            if (delta < 0) {
                dropped = true;
                this.health += delta;
            } else {
                this.health += delta;
            }
        }
        // The clamp to 0 runs before the clamp to maxHealth.
        if (this.health < 0) {
            this.health = 0;
        }
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final String getName() {
        return this.name;
    }

    /**
     * This returns the byte read from the asset, or 80 if no level has been loaded.
     */
    public final byte getThreshold() {
        return this.threshold;
    }

    /**
     * Each take method reads its flag and clears it, so a second call returns false until
     * adjustHealth sets the flag again.
     */
    public static boolean takeGained() {
        boolean v = gained;
        gained = false;
        return v;
    }

    public static boolean takeDanger() {
        boolean v = danger;
        danger = false;
        return v;
    }

    public static boolean takeDropped() {
        boolean v = dropped;
        dropped = false;
        return v;
    }
}
