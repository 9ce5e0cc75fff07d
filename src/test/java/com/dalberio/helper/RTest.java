/*
 * Checks by reflection that the R class keeps resource ids consistent. The first test walks each
 * resource type's nested class and requires every id to sit in that type's 0x7fTT0000 block and
 * never repeat. The second pairs each styleable index constant with its int[] table, checks that
 * the slot holds the right attribute id, and requires every slot to be named exactly once. Both
 * tests use the nested and constants helpers, which read static fields without an instance.
 */
package com.dalberio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RTest {

    /**
     * Order matters: position t fixes the type byte t+1 in the expected block, so attr owns
     * 0x7f01xxxx and style owns 0x7f0axxxx.
     */
    private static final String[] TYPES = {
        "attr", "color", "dimen", "drawable", "id", "integer", "layout", "mipmap", "string", "style"
    };

    /**
     * Fails the test instead of returning null when R lacks the named class.
     */
    private static Class<?> nested(String name) {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type.getSimpleName().equals(name)) {
                return type;
            }
        }
        throw new AssertionError("R has no class " + name);
    }

    /**
     * Maps each static field's name to its value; field.get(null) works only because the fields
     * are static.
     */
    private static Map<String, Object> constants(Class<?> type) throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                values.put(field.getName(), field.get(null));
            }
        }
        return values;
    }

    @Test
    public void everyIdIsUniqueAndInItsTypesBlock() throws Exception {
        Map<Integer, String> owners = new HashMap<>();
        for (int t = 0; t < TYPES.length; t++) {
            // Shift binds tighter than |, so t=4 (id) gives 0x7f000000 | 0x50000 = 0x7f050000.
            int block = 0x7f000000 | (t + 1) << 16;
            for (Map.Entry<String, Object> id : constants(nested(TYPES[t])).entrySet()) {
                String name = TYPES[t] + "." + id.getKey();
                int value = (Integer) id.getValue();
                assertEquals(name + " lies outside its block", block, value & 0xffff0000);
                // owners spans all types, so an id repeated across two types also fails.
                String other = owners.put(value, name);
                assertTrue(name + " repeats the id of " + other, other == null);
            }
        }
        // The one extra nested class is styleable, which holds tables and indexes rather than ids.
        assertEquals(TYPES.length + 1, R.class.getDeclaredClasses().length);
    }

    @Test
    public void everyStyleableIndexPicksItsAttribute() throws Exception {
        Map<String, Object> attrs = constants(nested("attr"));
        Map<String, Object> styleable = constants(nested("styleable"));
        // One flag per slot of each int[] table, set as index constants claim slots.
        Map<String, boolean[]> named = new HashMap<>();
        for (Map.Entry<String, Object> entry : styleable.entrySet()) {
            if (entry.getValue() instanceof int[]) {
                named.put(entry.getKey(), new boolean[((int[]) entry.getValue()).length]);
            }
        }
        for (Map.Entry<String, Object> entry : styleable.entrySet()) {
            String constant = entry.getKey();
            if (entry.getValue() instanceof int[]) {
                continue;
            }
            String table = null;
            // The longest matching prefix wins: with tables Foo and Foo_Bar, Foo_Bar_size maps to
            // Foo_Bar with attribute size.
            for (String candidate : named.keySet()) {
                if (constant.startsWith(candidate + "_")
                        && (table == null || candidate.length() > table.length())) {
                    table = candidate;
                }
            }
            assertNotNull(constant + " names no table", table);
            String attr = constant.substring(table.length() + 1);
            int index = (Integer) entry.getValue();
            int id = ((int[]) styleable.get(table))[index];
            assertFalse(constant + " picks a slot that another constant picks", named.get(table)[index]);
            named.get(table)[index] = true;
            // An android_ prefix marks a framework attribute, whose id must fall in 0x0101xxxx
            // instead of matching the app's attr class.
            if (attr.startsWith("android_")) {
                assertEquals(constant + " picks no framework id", 0x01010000, id & 0xffff0000);
            } else {
                assertEquals(constant + " picks another attribute", attrs.get(attr), id);
            }
        }
        // Any slot left false is a table entry that no index constant reaches.
        for (Map.Entry<String, boolean[]> table : named.entrySet()) {
            for (int i = 0; i < table.getValue().length; i++) {
                assertTrue(table.getKey() + "[" + i + "] has no index constant", table.getValue()[i]);
            }
        }
    }
}
