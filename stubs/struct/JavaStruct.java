package struct;

import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for JavaStruct's pack/unpack (struct packing library, not served): the @StructField
 * fields of a @StructClass object in ascending order, big-endian, primitive fields only.
 */
public class JavaStruct {

    public static byte[] pack(Object obj) throws StructException {
        List<Field> fields = fields(obj);
        int size = 0;
        for (Field f : fields) {
            size += sizeOf(f.getType());
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        try {
            for (Field f : fields) {
                Class<?> t = f.getType();
                if (t == byte.class) buffer.put(f.getByte(obj));
                else if (t == boolean.class) buffer.put((byte) (f.getBoolean(obj) ? 1 : 0));
                else if (t == short.class) buffer.putShort(f.getShort(obj));
                else if (t == char.class) buffer.putChar(f.getChar(obj));
                else if (t == int.class) buffer.putInt(f.getInt(obj));
                else if (t == long.class) buffer.putLong(f.getLong(obj));
                else if (t == float.class) buffer.putFloat(f.getFloat(obj));
                else buffer.putDouble(f.getDouble(obj));
            }
        } catch (IllegalAccessException e) {
            throw new StructException(e);
        }
        return buffer.array();
    }

    public static void unpack(Object obj, byte[] data) throws StructException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            for (Field f : fields(obj)) {
                Class<?> t = f.getType();
                if (t == byte.class) f.setByte(obj, buffer.get());
                else if (t == boolean.class) f.setBoolean(obj, buffer.get() != 0);
                else if (t == short.class) f.setShort(obj, buffer.getShort());
                else if (t == char.class) f.setChar(obj, buffer.getChar());
                else if (t == int.class) f.setInt(obj, buffer.getInt());
                else if (t == long.class) f.setLong(obj, buffer.getLong());
                else if (t == float.class) f.setFloat(obj, buffer.getFloat());
                else f.setDouble(obj, buffer.getDouble());
            }
        } catch (IllegalAccessException e) {
            throw new StructException(e);
        } catch (BufferUnderflowException e) {
            throw new StructException("data too short for " + obj.getClass().getName());
        }
    }

    private static List<Field> fields(Object obj) throws StructException {
        if (!obj.getClass().isAnnotationPresent(StructClass.class)) {
            throw new StructException(obj.getClass().getName() + " is not a @StructClass");
        }
        List<Field> fields = new ArrayList<Field>();
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(StructField.class)) {
                if (!f.getType().isPrimitive()) {
                    throw new StructException("unsupported field type: " + f.getName());
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getAnnotation(StructField.class).order() - b.getAnnotation(StructField.class).order();
            }
        });
        return fields;
    }

    private static int sizeOf(Class<?> t) {
        if (t == byte.class || t == boolean.class) return 1;
        if (t == short.class || t == char.class) return 2;
        if (t == int.class || t == float.class) return 4;
        return 8;
    }
}
