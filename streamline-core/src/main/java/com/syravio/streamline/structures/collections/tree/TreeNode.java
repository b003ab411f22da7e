/*
 * Builds a tree whose nodes hold data, optional metadata, a parent link, children and a separate
 * list of connection nodes. Nodes are identified by data alone, so lookups and removals can use
 * throwaway nodes built from a value. Searches recurse depth-first through children only. The
 * newTreeNode factories let subclasses supply their own node type.
 */
package com.syravio.streamline.structures.collections.tree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode<V> implements Iterable<TreeNode> {

    protected V metadata;

    protected V data;

    protected TreeNode<V> parent;
    protected List<TreeNode> children = new LinkedList<>();
    /**
     * Connection nodes get this node as parent but are kept apart from children, so searches and
     * iteration skip them.
     */
    protected List<TreeNode> connections = new LinkedList<>();

    public TreeNode(V data) {
        this(data, (TreeNode) null);
    }

    protected TreeNode(V data, TreeNode<V> parent) {
        this.data = data;
        this.parent = parent;
    }

    public TreeNode(V metadata, V data) {
        this(metadata, data, null);
    }

    protected TreeNode(V metadata, V data, TreeNode<V> parent) {
        this.metadata = metadata;
        this.data = data;
        this.parent = parent;
    }

    protected TreeNode newTreeNode(V data) {
        return new TreeNode(data);
    }

    protected TreeNode newTreeNode(V data, TreeNode<V> parent) {
        return new TreeNode(data, parent);
    }

    protected TreeNode newTreeNode(V metadata, V data) {
        return new TreeNode(metadata, data);
    }

    protected TreeNode newTreeNode(V metadata, V data, TreeNode<V> parent) {
        return new TreeNode(metadata, data, parent);
    }

    public TreeNode<V> getParent() {
        return parent;
    }

    public void setParent(TreeNode<V> parent) {
        this.parent = parent;
        // The parent must be non-null. addChild returns early when the data already occurs in the
        // parent's subtree, so a repeated call adds nothing.
        parent.addChild(this);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public List<TreeNode> getConnections() {
        return connections;
    }

    public TreeNode addChild(TreeNode<V> treeNode) {
        // hasChild searches the whole subtree, this node included, so data found at any depth
        // returns the existing node instead of adding.
        if (hasChild(treeNode.data)) {
            return getChild(treeNode.data);
        }
        children.add(treeNode);
        return treeNode;
    }

    public TreeNode addChild(V data) {
        TreeNode node = newTreeNode(data, this);
        children.add(node);
        // The node is already in children, so the addChild call made by setParent finds it and
        // does not add it twice.
        node.setParent(this);
        return node;
    }

    public void removeChild(V data) {
        // Works because equals compares data only. The temporary node matches the first child
        // holding equal data.
        children.remove(newTreeNode(data));
    }

    public void clearChildren() {
        children.clear();
    }

    public TreeNode addConnection(V data) {
        TreeNode node = newTreeNode(data, this);
        connections.add(node);
        return node;
    }

    public void removeConnection(V data) {
        connections.remove(newTreeNode(data));
    }

    public void clearConnections() {
        connections.clear();
    }

    public V getMetadata() {
        return metadata;
    }

    public V getData() {
        return data;
    }

    public TreeNode<V> getChild(int index) {
        return children.get(index);
    }

    /**
     * Searches this subtree, this node included, for the node holding data.
     */
    public TreeNode<V> getChild(V data) {
        // Data must be non-null, as equals is called on it.
        if (data.equals(this.data)) {
            return this;
        }
        TreeNode<V> res = null;
        for (TreeNode<V> tn : children) {
            if ((res = tn.getChild(data)) != null) {
                return res;
            }
        }
        return null;
    }

    public boolean hasChild(V data) {
        return getChild(data) != null;
    }

    public boolean isDirectChild(V data) {
        for (TreeNode<V> tn : children) {
            if (tn.data.equals(data)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDirectChild(V parentData, V childData) {
        // Matches when this node holds parentData and childData is an immediate child; otherwise
        // each child's subtree is tried.
        if (this.data.equals(parentData) && isDirectChild(childData))
            return true;
        for (TreeNode<V> tn : children) {
            if (tn.isDirectChild(parentData, childData)) {
                return true;
            }
        }
        return false;
    }

    public int getLevel() {
        // The root counts as level 1: a child of the root gives 1 + 1 = 2.
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TreeNode)) return false;

        TreeNode treeNode = (TreeNode) o;

        if (data != null ? !data.equals(treeNode.data) : treeNode.data != null) return false;

        return true;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    @Override
    public Iterator<TreeNode> iterator() {
        // Covers immediate children only, not connections or deeper descendants.
        return children.iterator();
    }


}
