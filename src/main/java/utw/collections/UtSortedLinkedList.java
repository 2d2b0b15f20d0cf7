/*
 * Keeps elements in ascending order, by the comparator if one is given and by natural order
 * otherwise, by choosing the insertion point on every insert and refusing positional linkBefore
 * calls.
 */
package utw.collections;

import java.util.Comparator;

/**
 * 有序链表，所有的元素都已经在从前往后有序排列
 */
public class UtSortedLinkedList<E> extends UtLinkedList<E> {
    private final Comparator<? super E> mComparator;

    public UtSortedLinkedList() {
        mComparator = null;
    }

    /**
     * 可以定制元素排序方式的新的链表
     * @param comparator 元素比较器
     */
    public UtSortedLinkedList(Comparator<? super E> comparator) {
        mComparator = comparator;
    }

    @Override
    public Node<E> linkBefore(Node<E> succ, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(E e) {
        return insert(e) != null;
    }

    /**
     * 将元素插入到有序链表中
     * @param element 新元素
     */
    public Node<E> insert(E element) {
        // Without a comparator, elements are compared through Comparable, so null is rejected
        // here; an element that does not implement Comparable fails with ClassCastException in
        // isEqualOrSmaller.
        if (mComparator == null && element == null) {
            throw new NullPointerException("null can not be set for this collection");
        }
        // The new element goes before the first node not smaller than it, so it lands ahead of
        // equal elements: inserting 3 into 1,3,3,5 puts it before the first 3; when no such node
        // exists, it is linked after head.prev.
        Node<E> theFirst = findFirst(head.next, element);
        return theFirst != null ? super.linkBefore(theFirst, element) : super.linkAfter(head.prev, element);
    }

    /**
     * 从node开始查找插入位置，插入该元素
     * @param node 当前链表上的节点
     * @param element 新元素
     * @return 返回插入链表之后的新节点
     */
    public Node<E> insert(Node<E> node, E element) {
        // The caller must make sure every element before node is smaller than the new one, or the
        // order breaks.
        Node<E> theFirst = findFirst(node, element);
        return theFirst != null ? super.linkBefore(theFirst, element) : super.linkAfter(head.prev, element);
    }

    private Node<E> findFirst(Node<E> node, E element) {
        return super.first(node, current -> isEqualOrSmaller(element, current));
    }

    protected boolean isEqualOrSmaller(E element, Node<E> current) {
        return mComparator != null ? mComparator.compare(element, current.elem) <= 0 : (((Comparable) element).compareTo(current.elem) <= 0);
    }

    @Override
    public UtSortedLinkedList<E> clone() {
        return (UtSortedLinkedList<E>) super.clone();
    }

    /**
     * Passing the comparator on makes new instances sort the same way.
     */
    @Override
    UtSortedLinkedList<E> newInstance() {
        return new UtSortedLinkedList<>(mComparator);
    }
}
