/*
 * Builds small trees of TreeNode and checks parent links, levels, lookups and connections.
 * hasChild and getChild search the whole subtree, including the node itself. isDirectChild looks
 * only one level down, or along a path of levels. Connections are links kept apart from children,
 * and iterating a node does not visit them.
 */
package com.syravio.streamline.structures.collections.tree;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class TreeNodeTest {

    @Test
    public void buildsAndSearchesATree() {
        TreeNode<String> root = new TreeNode<>("root");
        TreeNode a = root.addChild("a");
        assertEquals(1, root.getChildren().size());
        assertSame(root, a.getParent());
        TreeNode b = a.addChild("b");
        assertEquals(1, a.getChildren().size());
        assertTrue(root.hasChild("a"));
        assertTrue(root.hasChild("b"));
        assertSame(b, root.getChild("b"));
        // getChild also matches the data of the node it is called on.
        assertSame(root, root.getChild("root"));
        assertFalse(root.hasChild("z"));
        // Levels count from 1 at the root, one more for each step down.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(root.getLevel(), a.getLevel(), b.getLevel()));

        assertTrue(root.isDirectChild("a"));
        assertFalse(root.isDirectChild("b"));
        // With two arguments isDirectChild checks a path: a directly under root, then b directly
        // under a.
        assertTrue(root.isDirectChild("a", "b"));

        TreeNode<String> d = new TreeNode<>("d");
        // setParent also registers d among b's children, which is why getChild(0) finds it and its
        // level becomes 4.
        d.setParent(b);
        assertEquals(4, d.getLevel());
        assertSame(d, b.getChild(0));
    }

    @Test
    public void addingNodesAndConnections() {
        TreeNode<String> root = new TreeNode<>("root");
        TreeNode a = root.addChild("a");
        a.addChild("b");
        // a node holding data already in the subtree is not added again
        assertSame(a, root.addChild(new TreeNode<>("a")));
        TreeNode<String> c = new TreeNode<>("c");
        // A ready-made node is returned and counted among root's children, but its parent stays
        // null.
        assertSame(c, root.addChild(c));
        assertNull(c.getParent());
        assertEquals(2, root.getChildren().size());

        TreeNode x = root.addConnection("x");
        assertEquals(Arrays.asList(x), root.getConnections());
        // A connection is placed one level below root yet is not found by hasChild.
        assertEquals(2, x.getLevel());
        assertFalse(root.hasChild("x"));
        List<TreeNode> walked = new ArrayList<>();
        // Iteration yields direct children only; the connection x and the grandchild b are not
        // visited.
        for (TreeNode n : root) walked.add(n);
        assertEquals(Arrays.asList(a, c), walked);

        root.removeConnection("x");
        assertTrue(root.getConnections().isEmpty());
        root.removeChild("a");
        assertEquals(Arrays.asList(c), root.getChildren());
        root.clearChildren();
        assertTrue(root.isLeaf());
    }
}
