/*
 * Extends the sorted list with a tree map from each index value to the node of the smallest
 * element having that index, kept current through the link and unlink hooks so every insertion or
 * removal through the base list updates it. ceilingNode and floorNode jump to the nearest index
 * entry, then walk the list from that node until its index meets the bound.
 */
package utw.collections;

import java.util.Map;
import java.util.TreeMap;

import utw.function.UtFunction;

/**
 * 带有索引表的有序链表，在有序链表的基础上，维护了一个索引表，
 * 索引表中每个索引值对应具有该索引的最小元素所在的节点
 */
public class UtNavigableLinkedList<I extends Comparable<I>, E extends Comparable<E>>
        extends UtSortedLinkedList<E>{
    private final TreeMap<I, UtLinkedList.Node<E>> mIndexMap = new TreeMap<>();
    private final UtFunction<E, I> mIndexSupplier;

    public UtNavigableLinkedList(UtFunction<E, I> supplier) {
        mIndexSupplier = supplier;
    }

    /**
     * Rejects null before the supplier runs, so both hooks stop on a null element with a clear
     * message.
     */
    private I index(E element) {
        if (element == null) {
            throw new NullPointerException("element should not be null");
        }
        return mIndexSupplier.apply(element);
    }

    @Override
    protected void onNodeLinked(UtLinkedList.Node<E> node) {
        super.onNodeLinked(node);
        E element = node.elem;
        I index = index(element);
        UtLinkedList.Node<E> current = mIndexMap.get(index);
        if (current != null) {
            // Using <= means that among equal elements the most recently linked one becomes the
            // index node.
            if (element.compareTo(current.elem) <= 0) {
                mIndexMap.put(index, node);
            }
        } else {
            mIndexMap.put(index, node);
        }
    }

    @Override
    protected void onNodeUnlink(UtLinkedList.Node<E> node) {
        super.onNodeUnlink(node);
        E element = node.elem;
        I index = index(element);
        // Only the node stored for this index needs repair; the following node takes over when it
        // has the same index, and reaching head means no node follows.
        if (mIndexMap.get(index) == node) {
            UtLinkedList.Node<E> next = node.next;
            if (next == head) {
                mIndexMap.remove(index);
            } else {
                E nextElement = next.elem;
                if (!index.equals(mIndexSupplier.apply(nextElement))) {
                    mIndexMap.remove(index);
                } else {
                    mIndexMap.put(index, next);
                }
            }
        }
    }

    /**
     * 找索引值最小值大于等于index的node
     * @param index 索引
     * @return 找到的node，如果没有则返回null
     */
    public UtLinkedList.Node<E> ceilingNode(I index) {
        UtLinkedList.Node<E> node = null;
        Map.Entry<I, UtLinkedList.Node<E>> entry = mIndexMap.ceilingEntry(index);
        if (entry != null) {
            node = entry.getValue();
            while (node != head) {
                // The entry's own index is already at least the requested one, so the loop
                // normally stops at once; a null entry leaves node null, which the final check
                // returns as null.
                if (index.compareTo(mIndexSupplier.apply(node.elem)) <= 0) {
                    break;
                }
                node = node.next;
            }
        }
        return node == head ? null : node;
    }

    /**
     * 找索引值最大值小于等于index的node
     * @param index 索引
     * @return 找到的node，如果没有则返回null
     */
    public UtLinkedList.Node<E> floorNode(I index) {
        UtLinkedList.Node<E> node = null;
        Map.Entry<I, UtLinkedList.Node<E>> entry = mIndexMap.floorEntry(index);
        if (entry != null) {
            node = entry.getValue();
            while (node != head) {
                if (mIndexSupplier.apply(node.elem).compareTo(index) <= 0) {
                    break;
                }
                node = node.prev;
            }
        }
        return node == head ? null : node;
    }
}
