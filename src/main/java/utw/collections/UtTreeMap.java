/*
 * Implements red-black tree insertion: putKeyValue finds the attachment point with doSearch, links
 * a red node there and calls doGrading, which walks upward, recoloring through switchColor or
 * restructuring through rotate until no red node has a red parent. The search result is handed
 * over through the fields mSearchedNode and mSearchState rather than returned, so each search must
 * be read before the next one starts. forEach visits keys in ascending order by an in-order walk.
 */
package utw.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import utw.function.UtConsumer;

public class UtTreeMap<K extends Comparable<K>, V> implements Map<K, V> {
    /**
     * A node's color is a boolean, true meaning red; nodes are created black, and putKeyValue
     * turns every non-root node red before fixing up.
     */
    private static final boolean NODE_RED = true;
    private static final boolean NODE_BLACK = false;
    /**
     * Result codes for search: found, or not found with the key belonging to the left or right of
     * the last node visited.
     */
    private static final char SEARCH_FIND = 0;
    private static final char SEARCH_LEFT = 1;
    private static final char SEARCH_RIGHT = 2;
    private Node<K, V> root = null;
    private int size = 0;
    //搜索状态， 0为找到，值为1时表示未找到，树的左边，值为2时表示未找到，树的右边
    private char mSearchState = SEARCH_FIND;
    private K mSearchKey = null;
    private Node mSearchedNode = null;

    /**
     * Descends recursively from mSearchedNode and stops on the matching node or the last node
     * passed: with root 10 and left child 5, searching 7 goes left to 5, finds no right child and
     * ends with SEARCH_RIGHT, so 7 is attached as 5's right child.
     */
    private void search() {
        int state = mSearchedNode.key.compareTo(mSearchKey);
        if (state > 0) {
            if (mSearchedNode.left != null) {
                mSearchedNode = mSearchedNode.left;
                search();
            } else {
                mSearchState = SEARCH_LEFT;
            }
        } else if (state == 0) {
            mSearchState = SEARCH_FIND;
        } else {
            if (mSearchedNode.right != null) {
                mSearchedNode = mSearchedNode.right;
                search();
            } else {
                mSearchState = SEARCH_RIGHT;
            }
        }
    }

    private void doSearch(K key) {
        this.mSearchKey = key;
        this.mSearchedNode = root;
        search();
    }

    /**
     * Called on a grandparent whose two children are both red: they turn black and the grandparent
     * turns red, then is rechecked against its own parent; the root is left as it is, so it stays
     * black.
     */
    private void switchColor(Node<K, V> node) {
        node.left.color = NODE_BLACK;
        node.right.color = NODE_BLACK;
        if (node != root) {
            node.color = NODE_RED;
            doGrading(node);
        }
    }

    /**
     * Lifts n above its parent p and moves the subtree between them over to p; n takes p's color
     * and p becomes red, so after the outer-case rotation the subtree top is black over two red
     * children.
     */
    private void rotate(Node<K, V> n) {
        Node<K, V> p = n.parent;
        Node<K, V> g = p.parent;
        if (g == null) {
            root = n;
        } else if (g.left == p) {
            g.left = n;
        } else if (g.right == p) {
            g.right = n;
        }
        n.parent = g;

        if (p.left == n) {
            // n的右子树挂到p的左边
            p.left = n.right;
            if (n.right != null) {
                n.right.parent = p;
            }
            n.right = p;
        } else if (p.right == n) {
            // n的左子树挂到p的右边
            p.right = n.left;
            if (n.left != null) {
                n.left.parent = p;
            }
            n.left = p;
        }
        n.color = p.color;
        p.parent = n;
        p.color = NODE_RED;
    }

    /**
     * A black or missing parent ends the fix-up; a missing uncle counts as black.
     */
    private void doGrading(Node<K, V> n) {
        Node<K, V> p = n.parent;
        if (p == null || !p.color) {
            return;
        }
        Node<K, V> g = p.parent;
        Node<K, V> u;
        if (g.left == p) {
            u = g.right;
        } else {
            u = g.left;
        }
        if (u != null && u.color) {
            switchColor(g);
        } else if ((g.left == p && p.left == n)
                || (g.right == p && p.right == n)) {
            rotate(p);
        } else if ((g.left == p && p.right == n)
                || (g.right == p && p.left == n)) {
            // In the inner case, the first rotation turns the shape into the outer case with n
            // above p, and the second lifts n above the grandparent.
            rotate(n);
            rotate(n);
        }
    }

    /**
     * An existing key only gets its value replaced and size does not change; a new key is linked
     * as a red leaf under mSearchedNode and then fixed up.
     */
    Node<K, V> putKeyValue(K key, V value) {
        final Node<K, V> result;
        if (root == null) {
            root = new Node<>(this, key, value);
            result = root;
            ++ size;
        } else {
            doSearch(key);
            if (mSearchState == SEARCH_FIND) {
                mSearchedNode.value = value;
                result = mSearchedNode;
            } else if (mSearchState == SEARCH_LEFT) {
                result = new Node<>(this, key, value);
                result.color = NODE_RED;
                result.parent = mSearchedNode;
                mSearchedNode.left = result;
                ++ size;
                doGrading(result);
            } else if (mSearchState == SEARCH_RIGHT) {
                result = new Node<>(this, key, value);
                result.color = NODE_RED;
                result.parent = mSearchedNode;
                mSearchedNode.right = result;
                ++ size;
                doGrading(result);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * In-order walk of left subtree, node, then right subtree, so keys arrive in ascending
     * compareTo order.
     */
    private void traverseLeft(Node<K, V> node, UtConsumer<? super K> consumer) {
        if (node != null) {
            if (node.left != null) {
                traverseLeft(node.left, consumer);
            }
            consumer.accept(node.key);
            if (node.right != null) {
                traverseLeft(node.right, consumer);
            }
        }
    }

    public void forEach(UtConsumer<? super K> consumer) {
        traverseLeft(root, consumer);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return null;
    }

    @Override
    public V get(Object key) {
        return null;
    }

    @Override
    public Set<K> keySet() {
        return null;
    }

    @Override
    public V put(K key, V value) {
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
    }

    @Override
    public V remove(Object key) {
        return null;
    }

    @Override
    public void clear() {
    }

    @Override
    public Collection<V> values() {
        return null;
    }

    public static class Node<K extends Comparable<K>, V> {
        boolean color;
        final K key;
        V value;
        final UtTreeMap<K, V> owner;
        Node<K, V> parent;
        Node<K, V> left;
        Node<K, V> right;

        Node(UtTreeMap<K, V> owner, K key, V value) {
            this.color = NODE_BLACK;
            this.owner = owner;
            this.key = key;
            this.value = value;
            this.parent = null;
            this.left = null;
            this.right = null;
        }
    }
}
