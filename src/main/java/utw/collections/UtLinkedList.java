package utw.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import utw.function.UtConsumer;
import utw.function.UtPredicate;

/**
 * A circular doubly linked list with a single sentinel head; it is empty when head.next is head.
 * Nodes are exposed for O(1) insertion and removal, and each node records its owner list so guard
 * can reject nodes that are foreign or already removed.
 */
public class UtLinkedList<E> implements List<E>, UtEnumerable<E>, Cloneable {

    /**
     * List node class.
     * @param <E> element type
     */
    public static final class Node<E> {
        /**
         * Owner list
         */
        private UtLinkedList<E> list;

        /**
         * Prev node
         */
        protected Node<E> prev;

        /**
         * Next node
         */
        protected Node<E> next;

        /**
         * Element
         */
        public E elem;

        /**
         * Sentinel node constructor.
         * @param list Owner list
         */
        private Node(UtLinkedList<E> list) {
            this.list = list;
            // The sentinel points to itself, so linking never has to special-case an empty list.
            this.prev = this;
            this.next = this;
        }

        /**
         * Normal node constructor.
         * @param list Owner list
         * @param elem Elem
         * @param prev Prev node
         * @param next Next node
         */
        private Node(UtLinkedList<E> list, E elem, Node<E> prev, Node<E> next) {
            this.list = list;
            this.elem = elem;
            this.prev = prev;
            this.next = next;
        }

        /**
         * @return next node
         */
        public Node<E> next() {
            return this.next;
        }

        /**
         * @return prev node
         */
        public Node<E> prev() {
            return this.prev;
        }

        /**
         * Returns whether this node is list end.
         * @return whether this node is list end
         */
        public boolean isEnd() {
            // True for the sentinel, which marks the point where a next() walk has passed the last
            // element. A removed node has no list, so calling this on one throws
            // NullPointerException.
            return this == this.list.head;
        }
    }

    /**
     * List head node.
     */
    protected final Node<E> head = new Node<>(this);

    /**
     * List size.
     */
    private int size = 0;

    private int modCount = 0;

    /**
     * Rejects null, removed nodes (their list is cleared) and nodes of another list. The head
     * itself passes.
     */
    protected void guard(Node<E> node) {
        if (node == null || node.list != this) {
            throw new IllegalArgumentException("Invalid node.");
        }
    }

    /**
     * Returns the first of list.
     * @return the first of list
     */
    public Node<E> first() {
        // Returns null when empty, whereas begin() returns the head itself; loops from begin()
        // must stop at isEnd().
        return (this.head.next != this.head) ? this.head.next : null;
    }

    /**
     * Returns the last of list.
     * @return the last of list
     */
    public Node<E> last() {
        return (this.head.prev != this.head) ? this.head.prev : null;
    }

    /**
     * Returns the beginnig of list.
     * @return the beginning of list
     */
    public Node<E> begin() {
        return this.head.next;
    }

    /**
     * return the last of list.
     * @return the last of list
     */
    public Node<E> reverseBegin() {
        return this.head.prev;
    }

    /**
     * Link an element before given node.
     * @param node given node
     * @param elem an element
     * @return new node
     */
    Node<E> linkBefore(Node<E> node, E elem) {
        guard(node);
        // node may be the head, which appends: linkBefore(head, x) adds x at the tail.
        Node<E> newNode = new Node<>(this, elem, node.prev, node);
        node.prev.next = newNode;
        node.prev = newNode;
        // The hook runs after the node is fully linked. Overrides must call super, because size
        // and modCount are kept there.
        onNodeLinked(newNode);

        return newNode;
    }

    /**
     * Link an element after given node.
     * @param node given node
     * @param elem an element
     * @return new node
     */
    public Node<E> linkAfter(Node<E> node, E elem) {
        // linkAfter(head, x) prepends; add() appends with linkAfter(head.prev, x).
        guard(node);
        Node<E> newNode = new Node<>(this, elem, node, node.next);
        node.next.prev = newNode;
        node.next = newNode;
        onNodeLinked(newNode);

        return newNode;
    }

