package edu.melvatix.dasu.measurement.types;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Adds a constant to an enum while the program runs, so that values() and valueOf see it; used
 * for probe types that a probe module list names and the enum does not hold.
 */
public class DynamicEnumFactory {

  /**
   * Adds the constant <code>name</code> to <code>enumType</code>, built with the enum's
   * constructor that takes <code>ctorTypes</code> (a NoSuchMethodException when it has none).
   * A name the enum already holds is left as it is.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Enum<?>> void addEnum(Class<T> enumType, String name, Class<?>[] ctorTypes,
      Object[] ctorArgs) throws Exception {
    synchronized (enumType) {
      T[] values = enumType.getEnumConstants();
      for (T value : values) {
        if (value.name().equals(name)) {
          return;
        }
      }
      Class<?>[] types = new Class<?>[ctorTypes.length + 2];
      types[0] = String.class;
      types[1] = int.class;
      System.arraycopy(ctorTypes, 0, types, 2, ctorTypes.length);
      MethodHandle ctor = MethodHandles.privateLookupIn(enumType, MethodHandles.lookup())
          .findConstructor(enumType, MethodType.methodType(void.class, types));
      Object[] args = new Object[ctorArgs.length + 2];
      args[0] = name;
      args[1] = values.length;
      System.arraycopy(ctorArgs, 0, args, 2, ctorArgs.length);
      T added;
      try {
        added = (T) ctor.invokeWithArguments(args);
      } catch (Exception | Error e) {
        throw e;
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }

      T[] grown = Arrays.copyOf(values, values.length + 1);
      grown[values.length] = added;
      sun.misc.Unsafe unsafe = unsafe();
      for (Field f : enumType.getDeclaredFields()) {
        // the array values() copies
        if (f.isSynthetic() && Modifier.isStatic(f.getModifiers()) && f.getType() == grown.getClass()) {
          unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), grown);
        }
      }
      // the caches behind getEnumConstants and valueOf
      for (String cache : new String[] {"enumConstants", "enumConstantDirectory"}) {
        unsafe.putObjectVolatile(enumType, unsafe.objectFieldOffset(Class.class.getDeclaredField(cache)), null);
      }
    }
  }

  private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
    Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    return (sun.misc.Unsafe) f.get(null);
  }
}
