/*
 * Keeps key/value pairs in an unbalanced binary search tree ordered by their Comparable keys, with
 * duplicate keys allowed. A sentinel node holds the real top node as its right child, so every
 * real node, the top one included, has a parent, and removal can always unlink a node through
 * mParent. add descends through link to place a new leaf. remove finds a node, then deletes it by
 * shifting a neighbouring entry into it. find, floor and ceiling walk down by comparison, forEach
 * visits keys in ascending order, and rotateR/rotateL restructure the tree without changing that
 * order.
 */
package utw.collections;

import utw.function.UtConsumer;

public class UtBinaryTree<K extends Comparable<K>, V> implements UtEnumerable<UtBinaryTree.Node<K, V>> {
    /**
     * A node links to its parent as well as its children. mKey and mValue are overwritten in place
     * during removal, so a Node object is not tied to one entry for its lifetime.
     */
    public static class Node<K extends Comparable<K>, V> {
        private K mKey;
        private V mValue;

        private Node<K, V> mParent;
        private Node<K, V> mLeft;
        private Node<K, V> mRight;

        public K getKey() {
            return mKey;
        }

        public void setKey(K key) {
            this.mKey = key;
        }

        Node(K key, V value) {
            this.mKey = key;
            this.mValue = value;
        }
    }

    /**
     * Sentinel with a null key: only its mRight is used, as the top of the tree, and searches
     * start below it, so its key is never compared.
     */
    private final Node<K, V> mRoot = new Node<>(null, null);

    /**
     * Recursively walks down from root and hangs subject as a new leaf. A key equal to a node's
     * key goes left, so after adding 5 twice the newer 5 is the left child of the older one and
     * forEach visits it first.
     */
    void link(Node<K, V> root, Node<K, V> subject) {
        if (subject.mKey.compareTo(root.mKey) <= 0) {
            if (root.mLeft != null) {
                link(root.mLeft, subject);
            } else {
                connectToL(root, subject);
                onNodeLeafLinked(subject);
            }
        } else {
            if (root.mRight != null) {
                link(root.mRight, subject);
            } else {
                connectToR(root, subject);
                onNodeLeafLinked(subject);
            }
        }
    }

    public void add(K key, V value) {
        Node<K, V> subject = new Node<K, V>(key, value);

        if (mRoot.mRight == null) {
            // The first node attaches straight to the sentinel without passing through link, so
            // onNodeLeafLinked is not called for it.
            connectToR(mRoot, subject);
        } else {
            link(mRoot.mRight, subject);
        }
    }

    public void remove(K key) {
        Node<K, V> subject = find(key);
        if (subject != null) {
            // Only the first matching node that find reaches is removed.
            removeNode(subject);
            if (subject == mRoot) {
                mRoot.mRight = null;
            }
        }
    }