    /**
     * Frees node from the list.
     * @param node given node
     */
    public void remove(Node<E> node) {
        guard(node);
        // The hook runs while the node is still linked. The fields are then cleared, so guard
        // rejects the node afterwards.
        onNodeUnlink(node);

        node.prev.next = node.next;
        node.next.prev = node.prev;
        node.elem = null;
        node.list = null;
        node.prev = null;
        node.next = null;
    }

    /**
     * Return a next node.
     * @param node given node
     * @return a next node
     */
    public Node<E> next(Node<E> node) {
        guard(node);
        // Returns null at the end instead of exposing the head.
        return node.next != this.head ? node.next : null;
    }

    /**
     * If a node is linked, called this method.
     * @param node linked node
     */
    protected void onNodeLinked(Node<E> node) {
        this.size++;
        this.modCount++;
    }

    /**
     * If a node is unlinked, called this method.
     * @param node removing node
     */
    protected void onNodeUnlink(Node<E> node) {
        this.size--;
        this.modCount++;
    }

    /**
     * Return an index of given node.
     * @param node given node
     * @return an index of given node
     */
    int index(Node<E> node) {
        guard(node);

        // The head has no index. guard has already ensured the node is in this list, so the walk
        // finds it.
        if (node == this.head) {
            throw new IllegalArgumentException();
        }

        Node<E> n = this.head.next;

        int index = 0;
        while (n != this.head && n != node) {
            n = n.next();
            index++;
        }

        return index;
    }

    /**
     * Return a node specified by an index.
     * @param index an index
     * @return a node specified by an index
     */
    public Node<E> getNode(int index) {
        // Valid indices are 0..size-1; the walk from the front is O(n).
        if (index < 0 || this.size <= index) {
            throw new IndexOutOfBoundsException();
        }

        Node<E> n = this.head.next;
        for (int i = 0; n != this.head; i++) {
            if (index == i) {
                return n;
            }
            n = n.next;
        }

        return null;
    }

    /**
     * Perform a operator `consumer` until 'predicate' returns false when list iteration.
     * @param node the node starting
     * @param predicate a finish condition
     * @param consumer a operator to perform
     */
    public void enumerateWhile(Node<E> node, UtPredicate<Node<E>> predicate, UtConsumer<Node<E>> consumer) {
        guard(node);

        for (Node<E> n = node; n != this.head; n = n.next) {
            // A null predicate walks to the end; otherwise the walk stops at the first node that
            // fails, rather than skipping it.
            if (predicate == null || predicate.test(n)) {
                consumer.accept(n);
            } else {
                break;
            }
        }
    }

    /**
     * Perform a operator `consumer` until 'predicate' returns false when list iteration.
     * @param predicate a finish condition
     * @param consumer a operator to perform
     */
    public void enumerateWhile(UtPredicate<Node<E>> predicate, UtConsumer<Node<E>> consumer) {
        enumerateWhile(this.head.next, predicate, consumer);
    }

