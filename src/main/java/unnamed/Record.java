/*
 * Holds one schema-described game record: field values live in the data table, and the schema is a
 * ModuleDefinition fetched by name from a static loader that loadData or setLoader must install
 * before create or load runs. create picks a subclass from a type tag and calls load, which reads
 * every field in schema order from a binary stream and recurses through create for nested records.
 * The constructor sets the loading flag, and only a finished load clears it, so a record that
 * failed to read still reports isLoading. Setters write into data and fire a change notification
 * for their field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import com.ea.product.GameCommandListener;

public class Record extends Attributes implements GameCommandListener {
    private static ResourceLoader loader;
    protected ModuleDefinition definition;
    protected String moduleName;
    protected boolean loading = false;

    protected PropertyTable data = new PropertyTable();


    public Record() {
        loading = true;
    }

    /**
     * Never returns null. grup becomes a ListRef built by its own create with the grup schema and
     * parm, which no other tag uses. Other tags choose a subclass, or a plain Record when
     * unlisted, and read its fields with the tag's schema.
     */
    public static final Record create(InputStream stream, String type, String parm) {
        Record record;
        if ("grup".equals(type)) {
            record = new ListRef();
            ((ListRef) record).create(stream, loadDefinition(type), parm);
        } else {
            if ("role".equals(type) || "srle".equals(type) || "spet".equals(type) || "pet".equals(type) || "npc".equals(type) || "lkrl".equals(type) || "mmnt".equals(type) || "mnst".equals(type) || "bpet".equals(type) || "brle".equals(type)) {
                record = new Pet();
            } else if ("spck".equals(type)) {
                record = new ItemBag();
            } else if ("equp".equals(type) || "pequp".equals(type) || "prop".equals(type) || "skil".equals(type) || "sequ".equals(type) || "fmla".equals(type) || "fb".equals(type) || "bfb".equals(type)) {
                record = new GameItem();
            } else if ("itmz".equals(type)) {
                record = new ItemSlot();
            } else if ("efct".equals(type)) {
                record = new Effect();
            } else if ("task".equals(type)) {
                record = new TaskRecord();
            } else if ("mail".equals(type)) {
                record = new MailMessage();
            } else {
                record = new Record();
            }
            // pequp is read with the equp schema yet keeps pequp as its module name, while bfb is
            // read with the fb schema and is named fb, so isModule cannot tell bfb from fb.
            if ("pequp".equals(type)) {
                record.load(stream, "equp");
                record.moduleName = "pequp";
            } else if ("bfb".equals(type)) {
                record.load(stream, "fb");
                record.moduleName = "fb";
            } else {
                record.load(stream, type);
            }
        }
        return record;
    }

    public static void setLoader(ResourceLoader loader) {
        Record.loader = loader;
    }

    private void log(String name, String value) {
        Logger.debug(new StringBuffer().append(moduleName).append(".").append(name).append("=").append(value).toString());
    }

    /**
     * Unlike getStringParam, this throws NullPointerException when the attribute comes back null.
     */
    private String getParam(String name, String parm) {
        return definition.getAttribute(name, parm).toString();
    }

    static ModuleDefinition loadDefinition(String resName) {
        return (ModuleDefinition) loader.getResource(resName + ".cxml");
    }


    /**
     * getShort and getByte narrow the stored int by cast, so larger values wrap: 40000 reads as
     * -25536 as a short, and 300 reads as 44 as a byte.
     */
    public final short getShort(String name) {
        return (short) data.getInt(name);
    }

    public final byte getByte(String name) {
        return (byte) data.getInt(name);
    }

    public final String getString(String name) {
        return data.getString(name);
    }

    /**
     * Also prints the tag name to standard output on every call; a field holding a non-Record
     * throws ClassCastException.
     */
    public final Record getChild(String tagName) {
        System.out.println(new StringBuffer("tagName======").append(tagName).toString());
        return (Record) data.get(tagName);
    }

    /** Fields live in data, so values put by views and handlers go there too (null removes). */
    @Override
    public void put(String name, Object value) {
        data.put(name, value);
        fireChanged(name);
    }

    @Override
    public Object get(String name) {
        return data.get(name);
    }

    public final String getNameOf(String name) {
        return getStringParam(name, "name");
    }

    public final void notifyChanged(String name) {
        fireChanged(name);
    }

    /**
     * Subclasses pass their own instance; with null a plain Record is made. data is duplicated
     * through PropertyTable.copy, while the definition object is shared.
     */
    public Record copy(Record target) {
        if (target == null) {
            target = new Record();
        }
        target.moduleName = moduleName;
        target.definition = definition;
        target.data = data.copy(null);
        target.loading = loading;
        return target;
    }

    /**
     * Fields are read strictly in schema order, so the stream must match the definition field by
     * field. byte, ubyte (0 to 255), short, int and long use DataInputStream's big-endian widths,
     * and string uses readUTF. data starts as a fresh table sized by the schema.
     */
    protected void readFields(DataInputStream stream) throws IOException {
        data = new PropertyTable(definition.getCapacity());
        for (int index = 0; index < definition.getFieldCount(); ++index) {
            String name = definition.getFieldName(index);
            String type = definition.getAttribute(index, "type");
            if ("byte".equals(type)) {
                byte value = stream.readByte();
                log(name, new StringBuffer().append(value).toString());
                data.put(name, value);
            } else if ("ubyte".equals(type)) {
                int value = stream.readUnsignedByte();
                log(name, new StringBuffer().append(value).toString());
                data.put(name, value);
            } else if ("short".equals(type)) {
                short value = stream.readShort();
                log(name, new StringBuffer().append(value).toString());
                data.put(name, value);
            } else if ("int".equals(type)) {
                int value = stream.readInt();
                log(name, new StringBuffer().append(value).toString());
                data.put(name, value);
            } else if ("long".equals(type)) {
                long value = stream.readLong();
                log(name, new StringBuffer().append(value).toString());
                data.put(name, value);
            } else if ("string".equals(type)) {
                String value = stream.readUTF();
                log(name, value);
                data.put(name, value);
            } else if (type.startsWith(".")) {
                AnimTemplate p = ImageLoader.instance.readTemplate(stream);
                log(name, String.valueOf(p));
                if (p != null) {
                    data.put(name, p);
                }
            } else {
                // Any other type is a nested record. A state attribute names an earlier field, and
                // the child is read only when that field is 1; otherwise no bytes are consumed for
                // it.
                String state = definition.getAttribute(index, "state");
                if (state != null && getInt(state) != 1) {
                    continue;
                }
                String parm = definition.getAttribute(index, "parm");
                Record child;
                // Without parm, the type attribute names an earlier field whose string value is
                // the child's type tag; with parm, the attribute is the tag itself.
                if (parm == null) {
                    child = create(stream, getString(type), parm);
                } else {
                    child = create(stream, type, parm);
                    log(name, new StringBuffer(" ").append(child).toString());
                }
                // A child that failed leaves the stream inside its bytes: this record fails with it.
                if (child != null && child.isLoading()) {
                    throw new IOException(name + " not read");
                }
                if (child != null) {
                    data.put(name, child);
                }
            }
        }
    }

    /**
     * available() feeds only the error log, where -2 means it was never taken. moduleName is the
     * schema file name up to its first dot, e.g. equp.cxml gives equp. Any exception, such as a
     * missing schema or a nested child's IOException, is logged and swallowed, which leaves
     * loading true.
     */
    public final void load(InputStream stream, String resName) {
        int size = -2;
        try {
            size = stream.available();
            ModuleDefinition definition = Record.loadDefinition(resName);
            this.moduleName = definition.fileName.substring(0, definition.fileName.indexOf("."));
            this.definition = definition;
            this.readFields(stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream));
            this.loading = false;
        } catch (Exception ex) {
            Logger.error(this.moduleName + " " + "Module.init " + size, ex);
        }
    }

    public void setLong(String name, long value) {
        data.put(name, value);
        fireChanged(name);
    }

    public final void setChild(String name, Record value) {
        data.put(name, value);
        fireChanged(name);
    }

    /**
     * Reads one field by its schema type and stores it through the setters, so listeners are told.
     * Only byte, short, int, long, string and grup are read; a name without a type, or any other
     * type such as ubyte, consumes nothing. Errors are logged, not thrown.
     */
    public final void readValue(String name, DataInputStream stream) {
        String type = getStringParam(name, "type");
        if (type != null) {
            try {
                if ("byte".equals(type)) setInt(name, stream.readByte());
                else if ("short".equals(type)) setInt(name, stream.readShort());
                else if ("int".equals(type)) setInt(name, stream.readInt());
                else if ("long".equals(type)) setLong(name, stream.readLong());
                else if ("string".equals(type)) setString(name, stream.readUTF());
                else if ("grup".equals(type)) {

                    String param = getParam(name, "parm");
                    ListRef refChild = new ListRef();
                    refChild.create(stream, loadDefinition("grup"), param);
                    //把对象引用放到属性中
                    setChild(name, refChild);
                }
            } catch (Exception ex) {
                Logger.error(new StringBuffer("Module.setLoading ph\u00e1t sinh b\u1ea5t th\u01b0\u1eddng ").append(name).append(",").append(type).toString(), ex);
            }
        }
    }

    /**
     * Turning loading on empties data and fires a null-name change, the same whole-record signal
     * refresh sends. Turning it off only flips the flag and notifies no one.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            data.clear();
            fireChanged(null);
        }
    }

    public void setString(String name, String value) {
        data.put(name, value);
        fireChanged(name);
    }

    /**
     * icon resolves to a loaded template, and post and pash go through Formatter.lookupName. Any
     * other key returns the raw value, except that an empty string becomes a fixed placeholder
     * text for every key but name.
     */
    @Override
    public Object getProperty(String key) {
        Object value;
        if ("icon".equals(key)) value = getIcon();
        else if ("post".equals(key) || "pash".equals(key))
            value = Formatter.lookupName(getString(key));
        else {
            value = get(key);
            if (value != null && value instanceof String && "".equals(value) && !"name".equals(key)) {
                value = "Kh\u00f4ng";
            }
        }
        return value;
    }

    public final String getStringParam(String name, String parm) {
        Object value = definition.getAttribute(name, parm);
        return value == null ? null : value.toString();
    }

    public void setInt(String name, int value) {
        data.put(name, value);
        fireChanged(name);
    }

    public String getName() {
        return data.getString("name");
    }

    public final boolean isLoading() {
        return loading;
    }

    public void refresh() {
        fireChanged(null);
    }

    public final void beginLoading() {
        setLoading(true);
    }

    public final int getId() {
        return data.getInt("id");
    }

    public final String getGrade() {
        return getString("grade");
    }

    public final String getType() {
        return getString("type");
    }

    public final AnimTemplate getIcon() {
        String icon = getString("icon");
        if (icon == null || "".equals(icon)) return null;
        return ImageLoader.instance.load(getString("icon") + ".cpng");
    }

    /**
     * The character animation: the "anmt" field, read from the stream as a template; a name
     * stored there instead is loaded as name + ".anmt".
     */
    public final AnimTemplate getAnimTemplate() {
        Object anmt = get("anmt");
        if (anmt instanceof AnimTemplate) return (AnimTemplate) anmt;
        String name = getString("anmt");
        if (name == null || "".equals(name)) return null;
        return ImageLoader.instance.load(name + ".anmt");
    }

    public final boolean isModule(String moduleName) {
        return this.moduleName == null ? false : this.moduleName.equals(moduleName);
    }

    /**
     * 获取Integer数值属性
     */
    public final int getInt(String name) {
        return data.getInt(name);
    }

    /**
     * Returns -1 for a missing key; a value stored as anything but a Long, e.g. by setInt, throws
     * ClassCastException.
     */
    public final long getLong(String key) {
        Long l = (Long) data.get(key);
        return l == null ? -1 : l.longValue();
    }

    /**
     * Reads the record schemas of mdata.pack and serves them through the loader.
     *
     * mdata.pack is UTF-8 text: a header line "== <type>.cxml" starts each schema, and the lines
     * up to the next header are that schema's ModuleDefinition text (one field a line, see
     * ModuleDefinition). Lines before the first header are ignored.
     */
    public static void loadData(byte[] pack) {
        final Hashtable definitions = new Hashtable();
        // A null pack still installs a loader with an empty table, so every lookup returns null.
        if (pack != null) {
            String text = new String(pack, java.nio.charset.StandardCharsets.UTF_8);
            String name = null;
            StringBuffer body = new StringBuffer();
            int start = 0;
            // The loop runs once past the last newline, so a final line without one is still read
            // and, once start passes the length, flushed into the current schema. Example: "==
            // a.cxml\nx\ny" stores a.cxml with body "x\ny\n"; a trailing newline adds one more
            // empty line.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                boolean header = line.startsWith("== ");
                if (header || start > text.length()) {
                    if (!header) {
                        body.append(line).append('\n');
                    }
                    if (name != null) {
                        definitions.put(name, new ModuleDefinition(name, body.toString()));
                    }
                    // A header closes the previous schema before opening its own, so a header that
                    // is the last line, with no newline after it, opens a schema that is never
                    // stored.
                    if (header) {
                        name = line.substring(3).trim();
                        body.setLength(0);
                    }
                } else {
                    body.append(line).append('\n');
                }
            }
        }
        // setLoader replaces the static loader, so a later loadData call replaces the whole schema
        // set.
        setLoader(new ResourceLoader() {
            public Object getResource(String name) {
                return definitions.get(name);
            }
        });
    }
}