    /**
     * Only leaves are ever unlinked. With a left subtree, the largest key there (the floor of the
     * subject's key, since every left key is at most it) is copied into the subject, and that node
     * is removed in turn. Otherwise the smallest key of the right subtree is used. Example:
     * removing 5, whose left child 3 has a right child 4, copies 4's entry into the node and then
     * unlinks the old leaf 4.
     */
    private void removeNode(Node<K, V> subject) {

        if (subject.mLeft != null) {
            Node<K, V> neighbor = floor(subject.mLeft, subject.mKey);
            subject.mKey = neighbor.mKey;
            subject.mValue = neighbor.mValue;
            removeNode(neighbor);
        } else if (subject.mRight != null) {
            Node<K, V> neighbor = ceiling(subject.mRight, subject.mKey);
            subject.mKey = neighbor.mKey;
            subject.mValue = neighbor.mValue;
            removeNode(neighbor);
        } else {
            // Called while the leaf is still attached. When the removal shifted entries, the
            // leaf's key and value are the ones just copied upward, so that key stays in the tree.
            onNodeRemove(subject);
            if (subject.mParent.mLeft == subject) {
                subject.mParent.mLeft = null;
            } else {
                subject.mParent.mRight = null;
            }
            subject.mParent = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (mRoot.mRight != null) {
            builder.append("\n");
            dumpTo(mRoot.mRight, builder, 0, "", "");
        }
        return builder.toString();
    }

    @Override
    public void forEach(UtConsumer<Node<K, V>> consumer) {
        if (mRoot.mRight != null) {
            traverseLeft(mRoot.mRight, consumer);
        }
    }

    /**
     * In-order walk (left, node, right), giving ascending key order.
     */
    void traverseLeft(Node<K, V> root, UtConsumer<Node<K, V>> consumer) {
        if (root.mLeft != null) {
            traverseLeft(root.mLeft, consumer);
        }

        consumer.accept(root);

        if (root.mRight != null) {
            traverseLeft(root.mRight, consumer);
        }
    }

    Node<K, V> find(K key) {
        return mRoot.mRight != null ? find(mRoot.mRight, key) : null;
    }

    /**
     * Returns the first equal key met on the path down; deeper duplicates are not reached.
     */
    Node<K, V> find(Node<K, V> root, K key) {
        int compared = key.compareTo(root.mKey);

        if (compared == 0) {
            return root;
        }

        if (root.mLeft != null && compared < 0) {
            return find(root.mLeft, key);
        }

        if (root.mRight != null && compared > 0) {
            return find(root.mRight, key);
        }

        return null;
    }

    // return a node that key <= arg key
    Node<K, V> floor(K key) {
        return mRoot.mRight != null ? floor(mRoot.mRight, key) : null;
    }

    // return a node that key <= arg key
    Node<K, V> floor(Node<K, V> root, K key) {
        int compared = key.compareTo(root.mKey);

        if (compared == 0) {
            return root;
        }
        if (compared < 0) {
            return root.mLeft != null ? floor(root.mLeft, key) : null;
        }
        Node<K, V> floor = root.mRight != null ? floor(root.mRight, key) : null;
        if (floor == null) {
            floor = root;
        }
        return floor;
    }

    // return a node that key >= arg key
    Node<K, V> ceiling(K key) {
        return mRoot.mRight != null ? ceiling(mRoot.mRight, key) : null;
    }

    // return a node that key >= arg key
    Node<K, V> ceiling(Node<K, V> root, K key) {
        int compared = key.compareTo(root.mKey);

        if (compared == 0) {
            return root;
        }
        if (compared < 0) {
            Node<K, V> ceiling = root.mLeft != null ? ceiling(root.mLeft, key) : null;
            if (ceiling == null) {
                ceiling = root;
            }
            return ceiling;
        }
        return root.mRight != null ? ceiling(root.mRight, key) : null;
    }

    private void connectToL(Node<K, V> parent, Node<K, V> left) {
        parent.mLeft = left;
        // A null child is allowed and simply clears that link.
        if (left != null) {
            left.mParent = parent;
        }
    }

    private void connectToR(Node<K, V> parent, Node<K, V> right) {
        parent.mRight = right;
        if (right != null) {
            right.mParent = parent;
        }
    }

    // rotate to right
    void rotateR(Node<K, V> root) {
        if (root.mLeft != null) {
            Node<K, V> pivot = root.mLeft;
            if (root.mParent != null) {
                if (root.mParent.mLeft == root) {
                    connectToL(root.mParent, pivot);
                } else {
                    connectToR(root.mParent, pivot);
                }
            }
            Node<K, V> rchild = pivot.mRight;
            connectToR(pivot, root);
            connectToL(root, rchild);
        }
    }

    // rotate to left
    void rotateL(Node<K, V> root) {
        if (root.mRight != null) {
            Node<K, V> pivot = root.mRight;
            if (root.mParent != null) {
                if (root.mParent.mLeft == root) {
                    connectToL(root.mParent, pivot);
                } else {
                    connectToR(root.mParent, pivot);
                }
            }
            Node<K, V> lchild = pivot.mLeft;
            connectToL(pivot, root);
            connectToR(root, lchild);
        }
    }

    /**
     * Prints the right subtree first, then the node, then the left subtree, so the tree reads
     * turned on its side with larger keys above. Children are indented by the width of the
     * parent's label, and prefixed " / " for right and " \ " for left.
     */
    void dumpTo(Node<K, V> root, StringBuilder builder, int depth, String indent, String puff) {
        StringBuilder sb = new StringBuilder();
        sb.append(puff);
        sb.append("[").append(root.mKey).append(":").append(root.mValue).append("]");
        StringBuilder childIndent = new StringBuilder();
        childIndent.append(indent);
        for (int i = 0; i < sb.length(); i++) {
            childIndent.append(" ");
        }

        if (root.mRight != null) {
            dumpTo(root.mRight, builder, depth + 1, childIndent.toString(), " / ");
        }

        builder.append(indent);
        builder.append(sb.toString());
        builder.append("\n");

        if (root.mLeft != null) {
            dumpTo(root.mLeft, builder, depth + 1, childIndent.toString(), " \\ ");
        }
    }

    /**
     * Empty hook for subclasses, run after link places a new leaf.
     */
    protected void onNodeLeafLinked(Node<K, V> node) {

    }

    protected void onNodeRemove(Node<K, V> node) {

    }
}