    /**
     * Returns a first matching node.
     * @param node the node starting
     * @param predicate a finish condition
     * @return a first matching node; otherwise null.
     */
    public Node<E> first(Node<E> node, UtPredicate<Node<E>> predicate) {
        guard(node);

        for (Node<E> n = node; n != this.head; n = n.next) {
            if (predicate.test(n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns a first matching node.
     * @param predicate a finish condition
     * @return a first matching node; otherwise null.
     */
    public Node<E> first(UtPredicate<Node<E>> predicate) {
        return first(this.head.next, predicate);
    }

    /**
     * Returns the element at the first of this list or null if list is empty.
     * Does not remove an element.
     * @return the element at the first of this list or null if list is empty
     */
    public E peek() {
        return (this.head.next != this.head) ? this.head.next.elem : null;
    }

    /**
     * Returns and removes the element at the first of this list or null if list is empty.
     * @return the element at the first of this list or null if list is empty.
     */
    public E poll() {
        E elem = null;
        if (this.head.next != this.head) {
            elem = this.head.next.elem;
            remove(this.head.next);
        }

        return elem;
    }

    @Override
    public void forEach(UtConsumer<E> consumer) {
        for (Node<E> n = this.head.next; n != this.head; n = n.next) {
            consumer.accept(n.elem);
        }
    }

    @Override
    public boolean add(E e) {
        linkAfter(this.head.prev, e);
        return true;
    }

    @Override
    public void add(int index, E e) {
        // index == size appends by linking before the head. With size 3, add(3, x) appends and
        // add(0, x) prepends.
        Node<E> n = (index == this.size) ? this.head : getNode(index);
        linkBefore(n, e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
        // True for any non-empty c, since every add succeeds.
        return c.size() > 0;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        for (Node<E> n = this.head.next; n != this.head; ) {
            // next is saved first because remove clears the node's links.
            Node<E> n2 = n.next;
            remove(n);
            n = n2;
        }
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E get(int index) {
        return getNode(index).elem;
    }

    @Override
    public int indexOf(Object o) {
        int index = 0;
        if (o == null) {
            // Null is matched by identity; other values by o.equals(elem).
            for (Node<E> n = this.head.next; n != this.head; n = n.next, index++) {
                if (n.elem == null) return index;
            }
        } else {
            for (Node<E> n = this.head.next; n != this.head; n = n.next, index++) {
                if (o.equals(n.elem)) return index;
            }
        }
        return -1;

    }

    @Override
    public boolean isEmpty() {
        return this.size <= 0;
    }

    @Override
    public Iterator<E> iterator() {
        return new UtLinkedListIterator(this.head);
    }

    @Override
    public int lastIndexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator<E> listIterator() {
        return new UtLinkedListIterator(this.head);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        for (Node<E> n = this.head.next; n != this.head; n = n.next) {
            if (n.elem != null ? n.elem.equals(o) : o == null) {
                remove(n);
                return true;
            }
        }
        return false;
    }


    @Override
    public E remove(int index) {
        Node<E> n = getNode(index);
        E e = n.elem;
        remove(n);
        return e;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        // Follows the toArray(T[]) contract. A new array of exact size is made when the given one
        // is too small; if it is larger, only the slot after the last element is nulled. With size
        // 2 and length 5, a[2] becomes null and a[3..4] are left as they were.
        if (a.length < this.size) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), this.size);
        }
        int i = 0;
        for (Node<E> n = this.head.next; n != this.head; n = n.next) {
            a[i++] = (T) n.elem;
        }
        if (a.length > this.size) {
            a[this.size] = null;
        }
        return a;
    }

    public UtLinkedList<E> clone() {
        // A shallow copy: elements are shared and nodes are new. newInstance lets a subclass clone
        // into its own type, and linkAfter runs its onNodeLinked for each element.
        UtLinkedList<E> clone = newInstance();
        for (Node<E> n = this.head.next; n != this.head; n = n.next) {
            clone.linkAfter(clone.head.prev, n.elem);
        }
        return clone;
    }

    /**
     * @return a new instance with same type
     */
    UtLinkedList<E> newInstance() {
        return new UtLinkedList<>();
    }

    /**
     * Starts on the head; next() advances before reading, so the first call returns the first
     * element.
     */
    private final class UtLinkedListIterator implements ListIterator<E> {
        private Node<E> mCurrent;
        private int mExpectedModCount;

        UtLinkedListIterator(Node<E> node) {
            this.mCurrent = node;
            this.mExpectedModCount = modCount;
        }

        @Override
        public boolean hasNext() {
            return this.mCurrent.next != head;
        }

        @Override
        public E next() {
            mCurrent = mCurrent.next;
            return this.mCurrent.elem;
        }

        @Override
        public boolean hasPrevious() {
            throw new UnsupportedOperationException();
        }

        @Override
        public E previous() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int nextIndex() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int previousIndex() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove() {
            Node<E> current = this.mCurrent;
            this.mCurrent = current.prev;
            UtLinkedList.this.remove(current);
        }

        @Override
        public void set(E element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(E element) {
            throw new UnsupportedOperationException();
        }
    }
}
