/*
 * Turns an object's own declared fields into bytes and back by reflection, so a subclass only has
 * to mark fields with the nested Order annotation. writeTo and fillFrom both sort the declared
 * fields with FIELD_ORDER and walk them in that order, so they visit fields identically.
 * deserialize, toBytes and serializedSize each wrap one of them around a fresh ByteBufferStream
 * that is released afterwards. Only annotated, non-null fields take part. Nested serializers and
 * arrays of them recurse into the same methods on the same stream.
 */
package app.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

public  abstract  class FieldSerializer {
    // Annotated fields first by their order value, the rest by name
    public static Comparator FIELD_ORDER = new Comparator() {
        public int compareFields(Field o1, Field o2) {
            try {
                Order a1 = o1.getAnnotation(Order.class);
                Order a2 = o2.getAnnotation(Order.class);
                if(a1 != null && a2 != null) return a1.order() - a2.order();
                if(a1 != null && a2 == null) return -1;
                if(a1 == null && a2 != null) return 1;
                // getDeclaredFields returns fields in no particular order, so unannotated fields
                // fall back to name order to make the sort repeatable.
                return o1.getName().compareTo(o2.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while comparing is printed and treated as less-than.
                return -1;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareFields((Field)first, (Field)second);
        }
    };
    /**
     * Copies the whole array into a new stream and rewinds to its start before filling this
     * object's fields from it.
     */
    public void deserialize(byte[] buf){
        ByteBufferStream buffer=new ByteBufferStream();
        buffer.load(buf, 0, buf.length);
        buffer.seek(0);
        this.fillFrom(buffer);
        buffer.release();
    }
    /**
     * Reads fields in the order writeTo writes them and stops once position reaches limit, so a
     * shorter buffer leaves later fields unchanged. Array lengths are not read from the stream;
     * they come from each field's current value. A field must therefore already hold an array of
     * the expected shape, and a null field is neither read nor skipped over.
     */
    public void fillFrom(ByteBufferStream buffer){
        try {
            Field[] fields = this.getClass().getDeclaredFields();
            Arrays.sort(fields, FIELD_ORDER);
            Field[] sorted = fields;
            int count = fields.length;

            for(int index = 0; index < count; ++index) {
                Field field = sorted[index];
                if(buffer.position >= buffer.limit) {
                    break;
                }

                Order order = field.getAnnotation(Order.class);
                if(order != null) {
                    // The current value decides the shape of arrays and which nested object is
                    // filled.
                    Object value = field.get(this);
                    if(value != null) {
                        // Class.toString gives names such as "byte", "class [B" or "class
                        // java.lang.String", so suffix tests pick the type. Deeper arrays are
                        // tested first because "class [[[B" also ends with "[[B" and "[B".
                        String typeStr = field.getType().toString();
                        if(typeStr.endsWith("byte")) {
                            field.setByte(this, buffer.readByte());
                        } else {
                            int[] camp;
                            if(typeStr.endsWith("[[[B")) {
                                byte[][][] arr=(byte[][][])value;
                                // Dimensions are copied from the existing array. For example, a
                                // byte[4][2][8] value gives camp {4,2,8} and a new zeroed array of
                                // that shape. An empty outer or middle array makes arr[0] throw,
                                // which the catch below prints.
                                camp=new int[3];
                                camp[0]=arr.length;
                                camp[1] = arr[0].length;
                                camp[2] = arr[0][0].length;
                                byte[][][] x = (byte[][][]) Array.newInstance(byte.class, camp);
                                buffer.readBytes3D(x);
                                field.set(this, x);
                            } else if(typeStr.endsWith("[[B")) {
                                byte[][] arr=(byte[][])value;
                                camp=new int[2];
                                camp[0]=arr.length;
                                camp[1] = arr[0].length;
                                byte[][] x = (byte[][]) Array.newInstance(byte.class, camp);
                                buffer.readBytes2D(x);
                                field.set(this, x);
                            } else if(typeStr.endsWith("[B")) {
                                byte[] arr=(byte[])value;
                                // Only the old array's length is kept; a new array of that length
                                // is read and stored in the field.
                                arr=new byte[arr.length];
                                buffer.readBytes(arr);
                                field.set(this,arr);
                            } else if(typeStr.endsWith("short")) {
                                field.setShort(this, buffer.readShort());
                            } else {
                                short[][] y;
                                if(typeStr.endsWith("[[S")) {
                                    short[][] arr=(short[][])value;
                                    camp=new int[2];
                                    camp[0]=arr.length;
                                    camp[1]=arr[0].length;
                                    y = (short[][])Array.newInstance(short.class, camp);
                                    buffer.readShorts2D(y);
                                    field.set(this, y);
                                } else if(typeStr.endsWith("[S")) {
                                    short[] arr=(short[])value;
                                    arr=new short[arr.length];
                                    buffer.readShorts(arr);
                                    field.set(this, arr);
                                } else if(typeStr.endsWith("int")) {
                                    field.set(this, buffer.readInt());
                                } else if(typeStr.endsWith("String")) {
                                    field.set(this, buffer.readString());
                                } else if(!typeStr.startsWith("class [Lcom.ies80.supers")) {
                                    if(FieldSerializer.class.isAssignableFrom(value.getClass())) {
                                        // Skips four bytes before the nested object, matching the
                                        // four that writeTo reserves, so reader and writer stay
                                        // aligned.
                                        buffer.skip(4);
                                        ((FieldSerializer)value).fillFrom(buffer);
                                    }
                                } else {

                                    // Elements are filled in place, one after another. Null
                                    // elements are skipped both here and in writeTo, so the array
                                    // must have the same null slots it had when written.
                                    FieldSerializer[] arr=(FieldSerializer[])value;
                                    for(int i=0;i<arr.length;++i)
                                    {
                                        FieldSerializer member=arr[i];
                                        if(member!=null&&FieldSerializer.class.isAssignableFrom(member.getClass())) {
                                            buffer.skip(4);
                                            arr[i].fillFrom(buffer);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (IllegalAccessException ex) {
            // Errors are only printed, so a failure leaves the object partly filled, up to the
            // field that failed.
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Measures by serializing into a scratch stream. It costs a full write, and its result depends
     * on current field values, including array lengths.
     */
    public int serializedSize(){
        ByteBufferStream buffer=new ByteBufferStream();
        this.writeTo(buffer);
        int size=buffer.size();
        buffer.release();
        return size;
    }
    public byte[] toBytes(){
        ByteBufferStream buffer=new ByteBufferStream();
        this.writeTo(buffer);
        byte[] buf=buffer.toByteArray();
        buffer.release();
        return buf;
    }
    /**
     * Writes annotated, non-null fields in FIELD_ORDER with no type tags or counts, so the reader
     * must know the layout and shapes in advance. Array types are matched with contains rather
     * than endsWith.
     */
    public void writeTo(ByteBufferStream buffer){
        try {
            Field[] fields = this.getClass().getDeclaredFields();
            Arrays.sort(fields, FIELD_ORDER);
            Field[] sorted = fields;
            int count = fields.length;

            for (int index = 0; index < count; ++index) {
                Field field = sorted[index];
                Order order = field.getAnnotation(Order.class);
                if (order != null) {
                    Object value = field.get(this);
                    if (value != null) {
                        String typeStr = field.getType().toString();
                        if (typeStr.endsWith("byte")) {
                            // Field.get boxes primitive values, so a byte field arrives as a Byte
                            // and is unboxed here.
                            buffer.writeByte((Byte) value);
                        } else {
                            if (typeStr.contains("[[[B")) {
                                buffer.writeBytes3D((byte[][][]) value);
                            } else if (typeStr.contains("[[B")) {
                                buffer.writeBytes2D((byte[][]) value);
                            } else if (typeStr.contains("[B")) {
                                buffer.writeBytes((byte[]) value);
                            } else if (typeStr.endsWith("short")) {
                                buffer.writeShort((Short) value);
                            } else {
                                if (typeStr.contains("[[S")) {
                                    buffer.writeShorts2D((short[][]) value);
                                } else if (typeStr.contains("[S")) {
                                    buffer.writeShorts((short[]) value);
                                } else if (typeStr.endsWith("int")) {
                                    buffer.writeInt((Integer) value);
                                } else if (typeStr.endsWith("String")) {
                                    buffer.writeString((String) value);
                                } else if (!typeStr.startsWith("class [Lcom.ies80.supers")) {
                                    if (FieldSerializer.class.isAssignableFrom(value.getClass())) {
                                        // Four bytes are reserved ahead of each nested object;
                                        // fillFrom skips the same four.
                                        buffer.reserve(4);
                                        ((FieldSerializer) value).writeTo(buffer);
                                    }
                                } else {
                                    FieldSerializer[] arr = (FieldSerializer[]) value;
                                    for (int i = 0; i < arr.length; ++i) {
                                        FieldSerializer member = arr[i];
                                        if (member != null && FieldSerializer.class.isAssignableFrom(member.getClass())) {
                                            buffer.reserve(4);
                                            arr[i].writeTo(buffer);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Runtime retention lets getAnnotation see the marker; fields without it are neither written
     * nor read.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Order {
        public int order();
    }
}
