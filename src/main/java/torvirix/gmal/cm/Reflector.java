/*
 * Lets callers such as JsonBilder read, write or invoke fields, methods and constructors chosen by
 * integer ID rather than by name, through reflection. Each ID is mixed with two seeds into a class
 * ID, taken from the high 16 bits, and a member index, taken from the low 16 bits. The member
 * index selects a slot in cachedMembers, a slot in expectedHashes and, through classIndexes, the
 * class to search. A candidate matches when a hash built from its class ID, name and type names
 * equals the stored hash. The match is made accessible and cached, so later calls with the same
 * index skip the search. Failures are rethrown unchecked, without wrapping.
 */
package torvirix.gmal.cm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class Reflector {
    /**
     * Slots are indexed by member index. A slot keeps whichever member resolved there first and
     * callers cast it, so each index must always be used for the same kind of member.
     */
    private static final Object[] cachedMembers;
    /**
     * There is a single slot. resolveClass reduces every index modulo 1, so every lookup shares
     * the class that loadClass returns for case 0.
     */
    private static final Class[] cachedClasses;
    private static final int[] expectedHashes;
    private static final short[] classIndexes;
    private static final int seedA;
    private static final int seedB;

    static {
        // Seeds used to decode a member ID into a class ID and a member index.
        seedA = Integer.parseInt(ConstantLoader.b(""));
        // Both seeds are parsed in the static initialiser, so they are fixed before any lookup. A
        // parse failure stops the class from initialising.
        seedB = Integer.parseInt(ConstantLoader.b(""));

        // cachedMembers caches each resolved Method, Field or Constructor.
        cachedMembers = new Object[3];

        // cachedClasses caches the classes returned by loadClass.
        cachedClasses = new Class[1];

        // expectedHashes holds the signature hash of each member to resolve.
        expectedHashes = new int[3];
        // Each 32-bit hash is packed from two chars, with the even char as the low half and the
        // odd char as the high half. For example, the chars 0x1234 and 0xABCD give 0xABCD1234.
        char[] hashData = ConstantLoader.b("").toCharArray();
        for (int i = 0; i < 3; i++) {
            expectedHashes[i] = hashData[i * 2] | hashData[i * 2 + 1] << 16;
        }

        // classIndexes contains offsets that we add to the class ID to get into the
        // cachedClasses array.
        classIndexes = new short[3];
        char[] classIndexData = ConstantLoader.b("").toCharArray();
        for (int i = 0; i < 3; i++) {
            // Casting char to short keeps all 16 bits. resolveClass masks the value with 0xFFFF to
            // read it back unsigned.
            classIndexes[i] = (short)classIndexData[i];
        }
    }

    /**
     * A null instance makes setField write a static field. The checked Throwable from setField is
     * passed on unchecked.
     */
    static void setStatic(int ID, Object val) {
        try {
            setField(null, ID, val);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unwrapping InvocationTargetException means the caller sees the invoked method's own
     * exception rather than a reflection wrapper.
     */
    static Object invokeMethod(Object instance, int ID, Object[] args) {
        try {
            try {
                Method m = findMethod(ID);
                if (m == null)
                    throw new NoSuchMethodError(Integer.toString(ID));
                return m.invoke(instance, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same as invokeMethod, but with a null receiver, so the resolved method must be static.
     */
    static Object invokeStaticMethod(int ID, Object[] args) {
        try {
            try {
                Method m = findMethod(ID);
                if (m == null)
                    throw new NoSuchMethodError(Integer.toString(ID));
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static Object newInstance(int ID, Object[] args) {
        try {
            try {
                // The same mixing is used in findMethod and findField, and all three must stay
                // identical for an ID to reach the same member. The unsigned shift keeps classID
                // within 0 to 65535. For example, s = 0x00020001 gives classID 2 and memberID 1.
                // memberID must be below 3 to fit the arrays.
                final int x = ((ID + -1438579606) ^ seedA) - -668642083;
                final int s = (x ^ 0x41b7be4f) + seedB;
                final int classID = s >>> 16;
                final int memberID = s & 0xFFFF;

                // Unlike findMethod, the class is resolved before the cache is checked, so a class
                // load failure surfaces even on cached calls.
                Class clazz = resolveClass(memberID, classID);
                Constructor c = (Constructor)cachedMembers[memberID];

                if (c == null) {
                    final int expectedHash = expectedHashes[memberID];
                    for (Constructor constructor : clazz.getDeclaredConstructors()) {
                        // The constructor hash starts from classID and '(', which is 40, folds in
                        // each parameter type name with ',' (44) between them, then adds ')' (41)
                        // and classID again. For a no-argument constructor with classID 0, the
                        // steps are 40, then 40*31+41 = 1281, then 1281*31+0 = 39711.
                        int hash = 31 * classID + 40;
                        Class[] parameters = constructor.getParameterTypes();
                        for (int i = 0; i < parameters.length; i++) {
                            Class parameter = parameters[i];
                            if (i != 0)
                                hash = hash * 31 + 44;
                            hash = hash * 31 + parameter.getName().hashCode();
                        }
                        hash = hash * 31 + 41;
                        hash = hash * 31 + classID;
                        if (expectedHash == hash) {
                            c = constructor;
                            c.setAccessible(true);
                            cachedMembers[memberID] = c;
                            break;
                        }
                    }
                }
                // Reached when no declared constructor's hash matches. The error carries the
                // member index, not the ID.
                if (c == null)
                    throw new NoSuchMethodError(Integer.toString(memberID));
                return c.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * With a null instance this reads a static field. Any reflection failure is passed on
     * unchecked.
     */
    static Object getField(Object instance, int ID) {
        try {
            Field f = findField(ID);
            if (f == null)
                throw new NoSuchFieldError(Integer.toString(ID));
            return f.get(instance);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static Object getStatic(int ID) {
        return getField(null, ID);
    }

    /**
     * Declared as throws Throwable. setStatic converts the exception to an unchecked one for its
     * callers.
     */
    static void setField(Object instance, int ID, Object val) throws Throwable {
        Field f = findField(ID);
        if (f == null)
            throw new NoSuchFieldError(Integer.toString(ID));
        f.set(instance, val);
    }


    /**
     * Checks the cache first, then searches in two passes and returns the first match. The first
     * pass covers the declared methods of the class and each superclass; an interface is searched
     * through getMethods instead, because its getSuperclass is null. The second pass covers the
     * interfaces of every class in that chain.
     */
    static Method findMethod(int ID) {
        final int x = ((ID + -1438579606) ^ seedA) - -668642083;
        final int s = (x ^ 0x41b7be4f) + seedB;
        final int classID = s >>> 16;
        final int memberID = s & 0xFFFF;

        Method m = (Method)cachedMembers[memberID];

        // Have we already resolved this invocation once before?
        if (m == null) {
            Class clazz = resolveClass(memberID, classID);
            final int expectedHash = expectedHashes[memberID];

            Class iterClass = clazz;
            while (iterClass != null) {
                for (Method iterMethod : iterClass.isInterface() ?
                        iterClass.getMethods() : iterClass.getDeclaredMethods()) {
                    // The method hash folds in, in order: classID, the name, '(', the parameter
                    // type names separated by ',', ')', the return type name, and classID again.
                    // Including the return type distinguishes members that share a name and
                    // parameters.
                    int hash = 31 * classID + iterMethod.getName().hashCode();
                    hash = hash * 31 + 40;
                    Class[] parameters = iterMethod.getParameterTypes();
                    for (int i = 0; i < parameters.length; i++) {
                        Class parameter = parameters[i];
                        if (i != 0)
                            hash = hash * 31 + 44;
                        hash = hash * 31 + parameter.getName().hashCode();
                    }
                    hash = hash * 31 + 41;
                    hash = hash * 31 + iterMethod.getReturnType().getName().hashCode();
                    hash = hash * 31 + classID;
                    if (expectedHash == hash) {
                        m = iterMethod;
                        m.setAccessible(true);
                        cachedMembers[memberID] = m;
                        return m;
                    }
                }
                iterClass = iterClass.getSuperclass();
            }

            // getMethods on an interface also returns methods inherited from its superinterfaces,
            // so those are covered too.
            iterClass = clazz;
            while (iterClass != null) {
                for (Class interfaceClass : iterClass.getInterfaces()) {
                    for (Method interfaceMethod : interfaceClass.getMethods()) {
                        int hash = 31 * classID + interfaceMethod.getName().hashCode();
                        hash = hash * 31 + 40;
                        Class[] parameters = interfaceMethod.getParameterTypes();
                        for (int i = 0; i < parameters.length; i++) {
                            Class parameter = parameters[i];
                            if (i != 0)
                                hash = hash * 31 + 44;
                            hash = hash * 31 + parameter.getName().hashCode();
                        }
                        hash = hash * 31 + 41;
                        hash = hash * 31 + interfaceMethod.getReturnType().getName().hashCode();
                        hash = hash * 31 + classID;
                        if (expectedHash == hash) {
                            m = interfaceMethod;
                            m.setAccessible(true);
                            cachedMembers[memberID] = m;
                            return m;
                        }
                    }
                }
                iterClass = iterClass.getSuperclass();
            }
        }
        // Still null when nothing matched. Callers then throw NoSuchMethodError carrying the ID.
        return m;
    }

    /**
     * Searches the same way as findMethod. The field hash folds in classID, the name, ':' (58),
     * the type name and classID again.
     */
    private static Field findField(int ID) throws Throwable {
        final int x = ((ID + -1438579606) ^ seedA) - -668642083;
        final int s = (x ^ 0x41b7be4f) + seedB;
        final int classID = s >>> 16;
        final int memberID = s & 0xFFFF;

        Class clazz = resolveClass(memberID, classID);
        Field f = (Field)cachedMembers[memberID];
        if (f == null) {
            final int expectedHash = expectedHashes[memberID];

            Class iterClass = clazz;
            while (iterClass != null) {
                for (Field iterField : iterClass.getDeclaredFields()) {
                    int hash = 31 * classID + iterField.getName().hashCode();
                    hash = hash * 31 + 58;
                    hash = hash * 31 + iterField.getType().getName().hashCode();
                    hash = hash * 31 + classID;
                    if (expectedHash == hash) {
                        f = iterField;
                        f.setAccessible(true);
                        // Only static final fields are changed, and the change is made on the
                        // Field object that is cached next. Later setField calls reuse that
                        // object, so they can write the field.
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                            // Clear the final modifier so a static final field can be written.
                            Field modifiers = Field.class.getDeclaredField(ConstantLoader.b(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                        }
                        cachedMembers[memberID] = f;
                        return f;
                    }
                }
                iterClass = iterClass.getSuperclass();
            }

            // This second pass covers public fields, such as constants, declared on the interfaces
            // of each class in the chain.
            iterClass = clazz;
            while (iterClass != null) {
                for (Class interfaceClass : iterClass.getInterfaces()) {
                    for (Field interfaceField : interfaceClass.getFields()) {
                        int hash = 31 * classID + interfaceField.getName().hashCode();
                        hash = hash * 31 + 58;
                        hash = hash * 31 + interfaceField.getType().getName().hashCode();
                        hash = hash * 31 + classID;
                        if (expectedHash == hash) {
                            f = interfaceField;
                            f.setAccessible(true);
                            if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                                // Clear the final modifier so a static final field can be written.
                                Field modifiers = Field.class.getDeclaredField(ConstantLoader.b(""));
                                modifiers.setAccessible(true);
                                modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                            }
                            cachedMembers[memberID] = f;
                            return f;
                        }
                    }
                }
                iterClass = iterClass.getSuperclass();

            }
        }
        return f;
    }

    private static Class resolveClass(int memberID, int classID) {
        // The offset, read unsigned, plus a classID of 0 to 65535 is never negative, so the modulo
        // 1 always gives 0. For example, offset 5 and classID 3 give 8 % 1 = 0.
        final int classArrayIndex = (classIndexes[memberID] & 0xFFFF) + classID;
        final int decodedClassArrayIndex = classArrayIndex % 1;

        Class clazz = cachedClasses[decodedClassArrayIndex];
        // The class is loaded at most once per slot and then reused from cachedClasses.
        if (clazz == null) {
            clazz = loadClass(decodedClassArrayIndex);
            cachedClasses[decodedClassArrayIndex] = clazz;
        }
        return clazz;
    }

    /**
     * Only slot 0 has a class. Any other ID ends in NoClassDefFoundError, which is rethrown
     * unchecked.
     */
    private static Class loadClass(int ID) {
        try {
            switch (ID) {
                case 0:
                    return Class.forName(StringDecoder.D(""));
                default: throw new NoClassDefFoundError(Integer.toString(ID));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked, so any Throwable can be thrown without being declared. Callers
     * write throw rethrow(...) so the compiler knows control ends there; the method never actually
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }


}
