/*
 * Checks GroupShape. A group holds child shapes and may select one of them. While a child is
 * selected, the group's getters and setters act on that child, and an SVG export draws only that
 * child. The tests also cover deep copying and the write and read round trip, whose saved form
 * starts with a version byte.
 */
package app.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.Context;
import app.export.svg.SvgFormat;
import app.export.svg.SvgFormatTest;
import app.io.FormatException;
import core.shape.Drawing;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class GroupShapeTest {

    private static BaseShape child(String name) {
        BaseShape s = new BaseShape();
        // Children sit at (10,10) with a size of 40 by 20, inside the group's 100 by 50 box.
        s.setBounds(10, 10, 40, 20);
        s.setName(name);
        return s;
    }

    /** A group named "group" at (0,0,100,50) with children "a" and "b" */
    private static GroupShape group() {
        GroupShape g = new GroupShape();
        g.setBounds(0, 0, 100, 50);
        g.setName("group");
        g.addChild(child("a"));
        g.addChild(child("b"));
        return g;
    }

    private static byte[] saved(GroupShape g) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes its buffered block data before the bytes are read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            g.write(out);
        }
        return bytes.toByteArray();
    }

    private static GroupShape load(byte[] data) throws Exception {
        GroupShape g = new GroupShape();
        g.read(new ObjectInputStream(new ByteArrayInputStream(data)));
        return g;
    }

    @Test
    void selectsAmongItsChildrenAndHandsItsContextOn() {
        GroupShape g = group();
        Context context = new Context();
        // The context applied to the group is expected to reach its children.
        g.apply(context);
        Shape b = g.getChild(1);

        g.setSelected(b);
        assertSame(b, g.getSelected());
        assertSame(context, ((BaseShape) b).getContext());

        // Selecting the group itself clears the selection.
        g.setSelected(g);
        assertNull(g.getSelected());

        BaseShape c = child("c");
        g.setChild(1, c);
        // Replacing index 1 and then removing index 0 leaves c alone at index 0.
        g.removeChild(g.getChild(0));
        assertEquals(1, g.getChildCount());
        assertSame(c, g.getChild(0));
    }

    @Test
    void delegatesToTheSelectedChildElseToItself() throws Exception {
        GroupShape g = group();
        BaseShape a = (BaseShape) g.getChild(0);

        g.setSelected(a);
        // With a selected, these setters change a and not the group; the group's own width stays
        // 100, as checked after deselecting.
        g.setWidth(70);
        g.setFillColor(Color.red);
        g.setZOrder((byte) 3);
        g.setLocked(true);
        assertEquals(70, a.getWidth());
        assertEquals(Color.red, a.getFillColor());
        assertEquals(3, a.getZOrder());
        assertTrue(a.isLocked());
        assertEquals("a", g.getName());
        assertEquals(a.getBounds(), g.getBounds());
        // (15,15) falls inside a's box from (10,10) to (50,30).
        assertEquals(Shape.INSIDE, g.pointPosition(15, 15));

        // A group drawn into an export shows its selected child only
        Drawing d = new Drawing();
        d.addShape(g);
        assertEquals("a;", SvgFormatTest.texts(SvgFormatTest.export(new SvgFormat(), d)));

        g.setSelected(null);
        assertEquals(100, g.getWidth());
        assertEquals("group", g.getName());
        assertEquals(0, g.getZOrder());
        // (150,15) lies beyond the group's own width of 100.
        assertEquals(Shape.OUTSIDE, g.pointPosition(150, 15));
        assertEquals("group;", SvgFormatTest.texts(SvgFormatTest.export(new SvgFormat(), d)));
    }

    @Test
    void copiesItsChildrenDeeplyAndKeepsTheSelection() {
        GroupShape g = group();
        g.setSelected(g.getChild(1));

        // The copy's selection points at the copy's own child at the same index, not at the
        // original child.
        GroupShape copy = (GroupShape) g.copy();
        assertEquals(2, copy.getChildCount());
        assertNotSame(g.getChild(1), copy.getChild(1));
        assertSame(copy.getChild(1), copy.getSelected());
        assertEquals("b", copy.getName());

        // Renaming the copy renames its selected child while the original b keeps its name, which
        // proves the children are not shared.
        copy.setName("changed");
        assertEquals("b", g.getName());
    }

    @Test
    void loadsWhatItSaved() throws Exception {
        GroupShape g = group();
        // A nested empty group checks that child classes are written and recreated by name.
        g.addChild(new GroupShape());
        g.setSelected(g.getChild(1));

        GroupShape loaded = load(saved(g));
        assertEquals(3, loaded.getChildCount());
        assertEquals(BaseShape.class, loaded.getChild(0).getClass());
        assertEquals(GroupShape.class, loaded.getChild(2).getClass());
        // The selection is restored as the loaded child at index 1.
        assertSame(loaded.getChild(1), loaded.getSelected());
        assertEquals("b", loaded.getName());
        loaded.setSelected(null);
        assertEquals("group", loaded.getName());
        assertEquals(100, loaded.getWidth());

        // With none selected, and with no children at all
        g.setSelected(null);
        assertNull(load(saved(g)).getSelected());
        // A group with no children must also load.
        assertEquals(0, load(saved(new GroupShape())).getChildCount());
    }

    @Test
    void refusesAnotherVersionAndClassesThatAreNotShapes() throws Exception {
        byte[] data = saved(group());
        byte[] later = data.clone();
        // The version byte follows the stream header and the block data header
        later[6]++;
        // Any other version byte must be refused with FormatException.
        assertThrows(FormatException.class, () -> load(later));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The stream is built by hand: version 0, the group's own shape data, one child, and a
            // class name that is not a shape.
            out.writeByte(0);
            new BaseShape().write(out);
            out.writeInt(1);
            out.writeObject("java.lang.String");
        }
        IOException e = assertThrows(IOException.class, () -> load(bytes.toByteArray()));
        assertEquals("Not a shape class: java.lang.String", e.getMessage());
    }
}
